package com.teldetro.pos.ui.sale;

/**
 * The ESC/POS commands the receipts send.
 */
public class PrinterCommands {

    public static final byte[] ESC_ALIGN_LEFT = {0x1b, 0x61, 0x00};
    public static final byte[] ESC_ALIGN_CENTER = {0x1b, 0x61, 0x01};
    public static final byte[] ESC_ALIGN_RIGHT = {0x1b, 0x61, 0x02};
    /** ESC d 4: prints the buffer and feeds four lines. */
    public static final byte[] ESC_ENTER = {0x1b, 0x64, 0x04};
    /** GS V 66 0: feeds the paper to the cutter and cuts. */
    public static final byte[] FEED_PAPER_AND_CUT = {0x1d, 0x56, 0x42, 0x00};
}
