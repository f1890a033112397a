/*
 * Runs the point-of-sale screen: it reads display, sound and camera settings from config row 1,
 * inflates one of two sale layouts, and turns barcode entry, product taps and scan buttons into
 * line items on the shared Register. Each add goes through register.addItem, then update()
 * rebuilds the line-item list and the total, pre-VAT and VAT fields, and the activity title shows
 * the running total and piece count. Product choices come from search(), which filters the
 * ProductCatalog by the typed text and by the category code kept in GlobalClass, and showList2
 * draws them as a seven-column grid or a button list. A receiver registered between onStart and
 * onStop re-runs search() when a catalog-synced broadcast arrives. The remaining methods cover USB
 * and Bluetooth printing, a registration-period check, and appending error lines to a log file on
 * external storage.
 */
package com.teldetro.pos.ui.sale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.inventory.itemModel;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.techicalservices.SQliteHelper;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.Button2Adapter;
import com.teldetro.pos.ui.component.ButtonAdapter;
import com.teldetro.pos.ui.component.CustomAdapter;
import com.teldetro.pos.ui.component.GlobalClass;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.teldetro.pos.ui.component.UsbDeviceHelper;
import com.teldetro.pos.ui.component.UsbOutputStream;
import com.teldetro.pos.ui.inventory.SCDialogFragmentS;
import com.teldetro.pos.utils.CategoryDisplayHelper;
import com.teldetro.pos.ui.component.Utils;
import com.zj.btsdk.BluetoothService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds view references, the Register and ProductCatalog singletons and the per-screen settings.
 * register and productCatalog are set in onCreateView before initUI and initUI2 attach the
 * listeners, and each add path in those listeners calls both of them.
 */
public class SaleFragment extends UpdatableFragment {
    private static Boolean forceClaim = true;
    private ViewPager viewPager;
    private MainActivity main;
    private ListView inventoryListView;
    /**
     * Product maps for the list screen in row order; the list click handler reads the id key at
     * the tapped position, so this list and the list adapter must keep the same order.
     */
    private List<Map<String, String>> inventoryList;
    private ListView saleListView;
    /**
     * Line-item maps rebuilt by showList on each update().
     */
    private ArrayList<Map<String, String>> saleList;
    public TextView textView1;
    private TextView totalPrice;
    private TextView beforeVatPrice;
    private TextView vatPrice;
    private TextView tvStatus;
    private Button clearButton;
    private Button endButton;
    private CheckBox icheckbox;
    private CheckBox icheckboxs;
    private Button scanButton;
    private EditText searchBox;
    private Button scanButtonSale;
    private EditText searchBoxSale;
    /**
     * Shared sale state from Register.getInstance(); this fragment and the dialogs and adapters it
     * creates all receive this same instance and act on its current sale.
     */
    private Register register;
    private ProductCatalog productCatalog;
    /**
     * Request codes for startActivityForResult; onActivityResult handles RC_CONNECT_DEVICE and
     * RC_ENABLE_BLUETOOTH in one case and does nothing for RC_BLUETOOTH.
     */
    public static final int RC_BLUETOOTH = 0;
    public static final int RC_CONNECT_DEVICE = 1;
    public static final int RC_ENABLE_BLUETOOTH = 2;
    /**
     * Handed on to Button2Adapter, PaymentFragmentDialog and EditFragmentDialog; this class only
     * stores and forwards it.
     */
    private UpdatableFragment reportFragment;
    private Resources res;
    /**
     * Bluetooth printer service supplied by the constructor; printing, connecting and the payment
     * dialog all use this one instance.
     */
    public BluetoothService mService = null;
    /**
     * Checked by printBluetoothTest before it writes; starts false.
     */
    private boolean isPrinterReady = false;
    private Button btnm1;
    private Button btnm2;
    private Button btnm3;

    /**
     * Guards the productSyncReceiver registration so onStart registers it once and onStop
     * unregisters only what was registered.
     */
    private boolean productSyncReceiverRegistered;
    /**
     * Grid items for CustomAdapter, rebuilt by showList2 together with inventoryList; both hold
     * only products whose salegood is 1.
     */
    ArrayList<itemModel> arrayList;
    MediaPlayer mp;

    EditText ed_txt;
    /**
     * Filled by mUsbReceiver once USB permission is granted: interface 0, its endpoint 0 and an
     * open connection to the granted device.
     */
    private UsbDeviceConnection mConnection;
    private UsbDevice mDevice;
    Iterator<UsbDevice> mDeviceIterator;
    HashMap<String, UsbDevice> mDeviceList;
    private UsbEndpoint mEndPoint;
    private UsbInterface mInterface;
    private PendingIntent mPermissionIntent;
    private ZBarScannerView mScannerView;
    private UsbManager mUsbManager;
    byte[] testBytes;

