/*
 * Shows a payment QR code for the register's total. onCreateView reads shop row 1 and builds the
 * payload with promptPayPayload from the shop's QR number and the total. qrCode then renders it as
 * a 480-pixel square. The shown amount comes from the "edttext" argument, so arguments must be set
 * before the dialog is shown. The confirm button hands control back to the PaymentFragmentDialog
 * passed in.
 */
package com.teldetro.pos.ui.sale;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.component.CRC16;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.zj.btsdk.BluetoothService;

import java.util.Locale;

/**
 * Shows the shop's PromptPay QR code for the sale total; the confirm button takes the payment as
 * made through PaymentFragmentDialog.completeQrPayment().
 */
public class QRPaymentFragmentDialog extends DialogFragment {

    private final PaymentFragmentDialog paymentDialog;
    private final Register mRegister;

    public QRPaymentFragmentDialog(PaymentFragmentDialog paymentDialog, UpdatableFragment reportFragment,
                                   BluetoothService service, Register register) {
        this.paymentDialog = paymentDialog;
        this.mRegister = register;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_qrpayment, container, false);
        getDialog().setTitle(getString(R.string.pay_qr));
        ((TextView) v.findViewById(R.id.qrTotal)).setText(getArguments().getString("edttext"));
        Shop shop = new SaleDaoAndroid(new AndroidDatabase(getContext())).getShopById(1);
        // With no shop row or no QR number, the name and image stay as the layout has them, and
        // confirm still works.
        if (shop != null && shop.getQrnumber() != null) {
            ((TextView) v.findViewById(R.id.qrName)).setText(shop.getQrname());
            try {
                ((ImageView) v.findViewById(R.id.qrImage)).setImageBitmap(
                        qrCode(promptPayPayload(shop.getQrnumber(), mRegister.getTotal()), 480));
            } catch (WriterException ex) {
                // An encoding failure leaves the image empty; only the message is printed.
                System.out.println(ex.getMessage());
            }
        }
        v.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paymentDialog.completeQrPayment();
                dismiss();
            }
        });
        return v;
    }

    /**
     * The EMVCo merchant-presented payload of a PromptPay transfer of the amount: a 13-digit
     * number is a tax id, anything else a phone number (sent as 0066 and its digits after the 0),
     * closed by the CRC-16 of all that goes before it.
     */
    public static String promptPayPayload(String qrnumber, double amount) {
        // Keeps only digits, so "081-234-5678" becomes "0812345678".
        String id = qrnumber.replaceAll("[^0-9]", "");
        // Replaces one leading 0 with 66 and prefixes thirteen zeros. For "0812345678" this gives
        // thirteen zeros followed by "66812345678".
        String phone = "0000000000000" + id.replaceFirst("^0", "66");
        // Thirteen digits go under sub-id 02 as they are. Otherwise the last 13 characters of the
        // padded phone go under sub-id 01; for the example that is "0066812345678", giving
        // "01130066812345678".
        String account = id.length() == 13 ? field("02", id) : field("01", phone.substring(phone.length() - 13));
        // Each part is id, two-digit length, then value. The amount always has two decimals and a
        // dot, so 25 becomes "540525.00". The trailing "6304" is the checksum field's id and
        // length, written before checksumming so the checksum covers them.
        String payload = field("00", "01") + field("01", "12")
                + field("29", field("00", "A000000677010111") + account)
                + field("53", "764") + field("54", String.format(Locale.US, "%.2f", amount))
                + field("58", "TH") + "6304";
        return payload + CRC16.checksum(payload);
    }

    private static String field(String id, String value) {
        // For example, field("00", "01") gives "000201".
        return id + String.format(Locale.US, "%02d", value.length()) + value;
    }

    private static Bitmap qrCode(String text, int size) throws WriterException {
        // The writer is asked for a size-by-size matrix, so its coordinates line up with the pixel
        // array.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Row-major order: pixel (x, y) is stored at y * size + x.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // No alpha channel; only black and white are written.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565);
    }
}
