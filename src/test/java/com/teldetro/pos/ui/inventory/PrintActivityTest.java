/*
 * Robolectric tests of PrintActivity, the receipt printer screen. savedPrinter sets up the state
 * each test shares: Bluetooth permissions, the default adapter's on state with one bonded device,
 * the shop name and printer row 1 through SaleDaoAndroid, and an empty BluetoothService receive
 * log. A test then opens the screen, lets it connect, and passes the device picker or the enable
 * request through the result round trip. Finally it checks the bytes BluetoothService recorded for
 * a MAC address.
 */
package com.teldetro.pos.ui.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teldetro.pos.R;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.sale.DeviceActivity;
import com.teldetro.pos.ui.sale.PrinterCommands;
import com.zj.btsdk.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/** The receipt printer screen opened from the main menu: status, device pick and test print. */
@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    /**
     * Robolectric shares the default adapter, so the enabled state and bonded devices set on its
     * shadow are what the screens see.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** A paired printer, the shop and printer row 1 saved as a Bluetooth printer at mac. */
    private void savedPrinter(boolean bluetoothOn, String mac) {
        // Clears bytes sent by earlier tests, so received() holds only this test's output.
        BluetoothService.clearReceived();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(adapter).setEnabled(bluetoothOn);
        // The only bonded device; the picker lists it in row 0.
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        SaleDaoAndroid saleDao = new SaleDaoAndroid(new AndroidDatabase(RuntimeEnvironment.getApplication()));
        // "Test Shop" is the shop name that the test receipt is expected to carry.
        saleDao.updateShop("Test Shop", "", "", "", "", "", "", "", "", "", "");
        // Printer row 1 is saved as type 1, Bluetooth, at mac with page "80"; the screen is
        // expected to connect to this address when it opens.
        saleDao.updateprinterById(1, "Front", 1, "Old", mac, "80", 0, "UTF-8");
    }

    @Test
    public void savedPrinterConnectsThenAPickedPrinterGetsTheTestReceipt() {
        // The saved address differs from the bonded device, so the receipt reaching the bonded
        // address shows that the picked device replaced the saved one.
        savedPrinter(true, "66:77:88:99:AA:BB");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_print);
        Intent open = shadowOf(main).getNextStartedActivity();
        PrintActivity screen = Robolectric.buildActivity(PrintActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // radioButton33 is the page "80" choice, so it is checked to match the saved printer.
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButton33)).isChecked());
        TextView status = screen.findViewById(R.id.tvStatus);
        // The status is expected to read this exact string once the saved printer is connected.
        assertEquals("isPrinterReady =true", status.getText().toString());

        screen.findViewById(R.id.button).performClick();
        // The picker is started for a result; the test builds the picker itself and feeds its
        // answer back.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeviceActivity.class.getName(), pick.intent.getComponent().getClassName());
        DeviceActivity picker = Robolectric.buildActivity(DeviceActivity.class, pick.intent).setup().get();
        ((ListView) picker.findViewById(R.id.listDevices)).performItemClick(null, 0, 0);
        // receiveResult hands the picker's result intent to the screen, which is expected to fill
        // in the picked address.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:11:22:33:44:55", ((TextView) screen.findViewById(R.id.editTextMacAddress)).getText().toString());

        screen.findViewById(R.id.button2).performClick();
        byte[] sent = BluetoothService.received("00:11:22:33:44:55");
        String text = new String(sent, StandardCharsets.UTF_8);
        // The receipt is expected to hold the shop name and test number TEST-0001 and to end with
        // PrinterCommands.ESC_ENTER, compared here against the last three bytes.
        assertTrue(text.contains("Test Shop") && text.contains("TEST-0001"));
        assertArrayEquals(PrinterCommands.ESC_ENTER, Arrays.copyOfRange(sent, sent.length - 3, sent.length));
    }

    /** Bluetooth is off at opening; once it is on, the test print connects first and prints then. */
    @Test
    public void testReceiptWaitsForTheConnection() {
        // Bluetooth is off at first, so the device button must ask to enable it.
        savedPrinter(false, "00:11:22:33:44:55");
        PrintActivity screen = Robolectric.buildActivity(PrintActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        // The adapter is turned on before the result arrives, as the user's consent would do.
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_OK, null);

        long start = System.nanoTime();
        // The click must return within two seconds, so the connection wait cannot block the UI
        // thread.
        screen.findViewById(R.id.button2).performClick();
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        // Nothing has been sent yet, because the print waits for the connection.
        assertEquals(0, BluetoothService.received("00:11:22:33:44:55").length);
        // Idling runs the posted connection result; only then is the waiting test receipt sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("isPrinterReady =true", ((TextView) screen.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(new String(BluetoothService.received("00:11:22:33:44:55"), StandardCharsets.UTF_8).contains("TEST-0001"));
    }
}