    /**
     * Plays the ok sound once, and a second time 100 ms later when count shows the product was
     * already in the sale, so a repeat add sounds twice. Nothing plays when psound is not 1 or the
     * fragment has no activity. Each player gets Utils.RELEASE_ON_COMPLETION as its completion
     * listener, and mp only keeps the latest one.
     */
    private void playSaleSuccessSound(int count) {
        Log.d("SALE_SOUND", "enabled=" + (psound == 1));
        if (psound != 1 || getActivity() == null) {
            return;
        }
        mp = MediaPlayer.create(getActivity(), R.raw.ok);
        mp.start();
        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
        if (count > 0) {
            try {
                // Sleeps on the calling thread for 100 ms between starting the first and second
                // player.
                Thread.sleep(100);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
            mp = MediaPlayer.create(getActivity(), R.raw.ok);
            mp.start();
            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
        }
    }

    /**
     * Refreshes the product list when the catalog-synced broadcast arrives. It returns early once
     * the fragment is detached or when the current layout has no searchBox, because search() reads
     * searchBox on its first line.
     */
    private final BroadcastReceiver productSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded() || searchBox == null) {
                return;
            }
            search();
        }
    };

    /**
     * Stores the report fragment and Bluetooth service that later dialogs and adapters receive;
     * views, register and settings are filled in onCreateView.
     */
    public SaleFragment(UpdatableFragment reportFragment, BluetoothService bluetoothService) {
        this.reportFragment = reportFragment;
        mService = bluetoothService;

    }

    /**
     * The same action string goes into the PendingIntent built in PrintUSB and the IntentFilter
     * for mUsbReceiver, which is how the permission result reaches that receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Settings from config row 1. layout 1 and 0 inflate the same view, but showList2 fills the
     * grid for 1 and 2 and a button list for 0; psound 1 turns on the beeps; pcamera 1 makes the
     * scan buttons open the camera dialog. All three stay 0 when reading the config fails.
     */
    int layout = 0;
    int psound = 0;
    int pcamera = 0;
    public static final int PERMISSION_REQUEST = 200;
    final int MY_REQUEST_CODE = 42;

    /**
     * Manual-entry path when the camera is off: moves focus to the given box and asks for the soft
     * keyboard with SHOW_IMPLICIT, a request the system may decline. A null box does nothing.
     */
    private void focusManualBarcodeInput(EditText editText) {
        Log.d("BARCODE_SCAN", "useCamera=false");
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Opens SCDialogFragmentS with the register, catalog, host activity and this fragment, so
     * products scanned there go into the same sale; source only appears in the log line.
     */
    private void openSaleCameraScanner(String source) {
        Log.d("BARCODE_SCAN", "useCamera=true, source=" + source);
        SCDialogFragmentS newFragment = new SCDialogFragmentS(register, productCatalog, main, this, "");
        newFragment.show(getFragmentManager(), "");
    }

    /**
     * Reads the settings, inflates the layout they select, binds views, wires listeners through
     * initUI and initUI2 and restores the title total. The order matters: layout must be known
     * before inflating, and the views must be bound before the listeners that use them are
     * attached.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        try {
            register = Register.getInstance();
            productCatalog = Inventory.getInstance().getProductCatalog();

            // Only NoDaoSetException is caught here; on that path layout, psound and pcamera keep
            // 0 and the screen falls back to layout_sale.
            Database database = new AndroidDatabase(getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            Config _myconfig = saleDao.getConfigById(1);
            layout = _myconfig.getPlayout();
            psound = _myconfig.getPsound();
            Log.d("SALE_SOUND", "enabled=" + (psound == 1));
            pcamera = _myconfig.getPcamera();

        } catch (NoDaoSetException e) {
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            // getStackTrace()[0] is the frame where this new Throwable is built, so the logged
            // position is this handler and not the code that threw. The same log line of object,
            // position, time and message is built in the handlers throughout this class.
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString();
            String s = myclass + ", Line :" + currentLine;
            s += ":" + strDate + ":" + e.getMessage();
            appendLog(s);

            Toast.makeText(getActivity().getBaseContext(), e.getMessage() + "line : 160", Toast.LENGTH_SHORT).show();
        }
        View view;

        // 1 and any other value, including 0 after a failed config read, use layout_sale; only 2
        // uses the grid layout.
        if (layout == 1) {
            view = inflater.inflate(R.layout.layout_sale, container, false);
        } else if (layout == 2) {
            view = inflater.inflate(R.layout.layout_sale_gg, container, false);
        } else {
            view = inflater.inflate(R.layout.layout_sale, container, false);
        }

        res = getResources();
        // Views present in both layouts; the ones that exist only in the grid layout are looked up
        // in the block below and stay null otherwise.
        tvStatus = (TextView) view.findViewById(R.id.tvStatus);
        textView1 = (TextView) view.findViewById(R.id.textView1);
        saleListView = (ListView) view.findViewById(R.id.sale_List);
        totalPrice = (TextView) view.findViewById(R.id.totalPrice);
        beforeVatPrice = (TextView) view.findViewById(R.id.beforeVatPrice);
        vatPrice = (TextView) view.findViewById(R.id.vatPrice);
        clearButton = (Button) view.findViewById(R.id.clearButton);
        endButton = (Button) view.findViewById(R.id.endButton);
        icheckbox = (CheckBox) view.findViewById(R.id.checkBox);
        scanButtonSale = (Button) view.findViewById(R.id.scanButtonSale);
        searchBoxSale = (EditText) view.findViewById(R.id.searchBoxSale);
        inventoryListView = (ListView) view.findViewById(R.id.productListView);
        // Grid layout only: product search box, its own price filter checkbox, the three category
        // buttons and the RecyclerView.
        if (layout == 2) {
            scanButton = (Button) view.findViewById(R.id.scanButton);
            searchBox = (EditText) view.findViewById(R.id.searchBox);
            icheckboxs = (CheckBox) view.findViewById(R.id.checkBoxs);
            arrayList = new ArrayList<itemModel>();
            btnm1 = (Button) view.findViewById(R.id.btnmm1);
            btnm2 = (Button) view.findViewById(R.id.btnmm2);
            btnm3 = (Button) view.findViewById(R.id.btnmm3);

            Database database = new AndroidDatabase(getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            // Shop row 1 supplies the three category labels through CategoryDisplayHelper with
            // indexes 1 to 3; when the row is missing the buttons keep the text from the layout.
            Shop _myshop = saleDao.getShopById(1);
            if (_myshop != null) {
                btnm1.setText(CategoryDisplayHelper.getDisplayName(getContext(), _myshop.getM1(), 1));
                btnm2.setText(CategoryDisplayHelper.getDisplayName(getContext(), _myshop.getM2(), 2));
                btnm3.setText(CategoryDisplayHelper.getDisplayName(getContext(), _myshop.getM3(), 3));
            }
            // The selected category code lives in the application object, so it outlives this
            // view; an unset or empty value is set to m1, the first button.
            final GlobalClass globalClass = (GlobalClass) getContext().getApplicationContext();
            if (globalClass.getPtype() == null || globalClass.getPtype().equals("")) {
                globalClass.setPtype("m1");
            }
            // The darker blue marks the selected category button and the lighter blue the other
            // two; the click handlers below repaint all three the same way.
            if (globalClass.getPtype().equals("m1")) {
                btnm1.setBackgroundColor(Color.parseColor("#0080ff"));
                btnm2.setBackgroundColor(Color.parseColor("#00bfff"));
                btnm3.setBackgroundColor(Color.parseColor("#00bfff"));
            } else if (globalClass.getPtype().equals("m2")) {
                btnm1.setBackgroundColor(Color.parseColor("#00bfff"));
                btnm2.setBackgroundColor(Color.parseColor("#0080ff"));
                btnm3.setBackgroundColor(Color.parseColor("#00bfff"));
            } else if (globalClass.getPtype().equals("m3")) {
                btnm1.setBackgroundColor(Color.parseColor("#00bfff"));
                btnm2.setBackgroundColor(Color.parseColor("#00bfff"));
                btnm3.setBackgroundColor(Color.parseColor("#0080ff"));
            }


            // Each category button repaints the selection, stores its code in GlobalClass and
            // re-runs search(), which passes that code to the catalog query.
            btnm1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnm1.setBackgroundColor(Color.parseColor("#0080ff"));
                    btnm2.setBackgroundColor(Color.parseColor("#00bfff"));
                    btnm3.setBackgroundColor(Color.parseColor("#00bfff"));
                    globalClass.setPtype("m1");
                    search();
                }
            });
            btnm2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnm1.setBackgroundColor(Color.parseColor("#00bfff"));
                    btnm2.setBackgroundColor(Color.parseColor("#0080ff"));
                    btnm3.setBackgroundColor(Color.parseColor("#00bfff"));
                    globalClass.setPtype("m2");
                    search();
                }
            });
            btnm3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnm1.setBackgroundColor(Color.parseColor("#00bfff"));
                    btnm2.setBackgroundColor(Color.parseColor("#00bfff"));
                    btnm3.setBackgroundColor(Color.parseColor("#0080ff"));
                    globalClass.setPtype("m3");
                    search();
                }
            });

            try {
                recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                // Seven vertical columns; showList2 sets a new manager of the same shape each time
                // it swaps the adapter.
                StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(7, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(mStaggeredGridLayoutManager);


            } catch (Exception ex) {
                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString();
                String s = myclass + ", Line :" + currentLine;

                Toast.makeText(getActivity().getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }


        // The host must be MainActivity or this cast throws; main supplies the view pager and the
        // title that shows the running total.
        main = (MainActivity) getActivity();
        viewPager = main.getViewPager();
        try {
            searchBoxSale.clearFocus();

            // Keeps the keyboard hidden when the screen opens, after focus has been taken off the
            // sale search box.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) {
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString();
            String s = myclass + ", Line :" + currentLine;
            s += ":" + strDate + ":" + ex.getMessage();
            appendLog(s);

            Toast.makeText(getActivity().getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        try {

            // initUI wires the end and clear buttons; initUI2 wires the entry boxes, checkboxes,
            // product list and scan buttons and, in layout 2, fills the grid once.
            initUI();

            initUI2();
            // Restores the running total in the title when the view is recreated. A total of 1250
            // with 3 items shows "Total : 1,250.00 (3.00 ชิ้น)". A committed sale is no open sale.
            if (register.hasSale() && register.getTotal() > 0) {
                DecimalFormat dform = new DecimalFormat("#,##0.00");
                DecimalFormat dformqty = new DecimalFormat("#,##0");
                main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
            }
        } catch (Exception ex) {
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString();
            String s = myclass + ", Line :" + currentLine;
            s += ":" + strDate + ":" + ex.getMessage();
            appendLog(s);

            Toast.makeText(getActivity().getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return view;

    }


    /**
     * Picks a USB printer and sends a short test print. A device whose class is per-interface
     * counts as a printer when UsbDeviceHelper finds a printer interface on it, and among printers
     * only the one whose serial equals the literal below is kept. It registers mUsbReceiver,
     * requests permission and writes straight after the request, without waiting for the
     * receiver's result; any exception is shown in textView1.
     */
    public void PrintUSB() throws IOException {
        try {


            UsbDevice device = null;
            mUsbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            if (mUsbManager == null) {
                Log.w("MyApp", "USB Not supported");
                return;
            }
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

            Collection<UsbDevice> devicesList = deviceList.values();
            if (devicesList.size() > 0) {
                for (UsbDevice d : devicesList) {
                    int usbClass = d.getDeviceClass();

                    // Device class is often 0 (defined per interface),
                    // so check the interfaces for a printer too.
                    if (usbClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
                        if (UsbDeviceHelper.findPrinterInterface(d) != null) {
                            usbClass = UsbConstants.USB_CLASS_PRINTER;
                        }
                    }

                    // Get only printer devices!
                    if (usbClass == UsbConstants.USB_CLASS_PRINTER) {
                        if ("554546460800390000".equals(d.getSerialNumber()))
                        {

                            device = d;

                            // Shows the chosen device's serial on screen; if more than one device
                            // matches, the loop keeps the last.
                            textView1.setText(d.getSerialNumber());
                        }

                    }


                }
            }


            // Broadcast PendingIntent carrying ACTION_USB_PERMISSION; the system fires it with the
            // grant result, which mUsbReceiver reads.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            getContext().registerReceiver(mUsbReceiver, filter);
            mUsbManager.requestPermission(device, mPermissionIntent);

            // UsbOutputStream writes to the chosen device. The text is encoded as TIS-620, the
            // single-byte Thai character set, then FEED_PAPER_AND_CUT is sent and the stream
            // flushed.
            OutputStream mOutputStream = new UsbOutputStream(mUsbManager, device);
            String mtest = "test ทดสอบ \n\n";
            mOutputStream.write(mtest.getBytes("TIS-620"));
            mOutputStream.write(PrinterCommands.FEED_PAPER_AND_CUT);
            mOutputStream.flush();
        } catch (Exception ex) {
            textView1.setText(ex.getMessage());
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Tells whether this machine's registration period is still running. It finds the reguser row
     * whose mid equals getUniquePsuedoID(), reads a day count from column 5 and a start time from
     * column 6, adds the days with addDays and returns true only when getDifferenceDays from now
     * to that end is 1 or more. No row, an empty day count or any exception gives false.
     */
    private boolean getPayday() {
        boolean x = false;


        try {
            String machineId = getUniquePsuedoID();

            // Opens the SQLCipher database myregdata, version 1, through SQliteHelper for reading.
            SQLiteDatabase db = new SQliteHelper(getContext()
                    , "myregdata", null, 1)
                    .getReadableDatabase("DB_PASSPHRASE_PLACEHOLDER");
            Cursor c = db.rawQuery("select * from reguser where mid= ?", new String[]{machineId});

            if (c != null) {
                c.moveToFirst();
            }
            if (c.getCount() > 0) {
                if (!c.getString(5).toString().equals("")) {

                    // Registration date plus the registered number of days
                    Date date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(6).toString());

                    // Column 6 must match yyyy-MM-dd HH:mm:ss and column 5 must be a whole number;
                    // otherwise parsing throws and the catch below leaves the result false.
                    int myday = Integer.parseInt(c.getString(5));
                    Date date2 = addDays(date1, myday);
                    Date datecurrent = Calendar.getInstance().getTime();


                    // getDifferenceDays keeps whole days only, so with 30 registered days started
                    // 29.5 days ago the half day left counts as 0 and the result is false; it
                    // stays true only while more than 24 hours remain.
                    if (getDifferenceDays(datecurrent, date2) > 0) {
                        x = true;

                    }
                } else {
                    x = false;
                }
            } else {
                x = false;
            }


        } catch (Exception ex) {
            // Logging is wrapped again so a failure while building or writing the log line is
            // itself logged instead of escaping; x stays false on this path.
            try {
                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString();
                String s = myclass + ", Line :" + currentLine;
                s += ":" + strDate + ":" + ex.getMessage();
                appendLog(s);
                System.out.println(ex.getMessage());
            } catch (Exception ex1) {
                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString();
                String s = myclass + ", Line :" + currentLine;
                s += ":" + strDate + ":" + ex1.getMessage();
                appendLog(s);
                System.out.println(ex1.getMessage());
            }
        }

        return x;
    }

    /**
     * Returns d2 minus d1 in whole days. TimeUnit conversion divides and drops the remainder, so
     * 47 hours gives 1 and minus 23 hours gives 0; the result is positive when d2 is later.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return diffDays;
    }

    /**
     * Shifts by calendar days in the default time zone, keeping the time of day and rolling over
     * month and year ends; the Date passed in is not changed, since the Calendar only copies its
     * time.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }

    /**
     * Attaches the input handlers. Each setter sits in its own try, so when a view is missing from
     * the current layout, such as searchBox outside layout 2, that setter throws and only its
     * handler is skipped.
     */
    private void initUI2() {

        try {
            // Enter in the grid search box adds a product: a '*qty*' prefix sets the quantity, an
            // exact barcode match is added with that quantity, and otherwise the text is tried as
            // a weighted barcode. The sound setting is re-read on each press, so a change applies
            // without rebuilding the view.
            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    try {
                        // keyEvent is null for soft-keyboard editor actions; the resulting
                        // NullPointerException goes to the outer catch, and the box is still
                        // cleared after it.
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            Database database = new AndroidDatabase(getContext());
                            SaleDao saleDao = new SaleDaoAndroid(database);
                            Config _myconfig = saleDao.getConfigById(1);
                            psound = _myconfig.getPsound();
                            Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                            String barcode = searchBox.getText().toString();
                            char _one = ' ';
                            if (searchBox.getText().toString().length() > 0) {
                                _one = searchBox.getText().toString().charAt(0);
                            }

                            // Input of the form *<qty>*<barcode> sets the quantity
                            double qty = 1;
                            if (_one == '*') {
                                try {
                                    String str = searchBox.getText().toString();
                                    // For "*3*8850001" split gives ["", "3", "8850001"] and the
                                    // loop leaves myindex at the last '*', index 2, so qty is 3.0
                                    // and barcode becomes "8850001". A bare "*3" gives qty 3 and
                                    // barcode "3". A non-numeric quantity throws before barcode is
                                    // changed, so qty stays 1 and the whole text is looked up.
                                    String[] arr = str.split("\\*");
                                    if (arr.length > 1) {

                                        int myindex = 0;
                                        for (int i = 0; i < searchBox.getText().toString().length(); i++) {
                                            char value = searchBox.getText().toString().charAt(i);
                                            if (value == '*') {
                                                myindex = i;
                                            }
                                        }
                                        if (arr[1] != null && !arr[1].equals("")) {
                                            qty = Double.parseDouble(arr[1]);
                                            barcode = searchBox.getText().toString().substring(myindex + 1, searchBox.getText().toString().length());
                                        }
                                    }
                                } catch (Exception ignored) {
                                }

                            }
                            try {
                                Product product = productCatalog.getProductByBarcode(barcode);
                                if (product != null) {

                                    // count is read before addItem, so a value above 0 means the
                                    // product was already in the sale and triggers the second beep
                                    // below.
                                    int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                    // The product is looked up a second time by the same barcode
                                    // for the add; the quantity may be fractional, such as 2.5
                                    // from "*2.5*code".
                                    register.addItem(productCatalog.getProductByBarcode(barcode), qty);
                                    // update() runs before the title is set, so the line list, the
                                    // total fields and the title all reflect the same register
                                    // state.
                                    update();

                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    DecimalFormat dformqty = new DecimalFormat("#,##0");
                                    if (psound == 1) {
                                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                        mp.start();
                                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                        if (count > 0) {

                                            try {
                                                Thread.sleep(100);
                                            } catch (Exception ex1) {

                                            }
                                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                            mp.start();
                                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                        }
                                    }

                                    // Total and quantity both use two decimals, so one weighed
                                    // item of 1.25 shows its quantity as 1.25 rather than a whole
                                    // count.
                                    main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                                    // Clearing the box fires the TextWatcher, so search() runs
                                    // again with an empty term and the grid returns to all
                                    // products of the current category.
                                    searchBox.setText("");
                                    searchBox.getText().clear();
                                    searchBox.requestFocus();
                                    System.out.println("xx");
                                } else {

                                    // Weighted barcode: product code at positions 2-6, quantity inside the barcode
                                    try {
                                        // Reached only when the full text matched no barcode. The
                                        // four characters at index 2 to 5 are the lookup key, so
                                        // "2012340012505" looks up "1234". Text shorter than 6
                                        // characters has no key and is not found. An empty box, as
                                        // on Enter's key up after a scan, shows no toast.
                                        String productcode = barcode.length() < 6 ? null : barcode.substring(2, 6);


                                        Product product2 = productcode == null ? null : productCatalog.getProductByBarcode5(productcode);

                                        if (product2 != null) {
                                            // The matched product's stored barcode must contain
                                            // ';' followed by "start,end", the slice of the
                                            // scanned code that holds the weight; a stored code
                                            // without ';' throws and the scan is only logged.
                                            String[] _weight = product2.getBarcode().split(";")[1].split(",");

                                            int start = Integer.parseInt(_weight[0]);
                                            int end = Integer.parseInt(_weight[1]);
                                            // With start 6, end 12 and the scan "2012340012505",
                                            // _bprice is "001250"; its characters 1-2 and 3-5 are
                                            // joined as "01.250", so myqty is 1.25. The slice
                                            // needs at least six characters or substring throws
                                            // and the scan is only logged.
                                            String _bprice = barcode.substring(start, end);
                                            String _bbqty = _bprice.substring(1, 3) + "." + _bprice.substring(3, 6);
                                            double _uprice = product2.getUnitPrice();
                                            double myqty = Double.parseDouble(_bbqty);


                                            int count = register.CountItemByProductId(product2.getId(), register.getCurrentSale().getId());
                                            // The decoded weight, not 1, is the quantity added,
                                            // and count again decides whether the second beep
                                            // plays.
                                            register.addItem(product2, myqty);

                                            update();


                                            DecimalFormat dform = new DecimalFormat("#,##0.00");
                                            DecimalFormat dformqty = new DecimalFormat("#,##0");
                                            if (psound == 1) {
                                                mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                mp.start();
                                                mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                                if (count > 0) {

                                                    try {
                                                        Thread.sleep(100);
                                                    } catch (Exception ex1) {

                                                    }
                                                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                    mp.start();
                                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                                }
                                            }

                                            main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                                            searchBox.setText("");
                                            searchBox.getText().clear();
                                            searchBox.requestFocus();
                                            System.out.println("xx");
                                        } else if (!barcode.isEmpty()) {
                                            // Only a non-empty entry that matched neither an exact
                                            // barcode nor a weighted key shows the toast.
                                            Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                        }


                                    } catch (Exception ex) {
                                        java.util.Date date = Calendar.getInstance().getTime();
                                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String strDate = dateFormat.format(date);
                                        int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                        String myclass = this.toString();
                                        String s = myclass + ", Line :" + currentLine;
                                        s += ":" + strDate + ":" + ex.getMessage();
                                        appendLog(s);
                                    }
                                }
                            } catch (Exception ex) {
                                java.util.Date date = Calendar.getInstance().getTime();
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String strDate = dateFormat.format(date);
                                int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                String myclass = this.toString();
                                String s = myclass + ", Line :" + currentLine;
                                s += ":" + strDate + ":" + ex.getMessage();
                                appendLog(s);
                            }
                        }
                    } catch (Exception ex) {
                        java.util.Date date = Calendar.getInstance().getTime();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String strDate = dateFormat.format(date);
                        int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                        String myclass = this.toString();
                        String s = myclass + ", Line :" + currentLine;
                        s += ":" + strDate + ":" + ex.getMessage();
                        appendLog(s);
                    }
                    // Runs after every Enter, whether or not a product was added or an exception
                    // was logged; returning true marks the action as handled.
                    searchBox.setText("");
                    searchBox.requestFocus();
                    return true;
                }
            });
        } catch (Exception ignored) {

        }

        try {
            // Enter in the sale-side box, which exists in both layouts. reg is set true just
            // below, so the else branch runs; both branches hold the same parse, lookup,
            // weighted-barcode and beep steps as the searchBox handler, applied to searchBoxSale.
            searchBoxSale.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    try {
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            Database database = new AndroidDatabase(getContext());
                            SaleDao saleDao = new SaleDaoAndroid(database);
                            Config _myconfig = saleDao.getConfigById(1);
                            psound = _myconfig.getPsound();
                            Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                            boolean reg = true;
                            if (!reg) {
                                String barcode = searchBoxSale.getText().toString();
                                char _one = ' ';
                                if (searchBoxSale.getText().toString().length() > 0) {
                                    _one = searchBoxSale.getText().toString().charAt(0);
                                }
                                double qty = 1;
                                if (_one == '*') {
                                    try {
                                        String str = searchBoxSale.getText().toString();
                                        String[] arr = str.split("\\*");
                                        if (arr.length > 1) {

                                            int myindex = 0;
                                            for (int i = 0; i < searchBoxSale.getText().toString().length(); i++) {
                                                char value = searchBoxSale.getText().toString().charAt(i);
                                                if (value == '*') {
                                                    myindex = i;
                                                }
                                            }
                                            if (arr[1] != null && !arr[1].equals("")) {
                                                qty = Double.parseDouble(arr[1]);
                                                barcode = searchBoxSale.getText().toString().substring(myindex + 1, searchBoxSale.getText().toString().length());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        java.util.Date date = Calendar.getInstance().getTime();
                                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String strDate = dateFormat.format(date);
                                        int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                        String myclass = this.toString();
                                        String s = myclass + ", Line :" + currentLine;
                                        s += ":" + strDate + ":" + ex.getMessage();
                                        appendLog(s);
                                    }
                                }


                                try {
                                    Product product = productCatalog.getProductByBarcode(barcode);
                                    if (product != null) {
                                        int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                        register.addItem(productCatalog.getProductByBarcode(barcode), qty);
                                        update();
                                        DecimalFormat dform = new DecimalFormat("#,##0.00");
                                        DecimalFormat dformqty = new DecimalFormat("#,##0");
                                        if (psound == 1) {
                                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                            mp.start();
                                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                            if (count > 0) {

                                                try {
                                                    Thread.sleep(100);
                                                } catch (Exception ex1) {

                                                }
                                                mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                mp.start();
                                                mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                            }
                                        }
                                        main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                                        searchBoxSale.setText("");
                                        searchBoxSale.getText().clear();
                                        searchBoxSale.requestFocus();
                                        System.out.println("xx");
                                    } else {


                                        // Weighted barcode: product code at positions 2-6, quantity inside the barcode
                                        try {
                                            String productcode = barcode.length() < 6 ? null : barcode.substring(2, 6);


                                            Product product2 = productcode == null ? null : productCatalog.getProductByBarcode5(productcode);

                                            if (product2 != null) {
                                                String[] _weight = product2.getBarcode().split(";")[1].split(",");

                                                int start = Integer.parseInt(_weight[0]);
                                                int end = Integer.parseInt(_weight[1]);
                                                String _bprice = barcode.substring(start, end);
                                                String _bbqty = _bprice.substring(1, 3) + "." + _bprice.substring(3, 6);
                                                double _uprice = product2.getUnitPrice();
                                                double myqty = Double.parseDouble(_bbqty);


                                                int count = register.CountItemByProductId(product2.getId(), register.getCurrentSale().getId());
                                                register.addItem(product2, myqty);

                                                update();


                                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                                DecimalFormat dformqty = new DecimalFormat("#,##0");
                                                if (psound == 1) {
                                                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                    mp.start();
                                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                                    if (count > 0) {

                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (Exception ex1) {

                                                        }
                                                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                        mp.start();
                                                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                                    }
                                                }

                                                main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                                                searchBoxSale.setText("");
                                                searchBoxSale.getText().clear();
                                                searchBoxSale.requestFocus();
                                                System.out.println("xx");
                                            } else if (!barcode.isEmpty()) {
                                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                            }


                                        } catch (Exception ex) {
                                            java.util.Date date = Calendar.getInstance().getTime();
                                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            String strDate = dateFormat.format(date);
                                            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                            String myclass = this.toString();
                                            String s = myclass + ", Line :" + currentLine;
                                            s += ":" + strDate + ":" + ex.getMessage();
                                            appendLog(s);
                                        }
                                    }
                                } catch (Exception ex) {
                                    java.util.Date date = Calendar.getInstance().getTime();
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String strDate = dateFormat.format(date);
                                    int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                    String myclass = this.toString();
                                    String s = myclass + ", Line :" + currentLine;
                                    s += ":" + strDate + ":" + ex.getMessage();
                                    appendLog(s);
                                }
                            } else {
                                // Branch taken while reg is true: the same '*qty*barcode' parsing
                                // as in the grid box, except that a bad quantity is logged rather
                                // than ignored.
                                String barcode = searchBoxSale.getText().toString();
                                char _one = ' ';
                                if (searchBoxSale.getText().toString().length() > 0) {
                                    _one = searchBoxSale.getText().toString().charAt(0);
                                }
                                // Input of the form *<qty>*<barcode> sets the quantity
                                double qty = 1;
                                if (_one == '*') {
                                    try {
                                        String str = searchBoxSale.getText().toString();
                                        String[] arr = str.split("\\*");
                                        if (arr.length > 1) {

                                            int myindex = 0;
                                            for (int i = 0; i < searchBoxSale.getText().toString().length(); i++) {
                                                char value = searchBoxSale.getText().toString().charAt(i);
                                                if (value == '*') {
                                                    myindex = i;
                                                }
                                            }
                                            if (arr[1] != null && !arr[1].equals("")) {
                                                qty = Double.parseDouble(arr[1]);
                                                barcode = searchBoxSale.getText().toString().substring(myindex + 1, searchBoxSale.getText().toString().length());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        java.util.Date date = Calendar.getInstance().getTime();
                                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String strDate = dateFormat.format(date);
                                        int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                        String myclass = this.toString();
                                        String s = myclass + ", Line :" + currentLine;
                                        s += ":" + strDate + ":" + ex.getMessage();
                                        appendLog(s);
                                    }
                                }


                                try {
                                    Product product = productCatalog.getProductByBarcode(barcode);
                                    if (product != null) {
                                        int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                        register.addItem(productCatalog.getProductByBarcode(barcode), qty);
                                        update();
                                        DecimalFormat dform = new DecimalFormat("#,##0.00");
                                        DecimalFormat dformqty = new DecimalFormat("#,##0");
                                        if (psound == 1) {
                                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                            mp.start();
                                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                            if (count > 0) {

                                                try {
                                                    Thread.sleep(100);
                                                } catch (Exception ex1) {

                                                }
                                                mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                mp.start();
                                                mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                            }
                                        }
                                        main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                                        searchBoxSale.setText("");
                                        searchBoxSale.getText().clear();
                                        searchBoxSale.requestFocus();
                                        System.out.println("xx");
                                    } else {


                                        // Weighted barcode: product code at positions 2-6, quantity inside the barcode
                                        try {
                                            // Same four-character key at index 2 to 5 as in the
                                            // grid box; text shorter than six characters skips the
                                            // weighted lookup and, if non-empty, gets the toast.
                                            String productcode = barcode.length() < 6 ? null : barcode.substring(2, 6);


                                            Product product2 = productcode == null ? null : productCatalog.getProductByBarcode5(productcode);

                                            if (product2 != null) {
                                                String[] _weight = product2.getBarcode().split(";")[1].split(",");

                                                int start = Integer.parseInt(_weight[0]);
                                                int end = Integer.parseInt(_weight[1]);
                                                String _bprice = barcode.substring(start, end);
                                                String _bbqty = _bprice.substring(1, 3) + "." + _bprice.substring(3, 6);
                                                double _uprice = product2.getUnitPrice();
                                                double myqty = Double.parseDouble(_bbqty);


                                                int count = register.CountItemByProductId(product2.getId(), register.getCurrentSale().getId());
                                                register.addItem(product2, myqty);

                                                update();


                                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                                DecimalFormat dformqty = new DecimalFormat("#,##0");
                                                if (psound == 1) {
                                                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                    mp.start();
                                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                                    if (count > 0) {

                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (Exception ex1) {

                                                        }
                                                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                        mp.start();
                                                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                                    }
                                                }

                                                main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                                                searchBoxSale.setText("");
                                                searchBoxSale.getText().clear();
                                                searchBoxSale.requestFocus();
                                                System.out.println("xx");
                                            } else if (!barcode.isEmpty()) {
                                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                            }


                                        } catch (Exception ex) {
                                            java.util.Date date = Calendar.getInstance().getTime();
                                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            String strDate = dateFormat.format(date);
                                            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                            String myclass = this.toString();
                                            String s = myclass + ", Line :" + currentLine;
                                            s += ":" + strDate + ":" + ex.getMessage();
                                            appendLog(s);
                                        }
                                    }
                                } catch (Exception ex) {
                                    java.util.Date date = Calendar.getInstance().getTime();
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String strDate = dateFormat.format(date);
                                    int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                    String myclass = this.toString();
                                    String s = myclass + ", Line :" + currentLine;
                                    s += ":" + strDate + ":" + ex.getMessage();
                                    appendLog(s);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        java.util.Date date = Calendar.getInstance().getTime();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String strDate = dateFormat.format(date);
                        int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                        String myclass = this.toString();
                        String s = myclass + ", Line :" + currentLine;
                        s += ":" + strDate + ":" + ex.getMessage();
                        appendLog(s);
                    }

                    // Clears and refocuses after every Enter so the next entry starts from an
                    // empty box.
                    searchBoxSale.setText("");
                    searchBoxSale.requestFocus();
                    return true;
                }
            });
        } catch (Exception ex) {
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString();
            String s = myclass + ", Line :" + currentLine;
            s += ":" + strDate + ":" + ex.getMessage();
            appendLog(s);
            System.out.println(ex.getMessage());
        }


        try {
            // Toggling this checkbox re-runs search(); when it is checked, showList2 keeps only
            // products priced at 0 or less. This box is read in layouts 0 and 1.
            icheckbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    search();
                }
            });
        } catch (Exception ex) {
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString();
            String s = myclass + ", Line :" + currentLine;
            s += ":" + strDate + ":" + ex.getMessage();
            appendLog(s);
            System.out.println(ex.getMessage());
        }
        try {
            // Grid layout's filter checkbox; showList2 reads this one instead of icheckbox when
            // layout is 2.
            icheckboxs.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    search();
                }
            });
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        try {
            // The length test holds for any text, so every edit, including the clears done after
            // an add, re-runs search() and refilters the list as the user types.
            searchBox.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (s.length() >= 0) {
                        search();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        } catch (Exception ex) {
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString();
            String s = myclass + ", Line :" + currentLine;
        }

        try {
            // Tapping a row adds the product whose id sits in inventoryList at the tapped
            // position. A '*qty*' prefix in searchBox sets the quantity, as with Enter, but here
            // the box text is left in place and the barcode part is not used.
            inventoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> myAdapter, View myView,
                                        int position, long mylng) {

                    if (inventoryList != null && inventoryList.size() > 0) {
                        Database database = new AndroidDatabase(getContext());
                        SaleDao saleDao = new SaleDaoAndroid(database);
                        Config _myconfig = saleDao.getConfigById(1);
                        psound = _myconfig.getPsound();
                        Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                        // reg is set true here, so the else branch handles the tap; both branches
                        // run the same steps.
                        boolean reg = true;
                        if (!reg) {
                            int id = Integer.parseInt(inventoryList.get(position).get("id").toString());
                            double qty = 1;
                            char _one = ' ';
                            if (searchBox.getText().toString().length() > 0) {
                                _one = searchBox.getText().toString().charAt(0);
                            }
                            if (_one == '*') {
                                try {
                                    String str = searchBox.getText().toString();
                                    String[] arr = str.split("\\*");
                                    if (arr.length > 1) {

                                        int myindex = 0;
                                        for (int i = 0; i < searchBox.getText().toString().length(); i++) {
                                            char value = searchBox.getText().toString().charAt(i);
                                            if (value == '*') {
                                                myindex = i;
                                            }
                                        }
                                        if (arr[1] != null && !arr[1].equals("")) {
                                            qty = Double.parseDouble(arr[1]);
                                        }
                                    }
                                } catch (Exception ex) {
                                    java.util.Date date = Calendar.getInstance().getTime();
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String strDate = dateFormat.format(date);
                                    int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                    String myclass = this.toString();
                                    String s = myclass + ", Line :" + currentLine;
                                    s += ":" + strDate + ":" + ex.getMessage();
                                    appendLog(s);
                                }

                            }
                            Product product = productCatalog.getProductById(id);
                            if (product != null) {
                                int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                register.addItem(productCatalog.getProductById(id), qty);
                                update();
                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                DecimalFormat dformqty = new DecimalFormat("#,##0");
                                if (psound == 1) {
                                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                    mp.start();
                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                    if (count > 0) {

                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception ex1) {

                                        }
                                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                        mp.start();
                                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                    }
                                }
                                main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                            } else {
                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            int id = Integer.parseInt(inventoryList.get(position).get("id").toString());
                            double qty = 1;
                            char _one = ' ';
                            if (searchBox.getText().toString().length() > 0) {
                                _one = searchBox.getText().toString().charAt(0);
                            }
                            if (_one == '*') {
                                try {
                                    String str = searchBox.getText().toString();
                                    String[] arr = str.split("\\*");
                                    if (arr.length > 1) {

                                        int myindex = 0;
                                        for (int i = 0; i < searchBox.getText().toString().length(); i++) {
                                            char value = searchBox.getText().toString().charAt(i);
                                            if (value == '*') {
                                                myindex = i;
                                            }
                                        }
                                        if (arr[1] != null && !arr[1].equals("")) {
                                            qty = Double.parseDouble(arr[1]);
                                        }
                                    }
                                } catch (Exception ex) {
                                    java.util.Date date = Calendar.getInstance().getTime();
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String strDate = dateFormat.format(date);
                                    int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                                    String myclass = this.toString();
                                    String s = myclass + ", Line :" + currentLine;
                                    s += ":" + strDate + ":" + ex.getMessage();
                                    appendLog(s);
                                }

                            }
                            // Lookup by the id from the row map; when it returns null, a toast
                            // shows instead of an add.
                            Product product = productCatalog.getProductById(id);
                            if (product != null) {
                                int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                register.addItem(productCatalog.getProductById(id), qty);
                                update();
                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                DecimalFormat dformqty = new DecimalFormat("#,##0");
                                if (psound == 1) {
                                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                    mp.start();
                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                    if (count > 0) {

                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception ex1) {

                                        }
                                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                        mp.start();
                                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                    }
                                }
                                main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                            } else {
                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                }
            });
        } catch (Exception ignored) {
        }


        try {
            // pcamera is re-read on each tap: 1 opens the camera dialog, anything else focuses
            // searchBox for typed entry. With reg set true the camera dialog opens directly.
            scanButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Database database = new AndroidDatabase(getContext());
                    SaleDao saleDao = new SaleDaoAndroid(database);
                    Config _myconfig = saleDao.getConfigById(1);
                    pcamera = _myconfig.getPcamera();
                    Log.d("BARCODE_SCAN", "useCamera=" + (pcamera == 1) + ", button=scanButton");
                    if (pcamera == 1) {
                        boolean reg = true;
                        if (!reg) {
                            List<Sale> getallsale = null;
                            if (getallsale.size() < 10 || getPayday()) {
                                openSaleCameraScanner("scanButton");
                            }
                        } else {
                            openSaleCameraScanner("scanButton");
                        }
                    } else {
                        focusManualBarcodeInput(searchBox);
                    }

                }
            });
        } catch (Exception ignored) {
        }
        try {
            // Same choice as scanButton, with searchBoxSale as the manual-entry target and the
            // camera dialog opened directly while reg is true.
            scanButtonSale.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Database database = new AndroidDatabase(getContext());
                    SaleDao saleDao = new SaleDaoAndroid(database);
                    Config _myconfig = saleDao.getConfigById(1);
                    pcamera = _myconfig.getPcamera();
                    Log.d("BARCODE_SCAN", "useCamera=" + (pcamera == 1) + ", button=scanButtonSale");
                    if (pcamera == 1) {
                        boolean reg = true;
                        if (!reg) {
                            List<Sale> getallsale = saleDao.getAllSale();
                            if (getallsale.size() < 10 || getPayday()) {
                                openSaleCameraScanner("scanButtonSale");
                            }
                        } else {
                            openSaleCameraScanner("scanButtonSale");
                        }
                    } else {
                        focusManualBarcodeInput(searchBoxSale);
                    }
                }
            });
        } catch (Exception ex) {
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString();
            String s = myclass + ", Line :" + currentLine;
            s += ":" + strDate + ":" + ex.getMessage();
            appendLog(s);
        }

        // Fills the grid once when the view is created, with the stored category and an empty
        // search term.
        if (layout == 2) {
            search();
        }


    }

    /**
     * Receives the USB permission result requested by PrintUSB. On a grant it keeps interface 0,
     * that interface's endpoint 0 and a connection opened through mUsbManager, which PrintUSB sets
     * before requesting; a refusal shows a toast.
     */
    final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (dev != null) {
                            //call method to set up device communication
                            mInterface = dev.getInterface(0);
                            mEndPoint = mInterface.getEndpoint(0);
                            mConnection = mUsbManager.openDevice(dev);
                        }
                    } else {
                        Toast.makeText(context, "PERMISSION DENIED FOR THIS DEVICE", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };


    /**
     * Builds an id from build data: "35" plus the last digit of the length of seven Build strings,
     * so a 12-character MODEL adds 2, then a UUID from that string's hash and the hash of
     * Build.SERIAL. SERIAL is read by reflection; if that fails, including when the value is null,
     * the fixed text "serial" is hashed instead. getPayday uses the result as the mid key.
     */
    public static String getUniquePsuedoID() {
        // Pseudo-unique ID built from device build information; collisions are possible.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        // Only devices with API >= 9 have android.os.Build.SERIAL
        String serial = null;
        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            // Each int hash widens to one long half of the UUID, so the same build values and
            // serial give the same string on every run.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

        } catch (Exception e) {
            // String needs to be initialized
            serial = "serial"; // some value
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }


    /**
     * Refreshes the product list from the catalog. An empty box lists every product of the current
     * category through getAllProduct; otherwise the text after the last '*' is the term for
     * searchProduct, so "*3*tea" searches "tea". Each name gets its unit price appended, "Tea" at
     * 25.0 becoming "Tea(25.0)", before showList2 draws the results.
     */
    private void search() {
        String search = searchBox.getText().toString();
        String _mm = "";
        final GlobalClass globalClass = (GlobalClass) getContext().getApplicationContext();
        // An unset or empty category passes an empty code to the catalog query.
        if (globalClass.getPtype() != null && !globalClass.getPtype().equals("")) {
            _mm = globalClass.getPtype();
        }
        List<Product> newresult = new ArrayList<Product>();
        if (search.equals("")) {
            try {
                List<Product> result = productCatalog.getAllProduct(_mm);
                for (Product p : result) {
                    p.setName(p.getName() + "(" + p.getUnitPrice() + ")");
                    newresult.add(p);
                }
            } catch (Exception ex) {
                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString();
                String s = myclass + ", Line :" + currentLine;
                s += ":" + strDate + ":" + ex.getMessage();
                appendLog(s);
                // A failed catalog read is logged and the list on screen is left as it was.
                return;
            }

            try {
                if (newresult.size() > 0) {
                    showList2(newresult);
                } else if (newresult.isEmpty()) {
                    inventoryList.clear();
                    arrayList.clear();
                    inventoryListView.removeAllViewsInLayout();
                    recyclerView.removeAllViewsInLayout();
                }

            } catch (Exception ex) {

            }


        } else {
            String newsearch = search;

            char _one = ' ';
            try {
                if (search.length() > 0) {
                    _one = search.charAt(0);
                }
                // Only a leading '*' triggers stripping, so "tea*3" is searched exactly as typed.
                if (_one == '*') {

                    int myindex = 0;
                    for (int i = 0; i < search.length(); i++) {
                        char value = search.charAt(i);
                        if (value == '*') {
                            myindex = i;
                        }
                    }
                    newsearch = search.toString().substring(myindex + 1, search.length());
                }
            } catch (Exception ex) {
                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString();
                String s = myclass + ", Line :" + currentLine;
                s += ":" + strDate + ":" + ex.getMessage();
                appendLog(s);
            }

            List<Product> result = productCatalog.searchProduct(newsearch, _mm);
            for (Product p : result) {
                p.setName(p.getName() + "(" + p.getUnitPrice() + ")");
                newresult.add(p);
            }

            try {
                if (newresult.size() > 0) {
                    showList2(newresult);
                } else if (newresult.isEmpty()) {
                    inventoryList.clear();
                    arrayList.clear();
                    inventoryListView.removeAllViewsInLayout();
                    recyclerView.removeAllViewsInLayout();
                }
            } catch (Exception ignored) {
            }
        }


    }

    /**
     * Every entry is the same drawable; showList2 uses icons[0] for each grid item.
     */
    int[] icons = {
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,
            R.drawable.pic,};
    protected static final int SEARCH_LIMIT = 0;
    /**
     * Grid view of layout 2, found in onCreateView; showList2 replaces its adapter and layout
     * manager on each refresh.
     */
    RecyclerView recyclerView;
    /**
     * Builds inventoryList (product maps) and arrayList (grid items) from the results, keeping
     * only products with salegood 1 and, when the layout's filter checkbox is checked, only those
     * priced at 0 or less. Layouts 1 and 2 show arrayList in the RecyclerView through
     * CustomAdapter; layout 0 shows inventoryList through ButtonAdapter. The adapter swap is
     * posted to the main looper, and when no product passes the filters nothing is posted, so the
     * previous view stays.
     */
    private void showList2(List<Product> list) {
        final GlobalClass applicationContext = (GlobalClass) getContext().getApplicationContext();
        inventoryList = new ArrayList<Map<String, String>>();
        arrayList = new ArrayList<itemModel>();
        for (Product product : list) {
            if (layout == 0 || layout == 1) {
                if (icheckbox.isChecked()) {
                    if (product.getUnitPrice() <= 0) {
                        if (product.getSalegood() == 1) {
                            inventoryList.add(product.toMap());
                        }
                        itemModel model = new itemModel();
                        model.setId(product.getId());
                        model.setImage(icons[0]);
                        model.setName(product.getName());
                        if (product.getSalegood() == 1) {
                            arrayList.add(model);
                        }
                    }
                } else {
                    if (product.getSalegood() == 1) {
                        inventoryList.add(product.toMap());
                    }
                    itemModel model = new itemModel();
                    model.setId(product.getId());
                    model.setImage(icons[0]);
                    model.setName(product.getName());
                    if (product.getSalegood() == 1) {
                        arrayList.add(model);
                    }

                }
            } else {
                if (icheckboxs.isChecked()) {
                    if (product.getUnitPrice() <= 0) {
                        if (product.getSalegood() == 1) {
                            inventoryList.add(product.toMap());
                        }
                        itemModel model = new itemModel();
                        model.setId(product.getId());
                        model.setImage(icons[0]);
                        model.setName(product.getName());
                        if (product.getSalegood() == 1) {
                            arrayList.add(model);
                        }
                    }
                } else {
                    if (product.getSalegood() == 1) {
                        inventoryList.add(product.toMap());
                    }
                    itemModel model = new itemModel();
                    model.setId(product.getId());
                    model.setImage(icons[0]);
                    model.setName(product.getName());
                    if (product.getSalegood() == 1) {
                        arrayList.add(model);
                    }

                }
            }

        }

        if (layout == 1 || layout == 2) {
            try {
                // The current search text is captured here and handed to CustomAdapter along with
                // the items.
                final String isearchBox = searchBox.getText().toString();
                if (getActivity() != null && arrayList.size() > 0) {
                    // The posted Runnable reads the arrayList field when it runs, so if showList2
                    // runs again before that, the newer list is the one shown.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // CustomAdapter receives the register, catalog, this fragment and the
                            // activity together with the grid items.
                            CustomAdapter adapter = new CustomAdapter(register, productCatalog, SaleFragment.this, main, getActivity().getBaseContext(), arrayList, isearchBox);
                            recyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            recyclerView.invalidate();
                            try {
                                StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(7, StaggeredGridLayoutManager.VERTICAL);
                                recyclerView.setLayoutManager(mStaggeredGridLayoutManager);
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            } catch (Exception ex) {

                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString();
                String s = myclass + ", Line :" + currentLine;
                s += ":" + strDate + ":" + ex.getMessage();
                appendLog(s);

                System.out.println(ex.getMessage());


            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && arrayList.size() > 0) {
                        try {
                            // Row layout listview_inventory shows each map's name in R.id.name;
                            // the id and pic keys and optionView are passed to ButtonAdapter for
                            // each row.
                            ButtonAdapter sAdap = new ButtonAdapter(getActivity(), inventoryList,
                                    R.layout.listview_inventory, new String[]{"name"},
                                    new int[]{R.id.name}, R.id.optionView, "id", "pic");
                            inventoryListView.setAdapter(sAdap);
                            inventoryListView.requestLayout();
                            sAdap.notifyDataSetChanged();


                            inventoryListView.invalidateViews();
                        } catch (Exception ex) {
                            java.util.Date date = Calendar.getInstance().getTime();
                            String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = toString();
                            String s = myclass + ", Line :" + currentLine;
                            s += ":" + strDate + ":" + ex.getMessage();
                            appendLog(s);
                        }
                    }

                }
            });
        }
    }

    /**
     * Appends one line to Logs_pos_file.txt at the external storage root, creating the file first
     * when it is missing. It is static, catch blocks throughout this class call it, and IO
     * failures go to logcat and are not rethrown.
     */
    public static void appendLog(String text) {
        Log.e("appendLog", "" + "appendLog call");
        File logFile = new File(Environment.getExternalStorageDirectory() + "/Logs_pos_file.txt");

        if (!logFile.exists()) {
            try {

                logFile.createNewFile();
            } catch (IOException e) {
                Log.e("appendLog", e.getMessage());
                e.printStackTrace();

            }

        }
        //BufferedWriter for performance, true to set append to file flag; closed even when the write fails
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(text);

            buf.newLine();
        } catch (IOException e) {
            Log.e("appendLog", e.getMessage());
            e.printStackTrace();
        }

    }

    private void setupBluetooth() {

    }

    /**
     * Reads the default adapter on each call and reports its enabled state; mService is not
     * consulted.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Wires the end and clear buttons; both check the register's current sale before opening a
     * dialog.
     */
    private void initUI() {

        AdapterView.OnItemClickListener inventoryListViewClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                Toast.makeText(getActivity(), "Item ", Toast.LENGTH_LONG).show();
            }
        };


        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // With an open sale, opens the payment dialog through showPopup; otherwise shows
        // hint_empty_sale. reg is set true, so showPopup is called directly.
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (register.hasSale()) {
                    Database database = new AndroidDatabase(getContext());
                    SaleDao saleDao = new SaleDaoAndroid(database);
                    boolean reg = true;
                    if (!reg) {
                        List<Sale> getallsale = saleDao.getAllSale();
                        if (getallsale.size() < 10 || getPayday()) {
                            showPopup(v);
                        }
                    } else {
                        showPopup(v);
                    }
                } else {
                    Toast.makeText(getActivity().getBaseContext(),
                            res.getString(R.string.hint_empty_sale), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A view holds one click listener, so this one replaces the empty listener set above. The
        // confirm dialog opens only for an open sale with at least one line item; a missing or
        // empty sale gets hint_empty_sale.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Database database = new AndroidDatabase(getContext());
                SaleDao saleDao = new SaleDaoAndroid(database);
                boolean reg = true;
                if (!reg) {
                    List<Sale> getallsale = saleDao.getAllSale();
                    if (getallsale.size() < 10 || getPayday()) {
                        if (register.hasSale() == true &&
                                (register.getCurrentSale().getAllLineItem().isEmpty()
                                        != true))
                            showConfirmClearDialog();
                        else
                            Toast.makeText(
                                    getActivity().getBaseContext(),
                                    res.getString(R.string.hint_empty_sale),
                                    Toast.LENGTH_SHORT).show();
                    }
                } else {

                    if (register.hasSale() == true &&
                            (register.getCurrentSale().getAllLineItem().isEmpty()
                                    != true))
                        showConfirmClearDialog();
                    else
                        Toast.makeText(
                                getActivity().getBaseContext(),
                                res.getString(R.string.hint_empty_sale),
                                Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Renders the given text into a bitmap through a {@link android.text.StaticLayout},
     * using the specified textSize and width.
     */
    public static Bitmap drawText(String text, int textWidth, int textSize) {
        // Get text dimensions
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        // Black text on a white fill; RGB_565 has no alpha channel, so the bitmap comes out
        // opaque.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        // StaticLayout wraps the text to textWidth pixels, so the bitmap height below grows with
        // the number of wrapped lines; multiplier 1.0 and extra 0 keep the default line spacing.
        StaticLayout mTextLayout = new StaticLayout(text, textPaint,
                textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // Create bitmap and canvas to draw to
        Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);

        // Draw background
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawPaint(paint);

        // Draw text
        c.save();
        c.translate(0, 0);
        mTextLayout.draw(c);
        c.restore();

        return b;
    }

    /**
     * Sends a fixed test text to the Bluetooth printer: the left-align command, the text, then
     * ESC_ENTER. It returns without a message when the service is unavailable and shows a toast
     * when isPrinterReady is false.
     */
    private void printBluetoothTest() {
        try {
            if (!mService.isAvailable()) {
                return;
            }
            if (isPrinterReady) {

                mService.write(PrinterCommands.ESC_ALIGN_LEFT);
                String str = "        test111\n    5685\n    5241";
                mService.sendMessage(str, "");
                mService.write(PrinterCommands.ESC_ENTER);


            } else {
                Toast.makeText(getActivity().getBaseContext(), "No Device", Toast.LENGTH_SHORT).show();
            }


        } catch (Exception ex) {
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString();
            String s = myclass + ", Line :" + currentLine;
            s += ":" + strDate + ":" + ex.getMessage();
            appendLog(s);
            Toast.makeText(getActivity().getBaseContext(), String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT).show();
            System.out.println(ex.getMessage());
        }

    }

    /**
     * Asks the system to turn Bluetooth on when mService reports it closed; the answer comes back
     * to onActivityResult under RC_ENABLE_BLUETOOTH.
     */
    private void requestBluetooth() {
        if (mService != null && !mService.isBTopen()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, RC_ENABLE_BLUETOOTH);
        }

    }

    /**
     * Encodes message with the named charset, falling back to the platform default when that
     * charset is not supported, then writes it to mService followed by a line feed, carriage
     * return and zero byte. An empty message sends nothing; a write failure is shown as a toast.
     */
    public void sendMessage(String message, String charset) {
        if (message.length() > 0) {
            byte[] send;
            try {

                send = message.getBytes(charset);

            } catch (UnsupportedEncodingException e) {
                send = message.getBytes();
            }
            try {
                mService.write(send);

                byte[] tail = {0x0a, 0x0d, 0x00};
                mService.write(tail);
                Toast.makeText(getActivity().getBaseContext(), message + "11", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                Toast.makeText(getActivity().getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();

            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case RC_CONNECT_DEVICE:
            case RC_ENABLE_BLUETOOTH:
                // Connect to the device address returned in the result
                if (Activity.RESULT_OK == resultCode) {

                    String address = data.getExtras()
                            .getString(DeviceActivity.EXTRA_DEVICE_ADDRESS);
                    // This mDevice is a local that shadows the UsbDevice field of the same name.
                    BluetoothDevice mDevice = mService.getDevByMac(address);
                    mService.connect(mDevice);

                }
                break;
        }

    }

    /**
     * Rebuilds the sale list from line items, each LineItem's map supplying the name, quantity and
     * price shown in its row. Button2Adapter also receives this fragment, reportFragment,
     * mService, register and the fragment manager, and a new adapter is set on every call.
     */
    private void showList(List<LineItem> list) {
        saleList = new ArrayList<Map<String, String>>();
        for (LineItem line : list) {
            saleList.add(line.toMap());
        }
        try {
            FragmentManager fragmentManager = getFragmentManager();

            Button2Adapter sAdap = new Button2Adapter(getActivity(), saleList,
                    R.layout.listview_lineitem,
                    new String[]{"name", "quantity", "price"},
                    new int[]{R.id.name, R.id.quantity, R.id.price},
                    this, reportFragment, mService, register, fragmentManager);
            saleListView.setAdapter(sAdap);
            sAdap.notifyDataSetChanged();
            saleListView.invalidateViews();

        } catch (Exception ex) {
            java.util.Date date = Calendar.getInstance().getTime();
            String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = toString();
            String s = myclass + ", Line :" + currentLine;
            s += ":" + strDate + ":" + ex.getMessage();
            appendLog(s);
        }
    }


    /**
     * True when Double.parseDouble accepts value: " 12.5 " passes after trimming, as do "NaN" and
     * "1e3", while "12,5" fails. A null value throws NullPointerException, which is not caught
     * here.
     */
    public boolean tryParseDouble(String value) {
        try {
            double result = Double.parseDouble(value);

            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Opens EditFragmentDialog for the line at position, passing position, sale id and product id
     * as strings in its arguments. position must be a valid index in the current sale, since the
     * product id is read from that line.
     */
    public void showEditPopup(View anchorView, int position) {
        Bundle bundle = new Bundle();
        bundle.putString("position", "" + position);
        bundle.putString("sale_id", "" + register.getCurrentSale().getId());
        bundle.putString("product_id", "" + register.getCurrentSale().getLineItemAt(position).getProduct().getId());
        EditFragmentDialog newFragment = new EditFragmentDialog(this, reportFragment);
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "");
    }

    /**
     * Opens PaymentFragmentDialog with the displayed total text, as formatted by update() (for
     * example "1,250.00"), under the key edttext, plus this fragment, reportFragment, mService and
     * register.
     */
    public void showPopup(View anchorView) {
        Bundle bundle = new Bundle();
        bundle.putString("edttext", totalPrice.getText().toString());
        PaymentFragmentDialog newFragment = new PaymentFragmentDialog(this, reportFragment, mService, register);
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "");
    }

    @Override
    public void update() {
        if (register.hasSale()) {
            showList(register.getCurrentSale().getAllLineItem());

            DecimalFormat dform = new DecimalFormat("#,##0.00");

            double netTotal = register.getTotal();

            totalPrice.setText(dform.format(netTotal));
            beforeVatPrice.setText(dform.format(ReceiptLayout.beforeVat(netTotal)));
            vatPrice.setText(dform.format(ReceiptLayout.vat(netTotal)));
        } else {
            showList(new ArrayList<LineItem>());
            totalPrice.setText("0.00");
            beforeVatPrice.setText("0.00");
            vatPrice.setText("0.00");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!productSyncReceiverRegistered && getContext() != null) {
            getContext().registerReceiver(productSyncReceiver,
                    new IntentFilter("com.teldetro.pos.action.PRODUCT_CATALOG_SYNCED"));
            productSyncReceiverRegistered = true;
        }
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop; the flag keeps unregisterReceiver from being called for
        // a receiver that is not registered, which would throw IllegalArgumentException.
        if (productSyncReceiverRegistered && getContext() != null) {
            getContext().unregisterReceiver(productSyncReceiver);
            productSyncReceiverRegistered = false;
        }
        super.onStop();
    }

    private void showConfirmClearDialog() {
        // Asks before dropping the current sale. The positive button keeps the sale and the
        // negative button cancels it, as the labels show.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(res.getString(R.string.dialog_clear_sale));
        // "No": keep the sale
        dialog.setPositiveButton("ไม่", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // "Yes": cancel the current sale
        dialog.setNegativeButton("ใช่", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancelSale ends the current sale in the register; update() then shows an empty
                // list and zero totals, and the title is reset.
                register.cancelSale();
                update();
                ((MainActivity) getActivity()).setTitle("POSKaidee");
            }
        });



        dialog.show();
    }

}
