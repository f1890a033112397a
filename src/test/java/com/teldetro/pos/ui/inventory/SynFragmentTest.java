package com.teldetro.pos.ui.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.stubs.SqlServerStandIn;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.techicalservices.sync.BackgroundSyncManager;
import com.teldetro.pos.techicalservices.sync.ImageSyncDiagnosticLog;
import com.teldetro.pos.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SynFragmentTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a freshly set-up MainActivity
     * of its own.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private View view;

    /**
     * Runs up to 400 rounds. In each, a 20 ms real sleep lets background threads advance, then the
     * main looper runs 500 ms of simulated time so posted and delayed callbacks fire. A condition
     * that is still false after that fails the test.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(done.call());
    }

    /**
     * type and text read the fragment's view field, which only the second test sets.
     */
    private void type(int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void syncActionIsDeniedWithoutALicence() {
        // Without a licence the menu action shows a dialog and adds no SynFragment, which the loop
        // over every attached fragment checks.
        shadowOf(main).clickMenuItem(R.id.action_sync);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof SynFragment);
        }
    }

    @Test
    public void savesTestsSwitchesExportsAndShowsTheImageLog() throws Exception {
        // A catalog row with a known barcode, so the SQL export has something to contain.
        Inventory.getInstance().getProductCatalog().addProduct("Rice", "885001", 12.5, "", 9.0, 0, 1, "m1");
        // As the menu action opens it once the SYNC feature is allowed.
        new SynFragment(main.getBluetoothService()).show(main.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        // The empty tag given to show() is also the key used to find the fragment again.
        view = main.getSupportFragmentManager().findFragmentByTag("").getView();

        // The server is typed with a comma before the port and is expected to be saved as
        // host:port.
        type(R.id.txtservername, "localhost, 1");
        type(R.id.txtdbname, "pos");
        type(R.id.txtuser, "sa");
        type(R.id.txtpassword, "secret");
        view.findViewById(R.id.buttonsave).performClick();
        assertEquals(main.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());
        // Read back from row 1 of the database through a separate DAO, so this checks what was
        // stored rather than what the form shows.
        assertEquals("localhost:1", new SaleDaoAndroid(new AndroidDatabase(app)).getDBserverById(1).getServername());

        // Nothing is expected to answer on port 1 of localhost, so the test ends with the
        // not-connected toast. That toast arrives asynchronously and is polled for.
        view.findViewById(R.id.buttontest).performClick();
        waitFor(() -> main.getString(R.string.not_connected).equals(ShadowToast.getTextOfLatestToast()));

        // The switch runs against the server just typed, not the saved one. The app's own schema
        // step fails there (SQL Server's catalog is missing), which the status shows as a failure.
        SqlServerStandIn.start();
        type(R.id.txtservername, SqlServerStandIn.HOST);
        Switch sync = view.findViewById(R.id.switch_sync_enabled);
        sync.setChecked(true);
        // The error text is polled until it names the product_catalog step that failed.
        waitFor(() -> text(R.id.text_sync_error).contains("product_catalog: "));
        assertEquals(main.getString(R.string.sync_status_format, "ซิงก์ไม่สำเร็จ"), text(R.id.text_sync_status));
        sync.setChecked(false);
        // Unchecking the switch turns background sync off in the shared manager's status.
        assertFalse(BackgroundSyncManager.getInstance(app).getStatus().enabled);

        // The export writes to the public Downloads folder, so write permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.findViewById(R.id.button_export_sql).performClick();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PosKaideeSqlExport");
        // The export button stays disabled while the script is written, so its return to enabled
        // marks the end of the export.
        waitFor(() -> view.findViewById(R.id.button_export_sql).isEnabled());
        File[] scripts = folder.listFiles((dir, name) -> name.endsWith(".sql"));
        // If the count of scripts is not exactly one, the status text becomes the failure message.
        assertEquals(text(R.id.text_export_status), 1, scripts.length);
        // Barcodes are exported as N'...' Unicode string literals, the SQL Server form.
        assertTrue(new String(Files.readAllBytes(scripts[0].toPath()), StandardCharsets.UTF_8).contains("N'885001'"));

        // Seeds one failed-download entry with id 7 and HTTP status 404.
        ImageSyncDiagnosticLog.record(app, "IMAGE_DOWNLOAD_FAILED", 7, "", "", 404, "not found", null, "", "FAILED");
        view.findViewById(R.id.button_image_sync_log).performClick();
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        // The log dialog's content is a ScrollView whose first child holds the log text.
        TextView shown = (TextView) ((ScrollView) shadowOf(log).getView()).getChildAt(0);
        assertTrue(shown.getText().toString().contains("event=IMAGE_DOWNLOAD_FAILED product_id=7"));
        // The neutral button clears the stored log, which is checked by reading the log back.
        log.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ImageSyncDiagnosticLog.read(app).contains("IMAGE_DOWNLOAD_FAILED"));
    }
}
