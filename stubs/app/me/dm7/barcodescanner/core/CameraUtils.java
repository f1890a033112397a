/*
 * Stand-in for the scanner library's camera helper (see ZBarScannerView), over android.hardware.Camera.
 */
package me.dm7.barcodescanner.core;

import android.hardware.Camera;

public class CameraUtils {

    /** The first back-facing camera, else the first camera, else -1 when there is none. */
    public static int getDefaultCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }
}
