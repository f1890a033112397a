/*
 * Runs the payment step for the current Register sale as a dialog. It shows the total passed in
 * its arguments under "edttext" and takes cash, either as a typed amount or as the exact total, or
 * hands off to a QR dialog. Cash with change goes to EndPaymentFragmentDialog. Exact cash and QR
 * payments fill the sale's payment fields and commit it through completePaymentAsync on a single
 * worker thread. After the commit, printer record 1 decides whether a receipt goes out over TCP,
 * Bluetooth or USB, and the result is posted back to the main thread to refresh both fragments and
 * dismiss.
 */
package com.teldetro.pos.ui.sale;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.DateTimeStrategy;
import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.teldetro.pos.ui.component.UsbDeviceHelper;
import com.teldetro.pos.ui.component.UsbOutputStream;
import com.teldetro.pos.ui.component.Utils;
import com.zj.btsdk.BluetoothService;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the register and two fragments for the life of the dialog; every payment step reads and
 * writes the sale through mRegister.getCurrentSale().
 */
public class PaymentFragmentDialog extends DialogFragment {

    /**
     * Shared with the child dialogs this one opens, which receive the same Register; calling
     * endSale on it is what commits the sale.
     */
    private Register mRegister;
    /**
     * Both fragments are refreshed through update() after a commit, and both are passed on to
     * EndPaymentFragmentDialog; the report fragment also goes to the QR dialog.
     */
    private UpdatableFragment mSaleFragment;
    private UpdatableFragment mReportFragment;
    private EditText input;
    private TextView totalView;
    EditText ed_txt;
    /**
     * Raw total text from the "edttext" argument, kept unparsed; it is the amount due for the cash
     * check and for the QR payment, and it is parsed again at each use.
     */
    private String totalText;
    /**
     * Bluetooth link used by print(); a null value there is reported as "no device" in a toast and
     * the receipt is skipped.
     */
    private BluetoothService mService = null;
    /**
     * One worker thread, so commits and receipt printing run one at a time and off the main
     * thread; it is shut down in onDestroy.
     */
    private final ExecutorService paymentExecutor = Executors.newSingleThreadExecutor();
    /**
     * Read and written only on the main thread. The click handlers check it, completePaymentAsync
     * sets it, and only the failure path clears it, because success dismisses the dialog.
     */
    private boolean paymentInProgress = false;
    /**
     * Set by printUSB on the worker thread and read by mUsbReceiver on the main thread to open the
     * granted device.
     */
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    /**
     * These three are filled only by mUsbReceiver when permission is granted: the open connection,
     * interface 0 and that interface's endpoint 0.
     */
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndPoint;
    private PendingIntent mPermissionIntent;
    /**
     * Ties the permission PendingIntent built in printUSB to the IntentFilter and the action check
     * in mUsbReceiver; all three must use this same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static Boolean forceClaim = true;
    /**
     * The total is not a constructor argument. Callers must set a Bundle holding "edttext" before
     * show(), because onCreateView reads it from getArguments().
     */
    public PaymentFragmentDialog(UpdatableFragment saleFragment, UpdatableFragment reportFragment, BluetoothService _mService, Register _register) {
        super();
        mSaleFragment = saleFragment;
        mReportFragment = reportFragment;
        this.mService = _mService;
        this.mRegister = _register;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_payment, container, false);

        getDialog().setTitle(getString(R.string.payment));

        // getArguments() must be non-null here. The text is shown as is and only parsed when the
        // keyboard check below runs or a payment is made.
        totalText = getArguments().getString("edttext");
        input = v.findViewById(R.id.dialog_saleInput);
        totalView = v.findViewById(R.id.payment_total);
        totalView.setText(totalText);

