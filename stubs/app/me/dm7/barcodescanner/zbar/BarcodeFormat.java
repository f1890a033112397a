/*
 * Stand-in for the ZBar scanner's barcode formats (see ZBarScannerView).
 */
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    EAN8, EAN13, UPCA, UPCE, CODE39, CODE128, QRCODE
}
