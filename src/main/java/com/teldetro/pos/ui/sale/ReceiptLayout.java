/*
 * Builds the plain-text body of a receipt sized to a fixed number of character columns, with Thai
 * labels. buildReceipt chains the centred shop header, the receipt number and Buddhist-era date,
 * one wrapped block per line item, and a summary that splits the tax-inclusive total into a
 * pre-VAT amount and 7% VAT. Every layout helper measures width through visibleLength, which
 * delegates to PaymentFragmentDialog.getCount rather than String.length. As a result, padding,
 * centring and wrapping all use that count. All members are static and the class cannot be
 * instantiated.
 */
package com.teldetro.pos.ui.sale;

import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Shop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ReceiptLayout {

	private static final BigDecimal VAT_RATE = new BigDecimal("0.07");
	/**
	 * Totals are treated as VAT-inclusive, so the pre-VAT amount is the total divided by 1.07.
	 */
	private static final BigDecimal VAT_DIVISOR = BigDecimal.ONE.add(VAT_RATE);

	private ReceiptLayout() {
	}

	/**
	 * A null shop or null fields produce empty strings. Empty name and address lines are dropped
	 * entirely, and phone and tax-ID lines appear only when those values are non-empty. The two
	 * document-title lines are always appended.
	 */
	public static String buildShopHeader(Shop shop) {
		String shopName = shop == null ? "" : safe(shop.getSname());
		String shopAddress = shop == null ? "" : safe(shop.getSaddr());
		String shopPhone = shop == null ? "" : safe(shop.getSphone());
		String shopTaxId = shop == null ? "" : safe(shop.getTaxId());

		return line(shopName)
				+ line(shopAddress)
				+ (shopPhone.isEmpty() ? "" : "โทร. " + shopPhone + "\n")
				+ (shopTaxId.isEmpty() ? "" : "เลขประจำตัวผู้เสียภาษี " + shopTaxId + "\n")
				+ "ใบกำกับภาษีอย่างย่อ\n"
				+ "/ใบเสร็จรับเงิน\n";
	}

	private static String buildCenteredShopHeader(Shop shop, int paperWidthChars) {
		String shopName = shop == null ? "" : safe(shop.getSname());
		String shopAddress = shop == null ? "" : safe(shop.getSaddr());
		String shopPhone = shop == null ? "" : safe(shop.getSphone());
		String shopTaxId = shop == null ? "" : safe(shop.getTaxId());

		return centeredLine(shopName, paperWidthChars)
				+ centeredLine(shopAddress, paperWidthChars)
				+ (shopPhone.isEmpty() ? "" : centeredLine("โทร. " + shopPhone, paperWidthChars))
				+ (shopTaxId.isEmpty() ? "" : centeredLine("เลขประจำตัวผู้เสียภาษี " + shopTaxId, paperWidthChars))
				+ center("ใบกำกับภาษีอย่างย่อ", paperWidthChars) + "\n"
				+ center("/ใบเสร็จรับเงิน", paperWidthChars) + "\n";
	}

	public static String buildReceiptInfo(String receiptNo, String dateTime) {
		return "เลขที่ใบเสร็จ : " + safe(receiptNo) + "\n"
				+ "วันที่ : " + formatThaiDateTime(dateTime) + "\n";
	}

	/**
	 * The name block is followed by an indented "qty x price" line with the amount right-aligned.
	 * The quantity keeps up to two decimals, so 1.5 at 20 gives "   1.5 x 20.00".
	 */
	public static String buildItem(int number, String productName, double qty, double price, double amount,
			int paperWidthChars) {
		DecimalFormat qtyFormat = new DecimalFormat("#,##0.##");
		DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");
		StringBuilder sb = new StringBuilder();

		sb.append(buildItemName(number, productName, paperWidthChars));
		String detailLeft = "   " + qtyFormat.format(qty) + " x " + moneyFormat.format(price);
		sb.append(twoColumns(detailLeft, moneyFormat.format(amount), paperWidthChars)).append("\n");

		return sb.toString();
	}

	public static String buildItemName(int number, String productName, int paperWidthChars) {
		StringBuilder sb = new StringBuilder();
		String prefix = number + ". ";
		String firstLine = prefix + safe(productName);
		appendWrapped(sb, firstLine, paperWidthChars);
		return sb.toString();
	}

	/**
	 * Falls back to the "-" payment label.
	 */
	public static String buildSummary(double netTotal, double cash, double change, int paperWidthChars) {
		return buildSummary(netTotal, cash, change, "-", paperWidthChars);
	}

	public static String buildSummary(double netTotal, double cash, double change, String paymentMethod,
			int paperWidthChars) {
		DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");
		BigDecimal total = money(netTotal);
		BigDecimal beforeVat = beforeVat(netTotal);
		BigDecimal vat = vat(netTotal);
		String paymentLabel = paymentLabel(paymentMethod);

		return twoColumns("ยอดรวม", moneyFormat.format(total), paperWidthChars) + "\n"
				+ twoColumns("มูลค่าก่อน VAT", moneyFormat.format(beforeVat), paperWidthChars) + "\n"
				+ twoColumns("VAT 7%", moneyFormat.format(vat), paperWidthChars) + "\n"
				+ twoColumns("ยอดสุทธิ", moneyFormat.format(total), paperWidthChars) + "\n"
				+ "วิธีชำระเงิน: " + paymentLabel + "\n"
				+ divider(paperWidthChars) + "\n"
				+ twoColumns("รับเงิน", moneyFormat.format(money(cash)), paperWidthChars) + "\n"
				+ twoColumns("เงินทอน", moneyFormat.format(money(change)), paperWidthChars) + "\n";
	}

	/**
	 * Rounds the total to cents, then divides with HALF_UP at scale 2. For example, 107 gives
	 * 100.00 and 100 gives 93.46.
	 */
	public static BigDecimal beforeVat(double netTotal) {
		return money(netTotal).divide(VAT_DIVISOR, 2, RoundingMode.HALF_UP);
	}

	/**
	 * VAT is the remainder, not 7% of beforeVat, so beforeVat plus vat always equals the rounded
	 * total. For example, 100 gives 100.00 − 93.46 = 6.54.
	 */
	public static BigDecimal vat(double netTotal) {
		return money(netTotal).subtract(beforeVat(netTotal)).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Matching ignores case. Null or any other method gives "-".
	 */
	public static String paymentLabel(String paymentMethod) {
		if ("CASH".equalsIgnoreCase(paymentMethod)) {
			return "เงินสด";
		}
		if ("QRCODE".equalsIgnoreCase(paymentMethod)) {
			return "QR Code";
		}
		return "-";
	}

	/**
	 * This overload labels the payment as cash.
	 */
	public static String buildReceipt(Shop shop, String receiptNo, String dateTime, List<LineItem> lineItems,
			double netTotal, double cash, double change, int paperWidthChars) {
		return buildReceipt(shop, receiptNo, dateTime, lineItems, netTotal, cash, change, "CASH", paperWidthChars);
	}

	public static String buildReceipt(Shop shop, String receiptNo, String dateTime, List<LineItem> lineItems,
			double netTotal, double cash, double change, String paymentMethod, int paperWidthChars) {
		StringBuilder sb = new StringBuilder();
		sb.append(buildCenteredShopHeader(shop, paperWidthChars)).append("\n");
		sb.append(buildReceiptInfo(receiptNo, dateTime));
		sb.append(divider(paperWidthChars)).append("\n");
		sb.append("รายการสินค้า\n\n");

		int number = 1;
		for (LineItem item : lineItems) {
			// The line amount comes from the item's total price string, parsed after removing
			// commas, instead of being recomputed from quantity × price.
			sb.append(buildItem(number++, item.getProductName(), item.getQuantity(),
					item.getPriceAtSale().doubleValue(),
					parseAmount(item.getTotalPriceAtSale()), paperWidthChars)).append("\n");
		}

		sb.append(divider(paperWidthChars)).append("\n");
		sb.append(buildSummary(netTotal, cash, change, paymentMethod, paperWidthChars)).append("\n");
		sb.append(center("ขอบคุณที่มาอุดหนุน", paperWidthChars)).append("\n");
		sb.append("\n");

		return sb.toString();
	}

	public static String divider(int paperWidthChars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < paperWidthChars; i++) {
			sb.append('-');
		}
		return sb.toString();
	}

	/**
	 * The gap is the width left after both texts, with at least one space. At 32 columns, a
	 * 10-wide left and a 6-wide right get 16 spaces. Text that overflows is not cut, so such lines
	 * run past the paper width.
	 */
	private static String twoColumns(String left, String right, int paperWidthChars) {
		int leftSize = visibleLength(left);
		int rightSize = visibleLength(right);
		int spaces = Math.max(1, paperWidthChars - leftSize - rightSize);

		StringBuilder sb = new StringBuilder(left);
		for (int i = 0; i < spaces; i++) {
			sb.append(' ');
		}
		sb.append(right);
		return sb.toString();
	}

	/**
	 * Each line over the width is cut at fittingIndex. The rest is trimmed and prefixed with three
	 * spaces, so continuation lines are indented under the item text.
	 */
	private static void appendWrapped(StringBuilder sb, String text, int paperWidthChars) {
		String remaining = text;
		while (visibleLength(remaining) > paperWidthChars) {
			int split = fittingIndex(remaining, paperWidthChars);
			sb.append(remaining, 0, split).append("\n");
			remaining = "   " + remaining.substring(split).trim();
		}
		sb.append(remaining).append("\n");
	}

	/**
	 * Characters for which isMark is false each add one column, and the others add none. The
	 * returned index is the first character that would push the width past maxWidth, so text[0, i)
	 * fits.
	 */
	private static int fittingIndex(String text, int maxWidth) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			if (!PaymentFragmentDialog.isMark(text.charAt(i))) {
				width++;
			}
			if (width > maxWidth) {
				return i;
			}
		}
		return text.length();
	}

	/**
	 * Only left padding is added, and any odd leftover goes to the right. For example, 20 columns
	 * of text on 32-column paper get 6 spaces. Text at or over the width gets none.
	 */
	private static String center(String text, int paperWidthChars) {
		int spaces = Math.max(0, (paperWidthChars - visibleLength(text)) / 2);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < spaces; i++) {
			sb.append(' ');
		}
		sb.append(text);
		return sb.toString();
	}

	private static int visibleLength(String text) {
		return PaymentFragmentDialog.getCount(text);
	}

	/**
	 * BigDecimal.valueOf goes through the double's shortest decimal string, so 2.345 becomes 2.345
	 * and rounds HALF_UP to 2.35.
	 */
	private static BigDecimal money(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * A null or unparseable value becomes 0.0. "1,250.00" parses as 1250.0.
	 */
	private static double parseAmount(String value) {
		if (value == null) {
			return 0.0;
		}
		try {
			return Double.parseDouble(value.replace(",", ""));
		} catch (NumberFormatException ignored) {
			return 0.0;
		}
	}

	/**
	 * A blank input is replaced by the current time. The patterns are tried in order and the first
	 * that parses wins. The result is day/month/year with the Gregorian year plus 543. Input that
	 * matches no pattern is returned unchanged.
	 */
	private static String formatThaiDateTime(String dateTime) {
		String value = dateTime;
		if (value == null || value.trim().isEmpty()) {
			value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		}

		String[] patterns = {
				"yyyy-MM-dd HH:mm:ss",
				"yyyy-MM-dd HH:mm",
				"dd/MM/yyyy HH:mm:ss"
		};
		for (String pattern : patterns) {
			try {
				Date date = new SimpleDateFormat(pattern, Locale.US).parse(value);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int month = calendar.get(Calendar.MONTH) + 1;
				int buddhistYear = calendar.get(Calendar.YEAR) + 543;
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);
				return String.format(Locale.US, "%02d/%02d/%04d %02d:%02d:%02d",
						day, month, buddhistYear, hour, minute, second);
			} catch (ParseException ignored) {
			}
		}

		return value;
	}

	/**
	 * Null becomes "" and other values are trimmed, so callers can call isEmpty without a null
	 * check.
	 */
	private static String safe(String value) {
		return value == null ? "" : value.trim();
	}

	private static String line(String value) {
		return value.isEmpty() ? "" : value + "\n";
	}

	private static String centeredLine(String value, int paperWidthChars) {
		return value.isEmpty() ? "" : center(value, paperWidthChars) + "\n";
	}
}