        // Clear only dismisses the dialog; the sale in the register is left unchanged.
        clearButton = v.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end();
            }
        });

        // Pays with the typed amount; handlePaymentInput then chooses between the change dialog
        // and an immediate commit.
        confirmButton = v.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePaymentInput(input.getText().toString());
            }
        });

        // Pays with the displayed total itself, so received equals total and change is 0. The sale
        // commits at once, without the change dialog.
        confirmButton2 = v.findViewById(R.id.confirmButton2);
        confirmButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePaymentInput(totalView.getText().toString());
            }
        });
        // Opens the QR dialog instead of paying here; this dialog stays open beneath it.
        confirmButton3 = v.findViewById(R.id.confirmButton3);
        confirmButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupQRCode(v);
            }
        });
        // The keyboard is forced up only when there is something to pay. A missing or blank total
        // leaves _total at 0, and a total that fails to parse lands in the catch and shows the
        // exception message as a toast.
        double _total = 0.0;
        try {
            if (totalText != null && !totalText.equals("")) {
                // parseDouble accepts either separator style: "1,250.50" and "1.250,50" both give
                // 1250.5.
                _total = parseDouble(totalText);

            }
            if (_total > 0) {
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        0);
            }
        } catch (Exception ex) {
            Toast.makeText(requireContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return v;
    }
    /**
     * These fields stay null until onCreateView runs, which is why setPaymentButtonsEnabled checks
     * each one for null.
     */
    private Button clearButton;
    private Button confirmButton;
    private Button confirmButton2;
    private Button confirmButton3;
    /**
     * Passes the displayed total under the same "edttext" key this dialog reads. It also passes
     * this dialog, the report fragment, the Bluetooth service and the register to the new dialog.
     */
    public void showPopupQRCode(View anchorView) {

        Bundle bundle = new Bundle();
        bundle.putString("edttext", totalView.getText().toString());
        QRPaymentFragmentDialog newFragment = new QRPaymentFragmentDialog(this, mReportFragment, this.mService, this.mRegister);
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "");

    }

    // Formats "yyyy-MM-dd HH:mm..." as day/month/Buddhist-era year plus the time part
    public static String datetimeThai(String strDate) {

        // Calendar.MONTH is 0-based, so the month index picks the two-digit month: index 0 gives
        // "01" and index 11 gives "12".
        String[] Months = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

        // parse(String) reads only the leading yyyy-MM-dd and ignores the time after the space;
        // the time text is taken separately from arr[1].
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String[] arr = strDate.split(" ");
        String _time = "";
        if (arr.length > 1) {
            _time = arr[1];
        }
        // If parsing fails these stay 0, so the result begins with "0/01/543": day 0, month index
        // 0, and year 0 plus 543.
        int year = 0;
        int month = 0;
        int day = 0;
        Date date;
        try {
            date = df.parse(strDate);

            Calendar c = Calendar.getInstance();
            c.setTime(date);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DATE);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The day is not zero-padded but the month is, and 543 is added to the Gregorian year. Day
        // 5, month index 2 and year Y give "5/03/" then Y+543, a space, and the time text; with no
        // time the string ends in that space.
        return String.format("%s/%s/%s %s", day, Months[month], year + 543, _time);


    }

    /**
     * True for the three combining-mark categories, which draw over the preceding character
     * instead of taking a printed column of their own.
     */
    static boolean isMark(char ch) {
        int type = Character.getType(ch);
        return (type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK);
    }

    /**
     * Counts printed columns by skipping combining marks: a base letter followed by one
     * non-spacing mark counts as 1, not 2. It walks UTF-16 chars, so each half of a surrogate pair
     * is counted, giving 2 for one supplementary character.
     */
    public static int getCount(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (!isMark(text.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Thin wrappers over ReceiptLayout, so the Bluetooth, TCP and USB print paths share one
     * header, info and summary layout.
     */
    private String buildShopHeader(Shop shop) {
        return ReceiptLayout.buildShopHeader(shop);
    }

    /**
     * The separator is appended after the receipt info: print() passes a space, while printIP and
     * printUSB pass a newline.
     */
    private String buildReceiptInfo(boolean compactPage, int receiptId, String endTime, String separator) {
        return ReceiptLayout.buildReceiptInfo(String.valueOf(receiptId), endTime) + separator;
    }

    /**
     * Takes the amount due from mRegister.getTotal() and the payment kind from the current sale,
     * which is "CASH" or "QRCODE" as set before the commit; charonline from the print path is
     * passed as the page width.
     */
    private String buildPaymentSummary(DecimalFormat dform, double received, double returned, int pageWidth) {
        return ReceiptLayout.buildSummary(mRegister.getTotal(), received, returned, mRegister.getCurrentSale().getPayment(), pageWidth);
    }

    /**
     * Guarded by the same flag as the cash buttons, so a call made while a commit is running does
     * nothing.
     */
    public void completeQrPayment() {
        if (paymentInProgress) {
            return;
        }

        // The full total counts as received, with no change. A total of "250.00" gives received
        // 250.0, return 0.0 and a VAT base of 250.0; a blank total gives 0.0. Unlike cash, the VAT
        // base here is the parsed text, not mRegister.getTotal().
        double netTotal = parseDoubleOrZero(totalText);
        mRegister.getCurrentSale().setPayment("QRCODE");
        mRegister.getCurrentSale().setMrecive(netTotal);
        mRegister.getCurrentSale().setMreturn(0.0);
        mRegister.getCurrentSale().setVatIncludedSummary(netTotal, 7.0);
        mRegister.getCurrentSale().setCreditcard("");
        mRegister.getCurrentSale().setDiscount(0.0);
        // A discount of 0, a blank card field and order type -1 are the same values
        // applyPaymentValues writes for cash.
        mRegister.getCurrentSale().setOrder_type(-1);

        // Passes 0 as returned, which is the change figure the receipt summary receives.
        completePaymentAsync(netTotal, 0);
    }

    /**
     * Fixed Thai text with a trailing newline, printed centred at the foot of the receipt on every
     * print path.
     */
    private String buildThankYouLine() {
        return "ขอบคุณที่มาอุดหนุน\n";
    }

    /**
     * The print code runs on the payment worker, so the toast is posted to the main looper. The
     * isAdded check skips it if the dialog is already gone.
     */
    private void showNoDevice() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    Toast.makeText(requireContext(), getString(R.string.no_device), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shared entry for both cash buttons; the flag check drops clicks that arrive while a commit
     * is running.
     */
    private void handlePaymentInput(String inputString) {
        Log.d("PAYMENT_FLOW", "6 confirm clicked");
        if (paymentInProgress) {
            return;
        }

        // Empty input is refused before parsing. Whitespace-only input passes this check, parses
        // to 0, and then fails the amount check below.
        if (inputString == null || inputString.equals("")) {
            Toast.makeText(requireContext(), getString(R.string.please_input_all), Toast.LENGTH_SHORT).show();
            return;
        }

        double total = 0;
        double received = 0;
        DecimalFormat dform;

        // parseDoubleOrZero throws NumberFormatException for text with trailing characters that
        // are not part of a number, such as "12a". That lands here and shows the same prompt as
        // empty input.
        try {
            total = parseDoubleOrZero(totalText);
            received = parseDoubleOrZero(inputString);

        } catch (Exception ex) {
            Log.e("PAYMENT_FLOW", "invalid payment amount", ex);
            Toast.makeText(requireContext(), getString(R.string.please_input_all), Toast.LENGTH_SHORT).show();
            return;
        }

        // The toast shows received minus total, which is a negative figure: with a total of 100
        // and 80 received, the need_money text is followed by -20.0.
        if (received < total) {
            Toast.makeText(requireContext(), getString(R.string.need_money) + " " + (received - total), Toast.LENGTH_SHORT).show();
            return;
        }

        // Formats the change for the next dialog with two fixed decimals and grouping, so 1234.5
        // becomes "1,234.50" with the default locale's symbols.
        dform = new DecimalFormat("#,##0.00");

        // Change is the excess paid: a total of 100 with 150 received gives 50.0, which takes the
        // change-dialog branch.
        double returned = received - total;
        // The payment fields are filled before branching, so EndPaymentFragmentDialog receives a
        // register whose current sale already carries them.
        applyPaymentValues(received, returned);

        // Only positive change opens the change dialog, which gets received and returned. This
        // dialog is dismissed right after showing it and does not commit the sale on this path.
        // Exact payment commits here instead.
        if (returned > 0.0) {
            Bundle bundle = new Bundle();
            bundle.putString("edttext", "" + dform.format(returned));
            EndPaymentFragmentDialog newFragment = new EndPaymentFragmentDialog(this.mSaleFragment, this.mReportFragment, this.mService, this.mRegister, received, returned);
            newFragment.setArguments(bundle);
            newFragment.show(getFragmentManager(), "");
            end();
        } else {
            completePaymentAsync(received, returned);
        }
    }

    /**
     * Marks the current sale as cash. The VAT summary uses the register total, not the amount
     * received, with a rate of 7.0.
     */
    private void applyPaymentValues(double received, double returned) {
        mRegister.getCurrentSale().setPayment("CASH");
        mRegister.getCurrentSale().setMrecive(received);
        mRegister.getCurrentSale().setMreturn(returned);
        mRegister.getCurrentSale().setVatIncludedSummary(mRegister.getTotal(), 7.0);
        mRegister.getCurrentSale().setCreditcard("");
        mRegister.getCurrentSale().setDiscount(0.0);
        mRegister.getCurrentSale().setOrder_type(-1);
    }

    /**
     * Sets the flag and disables the buttons on the main thread before queueing, so no second
     * commit can be queued behind this one. The worker then commits, optionally prints, and posts
     * back to the main thread.
     */
    private void completePaymentAsync(double received, double returned) {
        paymentInProgress = true;
        setPaymentButtonsEnabled(false);

        paymentExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("PAYMENT_FLOW", "7 before save sale");
                    // endSale with the current time is the commit. If it throws, nothing is
                    // printed and the outer catch reports the failure.
                    int committedSaleId = mRegister.endSale(DateTimeStrategy.getCurrentTime());
                    Log.d("PAYMENT_FLOW", "8 after commit sale_id=" + committedSaleId);

                    // Printing has its own try, so a printer error after a successful commit is
                    // only logged. The flow still reaches postPaymentComplete, and the sale stays
                    // committed.
                    try {
                        Database database = new AndroidDatabase(getActivity());
                        SaleDao mSaleOperator = new SaleDaoAndroid(database);
                        // Printer record 1 is the one configured printer. A null record, or any
                        // pauto value other than 1, skips printing entirely.
                        Printer _myprinter = mSaleOperator.getPrinterById(1);
                        //if Print Resiept after Pay
                        if (_myprinter != null && _myprinter.getPauto() == 1) {
                            Log.d("PAYMENT_FLOW", "9 before print");
                            // print, printIP and printUSB each wrap their body in a catch that
                            // only prints the message, so errors inside those blocks do not reach
                            // the catch below.
                            printByType(_myprinter, received, returned);
                            Log.d("PAYMENT_FLOW", "10 after print");
                        }
                    } catch (Exception printError) {
                        Log.e("PAYMENT_FLOW", "Sale committed but receipt printing failed. sale_id=" + committedSaleId, printError);
                    }

                    postPaymentComplete();
                } catch (Exception ex) {
                    Log.e("PAYMENT_FLOW", "Payment failed", ex);
                    final String errorDetail = buildCloseError(ex);
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            paymentInProgress = false;
                            setPaymentButtonsEnabled(true);
                            showCloseError(errorDetail);
                        }
                    });
                }
            }
        });
    }

    /**
     * Falls back to the exception's simple class name when there is no message, so a bare
     * NullPointerException gives "NullPointerException". A non-empty orphan line-item report from
     * the register is appended after a blank line. A failure reading that report is logged, and
     * the base detail is returned.
     */
    private String buildCloseError(Exception error) {
        String detail = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        try {
            String orphanReport = mRegister.getOrphanSaleLineItemReport(20);
            if (orphanReport != null && orphanReport.length() > 0) {
                detail = detail + "\n\n" + orphanReport;
            }
        } catch (Exception reportError) {
            Log.e("PAYMENT_FLOW", "Unable to inspect orphan sale_lineitem rows", reportError);
        }
        return detail;
    }

    /**
     * Posted from the worker, so the dialog may be detached by the time this runs; requireContext
     * would throw in that case, which is why isAdded is checked first.
     */
    private void showCloseError(String detail) {
        if (!isAdded()) {
            return;
        }

        new AlertDialog.Builder(requireContext())
                .setTitle("บันทึกการขายไม่สำเร็จ")
                .setMessage(detail)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * ptype 0 sends the receipt over TCP, 1 over the Bluetooth service and 2 over USB; any other
     * value prints nothing.
     */
    private void printByType(Printer printer, double received, double returned) {
        if (printer.getPtype() == 0) {
            printIP(received, returned);
        } else if (printer.getPtype() == 1) {
            print(received, returned);
        } else if (printer.getPtype() == 2) {
            printUSB(received, returned);
        }
    }

    /**
     * Runs on the main thread after the commit. It refreshes both fragments, sets the activity
     * title to a fixed string, warns about orphan rows, then dismisses. If the dialog is already
     * detached, all of this is skipped, including the dismiss.
     */
    private void postPaymentComplete() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                mSaleFragment.update();
                mReportFragment.update();
                MainActivity main = (MainActivity) getActivity();
                if (main != null) {
                    main.setTitle("POSKaidee");
                }
                // The warning is built before end(), while the dialog is still added and
                // requireContext is still valid.
                showOrphanWarningIfAny();
                Log.d("PAYMENT_FLOW", "11 dialog dismiss");
                end();
            }
        });
    }

    /**
     * Uses the same register report as buildCloseError, but after a successful commit. A non-empty
     * report is logged as a warning and shown in an alert with a fixed Thai title. Errors while
     * reading it are logged and otherwise ignored, so the payment flow still finishes.
     */
    private void showOrphanWarningIfAny() {
        try {
            String report = mRegister.getOrphanSaleLineItemReport(20);
            if (report != null && report.length() > 0 && isAdded()) {
                Log.w("PAYMENT_FLOW", report);
                new AlertDialog.Builder(requireContext())
                        .setTitle("พบข้อมูลการขายผิดปกติ")
                        .setMessage(report)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        } catch (Exception reportError) {
            Log.e("PAYMENT_FLOW", "Unable to inspect orphan sale_lineitem rows", reportError);
        }
    }

    /**
     * All four buttons change together, so neither cash path, the QR button nor clear can act
     * during a commit.
     */
    private void setPaymentButtonsEnabled(boolean enabled) {
        if (clearButton != null) {
            clearButton.setEnabled(enabled);
        }
        if (confirmButton != null) {
            confirmButton.setEnabled(enabled);
        }
        if (confirmButton2 != null) {
            confirmButton2.setEnabled(enabled);
        }
        if (confirmButton3 != null) {
            confirmButton3.setEnabled(enabled);
        }
    }

    /**
     * Creates a new Handler on the main looper for each call. Runnables run in the order they were
     * posted, after the current main-thread work.
     */
    private void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);

    }

    /**
     * Bluetooth receipt. It reads printer and shop record 1 again, checks pauto again, and writes
     * through mService section by section: alignment commands followed by either bitmaps or
     * charset-encoded text. Any exception is caught at the bottom, and only its message is
     * printed.
     */
    private void print(double received, double returned) {
        int morepage = 0;
        String spread = "", mainspread = "";
        int drawtextwidth = 0, drawtextwidthfoot = 0, charonline = 0;

        Printer _myprinter;

        List<LineItem> list;
        try {


            Database database;
            database = new AndroidDatabase(getActivity());

            // Open the SQLite database
            SaleDao mSaleOperator = new SaleDaoAndroid(database);
            _myprinter = mSaleOperator.getPrinterById(1);
            Shop _myshop = mSaleOperator.getShopById(1);
            //if Print Resiept after Pay
            if (_myprinter.getPauto() == 1) {
                //BT
                if (mService == null) {
                    // Without a Bluetooth service the receipt is skipped with a toast; the sale
                    // has already been committed at this point.
                    showNoDevice();
                    return;
                } else {
                    // dform forces two decimals for money, so 35 becomes "35.00". dform2 prints
                    // quantities with up to three decimals and none when whole, so 1.5 stays "1.5"
                    // and 2 becomes "2".
                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                    DecimalFormat dform2 = new DecimalFormat("#,##0.###");
                    // The page code picks the separator strings, the widths passed to the
                    // Utils.drawText helpers for items and for header or footer text, and
                    // charonline for the layout code. On this path "75" uses 40 characters per
                    // line. Any page code other than "57", "75" or "80" leaves widths and
                    // charonline at 0 and the separators empty.
                    if (_myprinter.getPage().equals("57")) {
                        if (_myprinter.getPcharset().toString().equals("#")) {
                            morepage = 23;
                        } else {
                            morepage = 28;
                        }
                        mainspread = "_______________________________";
                        spread = "-------------------------------";
                        drawtextwidth = 410;
                        drawtextwidthfoot = 226;
                        charonline = 30;
                    } else if (_myprinter.getPage().equals("75")) {
                        if (_myprinter.getPcharset().toString().equals("#")) {
                            morepage = 38;
                        } else {
                            morepage = 45;
                        }
                        mainspread = "_____________________________________________";
                        spread = "---------------------------------------------";
                        drawtextwidth = 540;
                        drawtextwidthfoot = 460;
                        charonline = 40;
                    } else if (_myprinter.getPage().equals("80")) {
                        if (_myprinter.getPcharset().toString().equals("#")) {
                            morepage = 45;
                        } else {
                            morepage = 50;
                        }
                        mainspread = "__________________________________________________";
                        spread = "--------------------------------------------------";
                        drawtextwidth = 575;
                        drawtextwidthfoot = 491;
                        charonline = 42;
                    }

                    String _shopname = "";
                    String _shopaddr = "";
                    String _shopphone = "";

                    if (_myshop != null) {
                        if (_myshop.getSname() != null) {
                            _shopname = _myshop.getSname();
                        }
                        if (_myshop.getSaddr() != null) {
                            _shopaddr = _myshop.getSaddr();
                        }
                        if (_myshop.getSphone() != null) {
                            _shopphone = _myshop.getSphone();
                        }
                    }
                    //write text to BT print
                    mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                    // A charset of "#" switches a section to bitmap mode. The text is rendered by
                    // a Utils.drawText helper at the chosen width and sent as the bytes from
                    // Utils.decodeBitmap, and a null bitmap skips that section. Any other charset
                    // sends the section as text in that charset.
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        String str = buildShopHeader(_myshop);
                        Bitmap bmp = Utils.drawTextCenter(str, drawtextwidthfoot, 25);
                        if (bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                            mService.write(command);
                        }
                    } else {
                        String str = buildShopHeader(_myshop);
                        mService.sendMessage(str, _myprinter.getPcharset());
                    }

                    mService.write(PrinterCommands.ESC_ALIGN_LEFT);
                    // The sale id and end time are read from the current sale after endSale has
                    // run.
                    String _no = buildReceiptInfo(_myprinter.getPage().equals("57"), mRegister.getCurrentSale().getId(), mRegister.getCurrentSale().getEndTime(), " ");

                    if (_myprinter.getPcharset().toString().equals("#")) {
                        // In bitmap mode the receipt info still goes out as text, with an empty
                        // charset name given to sendMessage.
                        mService.sendMessage(_no, "");
                    } else {
                        mService.sendMessage(_no, _myprinter.getPcharset());
                    }

                    int index = 1;

                    // Line items are read from the current sale after the commit.
                    list = mRegister.getCurrentSale().getAllLineItem();
                    String line = "";
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        for (int i = 0; i < morepage + 7; i++) {
                            if (i == morepage + 7 - 1) {
                                line += "-";
                            } else {
                                line += "-";
                            }
                        }
                        // Bitmap mode sends separators and quantity lines in gb18030, whatever
                        // charset the printer record holds.
                        mService.sendMessage(mainspread + "\n", "gb18030");
                    } else {
                        for (int i = 0; i < morepage + 3; i++) {
                            if (i == morepage + 3 - 1) {
                                line += "-\n";
                            } else {
                                line += "-";
                            }
                        }
                        mService.sendMessage(mainspread + "\n", _myprinter.getPcharset());
                    }
                    // Each item prints its numbered name, then a right-aligned quantity-and-price
                    // line, then a dashed separator, except after the last item. With three items,
                    // separators follow items 1 and 2 only.
                    for (LineItem item : list) {
                        //List OrderNo Detail
                        try {
                            String text = "";
                            if (index == 1) {
                                if (_myprinter.getPage().equals("57")) {
                                    text = index + "." + item.getProductName();
                                } else {
                                    text = index + "." + item.getProductName();
                                }
                            } else {
                                if (_myprinter.getPage().equals("57")) {
                                    text = index + "." + item.getProductName();
                                } else {
                                    text = index + "." + item.getProductName();
                                }
                            }
                            // price is the line total at two decimals; new BigDecimal on a double
                            // takes its exact binary value, and the format then rounds it.
                            String price = dform.format(new BigDecimal(item.getTotalPriceAtSale()));
                            // ReceiptLayout.buildItemName replaces the text built above. It gets
                            // the item number, the product name and charonline.
                            text = ReceiptLayout.buildItemName(index, item.getProductName(), charonline);
                            String quantityLine = " " + dform2.format(new BigDecimal(item.getQuantity())) + " x " + dform.format(new BigDecimal(item.getPriceAtSale().doubleValue())) + "";
                            if (_myprinter.getPcharset().toString().equals("#")) {
                                Bitmap bmp = Utils.drawText(text, drawtextwidth, 25);
                                if (bmp != null) {
                                    byte[] command = Utils.decodeBitmap(bmp);
                                    mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                                    mService.write(command);
                                }
                                text = Utils.fixMenu(quantityLine, price, ' ', charonline);
                                mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                                mService.sendMessage(text, "gb18030");
                                if (index != list.size()) {
                                    text = spread;
                                    mService.sendMessage(text, "gb18030");
                                }
                                mService.write(PrinterCommands.ESC_ALIGN_LEFT);

                            } else {
                                mService.sendMessage(text, _myprinter.getPcharset());
                                text = Utils.fixMenu(quantityLine, price, ' ', charonline);
                                mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                                mService.sendMessage(text, _myprinter.getPcharset());
                                if (index != list.size()) {
                                    mService.write(PrinterCommands.ESC_ALIGN_LEFT);
                                    text = spread;
                                    mService.sendMessage(text, _myprinter.getPcharset());
                                }
                                mService.write(PrinterCommands.ESC_ALIGN_LEFT);
                            }
                        } catch (Exception e) {
                            // An item that fails is skipped with its message printed. index still
                            // advances, so the later items keep their numbers.
                            System.out.println(e.getMessage());
                        }
                        index++;
                    }


                    line = "";
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        for (int i = 0; i < morepage + 7; i++) {
                            if (i == morepage + 7 - 1) {
                                line += "-\n";
                            } else {
                                line += "-";
                            }
                        }
                        mService.sendMessage(mainspread, "gb18030");
                    } else {
                        for (int i = 0; i < morepage + 3; i++) {
                            if (i == morepage + 3 - 1) {
                                line += "-\n";
                            } else {
                                line += "-";
                            }
                        }
                        mService.sendMessage(mainspread, _myprinter.getPcharset());
                    }


                    // The summary is right-aligned and laid out against charonline as the page
                    // width.
                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    String str = buildPaymentSummary(dform, received, returned, charonline);
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        Bitmap bmp = Utils.drawTextRight(str, drawtextwidthfoot, 25);
                        if (bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                            mService.write(command);
                        }
                    } else {
                        mService.sendMessage(str, _myprinter.getPcharset());
                    }
                    mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                    str = buildThankYouLine();
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        Bitmap bmp = Utils.drawTextCenter(str, drawtextwidthfoot, 25);
                        if (bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                            mService.write(command);
                        }
                    } else {
                        mService.sendMessage(str, _myprinter.getPcharset());
                    }
                    // The Bluetooth path ends with ESC_ENTER only, while the TCP and USB paths
                    // also send FEED_PAPER_AND_CUT.
                    mService.write(PrinterCommands.ESC_ENTER);

                }


            }
        } catch (Exception ex) {

            // The error is caught here and not rethrown, so completePaymentAsync finishes normally
            // after a Bluetooth failure.
            System.out.println(ex.getMessage());
        }


    }

    //print IP printer
    private void printIP(double received, double returned) {

        // TCP receipt with the same section order as print(). Here each section is encoded to
        // bytes and written to a socket stream, text sections carry their own newlines, and the
        // receipt ends with a paper feed and cut; the socket is closed in finally.
        int morepage = 0, charonline = 0;
        String spread = "";
        String mainspread = "";
        int drawtextwidth = 0, drawtextwidthfoot = 0;
        Printer _myprinter;
        Socket sock = null;

        List<LineItem> list;
        try {
            Database database;
            database = new AndroidDatabase(getActivity());

            // Open the SQLite database
            SaleDao mSaleOperator = new SaleDaoAndroid(database);

            _myprinter = mSaleOperator.getPrinterById(1);
            Shop _myshop = mSaleOperator.getShopById(1);
            //if Print Resiept after Pay
            if (_myprinter.getPauto() == 1) {

                // Lifts the StrictMode limits for the current thread, which is the payment worker,
                // before the blocking connect below.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                // For a network printer, getMacaddress holds the host, and 9100 is the raw TCP
                // printing port. The constructor connects, so an unreachable printer throws here
                // before anything is written, and sock stays null for finally.
                sock = new Socket(_myprinter.getMacaddress(), 9100);
                DataOutputStream outToServer = new DataOutputStream(sock.getOutputStream());


                DecimalFormat dform = new DecimalFormat("#,##0.00");
                DecimalFormat dform2 = new DecimalFormat("#,##0.###");
                if (_myprinter.getPage().equals("57")) {
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        morepage = 23;
                    } else {
                        morepage = 28;
                    }
                    mainspread = "_______________________________";
                    spread = "-------------------------------";
                    drawtextwidth = 410;
                    drawtextwidthfoot = 226;
                    charonline = 30;
                } else if (_myprinter.getPage().equals("75")) {
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        morepage = 38;
                    } else {
                        morepage = 45;
                    }
                    mainspread = "_____________________________________________";
                    spread = "---------------------------------------------";
                    drawtextwidth = 540;
                    drawtextwidthfoot = 460;
                    // For "75" this path uses 48 characters per line, where print() uses 40.
                    charonline = 48;
                } else if (_myprinter.getPage().equals("80")) {
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        morepage = 45;
                    } else {
                        morepage = 50;
                    }
                    mainspread = "__________________________________________________";
                    spread = "--------------------------------------------------";
                    drawtextwidth = 575;
                    drawtextwidthfoot = 491;
                    charonline = 42;
                }

                String _shopname = "";
                String _shopaddr = "";
                String _shopphone = "";

                if (_myshop != null) {
                    if (_myshop.getSname() != null) {
                        _shopname = _myshop.getSname();
                    }
                    if (_myshop.getSaddr() != null) {
                        _shopaddr = _myshop.getSaddr();
                    }
                    if (_myshop.getSphone() != null) {
                        _shopphone = _myshop.getSphone();
                    }
                }
                outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                if (_myprinter.getPcharset().toString().equals("#")) {
                    String str = buildShopHeader(_myshop);
                    Bitmap bmp = Utils.drawTextCenter(str, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                        outToServer.write(command);
                    }
                } else {

                    String str = buildShopHeader(_myshop);
                    outToServer.write(str.getBytes(_myprinter.getPcharset()));
                }
                outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                String _no = buildReceiptInfo(_myprinter.getPage().equals("57"), mRegister.getCurrentSale().getId(), mRegister.getCurrentSale().getEndTime(), "\n");
                if (_myprinter.getPcharset().toString().equals("#")) {
                    // In bitmap mode the receipt info is encoded with the platform default
                    // charset, which is UTF-8 on Android.
                    outToServer.write(_no.getBytes());
                } else {
                    outToServer.write(_no.getBytes(_myprinter.getPcharset()));
                }
                int index = 1;
                list = mRegister.getCurrentSale().getAllLineItem();
                String line = "";
                if (_myprinter.getPcharset().toString().equals("#")) {
                    for (int i = 0; i < morepage + 7; i++) {
                        if (i == morepage + 7 - 1) {
                            line += "-";
                        } else {
                            line += "-";
                        }
                    }
                    // The opening separator gets a newline, so the first item starts on a fresh
                    // line.
                    outToServer.write((mainspread + "\n").getBytes("gb18030"));
                } else {
                    for (int i = 0; i < morepage + 3; i++) {
                        if (i == morepage + 3 - 1) {
                            line += "-\n";
                        } else {
                            line += "-";
                        }
                    }
                    outToServer.write((mainspread + "\n").getBytes(_myprinter.getPcharset()));
                }
                for (LineItem item : list) {
                    //List OrderNo Detail
                    try {
                        String text = "";
                        if (index == 1) {
                            if (_myprinter.getPage().equals("57")) {
                                text = index + "." + item.getProductName();
                            } else {
                                text = index + "." + item.getProductName();
                            }
                        } else {
                            if (_myprinter.getPage().equals("57")) {
                                text = index + "." + item.getProductName();
                            } else {
                                text = index + "." + item.getProductName();
                            }
                        }
                        String price = dform.format(new BigDecimal(item.getTotalPriceAtSale()));
                        text = ReceiptLayout.buildItemName(index, item.getProductName(), charonline);
                        // The item name gets its own newline here, so the quantity line that
                        // follows starts on the next printed line.
                        text += "\n";
                        String quantityLine = " " + dform2.format(new BigDecimal(item.getQuantity())) + " x " + dform.format(new BigDecimal(item.getPriceAtSale().doubleValue())) + "";
                        if (_myprinter.getPcharset().toString().equals("#")) {
                            Bitmap bmp = Utils.drawText(text, drawtextwidth, 25);
                            if (bmp != null) {
                                byte[] command = Utils.decodeBitmap(bmp);
                                outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                                outToServer.write(command);
                            }
                            text = Utils.fixMenu(quantityLine, price, ' ', charonline);
                            outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                            outToServer.write(text.getBytes("gb18030"));
                            if (index != list.size()) {
                                text = spread;
                                outToServer.write(text.getBytes("gb18030"));
                            }
                            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);

                        } else {
                            // Text mode left-aligns the name and writes the quantity line without
                            // the right-align command that bitmap mode and print() use.
                            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                            outToServer.write(text.getBytes(_myprinter.getPcharset()));
                            text = Utils.fixMenu(quantityLine, price, ' ', charonline);
                            outToServer.write(text.getBytes(_myprinter.getPcharset()));
                            if (index != list.size()) {
                                text = spread;
                                // The separator gets a newline in text mode only; in bitmap mode
                                // it is written without one.
                                text += "\n";
                                outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                                outToServer.write(text.getBytes(_myprinter.getPcharset()));
                            }
                            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                    index++;
                }


                line = "";
                if (_myprinter.getPcharset().toString().equals("#")) {
                    for (int i = 0; i < morepage + 7; i++) {
                        if (i == morepage + 7 - 1) {
                            line += "-\n";
                        } else {
                            line += "-";
                        }
                    }
                    outToServer.write(mainspread.getBytes("gb18030"));
                } else {
                    for (int i = 0; i < morepage + 3; i++) {
                        if (i == morepage + 3 - 1) {
                            line += "-\n";
                        } else {
                            line += "-";
                        }
                    }
                    // Only text mode appends a newline to the closing separator before the
                    // summary.
                    mainspread += "\n";
                    outToServer.write(mainspread.getBytes(_myprinter.getPcharset()));
                }


                outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                String str = buildPaymentSummary(dform, received, returned, charonline);
                if (_myprinter.getPcharset().toString().equals("#")) {
                    Bitmap bmp = Utils.drawTextRight(str, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        outToServer.write(command);
                    }
                } else {
                    outToServer.write(str.getBytes(_myprinter.getPcharset()));
                }
                outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                str = buildThankYouLine();
                if (_myprinter.getPcharset().toString().equals("#")) {
                    Bitmap bmp = Utils.drawTextCenter(str, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                        outToServer.write(command);
                    }
                } else {
                    outToServer.write(str.getBytes(_myprinter.getPcharset()));
                }
                outToServer.write(PrinterCommands.ESC_ENTER);
                // Feed and cut finish the ticket; after this only finally runs, closing the
                // socket.
                outToServer.write(PrinterCommands.FEED_PAPER_AND_CUT);


            }
        } catch (Exception ex) {

            System.out.println(ex.getMessage());
        } finally {
            // Closing the socket closes its stream too, after the receipt or a failure.
            Utils.closePrinter(sock);
        }


    }

    /*------------------For USB--------------------*/
    private void printUSB(double received, double returned) {
        // USB receipt. It finds the USB printer whose serial number equals the record's
        // getMacaddress value, asks for permission if needed, and writes the same sections as
        // printIP through a UsbOutputStream, which is closed in finally. outToServer is still null
        // in finally when auto print is off or the method returns early.
        int morepage = 0, charonline = 0;
        String spread = "";
        String mainspread = "";
        int drawtextwidth = 0, drawtextwidthfoot = 0;
        Printer _myprinter;
        OutputStream outToServer = null;

        List<LineItem> list;
        try {
            Database database;
            database = new AndroidDatabase(getActivity());
            SaleDao mSaleOperator = new SaleDaoAndroid(database);
            _myprinter = mSaleOperator.getPrinterById(1);
            Shop _myshop = mSaleOperator.getShopById(1);
            //if Print Resiept after Pay
            if (_myprinter.getPauto() == 1) {
                UsbDevice myusbDevice = null;
                // PRINT BY USB
                mUsbManager = (UsbManager) requireContext().getSystemService(Context.USB_SERVICE);
                // Without the USB service this returns before any stream exists, and finally then
                // receives a null stream.
                if (mUsbManager == null) {
                    Log.w("MyApp", "USB Not supported");

                    return;
                }

                // Every device is checked, so if several match, the last one in the list wins. If
                // none matches, myusbDevice stays null and is still passed to UsbOutputStream.
                Collection<UsbDevice> usbDevices = mUsbManager.getDeviceList().values();
                if (usbDevices.size() > 0) {
                    // find PRINTER
                    for (UsbDevice usbDevice : usbDevices) {
                        int usbClass = usbDevice.getDeviceClass();
                        // A device that declares its class per interface counts as a printer when
                        // UsbDeviceHelper.findPrinterInterface returns an interface; a
                        // device-level printer class is taken as is.
                        if (usbClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
                            UsbInterface usbInterface = UsbDeviceHelper.findPrinterInterface(usbDevice);
                            if (usbInterface != null) {
                                usbClass = UsbConstants.USB_CLASS_PRINTER;
                            }
                        }
                        // The match is on serial number, so for ptype 2 the record's getMacaddress
                        // field holds a USB serial.
                        if (usbClass == UsbConstants.USB_CLASS_PRINTER && _myprinter.getMacaddress().equals(usbDevice.getSerialNumber())) {
                            myusbDevice = usbDevice;
                        }
                    }
                }

                // requestPermission returns at once. The user's answer arrives later in
                // mUsbReceiver, so for a printer not yet allowed this worker waits for it before
                // the writes below start through UsbOutputStream.
                if (myusbDevice != null && !mUsbManager.hasPermission(myusbDevice)) {
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(requireContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    // Registered before the request so the answer cannot be missed; the receiver
                    // unregisters itself when the answer arrives.
                    requireContext().registerReceiver(mUsbReceiver, filter);
                    // requestPermission is called while holding the lock that wait() then
                    // releases. The receiver needs the same lock to call notifyAll, so its answer
                    // cannot slip into the gap before this thread waits. This depends on running
                    // on the payment worker, because the receiver is delivered on the main thread,
                    // which must stay free.
                    synchronized (mUsbReceiver) {
                        mUsbManager.requestPermission(myusbDevice, permissionIntent);
                        mUsbReceiver.wait();
                    }
                }

                // The stream is built after the wait whether permission was granted or refused.
                outToServer = new UsbOutputStream(mUsbManager, myusbDevice);
                DecimalFormat dform = new DecimalFormat("#,##0.00");
                DecimalFormat dform2 = new DecimalFormat("#,##0.###");
                if (_myprinter.getPage().equals("57")) {
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        morepage = 23;
                    } else {
                        morepage = 28;
                    }
                    mainspread = "_______________________________";
                    spread = "-------------------------------";
                    drawtextwidth = 410;
                    drawtextwidthfoot = 226;
                    charonline = 30;
                } else if (_myprinter.getPage().equals("75")) {
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        morepage = 38;
                    } else {
                        morepage = 45;
                    }
                    mainspread = "______________________________________________";
                    spread = "----------------------------------------------";
                    drawtextwidth = 540;
                    drawtextwidthfoot = 460;
                    charonline = 48;
                } else if (_myprinter.getPage().equals("80")) {
                    if (_myprinter.getPcharset().toString().equals("#")) {
                        morepage = 45;
                    } else {
                        morepage = 50;
                    }
                    mainspread = "__________________________________________________";
                    spread = "--------------------------------------------------";
                    drawtextwidth = 575;
                    drawtextwidthfoot = 491;
                    charonline = 42;
                }

                String _shopname = "";
                String _shopaddr = "";
                String _shopphone = "";

                if (_myshop != null) {
                    if (_myshop.getSname() != null) {
                        _shopname = _myshop.getSname();
                    }
                    if (_myshop.getSaddr() != null) {
                        _shopaddr = _myshop.getSaddr();
                    }
                    if (_myshop.getSphone() != null) {
                        _shopphone = _myshop.getSphone();
                    }
                }
                outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                if (_myprinter.getPcharset().toString().equals("#")) {
                    String str = buildShopHeader(_myshop);
                    Bitmap bmp = Utils.drawTextCenter(str, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                        outToServer.write(command);
                    }
                } else {

                    String str = buildShopHeader(_myshop);
                    outToServer.write(str.getBytes(_myprinter.getPcharset()));
                }
                outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                String _no = buildReceiptInfo(_myprinter.getPage().equals("57"), mRegister.getCurrentSale().getId(), mRegister.getCurrentSale().getEndTime(), "\n");
                if (_myprinter.getPcharset().toString().equals("#")) {
                    outToServer.write(_no.getBytes());
                } else {
                    outToServer.write(_no.getBytes(_myprinter.getPcharset()));
                }
                int index = 1;
                list = mRegister.getCurrentSale().getAllLineItem();
                String line = "";
                if (_myprinter.getPcharset().toString().equals("#")) {
                    for (int i = 0; i < morepage + 7; i++) {
                        if (i == morepage + 7 - 1) {
                            line += "-";
                        } else {
                            line += "-";
                        }
                    }
                    // As in printIP, the opening separator gets a newline so the first item starts
                    // on a fresh line.
                    outToServer.write((mainspread + "\n").getBytes("gb18030"));
                } else {
                    for (int i = 0; i < morepage + 3; i++) {
                        if (i == morepage + 3 - 1) {
                            line += "-\n";
                        } else {
                            line += "-";
                        }
                    }
                    outToServer.write((mainspread + "\n").getBytes(_myprinter.getPcharset()));
                }
                for (LineItem item : list) {
                    //List OrderNo Detail
                    try {
                        String text = "";
                        if (index == 1) {
                            if (_myprinter.getPage().equals("57")) {
                                text = index + "." + item.getProductName();
                            } else {
                                text = index + "." + item.getProductName();
                            }
                        } else {
                            if (_myprinter.getPage().equals("57")) {
                                text = index + "." + item.getProductName();
                            } else {
                                text = index + "." + item.getProductName();
                            }
                        }
                        String price = dform.format(new BigDecimal(item.getTotalPriceAtSale()));
                        text = ReceiptLayout.buildItemName(index, item.getProductName(), charonline);
                        text += "\n";
                        String quantityLine = " " + dform2.format(new BigDecimal(item.getQuantity())) + " x " + dform.format(new BigDecimal(item.getPriceAtSale().doubleValue())) + "";
                        if (_myprinter.getPcharset().toString().equals("#")) {
                            Bitmap bmp = Utils.drawText(text, drawtextwidth, 25);
                            if (bmp != null) {
                                byte[] command = Utils.decodeBitmap(bmp);
                                outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                                outToServer.write(command);
                            }
                            text = Utils.fixMenu(quantityLine, price, ' ', charonline);
                            outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                            outToServer.write(text.getBytes("gb18030"));
                            if (index != list.size()) {
                                text = spread;
                                outToServer.write(text.getBytes("gb18030"));
                            }
                            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);

                        } else {
                            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                            outToServer.write(text.getBytes(_myprinter.getPcharset()));
                            text = Utils.fixMenu(quantityLine, price, ' ', charonline);
                            outToServer.write(text.getBytes(_myprinter.getPcharset()));
                            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                            if (index != list.size()) {
                                text = spread;
                                text += "\n";
                                outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                                outToServer.write(text.getBytes(_myprinter.getPcharset()));
                            }
                            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                    index++;
                }

                line = "";
                if (_myprinter.getPcharset().toString().equals("#")) {
                    for (int i = 0; i < morepage + 7; i++) {
                        if (i == morepage + 7 - 1) {
                            line += "-\n";
                        } else {
                            line += "-";
                        }
                    }
                    // Unlike printIP, a left-align command comes before the closing separator in
                    // both modes.
                    outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outToServer.write(mainspread.getBytes("gb18030"));
                } else {
                    for (int i = 0; i < morepage + 3; i++) {
                        if (i == morepage + 3 - 1) {
                            line += "-\n";
                        } else {
                            line += "-";
                        }
                    }
                    outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                    mainspread += "\n";
                    outToServer.write(mainspread.getBytes(_myprinter.getPcharset()));
                }


                outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                String str = buildPaymentSummary(dform, received, returned, charonline);
                if (_myprinter.getPcharset().toString().equals("#")) {
                    Bitmap bmp = Utils.drawTextRight(str, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        outToServer.write(command);
                    }
                } else {
                    // Text mode sends the right-align command again just before writing the
                    // summary.
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    outToServer.write(str.getBytes(_myprinter.getPcharset()));
                }
                outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                str = buildThankYouLine();
                if (_myprinter.getPcharset().toString().equals("#")) {
                    Bitmap bmp = Utils.drawTextCenter(str, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                        outToServer.write(command);
                    }
                } else {
                    outToServer.write(str.getBytes(_myprinter.getPcharset()));
                }
                outToServer.write(PrinterCommands.ESC_ENTER);
                // Feed and cut finish the ticket before finally closes the stream.
                outToServer.write(PrinterCommands.FEED_PAPER_AND_CUT);


            }
        } catch (Exception ex) {

            // As on the other print paths, an error ends the receipt early and is only printed;
            // finally still closes the stream.
            System.out.println(ex.getMessage());
        } finally {
            // Closing releases the printer after the receipt or a failure.
            Utils.closePrinter(outToServer);
        }


    }

    /**
     * Handles the USB permission answer, once: it unregisters itself and wakes printUSB, which
     * waits for the answer. When it is granted, the receiver opens the device and keeps interface 0
     * and its endpoint 0. When it is refused, it shows a toast.
     */
    final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Unregistering first means each registration serves exactly one answer, and
                // printUSB registers again for its next request.
                context.unregisterReceiver(this);
                // This is the same monitor printUSB waits on, because this inside the anonymous
                // class is the mUsbReceiver object.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            mInterface = usbDevice.getInterface(0);
                            mEndPoint = mInterface.getEndpoint(0);
                            // Uses the mUsbManager that printUSB set before making the request.
                            mConnection = mUsbManager.openDevice(usbDevice);

                        }

                    } else {
                        Toast.makeText(context, context.getString(R.string.usb_permission_denied), Toast.LENGTH_SHORT).show();
                    }
                    // notifyAll runs for a grant, a refusal and a missing device alike, so
                    // printUSB is released after any answer.
                    notifyAll();
                }
            }
        }
    };

    /**
     * The single dismiss point used by clear, by the change hand-off and by the post-commit path.
     */
    private void end() {
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued or running commit finish but accepts no new tasks. That commit's
        // postPaymentComplete then finds the dialog detached and skips the UI work.
        paymentExecutor.shutdown();
    }

    /**
     * Lenient parse for amounts typed or shown in the dialog. Null, blank, "." and "-" all count
     * as 0. The text is read with the app language's number format, the one the total was shown
     * in, so "1,250.00" (th), "1.250,00" (lo) and Myanmar digits (my) all read as 1250.0. Any
     * other text that is not a number throws NumberFormatException to the caller.
     */
    private static double parseDoubleOrZero(String value) {
        // Null returns 0 before trimming. "." and "-" on their own are what a half-typed amount
        // looks like, so they also read as 0.
        if (value == null) {
            return 0.0;
        }
        String normalized = value.trim();
        if (normalized.equals("") || normalized.equals(".") || normalized.equals("-")) {
            return 0.0;
        }
        // parse with a ParsePosition stops at the first character it cannot use and leaves the
        // index there. "150abc" stops at 3 of 6 and throws. Text with no number at its start
        // leaves the index at 0 and throws too, before the null result is used.
        ParsePosition position = new ParsePosition(0);
        Number number = new DecimalFormat("#,##0.00").parse(normalized, position);
        if (position.getIndex() != normalized.length()) {
            throw new NumberFormatException(value);
        }
        // Fraction digits are not capped by the pattern when parsing, so "12.345" reads as 12.345
        // where the locale's decimal symbol is a dot.
        return number.doubleValue();
    }

    /**
     * Reads a number in either grouping style without depending on locale. When both a comma and a
     * dot appear, whichever comes later is the decimal separator. With commas only, they are
     * dropped as grouping, and a lone dot is left for Double.parseDouble.
     */
    private static double parseDouble(String price) {
        String parsedStringDouble;
        if (price.contains(",") && price.contains(".")) {
            int indexOfComma = price.indexOf(",");
            int indexOfDot = price.indexOf(".");
            String beforeDigitSeparator;
            String afterDigitSeparator;

            // Comma first: "1,250.50" splits on the dot into "1,250" and "50", and removing the
            // commas gives "1250.50".
            if (indexOfComma < indexOfDot) {
                String[] splittedNumber = price.split("\\.");
                beforeDigitSeparator = splittedNumber[0];
                afterDigitSeparator = splittedNumber[1];
            } else {
                // Dot first: "1.250,50" splits on the comma into "1.250" and "50", and removing
                // the dots gives "1250.50".
                String[] splittedNumber = price.split(",");
                beforeDigitSeparator = splittedNumber[0];
                afterDigitSeparator = splittedNumber[1];
            }
            beforeDigitSeparator = beforeDigitSeparator.replace(",", "").replace(".", "");
            parsedStringDouble = beforeDigitSeparator + "." + afterDigitSeparator;
        } else {
            // A comma with no dot is always read as grouping, so "1,250" gives 1250 and "12,5"
            // gives 125.
            parsedStringDouble = price.replace(",", "");
        }
        // Text that is still not a number, such as one with a currency sign, throws
        // NumberFormatException; onCreateView turns that into a toast.
        return Double.parseDouble(parsedStringDouble);
    }

}
