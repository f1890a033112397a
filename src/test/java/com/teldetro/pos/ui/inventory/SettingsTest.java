/*
 * Robolectric tests of the settings fragment and of the receipt and label printer fragments it
 * opens. setUp clears the receive logs of BluetoothService, TSCActivity and ShadowUsbPrinter and
 * builds MainActivity. settings() opens ConfigFragment from the menu, printer() goes on from it to
 * PrintFragment or PrintBCFragment, and click idles the main looper after each tap so posted work
 * is done before the checks. Saved values are read back through saleDao on the app's database, and
 * several tests reopen a screen to see them reloaded. Network and USB prints run off the UI
 * thread, so those tests poll for bytes until the cut command arrives.
 */
package com.teldetro.pos.ui.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.tscdll.TSCActivity;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.stubs.NetworkPrinter;
import com.teldetro.pos.stubs.ShadowUsbPrinter;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.MainLogin;
import com.teldetro.pos.ui.sale.DeviceActivity;
import com.teldetro.pos.ui.sale.PrinterCommands;
import com.teldetro.pos.utils.LocaleHelper;
import com.zj.btsdk.BluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/** The settings screen and the receipt and label printer screens, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Address of the bonded printer that bluetooth() sets up; the receipt printer picks it from
     * row 0.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The network and USB test prints are expected to end with this feed-and-cut sequence, and the
     * polling loops wait for it.
     */
    private static final byte[] CUT = PrinterCommands.FEED_PAPER_AND_CUT;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests read config row 1, receipt printer row 1 and label printer row 2 through this DAO.
     */
    private final SaleDao saleDao = new SaleDaoAndroid(new AndroidDatabase(app));
    private MainActivity main;

    @Before
    public void setUp() {
        // The receive logs are static, so each test starts with them empty.
        BluetoothService.clearReceived();
        TSCActivity.clearReceived();
        ShadowUsbPrinter.clearReceived();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Dismisses any DialogFragment still shown, so the menu click opens settings fresh and shown
     * can find the ConfigFragment.
     */
    private View settings() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }
        shadowOf(main).clickMenuItem(R.id.action_settings);
        idle();
        return shown(ConfigFragment.class);
    }

    /** Opens the settings, then the printer screen behind the given settings button. */
    private View printer(int button) {
        click(settings(), button);
        // R.id.button opens the receipt printer fragment; any other id is taken as the label
        // printer button.
        return shown(button == R.id.button ? PrintFragment.class : PrintBCFragment.class);
    }

    /**
     * Returns the view of the first fragment of the given type, or fails the test with that type's
     * name.
     */
    private View shown(Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static boolean checked(View root, int id) {
        return ((CompoundButton) root.findViewById(id)).isChecked();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * True when bytes ends with end; an array shorter than end returns false, so the range copy is
     * never asked for a negative start.
     */
    private static boolean endsWith(byte[] bytes, byte[] end) {
        return bytes.length >= end.length
                && Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - end.length, bytes.length), end);
    }

    /**
     * Decodes the whole array in the named charset, so Thai text is checked in the charset it was
     * sent in.
     */
    private static boolean contains(byte[] bytes, String text, String charset) {
        return new String(bytes, Charset.forName(charset)).contains(text);
    }

    /** Runs the device picker the screen started and hands its answer back to the screen. */
    private void pick(BluetoothDevice found, int row) {
        // Takes the request that the screen's device button started and builds the picker from its
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceActivity.class.getName(), request.intent.getComponent().getClassName());
        DeviceActivity picker = Robolectric.buildActivity(DeviceActivity.class, request.intent).setup().get();
        // Broadcasts the discovery of found; with the bonded device the list then holds two rows,
        // the bonded one at row 0 and found at row 1.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        ListView list = picker.findViewById(R.id.listDevices);
        assertEquals(2, list.getCount());
        list.performItemClick(null, row, row);
        // Picking a row finishes the picker, and its result intent is handed back to the main
        // activity.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
    }

    /** One paired printer at MAC and one found by discovery; Bluetooth is on. */
    private BluetoothDevice bluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice(MAC);
        shadowOf(paired).setName("Receipt BT");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Label BT");
        return found;
    }

    @Test
    public void eachSettingIsSavedAtOnceAndFoundAfterReopening() {
        View v = settings();
        click(v, R.id.switch1);
        assertEquals(1, saleDao.getConfigById(1).getPcamera());
        click(v, R.id.switch2);
        assertEquals(1, saleDao.getConfigById(1).getPsound());
        // radioButton3 stores playout 2; radioButton1 below stores 0.
        click(v, R.id.radioButton3);
        assertEquals(2, saleDao.getConfigById(1).getPlayout());
        // LradioButton2 stores mlayout 1 together with language "th".
        click(v, R.id.LradioButton2);
        Config saved = saleDao.getConfigById(1);
        assertEquals(1, saved.getMlayout());
        assertEquals("th", saved.getLang());

        v = settings();
        assertTrue(checked(v, R.id.switch1) && checked(v, R.id.switch2));
        assertTrue(checked(v, R.id.radioButton3) && checked(v, R.id.LradioButton2));
        click(v, R.id.radioButton1);
        assertEquals(0, saleDao.getConfigById(1).getPlayout());
        // The layout change leaves the saved camera setting at 1.
        assertEquals(1, saleDao.getConfigById(1).getPcamera());

        // With the config table dropped, the next save fails and the screen shows a toast instead
        // of crashing the test.
        new AndroidDatabase(app).execute("DROP TABLE config");
        click(v, R.id.switch2);
        assertEquals(main.getString(R.string.settings_save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void englishIsSavedAndTheScreensAreInEnglishAfterTheRestart() {
        Spinner spinner = settings().findViewById(R.id.spinnerLanguage);
        // A touch is dispatched before the selection, as a user's tap would come first.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Position 1 is English, and the choice is saved both through LocaleHelper and in the
        // config row.
        spinner.setSelection(1);
        idle();
        assertEquals("en", LocaleHelper.getLanguage(app));
        assertEquals("en", saleDao.getConfigById(1).getLang());
        // Confirming the restart dialog starts MainLogin with FLAG_ACTIVITY_CLEAR_TASK and
        // finishes the current activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainLogin.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = settings();
        // The new activity uses the saved language, so its labels are in English and the spinner
        // stays at position 1.
        assertEquals("Camera scan", text(v, R.id.switch1));
        assertEquals(1, ((Spinner) v.findViewById(R.id.spinnerLanguage)).getSelectedItemPosition());
    }

    @Test
    public void receiptPrinterIsSavedForEachTransport() {
        View v = printer(R.id.button);
        click(v, R.id.radioButton1);
        type(v, R.id.editTextPrintName, "Kitchen");
        // For a network printer, the address typed in the name field is saved as both bluename and
        // macaddress.
        type(v, R.id.editTextbluename, "127.0.0.1");
        type(v, R.id.editTextcharset, "TIS-620");
        click(v, R.id.radioButton33);
        click(v, R.id.switch1);
        click(v, R.id.button3);
        Printer p = saleDao.getPrinterById(1);
        assertEquals(Arrays.asList("Kitchen", 0, "127.0.0.1", "127.0.0.1", "80", 1, "TIS-620"), Arrays.asList(
                p.getPname(), p.getPtype(), p.getBluename(), p.getMacaddress(), p.getPage(), p.getPauto(), p.getPcharset()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog shown after the save is expected to finish the activity.
        assertTrue(main.isFinishing());

        v = printer(R.id.button);
        assertTrue(checked(v, R.id.radioButton1) && checked(v, R.id.radioButton33) && checked(v, R.id.switch1));
        assertEquals("127.0.0.1", text(v, R.id.editTextbluename));
        click(v, R.id.radioButton2);
        type(v, R.id.editTextbluename, "Receipt BT");
        type(v, R.id.editTextMacAddress, MAC);
        click(v, R.id.radioButton11);
        click(v, R.id.button3);
        p = saleDao.getPrinterById(1);
        // For Bluetooth, the name and the MAC are saved from their own fields.
        assertEquals(Arrays.asList(1, "Receipt BT", MAC, "57"),
                Arrays.asList(p.getPtype(), p.getBluename(), p.getMacaddress(), p.getPage()));

        v = printer(R.id.button);
        assertTrue(checked(v, R.id.radioButton2) && checked(v, R.id.radioButton11));
        click(v, R.id.radioButton3);
        // For USB, the serial typed in the name field is saved as both bluename and macaddress.
        type(v, R.id.editTextbluename, "SER123");
        click(v, R.id.radioButton22);
        click(v, R.id.button3);
        p = saleDao.getPrinterById(1);
        assertEquals(Arrays.asList(2, "SER123", "SER123", "75"),
                Arrays.asList(p.getPtype(), p.getBluename(), p.getMacaddress(), p.getPage()));
        assertTrue(checked(printer(R.id.button), R.id.radioButton22));
    }

    /** Binds port 9100: run under flock /tmp/port9100.lock. */
    @Test
    public void networkTestPrintReachesThePrinterAsTextAndAsImage() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            // The reader threads that run before the print; the later loop waits until no thread
            // outside this set remains.
            Set<Thread> idle = NetworkPrinter.threads();
            View v = printer(R.id.button);
            click(v, R.id.radioButton1);
            type(v, R.id.editTextbluename, "127.0.0.1");
            click(v, R.id.radioButton33);
            type(v, R.id.editTextcharset, "TIS-620");
            // The toast count is taken before the click, so an unchanged count means no toast was
            // shown during it.
            int toasts = ShadowToast.shownToastCount();
            v.findViewById(R.id.button2).performClick();
            // The print runs off the UI thread: the click returns before its closing toast.
            assertEquals(toasts, ShadowToast.shownToastCount());
            // Waits up to five seconds for at least 400 bytes, then asks for one more byte at a
            // time, 100 ms each and at most 50 times, until the cut sequence arrives.
            byte[] text = printer.await(400, 5000);
            for (int i = 0; i < 50 && !endsWith(text, CUT); i++) {
                text = printer.await(text.length + 1, 100);
            }
            assertTrue(endsWith(text, CUT));
            // The text receipt is expected to start with the centre-align command, compared
            // against its first three bytes.
            assertArrayEquals(PrinterCommands.ESC_ALIGN_CENTER, Arrays.copyOf(text, 3));
            // Decoding with TIS-620, the charset typed in, finds the Thai closing line and the
            // total.
            assertTrue(contains(text, "ขอบคุณที่มาอุดหนุน", "TIS-620") && contains(text, "Total : 100.00", "TIS-620"));
            // The test print closes its connection: the stand-in's reader for it ends.
            for (int i = 0; i < 50 && !idle.containsAll(NetworkPrinter.threads()); i++) {
                Thread.sleep(100);
            }
            assertTrue(idle.containsAll(NetworkPrinter.threads()));

            // Charset "#" switches the test print to image mode.
            type(v, R.id.editTextcharset, "#");
            click(v, R.id.button2);
            // The image print arrives on the same stream, so the wait asks for at least 2000 bytes
            // beyond the text receipt.
            byte[] image = printer.await(text.length + 2000, 5000);
            for (int i = 0; i < 50 && !endsWith(image, CUT); i++) {
                image = printer.await(image.length + 1, 100);
            }
            assertTrue(endsWith(image, CUT));
            // The bytes after the text receipt hold no ASCII "Total", so the total was sent as
            // image data.
            assertFalse(contains(Arrays.copyOfRange(image, text.length, image.length), "Total", "US-ASCII"));
        }
    }

    @Test
    public void bluetoothTestPrintReachesThePickedPrinter() {
        BluetoothDevice found = bluetooth();
        // Bluetooth is turned off after setup, so the device button first asks to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        View v = printer(R.id.button);
        click(v, R.id.radioButton2);
        click(v, R.id.button);
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        idle();
        click(v, R.id.button);
        // Row 0 is the bonded "Receipt BT"; picking it fills the MAC and name fields.
        pick(found, 0);
        assertEquals(MAC, text(v, R.id.editTextMacAddress));
        assertEquals("Receipt BT", text(v, R.id.editTextbluename));
        click(v, R.id.radioButton22);
        type(v, R.id.editTextcharset, "UTF-8");
        click(v, R.id.button2);
        // The Bluetooth receipt is read right after the click, with no polling.
        byte[] sent = BluetoothService.received(MAC);
        assertTrue(contains(sent, "ชื่อร้าน ตัวอย่าง", "UTF-8") && contains(sent, "Total : 100.00", "UTF-8"));
        assertTrue(endsWith(sent, PrinterCommands.ESC_ENTER));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowUsbPrinter.class)
    public void usbTestPrintInImageModeReachesTheFoundPrinter() throws Exception {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Registers an attached USB device with serial SER123 and permission granted; the device
        // button is expected to find it and fill in its serial.
        shadowOf(usb).addOrUpdateUsbDevice(ShadowUsbPrinter.device("/dev/bus/usb/001/002", "SER123"), true);
        View v = printer(R.id.button);
        click(v, R.id.radioButton3);
        click(v, R.id.button);
        assertEquals("SER123", text(v, R.id.editTextbluename));
        click(v, R.id.radioButton11);
        type(v, R.id.editTextcharset, "#");
        click(v, R.id.button2);
        byte[] sent = ShadowUsbPrinter.await(2000, 5000);
        for (int i = 0; i < 50 && !endsWith(sent, CUT); i++) {
            sent = ShadowUsbPrinter.await(sent.length + 1, 100);
        }
        assertTrue(endsWith(sent, CUT));
        // Even in image mode, the date line is expected in plain ASCII among the sent bytes.
        assertTrue(contains(sent, "Date : 22/12/2021", "US-ASCII"));
    }

    @Test
    public void labelPrinterPrintsATestLabelOnTheFoundPrinterAndSaves() {
        BluetoothDevice found = bluetooth();
        View v = printer(R.id.buttonbarcode);
        click(v, R.id.radioButton2);
        click(v, R.id.button);
        // Row 1 is the discovered "Label BT" device.
        pick(found, 1);
        assertEquals(found.getAddress(), text(v, R.id.editTextMacAddress));
        click(v, R.id.button2);
        String label = TSCActivity.received(found.getAddress());
        // The label goes out as text commands through TSCActivity: a 75 by 50 mm size line, a Code
        // 128 barcode line, and a final print of one label.
        assertTrue(label.startsWith("SIZE 75 mm, 50 mm\r\n"));
        assertTrue(label.contains("BARCODE 100,100,\"128\",100,1,0,3,3,\"123456789\"\r\n"));
        assertTrue(label.endsWith("PRINT 1,1\r\n"));

        click(v, R.id.radioButton22);
        type(v, R.id.editTextcharset, "UTF-8");
        click(v, R.id.button3);
        // The label printer is saved as row 2, with page "75" from radioButton22 and the picked
        // device's name and address.
        Printer p = saleDao.getPrinterById(2);
        assertEquals(Arrays.asList(1, "Label BT", found.getAddress(), "75", "UTF-8"),
                Arrays.asList(p.getPtype(), p.getBluename(), p.getMacaddress(), p.getPage(), p.getPcharset()));
        // Reopening the label screen reloads the saved charset.
        assertEquals("UTF-8", text(printer(R.id.buttonbarcode), R.id.editTextcharset));
    }
}
