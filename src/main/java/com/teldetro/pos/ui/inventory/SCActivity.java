/*
 * Runs a camera scanner built entirely in code and hands the first decoded text back to its
 * caller. onCreate reads whether only QR codes are accepted, builds the view, then checks camera
 * permission. startRearCamera runs once permission is held: at once, after the permission answer,
 * or from onResume. cameraStarted is shared by startRearCamera, onResume, onPause and toggleFlash,
 * so the camera is started once per resume and stopped on pause. A decode returns the text under
 * EXTRA_SCAN_TEXT with RESULT_OK; a refused permission or a camera failure returns RESULT_CANCELED
 * after a toast.
 */
package com.teldetro.pos.ui.inventory;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import me.dm7.barcodescanner.core.CameraUtils;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class SCActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {
    /**
     * Intent extra keys shared with callers: EXTRA_SCAN_TEXT carries the result back, and
     * EXTRA_QR_ONLY asks for QR-only scanning.
     */
    public static final String EXTRA_SCAN_TEXT = "text";
    public static final String EXTRA_QR_ONLY = "qr_only";
    /**
     * Request code for the camera permission; onRequestPermissionsResult ignores answers for other
     * codes.
     */
    public static final int PERMISSION_REQUEST = 200;

    private ZBarScannerView scannerView;
    private Button flashButton;
    private boolean flashEnabled;
    private boolean cameraStarted;
    /**
     * Set on the first decode so later frames cannot call setResult and finish a second time.
     */
    private boolean resultDelivered;
    private boolean qrOnly;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        qrOnly = getIntent().getBooleanExtra(EXTRA_QR_ONLY, false);
        setTitle(qrOnly ? "สแกน Signed QR Code" : "สแกนบาร์โค้ด");
        buildScannerUi();
        requestCameraIfNeeded();
    }

    private void buildScannerUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        scannerView = new ZBarScannerView(this);
        if (qrOnly) {
            // Without this the scanner keeps its default format list; in QR-only mode every other
            // barcode type is ignored.
            scannerView.setFormats(Collections.singletonList(BarcodeFormat.QRCODE));
        }
        scannerView.setAutoFocus(true);
        scannerView.setShouldScaleToFill(true);
        scannerView.setSquareViewFinder(true);
        scannerView.setLaserEnabled(true);
        scannerView.setAspectTolerance(0.5f);
        root.addView(scannerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        TextView hint = new TextView(this);
        hint.setText(qrOnly
                ? "จัด QR Code ให้อยู่ในกรอบ\nแตะปุ่มไฟฉายเมื่อแสงไม่พอ"
                : "จัดบาร์โค้ดให้อยู่ในกรอบ\nแตะปุ่มไฟฉายเมื่อแสงไม่พอ");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER);
        // ARGB colour whose 0x88 alpha gives a half-transparent black strip, keeping the hint
        // readable over the preview.
        hint.setBackgroundColor(0x88000000);
        hint.setPadding(dp(12), dp(10), dp(12), dp(10));
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        hintParams.setMargins(dp(12), dp(12), dp(12), 0);
        root.addView(hint, hintParams);

        flashButton = new Button(this);
        flashButton.setText("เปิดไฟฉาย");
        // Disabled until startRearCamera succeeds, since toggleFlash needs a running camera.
        flashButton.setEnabled(false);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
        FrameLayout.LayoutParams flashParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        flashParams.setMargins(0, 0, 0, dp(24));
        root.addView(flashButton, flashParams);

        setContentView(root);
    }

    private void requestCameraIfNeeded() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startRearCamera();
            return;
        }
        // The answer arrives in onRequestPermissionsResult; until then the preview stays empty.
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.CAMERA },
                PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        // Only the first result is checked because exactly one permission is requested. A denial
        // closes the screen as cancelled, so the caller receives no text.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRearCamera();
        } else {
            Toast.makeText(this, "ไม่สามารถสแกนได้ เนื่องจากไม่ได้รับอนุญาตให้ใช้กล้อง", Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch onCreate has already started the camera if permission was granted, so
        // cameraStarted skips a second start. After onPause it is false and the camera restarts
        // here.
        if (!cameraStarted && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startRearCamera();
        }
    }

    private void startRearCamera() {
        // isFinishing blocks a start after showCameraError or handleResult has already called
        // finish.
        if (cameraStarted || isFinishing()) {
            return;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || Camera.getNumberOfCameras() == 0) {
            showCameraError("อุปกรณ์นี้ไม่มีกล้องสำหรับสแกน QR Code");
            return;
        }
        try {
            int cameraId = findRearCameraId();
            // Opening and at once releasing the camera checks that it can be opened before the
            // scanner view takes it. A busy camera throws here and the catch reports it as an
            // error.
            Camera camera = Camera.open(cameraId);
            if (camera == null) {
                showCameraError("เปิดกล้องไม่ได้ กรุณาลองใหม่อีกครั้ง");
                return;
            }
            camera.release();

            scannerView.setResultHandler(this);
            scannerView.startCamera(cameraId);
            scannerView.setAutoFocus(true);
            cameraStarted = true;
            flashButton.setEnabled(true);
        } catch (Exception ex) {
            showCameraError("เปิดกล้องไม่ได้ กรุณาปิดแอปอื่นที่กำลังใช้กล้องแล้วลองใหม่");
        }
    }

    private int findRearCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first back-facing camera; a device with none falls back to
        // CameraUtils.getDefaultCameraId.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return CameraUtils.getDefaultCameraId();
    }

    private void toggleFlash() {
        if (!cameraStarted) {
            return;
        }
        try {
            // The flag flips before setFlash so the label matches the request; if setFlash throws,
            // the flag and label are reset to off.
            flashEnabled = !flashEnabled;
            scannerView.setFlash(flashEnabled);
            flashButton.setText(flashEnabled ? "ปิดไฟฉาย" : "เปิดไฟฉาย");
        } catch (Exception ex) {
            flashEnabled = false;
            flashButton.setText("เปิดไฟฉาย");
            Toast.makeText(this, "กล้องของอุปกรณ์นี้ไม่รองรับไฟฉาย", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handleResult(Result result) {
        if (resultDelivered) {
            return;
        }
        resultDelivered = true;
        // A null result or null contents are sent as an empty string, so the caller always finds
        // the extra.
        String code = result == null ? null : result.getContents();
        Intent data = new Intent();
        data.putExtra(EXTRA_SCAN_TEXT, code == null ? "" : code);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause() {
        // cameraStarted is reset so onResume starts the camera again. A stop failure is ignored so
        // onPause still completes. The flash flag and the button's label both go back to off.
        flashEnabled = false;
        flashButton.setText("เปิดไฟฉาย");
        if (cameraStarted) {
            try {
                scannerView.stopCamera();
            } catch (Exception ignored) {
            }
            cameraStarted = false;
        }
        super.onPause();
    }

    /**
     * Each camera failure ends the activity as cancelled after the toast, returning no scan text.
     */
    private void showCameraError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, at density 1.5, dp(12) is 18 px and
        // dp(10) is 15 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
