/*
 * Plain JUnit checks, with no Robolectric runner, of the static helpers under the sale screens.
 * ReceiptLayout's VAT split is compared with Sale's own VAT summary, and wrapped item names are
 * measured with PaymentFragmentDialog.getCount. CRC16 is checked on its own and then inside
 * QRPaymentFragmentDialog.promptPayPayload.
 */
package com.teldetro.pos.ui.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.ui.component.CRC16;

import org.junit.Test;

/** The rules under the sale screens: VAT split, receipt lines and the PromptPay payload. */
public class SaleRulesTest {

    @Test
    public void vatIsSplitOutOfTheTotalAndAddsBackUp() {
        // The expected figures are total / 1.07 rounded to cents for the net part, with VAT as the
        // remainder. 107 gives 100.00 and 7.00, and 100 gives 93.46 and 6.54, so each pair adds
        // back to its total.
        assertEquals("100.00 7.00", ReceiptLayout.beforeVat(107) + " " + ReceiptLayout.vat(107));
        assertEquals("93.46 6.54", ReceiptLayout.beforeVat(100) + " " + ReceiptLayout.vat(100));
        // At 0.01 the whole cent stays in the net part and VAT is 0.00.
        assertEquals("0.01 0.00", ReceiptLayout.beforeVat(0.01) + " " + ReceiptLayout.vat(0.01));
        Sale sale = new Sale(0, "", 0, "", 0.0, 0.0, 0.0, "");
        // Sale's VAT-included summary for 100 at 7% must give the same 93.46 and 6.54 split as
        // ReceiptLayout, so the screen and the stored sale agree.
        sale.setVatIncludedSummary(100, 7.0);
        assertEquals(93.46, sale.getAmountBeforeVat(), 0.0001);
        assertEquals(6.54, sale.getVatAmount(), 0.0001);
    }

    @Test
    public void receiptLinesFitThePaperWidth() {
        // With a 20-column limit and item number 12, the first line starts with "12. " and the
        // rest of the name continues on a line indented by three spaces.
        String name = ReceiptLayout.buildItemName(12, "ข้าวผัดกุ้งใส่ไข่ดาวพิเศษจานใหญ่มาก", 20);
        String[] lines = name.split("\n");
        assertEquals(2, lines.length);
        assertEquals("12. ข้าวผัดกุ้งใส่ไข่ดาวพิเ", lines[0]);
        assertEquals("   ศษจานใหญ่มาก", lines[1]);
        // Width is checked with PaymentFragmentDialog.getCount rather than String.length.
        for (String line : lines) {
            assertTrue(PaymentFragmentDialog.getCount(line) <= 20);
        }

        // Total 1250.50, paid 1300, change 49.50, at width 32. The net is 1250.5 / 1.07 = 1168.69
        // and VAT is 81.81. Each amount ends at column 32, and the payment code QRCODE is printed
        // as its display label.
        String summary = ReceiptLayout.buildSummary(1250.5, 1300, 49.5, "QRCODE", 32);
        assertTrue(summary.startsWith("ยอดรวม                  1,250.50\nมูลค่าก่อน VAT             1,168.69\n"
                + "VAT 7%                     81.81\n"));
        assertTrue(summary.endsWith("วิธีชำระเงิน: QR Code\n" + ReceiptLayout.divider(32)
                + "\nรับเงิน                   1,300.00\nเงินทอน                     49.50\n"));
        // The timestamp is rewritten as day/month/year, with the year moved 543 on to the Thai
        // Buddhist era.
        assertEquals("เลขที่ใบเสร็จ : 7\nวันที่ : 17/12/2569 15:07:09\n",
                ReceiptLayout.buildReceiptInfo("7", "2026-12-17 15:07:09"));
    }

    @Test
    public void promptPayPayloadCarriesTheIdAndAmountUnderItsCrc() {
        // 29B1 is the standard check value of CRC-16/CCITT-FALSE over the digits 1 to 9, so this
        // pins the CRC variant behind the payload's field 63.
        assertEquals("29B1", CRC16.checksum("123456789"));
        // Worked out from the EMVCo fields: a 13-digit tax id goes in sub-field 02 of field 29.
        assertEquals("00020101021229370016A0000006770101110213123456789012353037645406100.005802TH6304F1A4",
                QRPaymentFragmentDialog.promptPayPayload("1-2345-67890-12-3", 100));
        // A phone number written with dashes, and an amount written with a trailing zero, give the
        // same payload as their plain forms.
        assertEquals(QRPaymentFragmentDialog.promptPayPayload("0812345678", 1250.5),
                QRPaymentFragmentDialog.promptPayPayload("081-234-5678", 1250.50));
    }
}
