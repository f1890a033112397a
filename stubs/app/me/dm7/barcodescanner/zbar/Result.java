/*
 * Stand-in for the ZBar scanner's decoded result (see ZBarScannerView): the contents and format.
 */
package me.dm7.barcodescanner.zbar;

public class Result {

    private final String contents;
    private final BarcodeFormat format;

    public Result(String contents, BarcodeFormat format) {
        this.contents = contents;
        this.format = format;
    }

    public String getContents() {
        return contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return format;
    }
}
