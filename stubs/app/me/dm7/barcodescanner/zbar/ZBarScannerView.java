/*
 * Stand-in for the ZBar camera scanner view (a device), written from the app's calls. It shows no
 * camera. While its camera is "started", scan(contents, format) hands a decoded Result to the
 * view's ResultHandler, as the library does when it reads a code in one of the set formats.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    /** The view whose camera is running, if any. */
    private static ZBarScannerView started;

    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void startCamera() {
        startCamera(-1);
    }

    public void startCamera(int cameraId) {
        started = this;
    }

    public void stopCamera() {
        if (started == this) {
            started = null;
        }
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void setFlash(boolean flash) {
    }

    public void setShouldScaleToFill(boolean shouldScaleToFill) {
    }

    public void setSquareViewFinder(boolean squareViewFinder) {
    }

    public void setLaserEnabled(boolean laserEnabled) {
    }

    public void setAspectTolerance(float aspectTolerance) {
    }

    /**
     * Holds a code in front of the running camera: its handler gets the Result when the format is
     * one the view reads. False when no camera runs or the code is not read.
     */
    public static boolean scan(String contents, BarcodeFormat format) {
        ZBarScannerView view = started;
        if (view == null || view.resultHandler == null
                || (view.formats != null && !view.formats.contains(format))) {
            return false;
        }
        view.resultHandler.handleResult(new Result(contents, format));
        return true;
    }
}
