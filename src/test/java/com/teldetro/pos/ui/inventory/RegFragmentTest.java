/*
 * Robolectric tests of the licence registration fragment opened from the main menu. Each test
 * builds RecordingMain, opens the fragment with openFromMenu and reads its views through view. A
 * licence code reaches the fragment in three ways: it is pasted from the clipboard, scanned in
 * SCActivity with the result passed back through the main activity, or already stored in the
 * "pos_license_secure" preferences. The checks read the toasts, the status text views and
 * LicenseManager.storedCode.
 */
package com.teldetro.pos.ui.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.teldetro.pos.R;
import com.teldetro.pos.license.LicenseManager;
import com.teldetro.pos.license.LicenseVerifierTest;
import com.teldetro.pos.license.MachineIdProvider;
import com.teldetro.pos.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

@RunWith(RobolectricTestRunner.class)
public class RegFragmentTest {

    /** Records the call that the clear button makes. */
    public static class RecordingMain extends MainActivity {
        boolean cleared;

        /**
         * cleared turns true when the fragment calls back; super still runs so MainActivity's own
         * handling happens as well.
         */
        @Override
        public void onLicenseCleared() {
            cleared = true;
            super.onLicenseCleared();
        }
    }

    private RecordingMain main;
    private View view;

    @Before
    public void openMain() {
        main = Robolectric.buildActivity(RecordingMain.class).setup().get();
    }

    private void openFromMenu() {
        shadowOf(main).clickMenuItem(R.id.action_register);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up by the empty tag it is expected to be added under.
        view = main.getSupportFragmentManager().findFragmentByTag("").getView();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Puts code on the clipboard as plain text, then paste fills the field and save tries to
     * register it; the outcome shows as a toast and in the status text.
     */
    private void pasteAndRegister(String code) {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", code));
        view.findViewById(R.id.buttonpaste).performClick();
        view.findViewById(R.id.buttonsave).performClick();
    }

    @Test
    public void showsMachineIdAndRefusesPastedCodesWithTheirReason() throws Exception {
        openFromMenu();
        // The shown machine id is expected to equal MachineIdProvider's value, and copy puts the
        // same string on the clipboard.
        assertEquals(MachineIdProvider.getMachineId(), text(R.id.txtsname));
        view.findViewById(R.id.buttoncopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MachineIdProvider.getMachineId(), clipboard.getPrimaryClip().getItemAt(0).getText());

        // A string that is not a licence is refused, and the status text repeats the toast after a
        // prefix.
        pasteAndRegister("not-a-licence");
        assertEquals("License Code ไม่ถูกต้องหรืออ่านข้อมูลไม่ได้", ShadowToast.getTextOfLatestToast());
        assertEquals("สถานะ: License Code ไม่ถูกต้องหรืออ่านข้อมูลไม่ได้", text(R.id.txtsname2));

        // Well formed and for this machine, but signed by a key that is not the app's.
        pasteAndRegister(LicenseVerifierTest.code(LicenseVerifierTest.keyPair(), MachineIdProvider.getMachineId()));
        assertEquals("ลายเซ็น License ไม่ถูกต้อง หรือข้อมูลถูกแก้ไข", ShadowToast.getTextOfLatestToast());
        // Neither refused code is stored.
        assertTrue(LicenseManager.storedCode(main).isEmpty());
    }

    @Test
    public void refusesAScannedCodeThatIsNoLicence() {
        openFromMenu();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric has no camera by default, so the permission, the camera feature and a
        // back-facing camera at index 0 are added before the scan button starts the scanner.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        view.findViewById(R.id.buttonscan).performClick();
        // peek leaves the request queued; the scanner is built from its intent.
        Intent scan = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity scanner = Robolectric.buildActivity(SCActivity.class, scan).setup().get();
        // Once the scan is handed a QR code, the scanner activity is expected to finish with a
        // result.
        assertTrue(ZBarScannerView.scan("https://example.com/menu", BarcodeFormat.QRCODE));
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent are passed back to the main activity, which routes
        // them to the fragment.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("QR Code ไม่ใช่ License ที่ถูกต้อง", ShadowToast.getTextOfLatestToast());
        // The scanned text is shown even though it is refused.
        assertEquals("https://example.com/menu", text(R.id.txtsname4));
    }

    @Test
    public void clearingTheStoredLicenceTellsTheMainScreen() {
        // Writes a code straight into the preferences with commit, so it is on disk before the
        // fragment reads it; a stored code enables the cancel button.
        main.getSharedPreferences("pos_license_secure", Context.MODE_PRIVATE).edit()
                .putString("signed_license_code", "{\"expired\":true}").commit();
        openFromMenu();
        assertTrue(view.findViewById(R.id.buttoncancel).isEnabled());
        view.findViewById(R.id.buttoncancel).performClick();
        assertEquals(main.getString(R.string.license_cleared), ShadowToast.getTextOfLatestToast());
        assertTrue(LicenseManager.storedCode(main).isEmpty());
        // The flag shows that the fragment called back into the hosting activity.
        assertTrue(main.cleared);
    }
}
