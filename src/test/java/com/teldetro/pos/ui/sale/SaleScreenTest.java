/*
 * Runs MainActivity under Robolectric with its pager replaced, so the test holds the sale and
 * report fragments, then works them as a cashier would. It covers typed and camera barcode scans,
 * grid tiles, line edits, cash, exact and PromptPay QR payments, and receipts sent to network,
 * Bluetooth and USB printer stubs. products() seeds the catalog and shop row before each test, and
 * each test calls open() to build the screen from the config row it writes. Committed sales are
 * read back from SaleLedger and the report list. Asynchronous steps are awaited with waitFor, and
 * open dialogs are found through the fragment manager.
 */
package com.teldetro.pos.ui.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.domain.sale.SaleLedger;
import com.teldetro.pos.stubs.NetworkPrinter;
import com.teldetro.pos.stubs.ShadowUsbPrinter;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.utils.LocaleHelper;
import com.zj.btsdk.BluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The sale and report tabs on the main screen, as a user works them after the login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinter.class)
public class SaleScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Writes to the same app database the activity reads, so shop, config and printer rows set
     * through it reach the screens.
     */
    private final SaleDao dao = new SaleDaoAndroid(new AndroidDatabase(app));
    private MainActivity main;
    private SaleFragment sale;
    private ReportFragment report;

    @Before
    public void products() throws Exception {
        // The stub printer buffers are emptied, so each test's receipt checks see only its own
        // output.
        BluetoothService.clearReceived();
        ShadowUsbPrinter.clearReceived();
        ProductCatalog catalog = Inventory.getInstance().getProductCatalog();
        // The last argument groups products: Rice, Egg and Pork under m1, Cola and Wine under m2.
        // The grid test reaches m2 with btnmm2.
        catalog.addProduct("Rice", "885001", 10.0, "", 8.0, 0, 1, "m1");
        catalog.addProduct("Egg", "885002", 2.5, "", 2.0, 0, 1, "m1");
        // Pork is the weighed item that the 13-digit scanned code adds, with a fractional
        // quantity.
        catalog.addProduct("Pork", "2345;7,13", 120.0, "", 90.0, 0, 1, "m1");
        catalog.addProduct("Cola", "885003", 15.0, "", 10.0, 0, 1, "m2");
        catalog.addProduct("Wine", "885004", 1250.5, "", 900.0, 0, 1, "m2");
        // Name, address and phone are printed in the receipt header. The last two fields are the
        // PromptPay phone and the account name that the QR dialog shows.
        dao.updateShop("Teldetro Shop", "1 Road", "021234567", "", "", "", "", "", "", "0812345678", "Somchai");
    }

    /** The main screen with the sale and report tabs in its pager, config row 1 set first. */
    private void open(String layout, String camera) {
        // As the tests use them, the first three config values are camera, layout and sound.
        // Layout "0" gives the list screen with searchBoxSale, and "2" gives the grid with
        // recycler_view.
        dao.updateConfig(camera, layout, "0", "0", "th");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        report = new ReportFragment(main.getBluetoothService());
        sale = new SaleFragment(report, main.getBluetoothService());
        // Replacing the adapter puts these exact instances in the pager. SaleFragment is given the
        // report fragment, so committed sales show up in the report list.
        main.getViewPager().setAdapter(new FragmentPagerAdapter(main.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? sale : report;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // Lets the pager attach both fragments and create their views before the test looks them
        // up.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs up to 250 rounds. In each, a 20 ms real sleep lets background threads run, then the
        // main looper is drained so their posted results apply. A condition that is still false
        // afterwards fails the test.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.call());
    }

    private String text(int id) {
        return ((TextView) sale.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        sale.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Setting the text and then sending Enter down and up submits the code as a keyboard scanner
     * would. The box is expected to be empty afterwards.
     */
    private void scan(int box, String code) {
        TextView view = sale.getView().findViewById(box);
        view.setText(code);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /**
     * Returns the view of the first added fragment of that type, or null once none is added. The
     * same call therefore fetches a dialog and also waits for it to close.
     */
    private View dialog(Class<?> type) {
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return f.getView();
            }
        }
        return null;
    }

    private List<Sale> sales() throws Exception {
        return SaleLedger.getInstance().getAllSale();
    }

    private String row(ListView list, int position, String key) {
        // Adapter items are maps keyed by column name, so each value is compared as its string
        // form.
        return String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get(key));
    }

    /** Pays the open sale exactly and waits until it is committed. */
    private void payExactly() throws Exception {
        // The count is taken before paying, so the wait sees exactly one new committed sale.
        final int before = sales().size();
        click(R.id.endButton);
        // confirmButton2 pays the exact total without an amount being typed.
        dialog(PaymentFragmentDialog.class).findViewById(R.id.confirmButton2).performClick();
        waitFor(() -> sales().size() == before + 1 && dialog(PaymentFragmentDialog.class) == null);
    }

    @Test
    public void barcodesAddLinesThatAreEditedRemovedAndCleared() throws Exception {
        open("0", "0");
        scan(R.id.searchBoxSale, "885001");
        // A *n* prefix sets the quantity, here 3 eggs. The 13-digit code adds the Pork line with
        // quantity 12.505, as row 2 shows.
        scan(R.id.searchBoxSale, "*3*885002");
        scan(R.id.searchBoxSale, "2023450012505");
        // A found code shows no toast, and an unknown one shows "not found" once.
        assertEquals(0, ShadowToast.shownToastCount());
        // 12 matches nothing and 999999 is unknown. Both show the not-found toast, and the box is
        // still cleared.
        scan(R.id.searchBoxSale, "12");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("ไม่พบข้อมูล", ShadowToast.getTextOfLatestToast());
        scan(R.id.searchBoxSale, "999999");
        assertEquals("ไม่พบข้อมูล", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.searchBoxSale));
        ListView lines = sale.getView().findViewById(R.id.sale_List);
        assertEquals(3, lines.getAdapter().getCount());
        assertEquals("12.505", row(lines, 2, "quantity"));
        // 10 + 3 x 2.5 + 12.505 x 120 = 1518.10, of which 7% VAT is 99.31.
        assertEquals("1,518.10", text(R.id.totalPrice));
        assertEquals("1,418.79", text(R.id.beforeVatPrice));
        assertEquals("99.31", text(R.id.vatPrice));
        // The title sums the quantities: 1 + 3 + 12.505 = 16.505, shown as 16.51.
        assertEquals("Total : 1,518.10 (16.51 ชิ้น)", main.getTitle().toString());

        // Clicking a row's view opens EditFragmentDialog for that line.
        lines.getAdapter().getView(1, null, lines).performClick();
        View edit = dialog(EditFragmentDialog.class);
        ((TextView) edit.findViewById(R.id.quantityBox)).setText("4");
        edit.findViewById(R.id.confirmButton).performClick();
        idle();
        // Egg is now 4 x 2.5 = 10.
        assertEquals("4", row(lines = sale.getView().findViewById(R.id.sale_List), 1, "quantity"));
        lines.getAdapter().getView(0, null, lines).performClick();
        dialog(EditFragmentDialog.class).findViewById(R.id.removeButton).performClick();
        idle();
        lines = sale.getView().findViewById(R.id.sale_List);
        assertEquals(2, lines.getAdapter().getCount());
        // Removing Rice leaves 4 x 2.5 + 12.505 x 120 = 10 + 1500.60 = 1510.60.
        assertEquals("1,510.60", text(R.id.totalPrice));

        // Clearing asks for confirmation. Here the negative button is the one that clears the
        // sale, as the zero total after it shows.
        click(R.id.clearButton);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("0.00", text(R.id.totalPrice));
        // An empty sale restores the plain app title, and ending it is refused with the hint
        // toast.
        assertEquals("POSKaidee", main.getTitle().toString());
        click(R.id.endButton);
        assertEquals(main.getString(R.string.hint_empty_sale), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridTilesOfTheChosenCategoryAddToTheSale() throws Exception {
        open("2", "0");
        RecyclerView grid = sale.getView().findViewById(R.id.recycler_view);
        // Tiles are labelled name(price). Rice shows in the category open at start, and Cola only
        // after switching to m2.
        tap(grid, "Rice(10.0)");
        click(R.id.btnmm2);
        tap(grid, "Cola(15.0)");
        assertEquals("25.00", text(R.id.totalPrice));
        assertEquals("Total : 25.00 (2.00 ชิ้น)", main.getTitle().toString());
        scan(R.id.searchBox, "*2*885002");
        // Two eggs at 2.5, added through the grid layout's own search box, make 25 + 5 = 30.
        assertEquals("30.00", text(R.id.totalPrice));
        assertEquals(0, ShadowToast.shownToastCount());

        // With sound on, a repeat scan beeps twice, and each player is released once played.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each beep reports a 120 ms duration, so the one-second idle below lets it finish and be
        // released.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Sound is switched on after the screen is open, and the next scan already uses it.
        dao.updateConfig("0", "2", "1", "0", "th");
        // 885002 is already in the sale, so this is the repeat scan.
        scan(R.id.searchBox, "885002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    private void tap(RecyclerView grid, String name) {
        idle();
        // The grid is measured and laid out at 700 x 700 so its visible tiles exist as children to
        // search. A tile outside that area is reported as missing.
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 700, 700);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup tile = (ViewGroup) grid.getChildAt(i);
            if (name.equals(((TextView) tile.findViewById(R.id.icon_name)).getText().toString())) {
                tile.findViewById(R.id.icon).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not in the grid");
    }

    @Test
    public void cashIsRefusedWhenShortOrEmptyAndGivesChange() throws Exception {
        open("0", "0");
        scan(R.id.searchBoxSale, "885001");
        // Rice at 10 plus 6 eggs at 2.5 makes 25.00 due.
        scan(R.id.searchBoxSale, "*6*885002");
        click(R.id.endButton);
        View pay = dialog(PaymentFragmentDialog.class);
        assertEquals("25.00", ((TextView) pay.findViewById(R.id.payment_total)).getText().toString());
        // Confirming with the amount empty is refused. 20 is then refused, with the shortfall 20 -
        // 25 shown as -5.0 after the need_money text.
        pay.findViewById(R.id.confirmButton).performClick();
        assertEquals(main.getString(R.string.please_input_all), ShadowToast.getTextOfLatestToast());
        ((TextView) pay.findViewById(R.id.dialog_saleInput)).setText("20");
        pay.findViewById(R.id.confirmButton).performClick();
        assertEquals(main.getString(R.string.need_money) + " -5.0", ShadowToast.getTextOfLatestToast());
        ((TextView) pay.findViewById(R.id.dialog_saleInput)).setText("100");
        // 100 received gives 75.00 change, and the sale is committed after the change dialog's
        // done button is pressed.
        pay.findViewById(R.id.confirmButton).performClick();
        View change = dialog(EndPaymentFragmentDialog.class);
        assertEquals("75.00", ((TextView) change.findViewById(R.id.changeTxt)).getText().toString());
        change.findViewById(R.id.doneButton).performClick();
        waitFor(() -> sales().size() == 1 && dialog(EndPaymentFragmentDialog.class) == null);
        Sale paid = sales().get(0);
        assertEquals("CASH", paid.getPayment());
        assertEquals(100.0, paid.getMrecive(), 0.001);
        assertEquals(75.0, paid.getMreturn(), 0.001);
        assertEquals(2, paid.getAllLineItem().size());
        assertEquals("0.00", text(R.id.totalPrice));

        // A second sale of one Cola, paid exactly, records 15 received and no change.
        scan(R.id.searchBoxSale, "885003");
        payExactly();
        assertEquals(15.0, sales().get(1).getMrecive(), 0.001);
        assertEquals(0.0, sales().get(1).getMreturn(), 0.001);
        // Report rows follow commit order, and the report total sums both sales: 25 + 15 = 40.
        ListView rows = report.getView().findViewById(R.id.reportList);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("CASH", row(rows, 0, "payment"));
        assertEquals("15.00", row(rows, 1, "total"));
        assertEquals("40.00", ((TextView) report.getView().findViewById(R.id.reportTotal)).getText().toString());
    }

    @Test
    public void amountDueIsReadInTheAppLanguage() throws Exception {
        // Lao formatting groups with dots and uses a comma for decimals. The exact payment still
        // records 1250.5 received.
        LocaleHelper.setLanguage(app, "lo");
        open("0", "0");
        scan(R.id.searchBoxSale, "885004");
        assertEquals("1.250,50", text(R.id.totalPrice));
        payExactly();
        assertEquals(1250.5, sales().get(0).getMrecive(), 0.001);

        // In Burmese the change of 1300 - 1250.50 = 49.50 is shown in Myanmar digits.
        LocaleHelper.setLanguage(app, "my");
        open("0", "0");
        scan(R.id.searchBoxSale, "885004");
        click(R.id.endButton);
        View pay = dialog(PaymentFragmentDialog.class);
        ((TextView) pay.findViewById(R.id.dialog_saleInput)).setText("1300");
        pay.findViewById(R.id.confirmButton).performClick();
        assertEquals("၄၉.၅၀", ((TextView) dialog(EndPaymentFragmentDialog.class).findViewById(R.id.changeTxt)).getText().toString());
    }

    @Test
    public void qrCodeCarriesThePromptPayPaymentAndItsConfirmCommitsTheSale() throws Exception {
        open("0", "0");
        scan(R.id.searchBoxSale, "885004");
        click(R.id.endButton);
        // confirmButton3 chooses QR payment, which opens QRPaymentFragmentDialog.
        dialog(PaymentFragmentDialog.class).findViewById(R.id.confirmButton3).performClick();
        View qr = dialog(QRPaymentFragmentDialog.class);
        assertEquals("Somchai", ((TextView) qr.findViewById(R.id.qrName)).getText().toString());
        // The bitmap's pixels are decoded with ZXing, so the test checks the payload the image
        // really carries.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // EMVCo fields: format 01, dynamic 12, PromptPay AID with phone 0066812345678, THB 764,
        // amount 1250.50, TH, then CRC-16/CCITT-FALSE worked out separately.
        assertEquals("00020101021229370016A00000067701011101130066812345678"
                + "530376454071250.505802TH6304ABEB", payload);
        // Confirming in the QR dialog commits the sale as QRCODE with the total as the amount
        // received, and closes the payment dialog.
        qr.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> sales().size() == 1 && dialog(PaymentFragmentDialog.class) == null);
        assertEquals("QRCODE", sales().get(0).getPayment());
        assertEquals(1250.5, sales().get(0).getMrecive(), 0.001);
        ListView rows = report.getView().findViewById(R.id.reportList);
        assertEquals("QRCODE", row(rows, 0, "payment"));
    }

    /**
     * A sale of Rice and weighed Pork paid with the amount received (null: exactly) and printed on
     * printer row 1 of the type and address given.
     */
    private void printedSale(int type, String address, String received, Callable<byte[]> printer) throws Exception {
        // Printer type 0 is network, 1 Bluetooth and 2 USB, as the tests below use them. The
        // address is an IP, a MAC or a USB serial, and output is TIS-620 encoded.
        dao.updateprinterById(1, "Receipt", type, "", address, "80", 1, "TIS-620");
        scan(R.id.searchBoxSale, "885001");
        // Rice at 10 plus Pork at 12.505 x 120 = 1500.60 makes 1510.60, and 1600 received gives
        // 89.40 change.
        scan(R.id.searchBoxSale, "2023450012505");
        if (received == null) {
            payExactly();
        } else {
            click(R.id.endButton);
            View pay = dialog(PaymentFragmentDialog.class);
            ((TextView) pay.findViewById(R.id.dialog_saleInput)).setText(received);
            pay.findViewById(R.id.confirmButton).performClick();
            dialog(EndPaymentFragmentDialog.class).findViewById(R.id.doneButton).performClick();
            waitFor(() -> sales().size() == 1 && dialog(EndPaymentFragmentDialog.class) == null);
        }
        final String[] receipt = new String[1];
        // Output arrives asynchronously, so the printer buffer is decoded with the same charset
        // until the closing thank-you line appears. The one-slot array keeps the last decoded text
        // for the checks below.
        waitFor(() -> (receipt[0] = new String(printer.call(), "TIS-620")).contains("ขอบคุณที่มาอุดหนุน"));
        assertTrue(receipt[0].contains("Teldetro Shop\n1 Road\nโทร. 021234567\n"));
        // The receipt number may follow the Thai label or No., and must be the committed sale's
        // id. (?s) lets .* span lines.
        assertTrue(receipt[0].matches("(?s).*(เลขที่ใบเสร็จ : | No\\.)" + sales().get(0).getId() + "\n.*"));
        assertTrue(receipt[0].matches("(?s).*1\\. ?Rice\n.*2\\. ?Pork\n.* 12\\.505 x 120\\.00.*"));
        assertTrue(receipt[0].matches("(?s).*ยอดรวม +1,510\\.60\n.*วิธีชำระเงิน: เงินสด\n.*"));
        String change = received == null ? "0.00" : "89.40";
        assertTrue(receipt[0].matches("(?s).*รับเงิน +" + (received == null ? "1,510.60" : "1,600.00")
                + "\nเงินทอน +" + change + "\n.*"));
    }

    @Test
    public void receiptWithChangeGoesToTheNetworkPrinter() throws Exception {
        open("0", "0");
        try (NetworkPrinter printer = new NetworkPrinter()) {
            // These are the threads alive before the sale. Once every later thread is back in this
            // set, the printer connection has closed.
            Set<Thread> idle = NetworkPrinter.threads();
            printedSale(0, "127.0.0.1", "1600", printer::received);
            // Each receipt closes its connection, paid with change or exactly.
            waitFor(() -> idle.containsAll(NetworkPrinter.threads()));
            int first = printer.received().length;
            scan(R.id.searchBoxSale, "885003");
            payExactly();
            waitFor(() -> printer.received().length > first && idle.containsAll(NetworkPrinter.threads()));
        }
    }

    @Test
    public void receiptGoesToTheBluetoothPrinter() throws Exception {
        // The adapter is enabled and the printer row written before open, so the screen is built
        // with this Bluetooth printer in place.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mac = "00:11:22:33:44:55";
        dao.updateprinterById(1, "Receipt", 1, "", mac, "80", 1, "TIS-620");
        open("0", "0");
        // The title before any sale, compared again after reopening.
        String title = main.getTitle().toString();
        printedSale(1, mac, null, () -> BluetoothService.received(mac));
        // The main screen opened again after the payment shows no total of the committed sale.
        open("0", "0");
        assertEquals(title, main.getTitle().toString());
    }

    @Test
    public void receiptGoesToTheUsbPrinterWithThatSerial() throws Exception {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // A second printer that reports no serial number is passed over.
        shadowOf(usb).addOrUpdateUsbDevice(ShadowUsbPrinter.device("/dev/bus/usb/001/003", null), true);
        // Only the device whose serial matches the printer row gets the receipt.
        shadowOf(usb).addOrUpdateUsbDevice(ShadowUsbPrinter.device("/dev/bus/usb/001/002", "PRN01"), true);
        open("0", "0");
        printedSale(2, "PRN01", null, ShadowUsbPrinter::received);
    }

    @Test
    public void usbReceiptIsPrintedOnceThePrinterIsAllowed() throws Exception {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = ShadowUsbPrinter.device("/dev/bus/usb/001/002", "PRN01");
        // The device is added without permission, so the payment has to ask for it before
        // printing.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        dao.updateprinterById(1, "Receipt", 2, "", "PRN01", "80", 1, "TIS-620");
        open("0", "0");
        scan(R.id.searchBoxSale, "885001");
        click(R.id.endButton);
        View pay = dialog(PaymentFragmentDialog.class);
        ((TextView) pay.findViewById(R.id.dialog_saleInput)).setText("20");
        pay.findViewById(R.id.confirmButton).performClick();
        dialog(EndPaymentFragmentDialog.class).findViewById(R.id.doneButton).performClick();
        // Permission is granted only after done is pressed. The receipt is then printed and the
        // sale committed.
        allowUsb(usb, device);
        waitFor(() -> new String(ShadowUsbPrinter.received(), "TIS-620").contains("ขอบคุณที่มาอุดหนุน"));
        waitFor(() -> sales().size() == 1 && dialog(EndPaymentFragmentDialog.class) == null);

        // The permission is gone again (the printer was plugged in anew) for an exact payment.
        shadowOf(usb).revokePermission(device, app.getPackageName());
        // The buffer is emptied, so the second wait sees only the second receipt.
        ShadowUsbPrinter.clearReceived();
        scan(R.id.searchBoxSale, "885003");
        click(R.id.endButton);
        dialog(PaymentFragmentDialog.class).findViewById(R.id.confirmButton2).performClick();
        allowUsb(usb, device);
        waitFor(() -> new String(ShadowUsbPrinter.received(), "TIS-620").contains("ขอบคุณที่มาอุดหนุน"));
        waitFor(() -> sales().size() == 2 && dialog(PaymentFragmentDialog.class) == null);
    }

    /**
     * Answers the permission request that the payment makes for the USB printer as the system does
     * once the user allows it; nothing is printed before.
     */
    private void allowUsb(UsbManager usb, UsbDevice device) throws Exception {
        // The action must match the one the app registers its receiver for. The intent carries the
        // device and a granted flag.
        Intent answer = new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        // Waits for the app to register for the answer, which shows that the request was made.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(answer));
        // Nothing may reach the printer while permission is pending.
        assertEquals(0, ShadowUsbPrinter.await(1, 2000).length);
        // The shadow records the permission as granted, matching the broadcast that follows.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(answer);
        idle();
        // The receiver is unregistered after one answer.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(answer));
    }

    @Test
    public void cameraScanAddsToTheSaleWithABeepAndTwoForARepeat() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final List<android.media.MediaPlayer> beeps = new java.util.ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
        // open's second argument turns on the camera scan button. Sound is switched on afterwards
        // through the config row.
        open("0", "1");
        dao.updateConfig("1", "0", "1", "0", "th");
        click(R.id.scanButtonSale);
        // scanButtonSale opens the scanner dialog.
        assertNotNull(dialog(com.teldetro.pos.ui.inventory.SCDialogFragmentS.class));
        // A short unknown code is not found, and the scanner reads on.
        assertTrue(me.dm7.barcodescanner.zbar.ZBarScannerView.scan("12", me.dm7.barcodescanner.zbar.BarcodeFormat.CODE128));
        assertEquals("ไม่พบข้อมูล", ShadowToast.getTextOfLatestToast());
        // Two reads of 885001: the first beeps once and the repeat twice, with no beep for the
        // unknown code. That gives three players, and 2 x 10 = 20.00 due.
        assertTrue(me.dm7.barcodescanner.zbar.ZBarScannerView.scan("885001", me.dm7.barcodescanner.zbar.BarcodeFormat.EAN13));
        assertTrue(me.dm7.barcodescanner.zbar.ZBarScannerView.scan("885001", me.dm7.barcodescanner.zbar.BarcodeFormat.EAN13));
        idle();
        assertEquals("20.00", text(R.id.totalPrice));
        assertEquals("Total : 20.00 (2.00 ชิ้น)", main.getTitle().toString());
        assertEquals(3, beeps.size());
        // Each beep's player is released once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        for (android.media.MediaPlayer player : beeps) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }
}
