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

    @Test
    public void savedPrinterConnectsThenAPickedPrinterGetsTheTestReceipt() {
        BluetoothService.clearReceived();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        SaleDaoAndroid saleDao = new SaleDaoAndroid(new AndroidDatabase(RuntimeEnvironment.getApplication()));
        saleDao.updateShop("Test Shop", "", "", "", "", "", "", "", "", "", "");
        saleDao.updateprinterById(1, "Front", 1, "Old", "66:77:88:99:AA:BB", "80", 0, "UTF-8");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_print);
        Intent open = shadowOf(main).getNextStartedActivity();
        PrintActivity screen = Robolectric.buildActivity(PrintActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButton33)).isChecked());
        TextView status = screen.findViewById(R.id.tvStatus);
        assertEquals("isPrinterReady =true", status.getText().toString());

        screen.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeviceActivity.class.getName(), pick.intent.getComponent().getClassName());
        DeviceActivity picker = Robolectric.buildActivity(DeviceActivity.class, pick.intent).setup().get();
        ((ListView) picker.findViewById(R.id.listDevices)).performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:11:22:33:44:55", ((TextView) screen.findViewById(R.id.editTextMacAddress)).getText().toString());

        screen.findViewById(R.id.button2).performClick();
        byte[] sent = BluetoothService.received("00:11:22:33:44:55");
        String text = new String(sent, StandardCharsets.UTF_8);
        assertTrue(text.contains("Test Shop") && text.contains("TEST-0001"));
        assertArrayEquals(PrinterCommands.ESC_ENTER, Arrays.copyOfRange(sent, sent.length - 3, sent.length));
    }
}
