/*
 * Models a sale whose total and order count are fixed when it is built rather than summed from
 * line items. It hands the base class no item list and overrides getTotal and getOrders to return
 * the stored values. The total arrives as text and goes through a local parser that accepts either
 * comma or dot as the decimal separator.
 */
package com.teldetro.pos.domain.sale;

public class QuickLoadSale extends Sale {
	
	private Double total;
	private double orders;
	
	public QuickLoadSale(int id, String startTime, String endTime, String status, String total,  double orders, int order_type, String creditcard, Double mrecive, Double mreturn, Double discount, String pos) {
		super(id,startTime,endTime,status,null,order_type,creditcard,mrecive,mreturn,discount,pos);
		this.total = parseDouble(total);
		this.orders = orders;
	}

	/**
	 * When both separators appear, whichever comes later is taken as the decimal point, so
	 * "1,234.56" and "1.234,56" both give 1234.56; otherwise every comma is dropped, so "1,234"
	 * gives 1234.
	 */
	private static double parseDouble(String price) {
		String parsedStringDouble;
		if (price.contains(",") && price.contains("."))
		{
		 	// price contains , and .
		 	String[] splittedNumber;
		 	String beforeDigitSeparator, afterDigitSeparator;
		 	int indexOfComma = price.indexOf(",");
		 	int indexOfDot = price.indexOf(".");
	
		 	if (indexOfComma < indexOfDot)
		 
			    // comma comes first, so the dot is the decimal separator
			    splittedNumber = price.split("\\.");
			else
				splittedNumber = price.split(",");
			
			// replace all , and . on beforeDigitSeparator
			beforeDigitSeparator = splittedNumber[0].replace(",", "").replace(".", "");
			afterDigitSeparator = splittedNumber[1];
			
			parsedStringDouble = beforeDigitSeparator + "." + afterDigitSeparator;
		}
		else
			parsedStringDouble = price.replace(",", "");
		
	
		return Double.parseDouble(parsedStringDouble);
	}
	
	@Override
	public double getOrders() {
		return orders;
	}

	@Override
	public double getTotal() {
		return total;
	}
	

	
}
