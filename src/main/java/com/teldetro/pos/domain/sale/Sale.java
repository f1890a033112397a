/*
 * Holds one sale's header data (times, status, payment, card, cash amounts, discount, terminal,
 * VAT breakdown) together with a mutable list of line items. Totals and counts are recomputed from
 * the items on each call, so they follow every addLineItem and removeItem. The VAT fields stay
 * null until setVatIncludedSummary fills them. toMap turns the whole sale into strings for
 * display, with money formatted to two decimals.
 */
package com.teldetro.pos.domain.sale;

import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Product;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sale {

	private int id;
	private String startTime;
	private String endTime;
	private String status;
	private List<LineItem> items;
	private String payment;
	private int order_type;
	private String creditcard;
	private Double mrecive;
	private Double mreturn;
	private Double discount;
	private String pos;
	private Double amountBeforeVat;
	private Double vatRate;
	private Double vatAmount;

	public String getPayment() {	
		// A null, blank or "n/a" (any case) payment is shown as "-".
		if (payment != null && payment.trim().isEmpty() == false && !"n/a".equalsIgnoreCase(payment)) return payment;
		else return "-"; 
	}
	public void setPayment(String payment) {
		this.payment = payment;
	}
	public String getPos() {
		return pos;
	}
	public void setPos(String pos) {
		this.pos = pos;
	}
	public Double getDiscount() {
		return discount;
	}
	public void setDiscount(Double discount) {
		this.discount = discount;
	}
	
	public int getOrder_type() {
		return order_type;
	}
	public void setOrder_type(int order_type) {
		this.order_type = order_type;
	}
	public String getCreditcard() {
		return creditcard;
	}
	public void setCreditcard(String creditcard) {
		this.creditcard = creditcard;
	}
	public Double getMrecive() {
		return mrecive;
	}
	public void setMrecive(Double mrecive) {
		this.mrecive = mrecive;
	}
	public Double getMreturn() {
		return mreturn;
	}
	public void setMreturn(Double mreturn) {
		this.mreturn = mreturn;
	}

	public Double getAmountBeforeVat() {
		return amountBeforeVat;
	}
	public void setAmountBeforeVat(Double amountBeforeVat) {
		this.amountBeforeVat = amountBeforeVat;
	}
	public Double getVatRate() {
		return vatRate;
	}
	public void setVatRate(Double vatRate) {
		this.vatRate = vatRate;
	}
	public Double getVatAmount() {
		return vatAmount;
	}
	public void setVatAmount(Double vatAmount) {
		this.vatAmount = vatAmount;
	}

	/**
	 * Treats netAmount as a VAT-inclusive gross and splits it, rounding half-up to 2 places; e.g.
	 * 121.00 at rate 21 gives divisor 121, beforeVat 12100/121 = 100.00 and vatAmount 21.00. The
	 * VAT is taken as gross minus the rounded base, so base plus VAT always equals the rounded
	 * gross.
	 */
	public void setVatIncludedSummary(double netAmount, double rate) {
		java.math.BigDecimal net = java.math.BigDecimal.valueOf(netAmount).setScale(2, java.math.RoundingMode.HALF_UP);
		java.math.BigDecimal vatRateValue = java.math.BigDecimal.valueOf(rate);
		java.math.BigDecimal divisor = java.math.BigDecimal.valueOf(100).add(vatRateValue);
		java.math.BigDecimal beforeVat = net.multiply(java.math.BigDecimal.valueOf(100))
			.divide(divisor, 2, java.math.RoundingMode.HALF_UP);
		this.amountBeforeVat = beforeVat.doubleValue();
		this.vatRate = vatRateValue.doubleValue();
		this.vatAmount = net.subtract(beforeVat).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	public Sale(int id, String startTime,int order_type, String creditcard,Double mrecive,Double mreturn, Double discount,String pos) {
		// Starts an open sale whose end time equals its start time, with an empty status and a new
		// empty item list.
		this(id, startTime, startTime, "", new ArrayList<LineItem>(),order_type,creditcard,mrecive,mreturn,discount,pos);
	}

	public Sale(int id, String startTime, String endTime, String status, List<LineItem> items,int order_type,
			String creditcard,Double mrecive,Double mreturn, Double discount,String pos) {
		super();
		this.id = id;
		this.startTime = startTime;
		this.status = status;
		// Payment always starts as "-" and is only replaced through setPayment.
		this.payment = "-";
		this.endTime = endTime;
		this.items = items;
		
		this.order_type = order_type;
		this.creditcard = creditcard;
		this.mrecive = mrecive;
		this.mreturn = mreturn;
		this.discount = discount; 
		this.pos = pos;
	}

	public List<LineItem> getAllLineItem() {
		return items;
	}

	/**
	 * Merges by product id, so adding the same product twice grows one line's quantity instead of
	 * adding a second line; a new line records this sale's id, which is the id at the time of the
	 * call.
	 */
	public LineItem addLineItem(Product product, double quantity) {
		for (LineItem lineItem : items) {
			if ( lineItem.getProduct().getId() == (product.getId()) ){
					lineItem.addQuantity(quantity);
					return lineItem;
			}
		}

		LineItem lineItem = new LineItem(product, quantity, this.id);
		items.add(lineItem);
		return lineItem;
	}

	public int size() {
		return items.size();
	}

	/**
	 * An out-of-range index yields null instead of an exception.
	 */
	public LineItem getLineItemAt(int index) {
		if( index >= 0 && index < items.size()) {
			return items.get(index);
		}

		return null;
	}

	/**
	 * Sums each line's price text at sale time through the local parser; a missing or malformed
	 * price throws inside the try and adds nothing.
	 */
	public double getTotal() {
		double amount = 0;
		for (LineItem lineItem : items) {
		    double totalprice = 0;
		    try {
		    	totalprice = parseDouble(lineItem.getTotalPriceAtSale());
		    } catch (Exception ex) {
		        // an unparsable price counts as zero
		    }
			amount += totalprice;
		}
		return amount;
	}
	
	/**
	 * Same separator rule as the quick-load sale: the later of comma and dot is the decimal point,
	 * and the earlier marks are stripped as thousands separators.
	 */
	private static double parseDouble(String price) {
		String parsedStringDouble;
		if (price.contains(",") && price.contains(".")) {
			String[] splittedNumber;
			String digitSeparatedPrice;
			int indexOfComma = price.indexOf(",");
			int indexOfDot = price.indexOf(".");

			if (indexOfComma < indexOfDot)
				// comma comes first, so the dot is the decimal separator
				splittedNumber = price.split("\\.");
			else
				splittedNumber = price.split(",");

					// replace all , and . on the part before the decimal separator
					digitSeparatedPrice = splittedNumber[0].replace(",", "").replace(".", "");

					// For "1.234,56" this joins "1234" and "56" into "1234.56".
					parsedStringDouble = digitSeparatedPrice + "." + splittedNumber[1];
				} else

				parsedStringDouble = price.replace(",", "");

		return Double.parseDouble(parsedStringDouble);
	}

	/**
	 * Sums raw quantities as a double, with no rounding.
	 */
	public double getQtyTotal() {
		double amount = 0;
		for (LineItem lineItem : items) {
			
			amount += (lineItem.getQuantity());
		}
		return amount;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Adds line quantities into an int counter; subclasses may return a stored count instead.
	 */
	public double getOrders() {
		int orderCount = 0;
		for (LineItem lineItem : items) {
			orderCount += lineItem.getQuantity();
		}
		return orderCount;
	}

	/**
	 * Keys are fixed strings used by callers; null cash fields become the text "null" through
	 * string concatenation, while unset VAT fields become "".
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		// Uses the default locale's symbols; e.g. 1234.5 prints as "1,234.50" in an English
		// locale.
		DecimalFormat dform = new DecimalFormat("#,##0.00");
		
		map.put("id", ""+id);
		map.put("startTime", startTime);
		map.put("endTime", endTime);
		map.put("status", getStatus());
		map.put("payment", getPayment());
		map.put("total", ""+dform.format(getTotal()));
		map.put("orders", ""+getOrders());
		
		map.put("order_type",""+order_type);
		map.put("creditcard",creditcard);
		map.put("mrecive",""+mrecive);
		map.put("mreturn",""+mreturn);
		map.put("discount",""+discount);
		map.put("amount_before_vat", amountBeforeVat == null ? "" : dform.format(amountBeforeVat));
		map.put("vat_rate", vatRate == null ? "" : dform.format(vatRate));
		map.put("vat_amount", vatAmount == null ? "" : dform.format(vatAmount));

		return map;
	}

	/**
	 * Removes the first element equal to the given line; if none is equal, the list is left
	 * unchanged.
	 */
	public void removeItem(LineItem lineItem) {
		items.remove(lineItem);
	}
	
	
}
