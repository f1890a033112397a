/*
 * Wires an Android product page to the register, catalog, stock and ledger singletons, reading the
 * layout, sound and camera switches from config row 1 when its view is built. Text edits, category
 * tiles, checkboxes, status picks, resumes and sync broadcasts all lead to search, which runs
 * search2 on an AsyncTask worker. search2 chooses a catalog query from the view flags, filter
 * strings and category kept in GlobalClass, then passes the products to showList or calls
 * clearProductResults; both post their view changes to the main thread. Enter in the search box
 * and row taps read the box text again to choose between adding to the sale, the take-out dialog
 * and the count dialog. Each addition made here refreshes the sale fragment and the activity
 * title. Most failures are caught where they happen and appended with a timestamp to a text file
 * through appendLog.
 */
package com.teldetro.pos.ui.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.DateTimeStrategy;
import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.inventory.Stock;
import com.teldetro.pos.domain.inventory.itemModel;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.domain.sale.SaleLedger;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.Demo;
import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.techicalservices.SQliteHelper;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.ButtonAdapter;
import com.teldetro.pos.ui.component.CustomInvAdapter;
import com.teldetro.pos.ui.component.GlobalClass;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.teldetro.pos.utils.CategoryDisplayHelper;
import com.teldetro.pos.ui.component.Utils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Inventory screen that adds scanned or typed barcodes to the current sale and refreshes the sale
 * fragment passed to the constructor after every added item. It is the product search page of the
 * pager; the search reruns on every resume and on every catalog-sync broadcast while the fragment
 * is started.
 * <p>
 * It lists products filtered by status, category and the search box, and turns search-box entries
 * and row taps into register line items, showOut dialogs or stock counts: a tap becomes an action
 * chosen by the search box text (add to the current sale, take stock out, or count stock). Layouts
 * 1 and 2 use the RecyclerView with itemModel rows; any other layout uses the ListView with map
 * rows. With the view options kept in GlobalClass it lists products with their stock value or
 * sales figures, filtered by the product type.
 * <p>
 * Counting stock and taking stock out use pop-up dialogs. All dialogs share popDialog and the
 * single alert field.
 */
public class InventoryFragment extends UpdatableFragment {

    protected static final int SEARCH_LIMIT = 0;
    public static final int PERMISSION_REQUEST = 200;
    /**
     * List used when layout is neither 1 nor 2. showList gives it a fresh ButtonAdapter over
     * inventoryList on every search, and clearProductResults detaches the adapter when a search
     * finds nothing.
     */
    private ListView inventoryListView;
    /**
     * Shared input for searching and for commands: a leading "#" means take stock out, "##" means
     * count stock, and "*qty*" sets a quantity. Each change fires the TextWatcher set in initUI
     * and reruns the search. The row and Enter handlers read the same text at the moment they run,
     * not a stored copy.
     */
    private EditText searchBox;
    /**
     * Quantity field of the dialog opened last. showCountStock and showOut both reassign it, and
     * their button handlers read this field when clicked rather than a value captured when the
     * dialog was built.
     */
    private EditText quantityBox;
    /**
     * Three entries, mapped by position in initUI to ALL, ACTIVE and INACTIVE; onCreateView
     * selects position 1 before the listener is attached.
     */
    private Spinner productStatusFilter;
    private LayoutInflater inflater;
    /**
     * Root view of the dialog layout inflated by the latest showCountStock or showOut call; each
     * call replaces it and sets it on popDialog.
     */
    private View Viewlayout;
    /**
     * Catalog and stock come from the Inventory singleton in onCreateView. If that lookup throws
     * NoDaoSetException they stay null, and every later lookup through them fails into its own
     * catch block.
     */
    private ProductCatalog productCatalog;
    private Stock stock;
    /**
     * Map rows built by showList from Product.toMap. The list adapter is created over this list
     * and the list item-click handler indexes it by position, so it has to hold the rows currently
     * shown. The grid path swaps it for a new empty list once its adapter is set, and
     * clearProductResults empties it in place.
     */
    private List<Map<String, String>> inventoryList;
    private Button addProductButton;
    private ZBarScannerView mScannerView;
    private Button clearButton;
    /**
     * Register singleton; every sale addition made here goes through its addItem, and the repeat
     * check reads its current sale's id.
     */
    private Register register;
    private Button scanButton;
    private Button confirmButton;
    private TextView pnameBox;
    private TextView stockBox;
    /**
     * Refreshed with update() right after each item is added to the register here. It is also
     * handed to the camera scanner dialog and the grid adapter so they can refresh it themselves.
     */
    private UpdatableFragment saleFragment;
    /**
     * Pager taken from MainActivity; search reads its current page and does nothing unless that is
     * page 0 or 1.
     */
    private ViewPager viewPager;
    /**
     * Only the plain listings, used when no view flag is "1", filter by this status; it starts as
     * "ACTIVE", the same value as the onNothingSelected fallback.
     */
    private String selectedProductStatus = "ACTIVE";
    /**
     * Guards the receiver pairing: onStart registers only while this is false and onStop
     * unregisters only while it is true. A repeated start or stop therefore cannot register twice
     * or unregister a receiver that is not registered, which would throw IllegalArgumentException.
     */
    private boolean syncReceiverRegistered;
    // Re-runs the search whenever the product catalog has been synced.
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // A broadcast can arrive before onCreateView has found the search box, or after the
            // fragment is detached. Both cases return without searching, since search needs the
            // views and the activity.
            if (!isAdded() || searchBox == null) {
                return;
            }
            search();
        }
    };

    /**
     * Set in onCreateView; the dialogs and click handlers read the success, fail and
     * error_occurred strings through it, so it must be set before any of them run.
     */
    private Resources res;
    /**
     * Request code for a result whose RESULT_OK intent carries text in the "text" extra;
     * onActivityResult copies that text into the search box.
     */
    final int MY_REQUEST_CODE = 42;
    /**
     * Screen layout from config row 1: 1 or 2 gives the grid of itemModel rows, any other value
     * the list of map rows. It keeps 0 when reading the config throws NoDaoSetException, so the
     * list layout is the fallback. showList reads it again on every search to choose the adapter.
     */
    int layout = 0;
    /**
     * psound and pcamera hold the values last read from config row 1; 1 means on.
     * psound is refreshed from Config on every tap and read later by addProductToCurrentSale,
     * where 1 turns the confirmation sound on.
     */
    int psound = 0;
    /**
     * Read again from config row 1 on each scan button press, so a changed setting applies without
     * rebuilding the view.
     */
    int pcamera = 0;

    /**
     * Dialog built by the latest showCountStock or showOut call. Each call replaces it, and the
     * confirm and clear handlers dismiss whatever dialog this field holds at the time of the
     * click.
     */
    private AlertDialog alert;

    /**
     * One builder reused for every dialog, created against the activity in onCreateView. Each
     * dialog call sets a new view on it before create(), so the next dialog shows its own layout.
     */
    private AlertDialog.Builder popDialog;
    /**
     * Unit price field of the count dialog, filled from the product when the dialog opens.
     */
    private EditText priceBox3;

    /**
     * Grid rows built by showList beside inventoryList, one itemModel per product kept by the
     * price filter; the grid adapter is only set when this list is non-empty.
     */
    ArrayList<itemModel> arrayList;
    /**
     * When ticked, showList keeps only products priced at zero or below. icheckbox filters the
     * list layout and icheckboxs the grid layouts; clicking either one reruns the search.
     */
    private CheckBox icheckbox;
    private CheckBox icheckboxs;
    private Button btnm1;
    private Button btnm2;
    private Button btnm3;
    /**
     * Host activity, cast from getActivity(). Its title shows the sale total after each addition
     * and the stock value after a stock-view search.
     */
    private MainActivity main;
    /**
     * Ledger singleton; the sales views take each product's cost figure from its line-item sum.
     */
    private SaleLedger saleLedger;
    int[] icons = new int[] { R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic,
            R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic,
            R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic };
    RecyclerView recyclerView;

    /**
     * Player for the latest confirmation sound. Each sound creates a new player and stores it
     * here, replacing the earlier reference, and attaches the shared completion listener from
     * Utils.
     */
    MediaPlayer mp;

    /**
     * Keeps the fragment that every item addition here refreshes; views, singletons and listeners
     * are only set up later, in onCreateView and initUI.
     */
    public InventoryFragment(UpdatableFragment saleFragment) {
        this.saleFragment = saleFragment;
    }

    /**
     * Returns the parent of current when it has one, otherwise current itself.
     */
    public static Activity goUp(Activity current) {
        if (current.getParent() != null) {
            current = current.getParent();
            goUp(current);
        }
        return (current);
    }

    /**
     * Fallback when the camera setting is off: gives the box focus and asks the input method
     * manager for the soft keyboard. A null box returns after the log line; a missing manager
     * leaves only the focus change.
     */
    private void focusManualBarcodeInput(EditText editText) {
        Log.d("BARCODE_SCAN", "useCamera=false, screen=inventory");
        if (editText == null) {
            return;
        }

        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // SHOW_IMPLICIT marks the request as not coming straight from the user, so the system
            // may keep the keyboard hidden, for example when a hardware keyboard or scanner is
            // attached.
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    String[] iconsName = {
            "Chrome",
            "Google Drive",
            "Facebook",
            "Twitter",
            "Google Maps",
            "WhatsApp",
            "LinkedIn",
            "Google+",
            "Instagram",
            "1111",
            "1111",
            "1111",

            "Google+",
            "Instagram",
            "1111",
            "1111",
            "1111",
    };

    /**
     * Builds the view in two guarded stages. The first reads the register, catalog, stock and
     * ledger singletons and the switches in config row 1; the second finds the widgets in the
     * inflated layout and wires them through initUI. A failure in the second stage is logged and
     * the partly wired view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            // The singletons are fetched in this order; if one getInstance throws
            // NoDaoSetException, the ones after it and the config values are never set.
            saleLedger = SaleLedger.getInstance();
            productCatalog = Inventory.getInstance().getProductCatalog();
            stock = Inventory.getInstance().getStock();

            register = Register.getInstance();

            Database database = new AndroidDatabase(getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            // Config row 1 holds the layout, sound and camera switches. layout has to be read
            // here, before the switch below, because it decides which layout file is inflated.
            Config _myconfig = saleDao.getConfigById(1);
            layout = _myconfig.getPlayout();
            psound = _myconfig.getPsound();
            Log.d("SALE_SOUND", "enabled=" + (psound == 1));
            pcamera = _myconfig.getPcamera();

        } catch (NoDaoSetException e) {
            // Only NoDaoSetException is caught here. layout then stays 0, so the list layout is
            // inflated, and psound and pcamera stay 0.
            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            // The first stack frame of a new Throwable is this method at this line, so the logged
            // number points into this catch block; the same pattern repeats in every catch below.
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = toString() + ", Line :" + currentLine;
            appendLog(myclass + ":" + strDate + ":" + e.getMessage());
        }

        // Layouts 1 and 2 use the grid variant
        View view;
        switch (layout) {
            case 1:
            case 2:
                view = inflater.inflate(R.layout.layout_inventory_g, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.layout_inventory, container, false);
                break;
        }

        try {

            res = getResources();

            icheckbox = (CheckBox) view.findViewById(R.id.checkBox);

            icheckboxs = (CheckBox) view.findViewById(R.id.checkBoxs);

            inventoryListView = (ListView) view.findViewById(R.id.productListView);

            addProductButton = (Button) view.findViewById(R.id.addProductButton);

            btnm1 = (Button) view.findViewById(R.id.btnmm1);
            btnm2 = (Button) view.findViewById(R.id.btnmm2);
            btnm3 = (Button) view.findViewById(R.id.btnmm3);

            // A second DAO reads shop row 1 for the three category tile labels; with no shop row
            // the buttons keep the text from the layout file.
            Database database = new AndroidDatabase(getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            Shop _myshop = saleDao.getShopById(1);

            if (_myshop != null) {
                btnm1.setText(CategoryDisplayHelper.getDisplayName(getContext(), _myshop.getM1(), 1));
                btnm2.setText(CategoryDisplayHelper.getDisplayName(getContext(), _myshop.getM2(), 2));
                btnm3.setText(CategoryDisplayHelper.getDisplayName(getContext(), _myshop.getM3(), 3));
            }

            // GlobalClass is the application object, so ptype outlives this fragment. A missing or
            // empty value becomes "m1", which makes a fresh start show the first category with its
            // tile highlighted.
            GlobalClass globalClass = (GlobalClass) getContext().getApplicationContext();
            if (globalClass.getPtype() == null || globalClass.getPtype().equals("")) {
                globalClass.setPtype("m1");
            }
            updateCategoryTiles(globalClass.getPtype());

            scanButton = (Button) view.findViewById(R.id.scanButton);

            searchBox = (EditText) view.findViewById(R.id.searchBox);
            productStatusFilter = (Spinner) view.findViewById(R.id.productStatusFilter);
            ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(
                    getContext(),
                    R.array.product_status_filters,
                    android.R.layout.simple_spinner_item);
            statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            productStatusFilter.setAdapter(statusAdapter);
            // Position 1 is the one initUI maps to ACTIVE, matching the field's starting value.
            productStatusFilter.setSelection(1);

            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

            // initialize the itemlist
            arrayList = new ArrayList<itemModel>();

            // The shared builder is created here once; showCountStock and showOut set its view
            // each time they run.
            popDialog = new AlertDialog.Builder(getActivity());

            LayoutInflater setinflater = (LayoutInflater) getActivity().getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Only layouts 1 and 2 get a layout manager here: a three-column grid scrolling
            // vertically, which the adapter set by showList lays its rows into.
            if (layout == 1 || layout == 2) {
                recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 3, GridLayoutManager.VERTICAL, false));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            }

            // The host has to be MainActivity. The pager is fetched before initUI, because
            // listeners installed there call search, which reads viewPager.
            main = (MainActivity) getActivity();

            viewPager = main.getViewPager();

            // Runs last because every listener it installs reads the widgets and the dialog
            // builder found above.
            initUI();

        } catch (Exception ex) {

            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = toString() + ", Line :" + currentLine;
            appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }

        return view;

    }

    // unique id
    public static String getUniquePsuedoID() {
        // Pseudo device id built from the lengths of the Build fields
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        // The short id is the literal "35" plus seven digits, each a Build field's length mod 10;
        // a twelve-character BOARD adds the digit 2. The UUID's two halves are the hash codes of
        // that string and of the serial, so the same device yields the same id on every call.
        String serial = null;
        try {
            // SERIAL is read reflectively as a static field. Any failure, including a null value
            // reaching toString, lands in the catch, and the id is then built from the literal
            // "serial" instead.
            serial = Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            // fall back to a fixed value when the serial is not available
            serial = "serial";
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * Decodes a downscaled bitmap in two passes: the first reads only the dimensions, the second
     * decodes with a power-of-two sample size chosen from them. Images whose estimated size stays
     * under 16384 bytes decode at full size.
     */
    public static Bitmap getBitmap(String filePath) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        Boolean scaleByHeight = Math.abs(options.outHeight - 100) >= Math.abs(options.outWidth - 100);
        // Height times width times two estimates a two-byte-per-pixel image: 100x82 gives 16400
        // and is subsampled, while 80x80 gives 12800 and is decoded as it is.
        if (options.outHeight * options.outWidth * 2 >= 16384) {
            // Load, scaling to smallest power of 2 that'll get it <= desired dimensions
            double sampleSize = scaleByHeight ? options.outHeight / 100 : options.outWidth / 100;
            // Rounds down to a power of two: 4 stays 4, 10 becomes 8, 1 becomes 1. A chosen side
            // under 100 gives 0, whose log is negative infinity and whose power casts to 0, which
            // BitmapFactory treats as 1. For example, 99 wide by 90 high picks the height and
            // decodes at full size.
            options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
        }
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // A 512-byte scratch buffer for the decoder to work in.
        options.inTempStorage = new byte[512];
        // Returns null when the file is missing or cannot be decoded; the first pass then leaves
        // the dimensions at -1, and their product stays under the threshold, so no sample size is
        // set.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Multiplies by the display's density factor: 16 dp at density 2.0 gives 32.0 pixels, and at
     * 1.5 gives 24.0. It dereferences getActivity(), so the fragment has to be attached.
     */
    private float convertDPToPixels(int dp) {

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        return dp * logicalDensity;

    }

    /**
     * Highlights the tile whose key matches and resets the other two, so any value other than m1,
     * m2 or m3 leaves all three plain. Callers also store the same key in GlobalClass.ptype, the
     * category search2 filters by, so the highlight and the listing agree.
     */
    private void updateCategoryTiles(String selectedCategory) {
        btnm1.setBackgroundResource("m1".equals(selectedCategory)
                ? R.drawable.inventory_category_tile_selected
                : R.drawable.inventory_category_tile);
        btnm2.setBackgroundResource("m2".equals(selectedCategory)
                ? R.drawable.inventory_category_tile_selected
                : R.drawable.inventory_category_tile);
        btnm3.setBackgroundResource("m3".equals(selectedCategory)
                ? R.drawable.inventory_category_tile_selected
                : R.drawable.inventory_category_tile);
    }

    /**
     * Turns the search box text into a register line. A plain barcode adds one unit,
     * "*qty*barcode" adds qty units, and a code whose characters 2 to 5 match a weighed product
     * adds the weight encoded in the scan. When neither lookup finds a product, a toast appears
     * and nothing is added. Any exception is logged; if it comes after addItem, the item stays on
     * the sale.
     */
    private void addLineitem() {
        try {
            String mycode = searchBox.getText().toString();

            // An empty box keeps the blank first character, so no quantity prefix is parsed and
            // the text goes to the lookups unchanged.
            char firstChar = ' ';
            String barcodeForLookup = mycode;
            if (searchBox.getText().toString().length() > 0) {
                firstChar = searchBox.getText().toString().charAt(0);
            }

            double orderQty = 1;

            // "*qty*barcode" sets the quantity for the scanned barcode
            if (firstChar == '*') {
                // Tracing "*3*12345678": the split gives "", "3" and "12345678", so orderQty
                // becomes 3, and the last '*' sits at index 2, so the lookup uses "12345678". A
                // box holding just "*3" gives the lookup text "3".
                try {
                    String[] arr = searchBox.getText().toString().split("\\*");

                    if (arr.length > 1) {
                        // The loop ends on the last '*', so "*2*5*999" looks up "999" while the
                        // quantity comes from the first field, 2.
                        int myindex = 0;
                        for (int i = 0; i < searchBox.getText().toString().length(); i++) {
                            if (searchBox.getText().toString().charAt(i) == '*') {
                                myindex = i;
                            }
                        }

                        // With an empty quantity field, as in "**123", nothing changes here: qty
                        // stays 1 and the lookup uses the whole text, stars included.
                        if (arr[1] != null && !arr[1].equals("")) {
                            orderQty = Double.parseDouble(arr[1]);
                            barcodeForLookup = searchBox.getText().toString().substring(myindex + 1,
                                    searchBox.getText().toString().length());
                        }
                    }

                } catch (Exception e) {
                    // A quantity that is not a number, such as "*x*123", throws before the barcode
                    // is cut, so the lookup runs with qty 1 and the full text.
                    Date date = Calendar.getInstance().getTime();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String strDate = dateFormat.format(date);
                    int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = toString() + ", Line :" + currentLine;
                    appendLog(myclass + ":" + strDate + ":" + e.getMessage());
                }
            }

            try {
                // An exact barcode match is tried first; only on a miss is the weighed-item form
                // below tried.
                Product product = productCatalog.getProductByBarcode(barcodeForLookup);
                if (product != null) {
                    // Counted before addItem, so a value above 0 means the product was already on
                    // the current sale; it only decides whether the confirmation sound plays
                    // twice.
                    int _chk_count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                    register.addItem(productCatalog.getProductByBarcode(barcodeForLookup), orderQty);
                    // The sale fragment is refreshed straight after the register changes, before
                    // the sound and the title update.
                    saleFragment.update();
                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                    DecimalFormat dform2 = new DecimalFormat("#,##0");

                    // This runs on the UI thread, so the 100 ms sleep between the two sounds holds
                    // the screen for that time.
                    if (psound == 1) {
                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                        mp.start();
                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                        if (_chk_count > 0) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                            mp.start();
                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);

                        }
                    }

                    // A total of 1234.5 over 3 units shows 1,234.50 and 3.00; the quantity uses
                    // the two-decimal pattern as well.
                    main.setTitle("Total : " + dform.format(register.getTotal()) + " ("
                            + dform.format(register.getQtyTotal()) + " ชิ้น)");

                    // Clearing the box fires the TextWatcher, which reruns search on the empty
                    // text, and focus goes back to the box for the next scan.
                    searchBox.setText("");
                    searchBox.getText().clear();
                    searchBox.requestFocus();
                    System.out.println("xx");

                    return;
                }

                // ean 5; a code shorter than 6 characters has no product code and is not found
                String productcode = barcodeForLookup.length() < 6 ? null : barcodeForLookup.substring(2, 6);
                product = productcode == null ? null : productCatalog.getProductByBarcode5(productcode);

                if (product != null) {
                    // the stored barcode is "code;start,end", giving where the weight sits in the scanned code
                    String _barcode = product.getBarcode();

                    // The stored barcode needs a ';' followed by two comma-separated integers;
                    // otherwise the split or the parse throws and the outer catch logs it with
                    // nothing added.
                    String[] arr = _barcode.split(";");
                    String[] _weight = arr[1].split(",");
                    int start = Integer.parseInt(_weight[0]);
                    int end = Integer.parseInt(_weight[1]);

                    // With stored positions "6,12", scanning 2012345012505 gives _bprice 501250;
                    // characters 1-2 and 3-5 become "01.250", which parses as 1.25 units. The span
                    // has to be at least six characters long or the substring throws.
                    String _bprice = barcodeForLookup.substring(start, end);
                    String _bbqty = _bprice.substring(1, 3) + "." + _bprice.substring(3, 6);
                    double myPrice = product.getUnitPrice();
                    double myqty = Double.parseDouble(_bbqty);
                    int _chk_count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());

                    // The weighed quantity is used as it stands; orderQty plays no part on this
                    // path.
                    register.addItem(product, myqty);
                    saleFragment.update();

                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                    DecimalFormat dform2 = new DecimalFormat("#,##0");

                    if (psound == 1) {
                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                        mp.start();
                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                        if (_chk_count > 0) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                            mp.start();
                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);

                        }
                    }

                    main.setTitle("Total : " + dform.format(register.getTotal()) + " ("
                            + dform.format(register.getQtyTotal()) + " ชิ้น)");

                    searchBox.setText("");
                    searchBox.getText().clear();
                    searchBox.requestFocus();
                    System.out.println("xx");
                    return;
                }

                // The box keeps its text here; the Enter handler that called this method clears it
                // afterwards.
                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();

                return;
            } catch (Exception e) {
                Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = toString() + ", Line :" + currentLine;
                appendLog(myclass + ":" + strDate + ":" + e.getMessage());
            }
        } catch (Exception ex) {
            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = toString() + ", Line :" + currentLine;
            appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
        }

    }

    /**
     * Installs every listener once, called from onCreateView after the widgets are found. The
     * status spinner, list and tile listeners are set outside try blocks, so an exception there
     * skips all later wiring and is logged by onCreateView.
     */
    private void initUI() {
        // Captured by the three tile listeners, which write the selected category into it.
        GlobalClass globalClass = (GlobalClass) getContext().getApplicationContext();
        productStatusFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is ALL, 2 is INACTIVE and anything else ACTIVE; the plain listings in
                // search2 pass this value to the catalog.
                selectedProductStatus = position == 0 ? "ALL"
                        : position == 2 ? "INACTIVE" : "ACTIVE";
                search();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to ACTIVE without rerunning the search; the list picks it up at the
                // next search trigger.
                selectedProductStatus = "ACTIVE";
            }
        });
        if (inventoryListView != null) {
            inventoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Rows are expected to be maps with an "id" entry; any other item returns
                        // at once, and an id that does not parse as an int is logged.
                        Object selectedItem = parent.getItemAtPosition(position);
                        if (!(selectedItem instanceof Map)) {
                            return;
                        }
                        Object productId = ((Map<?, ?>) selectedItem).get("id");
                        if (productId != null) {
                            handleInventoryProductClick(Integer.parseInt(productId.toString()));
                        }
                    } catch (Exception inventoryTapError) {
                        Date currentDate = Calendar.getInstance().getTime();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String formattedDate = dateFormat.format(currentDate);
                        int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                        String className = this.toString() + ", Line :" + lineNumber;
                        appendLog(className + ":" + formattedDate + ":" + inventoryTapError.getMessage());
                        Log.e("PRODUCT_SALE", "row click failed", inventoryTapError);
                    }
                }

            });
        }

        // Each tile sets its highlight, stores its key as ptype and reruns the search, in that
        // order, so search2 reads the new category.
        btnm1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.d("INVENTORY_BUTTON", "category 1 clicked");
                updateCategoryTiles("m1");
                globalClass.setPtype("m1");
                search();
            }
        });
        btnm2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.d("INVENTORY_BUTTON", "category 2 clicked");
                updateCategoryTiles("m2");
                globalClass.setPtype("m2");
                search();
            }
        });
        btnm3.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.d("INVENTORY_BUTTON", "category 3 clicked");
                updateCategoryTiles("m3");
                globalClass.setPtype("m3");
                search();
            }
        });
        try {
            // Opens the add-product dialog through showPopup.
            addProductButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                                        Log.d("INVENTORY_BUTTON", "add product clicked");
                                        boolean reg = true;
                                        Database database = new AndroidDatabase(getContext());
                                        SaleDao saleDao = new SaleDaoAndroid(database);
                                        if (reg == false) {
                                                List<Sale> getallsale = saleDao.getAllSale();
                                                if (getallsale.size() < 10 || getPayday()) {
                                                        showPopup(v);
                                                }
                                        } else {
                                                showPopup(v);
                                        }
    
                }
            });
        } catch (Exception ex) {
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = dateFormat.format(currentDate);

            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }

        try {
            // Handles Enter from a keyboard or a scanner that types and sends Enter, and IME
            // actions. psound is read again from config row 1, then the first two characters of
            // the box pick the action: "#123" opens take-out for barcode 123, "##123" opens the
            // count dialog for it, and any other text goes to addLineitem, which reads the box
            // itself.
            searchBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    boolean reg = true;
                    try {
                        // An IME action comes without a key event (null) and counts as Enter.
                        if ((keyEvent == null || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            try {
                                Database database = new AndroidDatabase(getContext());
                                SaleDao saleDao = new SaleDaoAndroid(database);
                                Config _myconfig = saleDao.getConfigById(1);
                                psound = _myconfig.getPsound();
                                Log.d("SALE_SOUND", "enabled=" + (psound == 1));

                                if (reg == true) {
                                    if (!searchBox.getText().toString().equals("")) {
                                        char _one = searchBox.getText().charAt(0);
                                        // A one-character box has no second character, so a lone
                                        // "#" takes the take-out branch with nothing after it.
                                        char _two = searchBox.getText().length() > 1 ? searchBox.getText().charAt(1) : ' ';
                                        if (_one == '#' && _two != '#') {
                                            String newbarcode = searchBox.getText().toString().substring(1, searchBox.getText().toString().length());
                                            Product product = productCatalog.getProductByBarcode(newbarcode);
                                            if (product != null) {
                                                // The stock sum is fetched here and passed in, so
                                                // the dialog shows the stock as it stood when the
                                                // dialog opened.
                                                double _stock = productCatalog.getStockSumById(product.getId());
                                                reg = true;
                                                if (reg == false) {
                                                    List<Sale> getallsale = saleDao.getAllSale();
                                                    if (getallsale.size() < 10 || getPayday()) {
                                                        showOut(product, _stock);

                                                    }
                                                } else {
                                                    showOut(product, _stock);

                                                }
                                            } else {
                                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // The barcode starts after both '#', so "##555" looks
                                            // up 555.
                                            if (_one == '#' && _two == '#') {
                                                //count stock
                                                String newbarcode = searchBox.getText().toString().substring(2, searchBox.getText().toString().length());
                                                Product product = productCatalog.getProductByBarcode(newbarcode);
                                                if (product != null) {
                                                    double _stock = productCatalog.getStockSumById(product.getId());
                                                    reg = true;
                                                    if (reg == false) {
                                                        List<Sale> getallsale = saleDao.getAllSale();
                                                        if (getallsale.size() < 10 || getPayday()) {
                                                            showCountStock(product.getId(), product.getName(), _stock);
                                                        }
                                                    } else {
                                                        showCountStock(product.getId(), product.getName(), _stock);
                                                    }
                                                } else {
                                                    Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                // Neither '#' form: addLineitem handles plain
                                                // barcodes, "*qty*barcode" and weighed codes.
                                                addLineitem();
                                            }
                                        }
                                    } else {
                                        // An empty box also goes to addLineitem.
                                        addLineitem();
                                    }

                                } else {
                                    if (!searchBox.getText().toString().equals("")) {
                                        char _one = searchBox.getText().charAt(0);
                                        char _two = searchBox.getText().charAt(1);
                                        if (_one == '#' && _two != '#') {
                                            String newbarcode = searchBox.getText().toString().substring(1, searchBox.getText().toString().length());
                                                                                    Product product = productCatalog.getProductByBarcode(newbarcode);
                                            if (product != null) {
                                                double _stock = productCatalog.getStockSumById(product.getId());
                                                                                            reg = true;
                                                                                            if (reg == false) {
                                                                                                    List<Sale> getallsale = saleDao.getAllSale();
                                                                                                    if (getallsale.size() < 10 || getPayday()) {
                                                                                                            showOut(product, _stock);

                                                                                                    }
                                                                                            } else {
                                                                                                    showOut(product, _stock);

                                                                                            }
                                            } else {
                                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            if (_one == '#' && _two == '#') {
                                                //count stock
                                                String newbarcode = searchBox.getText().toString().substring(2, searchBox.getText().toString().length());
                                                                                            Product product = productCatalog.getProductByBarcode(newbarcode);
                                                if (product != null) {
                                                    double _stock = productCatalog.getStockSumById(product.getId());
                                                                                                    reg = true;
                                                                                                    if (reg == false) {
                                                                                                            List<Sale> getallsale = saleDao.getAllSale();
                                                                                                            if (getallsale.size() < 10 || getPayday()) {
                                                                                                                    showCountStock(product.getId(), product.getName(), _stock);
                                                                                                            }
                                                                                                    } else {
                                                                                                            showCountStock(product.getId(), product.getName(), _stock);
                                                                                                    }
                                                } else {
                                                    Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                addLineitem();
                                            }
                                        }
                                    } else {
                                        addLineitem();
                                    }
                                }
                            } catch (Exception ex) {
                                Date currentDate = Calendar.getInstance().getTime();
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String formattedDate = dateFormat.format(currentDate);
                                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                                String myclass = this.toString() + ", Line :" + lineNumber;
                                appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
                                System.out.println(ex.getMessage());
                            }
                        }
                    } catch (Exception ex) {
                        Date currentDate = Calendar.getInstance().getTime();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String formattedDate = dateFormat.format(currentDate);

                        int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                        String myclass = this.toString() + ", Line :" + lineNumber;
                        appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
                        Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // The box is cleared and the action consumed for every key event.
                    searchBox.setText("");
                    searchBox.requestFocus();
                    return true;
                }
            });
        } catch (Exception ex) {
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = dateFormat.format(currentDate);

            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
        try {
            searchBox.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // A length is never negative, so every edit reruns the search, including the
                    // clear that follows each added item.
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
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = dateFormat.format(currentDate);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
        try {
            // Ticking or unticking reruns the search, since showList reads the checkbox state
            // while building the rows.
            icheckbox.setOnClickListener(new CheckBox.OnClickListener() {
                public void onClick(View v) {
                    search();
                }
            });
        } catch (Exception ex) {
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = dateFormat.format(currentDate);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
        try {
            icheckboxs.setOnClickListener(new CheckBox.OnClickListener() {
                public void onClick(View v) {
                    search();
                }
            });
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        try {
            // Row taps in the list layout. Position indexes inventoryList directly, the list the
            // ButtonAdapter was built from. Config row 1 is read on each tap, and the search box
            // text at tap time picks between take-out, count and adding to the sale.
            inventoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> myAdapter, View myView,
                        int position, long mylng) {
                    try {
                        // With no rows built, the tap runs no action and only the list size is
                        // logged.
                        if (inventoryList != null && inventoryList.size() > 0) {

                            double qty = 1;
                            boolean reg = true;

                            Database database = new AndroidDatabase(getContext());
                            SaleDao saleDao = new SaleDaoAndroid(database);

                            Config _myconfig = saleDao.getConfigById(1);

                            Map<String, String> productMap = inventoryList.get(position);
                            // The row's "id" entry comes from Product.toMap and is parsed as an
                            // int.
                            int id = Integer.parseInt(productMap.get("id").toString());

                            if (reg == false) {
                                if (!searchBox.getText().toString().equals("")) {
                                    char _one = ' ';
                                    char _two = ' ';
                                    if (searchBox.getText().toString().length() > 0) {
                                        _one = searchBox.getText().toString().charAt(0);
                                    }
                                    if (searchBox.getText().toString().length() > 1) {
                                        _two = searchBox.getText().toString().charAt(1);
                                    }
                                    if (_one == '#' && _two != '#') {

                                        Product product = productCatalog.getProductById(id);
                                        if (product != null) {

                                            double _stock = productCatalog.getStockSumById(product.getId());
                                            reg = true;
                                            if (reg == false) {
                                                List<Sale> getallsale = saleDao.getAllSale();
                                                if (getallsale.size() < 10 || getPayday()) {
                                                    showOut(product, _stock);

                                                }
                                            } else {
                                                showOut(product, _stock);

                                            }
                                        } else {
                                            Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (_one == '#' && _two == '#') {

                                            Product product = productCatalog.getProductById(id);
                                            if (product != null) {

                                                double _stock = productCatalog.getStockSumById(product.getId());
                                                reg = true;
                                                if (reg == false) {
                                                    List<Sale> getallsale = saleDao.getAllSale();
                                                    if (getallsale.size() < 10 || getPayday()) {
                                                        showCountStock(product.getId(), product.getName(), _stock);
                                                    }
                                                } else {
                                                    showCountStock(product.getId(), product.getName(), _stock);
                                                }
                                            } else {
                                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {

                                            if (_one == '*') { //add more than one
                                                try {
                                                    String[] arr = searchBox.getText().toString().split("\\*");
                                                    if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                                                        qty = Double.parseDouble(arr[1]);
                                                    }
                                                } catch (Exception ex) {
                                                    Date currentDate = Calendar.getInstance().getTime();
                                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                    String formattedDate = dateFormat.format(currentDate);
                                                    int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                                                    String myclass = this.toString() + ", Line :" + lineNumber;
                                                    appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
                                                }

                                            }

                                            Product product = productCatalog.getProductById(id);
                                            if (product != null) {
                                                int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                                register.addItem(productCatalog.getProductById(id), qty);
                                                saleFragment.update();

                                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                                DecimalFormat dformat = new DecimalFormat("#,##0");

                                                psound = _myconfig.getPsound();
                                                Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                                                if (psound == 1) {
                                                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                    mp.start();
                                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                                    if (count > 0) {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (Exception ex) {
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
                                } else {
                                    char _one = ' ';
                                    if (searchBox.getText().toString().length() > 0) {
                                        _one = searchBox.getText().toString().charAt(0);
                                    }
                                    if (_one == '*') { //add more than one
                                        try {
                                            String[] arr = searchBox.getText().toString().split("\\*");
                                            if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                                                qty = Double.parseDouble(arr[1]);
                                            }
                                        } catch (Exception ex) {
                                        }

                                    }
                                    Product product = productCatalog.getProductById(id);
                                    if (product != null) {
                                        int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                        register.addItem(productCatalog.getProductById(id), qty);
                                        saleFragment.update();

                                        DecimalFormat dform = new DecimalFormat("#,##0.00");
                                        DecimalFormat dformat = new DecimalFormat("#,##0");

                                        psound = _myconfig.getPsound();
                                        Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                                        if (psound == 1) {
                                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                            mp.start();
                                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                            if (count > 0) {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (Exception ex) {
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

                            } else {
                                // A non-empty box: "#" followed by anything but '#' opens take-out
                                // for the tapped product, "##" opens its count dialog, and any
                                // other text adds it to the sale.
                                if (!searchBox.getText().toString().equals("")) {
                                    char _one = ' ';
                                    char _two = ' ';
                                    if (searchBox.getText().toString().length() > 0) {
                                        _one = searchBox.getText().toString().charAt(0);
                                    }
                                    if (searchBox.getText().toString().length() > 1) {
                                        _two = searchBox.getText().toString().charAt(1);
                                    }
                                    if (_one == '#' && _two != '#') {

                                        Product product = productCatalog.getProductById(id);
                                        // The product is looked up again by the row's id, so the
                                        // dialog reflects the catalog at tap time rather than the
                                        // row's text.
                                        if (product != null) {
                                            double _stock = productCatalog.getStockSumById(product.getId());
                                            reg = true;
                                            if (reg == false) {
                                                List<Sale> getallsale = saleDao.getAllSale();
                                                if (getallsale.size() < 10 || getPayday()) {
                                                    showOut(product, _stock);

                                                }
                                            } else {
                                                showOut(product, _stock);

                                            }
                                        } else {
                                            Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (_one == '#' && _two == '#') {

                                            Product product = productCatalog.getProductById(id);
                                            if (product != null) {
                                                double _stock = productCatalog.getStockSumById(product.getId());
                                                reg = true;
                                                if (reg == false) {
                                                    List<Sale> getallsale = saleDao.getAllSale();
                                                    if (getallsale.size() < 10 || getPayday()) {
                                                        showCountStock(product.getId(), product.getName(), _stock);
                                                    }
                                                } else {
                                                    showCountStock(product.getId(), product.getName(), _stock);
                                                }
                                            } else {
                                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // "*n" in the box sets the quantity added
                                            double qtyd = 1;
                                            // "*3" adds 3 units and "*2.5*123" adds 2.5; text
                                            // after the '*' that is not a number leaves 1 without
                                            // logging.
                                            if (_one == '*') {
                                                try {
                                                    String[] arr = searchBox.getText().toString().split("\\*");
                                                    if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                                                        qtyd = Double.parseDouble(arr[1]);
                                                    }
                                                } catch (Exception ex) {
                                                }

                                            }

                                            Product product = productCatalog.getProductById(id);
                                            if (product != null) {
                                                // Counted before addItem, so a product already on
                                                // the sale gets the double sound.
                                                int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                                register.addItem(productCatalog.getProductById(id), qtyd);
                                                saleFragment.update();

                                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                                DecimalFormat dformat = new DecimalFormat("#,##0");

                                                // psound is set from the config read at the start of
                                                // this tap.
                                                psound = _myconfig.getPsound();
                                                Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                                                if (psound == 1) {
                                                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                    mp.start();
                                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                                    if (count > 0) {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (Exception ex) {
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
                                } else {
                                    // An empty box adds exactly one unit of the tapped product.
                                    char _one = ' ';
                                    double qtyd = 1;
                                    if (searchBox.getText().toString().length() > 0) {
                                        _one = searchBox.getText().toString().charAt(0);
                                    }
                                    if (_one == '*') {
                                        try {
                                            String[] arr = searchBox.getText().toString().split("\\*");
                                            if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                                                qtyd = Double.parseDouble(arr[1]);
                                            }
                                        } catch (Exception ex) {
                                        }

                                    }
                                    Product product = productCatalog.getProductById(id);
                                    if (product != null) {
                                        int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                        register.addItem(productCatalog.getProductById(id), qtyd);
                                        saleFragment.update();

                                        DecimalFormat dform = new DecimalFormat("#,##0.00");
                                        DecimalFormat dformat = new DecimalFormat("#,##0");

                                        psound = _myconfig.getPsound();
                                        Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                                        if (psound == 1) {
                                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                            mp.start();
                                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                            if (count > 0) {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (Exception ex) {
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

                        } else {
                            // Reached with no rows built; the list size is logged.
                            Date currentDate = Calendar.getInstance().getTime();
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String formattedDate = dateFormat.format(currentDate);

                            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + lineNumber;
                            appendLog("invenroy =" + inventoryList.size());
                        }
                    } catch (Exception ex) {
                        Date currentDate = Calendar.getInstance().getTime();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String formattedDate = dateFormat.format(currentDate);

                        int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                        String myclass = this.toString() + ", Line :" + lineNumber;
                        appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = dateFormat.format(currentDate);

            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
        try {
            // Reads config row 1 at each press: with the camera switch at 1 it opens the scanner
            // dialog, otherwise it focuses the search box for typed or scanner-typed input.
            scanButton.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    Database database = new AndroidDatabase(getContext());
                    SaleDao saleDao = new SaleDaoAndroid(database);
                                        Config _myconfig = saleDao.getConfigById(1);
                                        pcamera = _myconfig.getPcamera();
                                        Log.d("BARCODE_SCAN", "useCamera=" + (pcamera == 1) + ", screen=inventory");
                                        if (pcamera == 1) {
                                                // The dialog gets the register, catalog, host
                                                // activity, sale fragment, the current search text
                                                // and this fragment.
                                                SCDialogFragment newFragment = new SCDialogFragment(register, productCatalog, main, saleFragment, searchBox.getText().toString(), InventoryFragment.this);
                                                newFragment.show(getFragmentManager(), "");
                                        } else {
                                                focusManualBarcodeInput(searchBox);
                                        }


                }
            });
        } catch (Exception ex) {
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = dateFormat.format(currentDate);

            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }

    }

    // True while the registered period for this device still has days left.
    private boolean getPayday(){
        // Looks up this device's registration row by the pseudo id, adds the number of days in
        // column 5 to the start time in column 6, and returns true when at least one whole day is
        // left. No row, an empty day count or any exception gives false.
        boolean x = false;

        try {
            String mid = getUniquePsuedoID();
            // The registration data is kept in its own SQLCipher database opened through
            // SQliteHelper with a passphrase.
            SQliteHelper sQliteHelper = new SQliteHelper(getContext(), "myregdata", null, 1);
            SQLiteDatabase sq;
            sq = sQliteHelper.getReadableDatabase("DB_PASSWORD_PLACEHOLDER");
            // mid is bound as a query argument, not spliced into the SQL text.
            Cursor cursor = sq.rawQuery("select * from reguser where mid= ?", new String[]{String.valueOf(mid)});
            if (cursor != null) {
                // moveToFirst puts the cursor on the row read below; with no rows getCount is 0
                // and the branch is skipped.
                cursor.moveToFirst();
            }
            if (cursor.getCount() > 0 && !cursor.getString(5).toString().equals("")) {
                String datein = cursor.getString(6).toString();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The start time has to match yyyy-MM-dd HH:mm:ss, or parse throws and the result
                // stays false.
                java.util.Date date = format.parse(datein);
                int i = Integer.parseInt(cursor.getString(5));
                Date ddate  = InventoryFragment.addDays(date,i);
                Date datecurrent = Calendar.getInstance().getTime();
                // Whole days, truncated toward zero: with 36 hours left diff is 1 and the result
                // true; with 20 hours left diff is 0 and the result false; an end already past
                // gives a negative count.
                long diff = InventoryFragment.getDifferenceDays(datecurrent,ddate);
                if(diff > 0 ){
                    x = true;
                }
            }
        }catch(Exception ex){
            try {
                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = (this.toString() + ", Line :" + lineNumber);
                appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
                System.out.println(ex.getMessage());
            }catch(Exception ex2){
                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = (this.toString() + ", Line :" + lineNumber);
                appendLog(myclass + ":" + strDate + ":" + ex2.getMessage());
                System.out.println(ex2.getMessage());
            }
        }

        return x;
    }


    /**
     * Opens the count dialog for one product, showing its name, unit price and current stock sum.
     * Confirm accepts a number, passes it to countStockAddSum, shows it as the new stock and
     * refreshes the list; Clear empties the box first and closes on a second press. The dialog
     * uses the shared builder, view fields and alert.
     */
    public void showCountStock(int productid, String productname, double _stock) {
        try {
            LayoutInflater _inflater = getActivity().getLayoutInflater();
            Viewlayout = _inflater.inflate(R.layout.layout_counstock,
                    (ViewGroup) getActivity().findViewById(R.id.addcount_dialog));
            popDialog.setView(Viewlayout);
            // A final copy, so the confirm handler can use the id after this method returns.
            final int _productid = productid;

            pnameBox = (TextView) Viewlayout.findViewById(R.id.pnameBox);
            pnameBox.setText(productname);

            priceBox3 = (EditText) Viewlayout.findViewById(R.id.priceBox3);
            // The price field falls back to 0 when the product is missing or its price cannot be
            // read.
            Product product = productCatalog.getProductById(productid);
            double _price = 0;
            if(product !=null) {
                try {

                    _price = product.getUnitPrice();
                }catch(Exception ex){
                    java.util.Date date = Calendar.getInstance().getTime();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String strDate = dateFormat.format(date);
                    int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = (this.toString() + ", Line :" + lineNumber);
                    appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
                }
            }
            // A double is shown as Java prints it, so a price of 25 shows as 25.0.
            priceBox3.setText("" + _price);
            stockBox = (TextView) Viewlayout.findViewById(R.id.stockBox);
            stockBox.setText(_stock+"");

            quantityBox = (EditText) Viewlayout.findViewById(R.id.quantityBox);
            quantityBox.requestFocus();

            confirmButton = (Button) Viewlayout.findViewById(R.id.confirmButton);
            clearButton = (Button) Viewlayout.findViewById(R.id.clearButton);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                // Accepted forms include 12, -3, 4., .5 and 1.25; +4, 1e3 and 1,000 are rejected
                // along with the cases named below.
                public void onClick(View arg0) {

                    // Text that is not a number, such as "", "." or "-", is rejected here; any
                    // other text is parsed as a double as it stands.
                    if (!quantityBox.getText().toString().matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {

                        Toast.makeText(getActivity(), "กรุณากรอกนับได้ก่อน !!!",
                                Toast.LENGTH_SHORT).show();

                    } else{

                        // Receives the count as parsed, so "12.5" passes 12.5 and "-3" passes -3.
                        productCatalog.countStockAddSum(_productid,
                                Double.parseDouble(quantityBox.getText().toString()));
                            Toast.makeText(getActivity(),
                                    res.getString(R.string.success),
                                    Toast.LENGTH_SHORT).show();
                            // The stock label shows the typed count before the box is cleared.
                            stockBox.setText(quantityBox.getText());
                            quantityBox.setText("");
                            // Calling onResume runs update, which reruns the search so the list
                            // reflects the count; the dialog is dismissed afterwards.
                            onResume();
                            alert.dismiss();
                        }
                }
            }
            );
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A press with text in the box only clears it; a press on an empty box closes
                    // the dialog and refreshes the list.
                    if (quantityBox.getText().toString().equals("")) {
                        alert.dismiss();
                        onResume();
                    } else {
                        quantityBox.setText("");
                    }
                }
            });
            // alert now points at this dialog, the one the handlers above dismiss.
            alert = popDialog.create();

            alert.show();
        } catch(Exception ex){
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = (this.toString() + ", Line :" + lineNumber);
            appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Whole days from d1 to d2, truncated toward zero: 47 hours gives 1 and -47 hours gives -1, so
     * a d2 before d1 gives zero or a negative count.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return diffDays;
    }

    /**
     * Calendar.add rolls into the next month or year as needed: adding 5 days to the 28th of a
     * 30-day month gives the 3rd of the next. The time of day is kept, and a negative count moves
     * backwards.
     */
    public static Date addDays(Date date, int days)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }

    // Call out dialog
    public void showOut(final Product _product,double _stock) {
        //create closure
    try {
        // Opens the take-out dialog for one product, showing its name and stock sum. Confirm takes
        // a numeric quantity and records an out lot with the current time, the quantity, a 0.0
        // amount and the device's pseudo id. On success the list is refreshed and the dialog
        // closes; on failure a toast appears and the dialog stays open with the typed quantity.
        LayoutInflater _inflater = getActivity().getLayoutInflater();
        Viewlayout = _inflater.inflate(R.layout.layout_out,
                (ViewGroup) getActivity().findViewById(R.id.addcount_dialog));
        popDialog.setView(Viewlayout);
        // A final copy the confirm handler captures.
        final Product product1 = _product;
        pnameBox = (TextView) Viewlayout.findViewById(R.id.pnameBox);
        pnameBox.setText(product1.getName());

        stockBox = (TextView) Viewlayout.findViewById(R.id.stockBox);
        stockBox.setText(""+_stock);

        quantityBox = (EditText) Viewlayout.findViewById(R.id.quantityBox);
        quantityBox.requestFocus();

        confirmButton = (Button) Viewlayout.findViewById(R.id.confirmButton);
        clearButton = (Button) Viewlayout.findViewById(R.id.clearButton);

        confirmButton.setOnClickListener(new View.OnClickListener() {
                                             public void onClick(View arg0) {

                                                 // Same numeric pattern as the count dialog: 12, -3,
                                                 // 4., .5 and 1.25 pass, while an empty box, ".", "-"
                                                 // and +4 are rejected with a toast.
                                                 if (!quantityBox.getText().toString().matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {

                                                     Toast.makeText(getActivity(), "กรุณากรอกจำนวนเบิกก่อน !!!",
                                                             Toast.LENGTH_SHORT).show();

                                                 } else {
                                                     // The pseudo id ties the out lot to this device; it
                                                     // is rebuilt from the Build fields on each confirm
                                                     // and comes out the same each time.
                                                     String mid = getUniquePsuedoID();
                                                     boolean success = stock.addOutProductLot(DateTimeStrategy.getCurrentTime(),
                                                             Double.parseDouble(quantityBox.getText().toString()), product1,0.0,mid);
                                                     // addOutProductLot reports its result as a boolean;
                                                     // only true clears the box, refreshes and closes.
                                                     if (success) {
                                                         Toast.makeText(getActivity(),
                                                                 res.getString(R.string.success),
                                                                 Toast.LENGTH_SHORT).show();
                                                         quantityBox.setText("");
                                                         onResume();
                                                         alert.dismiss();
                                                     } else {
                                                         Toast.makeText(getActivity(),
                                                                 res.getString(R.string.fail),
                                                                 Toast.LENGTH_SHORT).show();
                                                     }
                                                 }
                                             }});
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same two-press behaviour as the count dialog's clear button.
                if (quantityBox.getText().toString().equals("")) {
                    alert.dismiss();
                    onResume();
                } else

                    quantityBox.setText("");
            }
        });
        alert = popDialog.create();

        alert.show();
    } catch (Exception ex) {
        java.util.Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate = dateFormat.format(date);
        int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
        String myclass = (this.toString() + ", Line :" + lineNumber);
        appendLog(myclass+":"+strDate+":"+ex.getMessage());
        Toast.makeText(getActivity().getBaseContext(),ex.getMessage(),Toast.LENGTH_SHORT).show();
    }
}

    //////////////////// Clear List View ////////////////////////
    private void clearProductResults() {
        // Empties both row lists in place, creating them when null, then detaches the list and
        // grid adapters on the UI thread so no stale rows stay on screen. search2 calls it from
        // the worker thread when a search finds nothing.
        try {
            if (inventoryList != null) {
                inventoryList.clear();
            } else {
                inventoryList = new ArrayList<>();
            }

            if (arrayList != null) {
                arrayList.clear();
            } else {
                arrayList = new ArrayList<>();
            }

            final Activity activity = getActivity();
            // Without an attached activity the lists are still emptied but the views are left as
            // they are.
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (inventoryListView != null) {
                            inventoryListView.setAdapter(null);
                        }
                        if (recyclerView != null) {
                            recyclerView.setAdapter(null);
                            // Besides detaching the adapter, child views are removed and a redraw
                            // is requested so the grid empties at once.
                            recyclerView.removeAllViews();
                            recyclerView.invalidate();
                        }
                    } catch (Exception ex) {
                        Log.e("INVENTORY_CLEAR", "clear product results failed", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("INVENTORY_CLEAR", "clear product results failed", ex);
        }
    }

    /**
     * Display list of product  to user.
     */
    private void showList(List<Product> list) {
        // Builds inventoryList and arrayList in step from the products, applying the price
        // checkbox of the current layout, then hands them to the matching adapter on the main
        // thread. It runs on the search task's worker thread, which is why the adapter work is
        // posted.
        try {
            inventoryList = new ArrayList<Map<String, String>>();
            arrayList = new ArrayList<itemModel>();
            for (Product product : list) {
                if (layout == 1 || layout == 2) {
                    // With the filter ticked, prices 0, 12.5 and -1 keep the first and last
                    // products; unticked, all three are kept.
                    if (icheckboxs.isChecked()) {

                        if (product.getUnitPrice() <= 0) {
                            inventoryList.add(product.toMap());
                            itemModel itemModel = new itemModel();
                            itemModel.setId(product.getId());
                            itemModel.setPic(product.getPic());
                            itemModel.setImage(R.drawable.pic);
                            itemModel.setName(product.getName());
                            arrayList.add(itemModel);
                        }
                    } else {
                        inventoryList.add(product.toMap());
                        itemModel itemModel = new itemModel();
                        itemModel.setId(product.getId());
                        itemModel.setPic(product.getPic());
                        itemModel.setImage(R.drawable.pic);
                        itemModel.setName(product.getName());
                        arrayList.add(itemModel);
                    }
                } else {
                    if (icheckbox.isChecked()) {

                        if (product.getUnitPrice() <= 0) {
                            inventoryList.add(product.toMap());
                            itemModel itemModel = new itemModel();
                            itemModel.setId(product.getId());
                            itemModel.setPic(product.getPic());
                            itemModel.setImage(R.drawable.pic);
                            itemModel.setName(product.getName());
                            arrayList.add(itemModel);
                        }
                    } else {
                        inventoryList.add(product.toMap());
                        itemModel itemModel = new itemModel();
                        itemModel.setId(product.getId());
                        itemModel.setPic(product.getPic());
                        itemModel.setImage(R.drawable.pic);
                        itemModel.setName(product.getName());
                        arrayList.add(itemModel);
                    }
                }
            }
        } catch (Exception ex) {
            java.util.Date date = java.util.Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
        }


        // Grid layouts show arrayList through a CustomInvAdapter; other layouts show inventoryList
        // through a ButtonAdapter.
        if (layout == 1 || layout == 2) {
            String searchText = "";
            try {
                searchText = searchBox.getText().toString();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());

            }
            // The search text is read now, on the worker thread, and the adapter gets this copy,
            // not the box's text at the time the runnable runs.
            final String finalSearchText = searchText;
            try {
                // Posting to the main looper is needed because adapters and views may only be
                // changed on the UI thread.
                android.os.Handler oHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                oHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both checks run when the runnable runs, not when it is posted; no
                        // activity or no rows detaches the grid adapter.
                        if (getActivity() != null && arrayList.size() > 0) {
                            try {
                                CustomInvAdapter adapter = new CustomInvAdapter(register, productCatalog, saleFragment, main,
                                        getActivity(), arrayList, finalSearchText, InventoryFragment.this);

                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                // After the grid adapter is set, inventoryList is replaced by an
                                // empty list; grid taps go through the adapter, not this list.
                                inventoryList = new ArrayList<Map<String, String>>();
                                recyclerView.invalidate();
                            } catch (Exception ex) {
                                java.util.Date date = java.util.Calendar.getInstance().getTime();
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String strDate = dateFormat.format(date);
                                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                                String myclass = this.toString() + ", Line :" + lineNumber;
                                InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
                            }
                        } else {
                            if (recyclerView != null) {
                                recyclerView.setAdapter(null);
                                recyclerView.removeAllViews();
                                recyclerView.invalidate();

                            }
                        }
                    }
                });
            } catch (Exception ex) {
                java.util.Date date = java.util.Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString() + ", Line :" + lineNumber;
                InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
                Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 1261",
                        Toast.LENGTH_SHORT).show();
            }

        } else {


            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // Binds each map's "name" entry to R.id.name; the other arguments give
                            // the adapter the option view and the "id" and "pic" keys.
                            ButtonAdapter sAdap = new ButtonAdapter(getActivity(), inventoryList, com.teldetro.pos.R.layout.listview_inventory, new String[]{"name"},
                                    new int[]{com.teldetro.pos.R.id.name}, R.id.optionView, "id", "pic");

                            inventoryListView.setAdapter(sAdap);
                            sAdap.notifyDataSetChanged();
                            inventoryListView.invalidateViews();

                            // A count mismatch between the list and the adapter is logged with
                            // both numbers.
                            if (inventoryList.size() != sAdap.getCount()) {
                                java.util.Date date = java.util.Calendar.getInstance().getTime();
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String strDate = dateFormat.format(date);
                                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                                String myclass = this.toString() + ", Line :" + lineNumber;
                                InventoryFragment.appendLog(myclass + ":" + strDate + ": inventoryList.size() =" +
                                        inventoryList.size() + " ,  sAdap.getCount() =" + sAdap.getCount());
                            }

                        }
                    });
                }
            } catch (Exception ex) {
                java.util.Date date = java.util.Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strDate = dateFormat.format(date);
                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString() + ", Line :" + lineNumber;
                InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            }

        }
    }


    /**
     * Handles a tap on a list row by product id. An inactive product opens ProductDetailActivity
     * instead of any sale or stock action. Otherwise psound is read from config row 1 and the
     * search box prefix chooses the take-out dialog, the count dialog, or addProductToCurrentSale
     * with the box text for the quantity.
     */
    private void handleInventoryProductClick(int productId) {
        try {
            Product selectedProduct = productCatalog.getProductById(productId);
            // The status test ignores case, so inactive and INACTIVE both open the detail screen.
            if (selectedProduct != null && "INACTIVE".equalsIgnoreCase(selectedProduct.getStatus())) {
                Intent detailIntent = new Intent(getActivity(), ProductDetailActivity.class);
                // The id travels as a string extra under "id".
                detailIntent.putExtra("id", String.valueOf(productId));
                startActivity(detailIntent);
                return;
            }


            Database database = new AndroidDatabase(getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            Config _myconfig = saleDao.getConfigById(1);
            psound = _myconfig.getPsound();

            boolean listallow = true;
            Log.d("SALE_SOUND", "enabled=" + (psound == 1));

            if (!listallow) {
                List<Sale> saleList = saleDao.getAllSale();
                if (saleList.size() > 10 && !(getPayday())) {
                    Toast.makeText(getActivity(), res.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            String orderString = "";
            try {
                // A failure reading the box leaves an empty order string, which leads to adding
                // one unit.
                orderString = searchBox.getText().toString();
            } catch (Exception ex) {
            }

            if (!orderString.equals("")) {
                // "#" alone or "#abc" opens take-out and "##" or "##abc" opens counting; the text
                // after the prefix is not used, since the tapped row already names the product.
                char firstChar = orderString.length() > 0 ? orderString.charAt(0) : ' ';
                char secondChar = orderString.length() > 1 ? orderString.charAt(1) : ' ';

                // "#" prefix: take stock out
                if (firstChar == '#' && secondChar != '#') {
                    Product product = productCatalog.getProductById(productId);
                    if (product != null) {
                        double _stock = productCatalog.getStockSumById(product.getId());
                        showOut(product, _stock);
                    } else {
                        Toast.makeText(getContext(), res.getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // "##" prefix: count stock
                if (firstChar == '#' && secondChar == '#') {
                    Product product = productCatalog.getProductById(productId);
                    if (product != null) {
                        double _stock = productCatalog.getStockSumById(product.getId());
                        showCountStock(product.getId(), product.getName(), _stock);
                    } else {
                        Toast.makeText(getContext(), res.getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }

            // Any text without a '#' prefix, or an empty box, adds the product.
            addProductToCurrentSale(productId, orderString);
        } catch (Exception ex) {
            java.util.Date date = java.util.Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            Log.e("PRODUCT_SALE", "handle row product click failed productId=" + productId, ex);
        }
    }

    /**
     * Adds one ACTIVE product to the current sale with the quantity from a "*qty" prefix,
     * refreshes the sale fragment, plays the sound according to psound and puts the total in the
     * title. Any other status, or a missing product, gets the fail toast and a warning log.
     */
    private void addProductToCurrentSale(int productId, String orderString) {
        double qty = 1;
        try {
            // "*<qty>" in the search box sets the quantity to add
            if (orderString != null && !orderString.equals("") && orderString.length() > 0 && orderString.charAt(0) == '*') {
                try {
                    // "*4" gives 4 and "*2.5*x" gives 2.5; "*abc" throws inside and keeps 1 with
                    // nothing logged.
                    String[] arr = orderString.split("\\*");
                    if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                        qty = Double.parseDouble(arr[1]);
                    }
                } catch (Exception ex) {
                }
            }

            Product product = productCatalog.getProductById(productId);
            if (product != null && "ACTIVE".equalsIgnoreCase(product.getStatus())) {
                int count = 0;
                // With no current sale the repeat count stays 0, so the sound plays once.
                if (register.getCurrentSale() != null) {
                    count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                }

                register.addItem(product, qty);
                saleFragment.update();
                DecimalFormat dform = new DecimalFormat("#,##0.00");

                // psound is whatever was read last; handleInventoryProductClick reads it again
                // just before calling here.
                if (psound == 1) {
                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                    mp.start();
                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);

                    // play the sound a second time when the product was already in the sale
                    if (count > 0) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }

                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                        mp.start();
                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                    }
                }

                // The total and the quantity both use the two-decimal pattern, for example
                // 1,234.50 and 3.00.
                main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                Log.d("PRODUCT_SALE", "added productId=" + productId + ", qty=" + qty + ", totalQty=" + register.getQtyTotal());
            } else {
                Toast.makeText(getContext(), res.getString(R.string.fail), Toast.LENGTH_SHORT).show();
                Log.w("PRODUCT_SALE", "product not found productId=" + productId);
            }
        } catch (Exception ex) {
            java.util.Date date = java.util.Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            Log.e("PRODUCT_SALE", "add product to sale failed productId=" + productId, ex);
        }
    }


    /**
     * Chooses and runs one product query, then shows the rows through showList or empties the
     * screen through clearProductResults. The choice goes in order: whether the box is empty, then
     * the first view flag equal to "1" among viewstock, viewsale and viewsalegood, then the
     * more/less filter strings, with the plain status listing as the fallback. It runs on the
     * search task's worker thread, so title changes and toasts are posted to the main thread.
     */
    public void search2(){
        try {
            String search=searchBox.getText().toString();
            // "#" marks a more/less filter as unset. Without an activity the defaults stay: no
            // view flag is "1" and the filters read as unset.
            String viewstock="",viewsale="",viewsalegood="",stockmore="#",stockless="#",salemore="#",saleless="#";
            try {
                if (getActivity() != null) {

                    GlobalClass globalClass = (GlobalClass) getActivity().getApplicationContext();

                    viewstock = globalClass.getViewstock();
                    viewsale = globalClass.getViewsale();
                    viewsalegood=globalClass.getViewsalegood();
                    stockmore = globalClass.getStockmore();
                    stockless = globalClass.getStockless();
                    salemore = globalClass.getSalemore();
                    saleless = globalClass.getSaleless();
                }
            } catch (Exception ex) {
                Date yourDate = Calendar.getInstance().getTime();
                String datePattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                String dateString = sdf.format(yourDate);
                int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString() + ", Line :" + classLine;
                appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
            }

            List<Product> newresult = new ArrayList<Product>();
            // Empty box: the whole category is listed through the view chosen below.
            if (search.equals("")) {
                // viewstock is tested first and each view branch returns, so when several flags
                // are "1" the stock view wins, then sales, then best sellers.
                if (viewstock != null) {
                    if (viewstock.equals("1")) {
                        String ptype = "";
                        GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                        // ptype is placed inside an SQL string literal
                        if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                            ptype = globalClass.getPtype().replace("'", "''");
                        String mainshow = "";
                        double myvalue = 0.00;
                        DecimalFormat dform = new DecimalFormat("#,##0.00");
                        try {
                            // This branch lists every product of the category with its stock and
                            // sums the value of all of it.
                            if (stockmore == "#" && stockless == "#") {
                                // With ptype m1 the clause reads where 1=1 and p.ptype='m1'; a
                                // ptype of o'k would be written as o''k, the SQL form of a quote
                                // inside a literal.
                                List<Product> allproduct = productCatalog.getAllProductSTOCK(" where 1=1 and p.ptype='" + ptype + "' ", "m1");

                                for (Product p : allproduct) {
                                    double _stock = 0.00;
                                    try {
                                        _stock = productCatalog.getStockSumById(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                    // The value adds cost times stock: cost 10 with stock 3 plus
                                    // cost 2.5 with stock 4 gives 40, shown in the title as 40.00
                                    // after the label.
                                    myvalue = myvalue + (p.getCostPrice() * _stock);
                                    newresult.add(p);
                                }
                                mainshow = "มูลค่า :" + dform.format(myvalue);
                            } else {
                                double _stockmore = 0.00;
                                double _stockless = 0.00;
                                List<Product> allproduct = null;
                                // Only stockmore set: products with quantity above it, largest
                                // first. An empty stockmore counts as 0, so it lists everything
                                // with stock above zero.
                                if(!stockmore.equals("#") && stockless.equals("#")) {//ป้อนแต่สต๊อกมาก
                                    if (!stockmore.equals(""))
                                        _stockmore = Double.parseDouble(stockmore);

                                    // A stockmore that is not a number throws while parsing; the
                                    // catch logs it, shows a toast and returns with the list
                                    // unchanged.
                                    allproduct = productCatalog.getAllProductSTOCK(" where  s.quantity > " + _stockmore + "  and p.ptype='" + ptype + "' order by s.quantity desc", "");

                                    for (Product p : allproduct) {
                                        double _stock = 0.00;
                                        try {
                                            _stock = productCatalog.getStockSumById(p.getId());
                                        } catch (Exception ex) {
                                        }
                                        p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                        myvalue = myvalue + (p.getCostPrice() * _stock);
                                        newresult.add(p);
                                    }
                                    mainshow = "มูลค่า :" + dform.format(myvalue);
                                }else if(stockmore.equals("#") && !stockless.equals("#")) {//ป้อนแต่สต๊อกน้อย
                                    // Only stockless set: products with quantity below it, so "5"
                                    // lists those under 5.
                                    if (!stockless.equals(""))
                                        _stockless = Double.parseDouble(stockless);
                                    allproduct = productCatalog.getAllProductSTOCK(" where  s.quantity < " + _stockless + " and p.ptype='" + ptype + "'  order by s.quantity desc", "");
                                    for (Product p : allproduct) {
                                        double _stock = 0.00;
                                        try {
                                            _stock = productCatalog.getStockSumById(p.getId());
                                        } catch (Exception ex) {
                                        }
                                        p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                        myvalue = myvalue + (p.getCostPrice() * _stock);
                                        newresult.add(p);
                                    }
                                    mainshow = "มูลค่า :" + dform.format(myvalue);
                                }
                            }
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd HH:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            showToast(ex.getMessage() + "line : 1461");
                            return;
                        }
                        // When no branch ran, for example with both filters holding numbers,
                        // newresult is empty and the results are cleared.
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                final String finalmainshow = mainshow;
                                // setTitle changes the activity's views, so it is posted to the
                                // main looper rather than called from the worker.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        main.setTitle(finalmainshow);
                                    }
                                });
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                if (viewsale != null) {
                    if (viewsale.equals("1")) {
                        String ptype = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            SaleDao saleDao;
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                ptype = globalClass.getPtype().replace("'", "''");

                            //สวนยอดขาย
                            List<Product> allproduct = null;

                            // Sales view: each product's name gets its sales total with quantity,
                            // its cost and the difference between them; the title is not changed.
                            if (salemore == "#" && saleless == "#") {
                                allproduct = productCatalog.getAllProductSALE(" and p.ptype='" + ptype + "'", "");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    // A new database and DAO are built for each product in the
                                    // loop.
                                    Database database = new AndroidDatabase(this.getContext());
                                    saleDao = new SaleDaoAndroid(database);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        // The three figures are read in order inside one try; a
                                        // failure keeps zero for that figure and the ones after
                                        // it, so a failed cost lookup leaves the sales total set
                                        // and the quantity 0.
                                        _sale = saleDao.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDao.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    // Sales of 500 with a cost of 320 gives a difference of
                                    // 180.00.
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }else if(!salemore.equals("#") && saleless.equals("#")) {//ป้อนแต่มากกว่า
                                double _salemoreint = 0.00;
                                if (!salemore.equals(""))
                                    _salemoreint = Double.parseDouble(salemore);
                                // Here the filter is on a.quantity, not the s.quantity used by the
                                // stock view.
                                allproduct = productCatalog.getAllProductSALE("and  a.quantity > " + _salemoreint + "  and p.ptype='" + ptype + "'  order by a.quantity desc", "");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database database = new AndroidDatabase(this.getContext());
                                    saleDao = new SaleDaoAndroid(database);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDao.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDao.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }else if(salemore.equals("#") && !saleless.equals("#")) {//ป้อนแต่น้อยกว่า
                                double _saleless = 0.00;
                                if (!saleless.equals(""))
                                    _saleless = Double.parseDouble(saleless);
                                allproduct = productCatalog.getAllProductSALE("and  a.quantity < " + _saleless + "  and p.ptype='" + ptype + "'  order by a.quantity desc", "");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database database = new AndroidDatabase(this.getContext());
                                    saleDao = new SaleDaoAndroid(database);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDao.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDao.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd HH:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            showToast(ex.getMessage() + "line : 1621");
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                if (viewsalegood != null) {
                    if (viewsalegood.equals("1")) {
                        String ptype = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            SaleDao saleDao;
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                ptype = globalClass.getPtype().replace("'", "''");

                            //สวนยอดขาย
                            List<Product> allproduct = null;

                            //สินค้าดี เรียงจากมากไปน้อย
                            allproduct = productCatalog.getAllProductSALE(" and p.ptype='" + ptype + "'", "");
                            // Best sellers: the same sales figures for every product of the
                            // category, then sorted.
                            for (Product p : allproduct) {
                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                Database database = new AndroidDatabase(this.getContext());
                                saleDao = new SaleDaoAndroid(database);
                                double _sale = 0.00;
                                double _cost=0.00;
                                double _qty = 0.00;
                                try {
                                    _sale = saleDao.getSumSaleByPid(p.getId());
                                    _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                    _qty = saleDao.getSumQtyByPid(p.getId());
                                } catch (Exception ex) {
                                }
                                double dif=_sale-_cost;
                                p.setSumqty(_qty);
                                p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                p.setSumsale(_sale);
                                newresult.add(p);
                            }
                            // Sorts by sumqty, highest first. Collections.sort is stable, so equal
                            // quantities keep their query order.
                            Collections.sort(newresult, new Comparator<Product>() {
                                @Override
                                public int compare(Product p1, Product p2) {
                                    return Double.compare(p2.getSumqty(), p1.getSumqty());
                                }
                            });
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd HH:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            showToast(ex.getMessage() + "line : 1662");
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                // Plain listing: ptype is passed unchanged as an argument and is not written into
                // SQL text here, so no quote doubling is done.
                String ptype = "";
                try {
                    GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                    if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                        ptype = globalClass.getPtype();
                    // selectedProductStatus comes from the spinner: ALL, ACTIVE or INACTIVE.
                    List<Product> allproduct = productCatalog.getAllProductByStatus(ptype,selectedProductStatus);

                    for (Product p : allproduct) {
                        try {
                            // The unit price is appended to the name, so Soap at 15 shows as
                            // Soap(15.0); setName changes the Product object itself.
                            p.setName(p.getName() + "(" + p.getUnitPrice() + ")");
                            newresult.add(p);
                        } catch (Exception ex) {
                            System.out.println(ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Date yourDate = Calendar.getInstance().getTime();
                    String datePattern = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                    String dateString = sdf.format(yourDate);
                    int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = this.toString() + ", Line :" + classLine;
                    appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                    showToast(ex.getMessage() + "line : 1685");
                    return;
                }
                try {
                    if (newresult.size() > 0) {
                        this.showList(newresult);
                        return;
                    }
                    this.clearProductResults();
                } catch (Exception ex) {
                }
                return;

            } else {
                // Non-empty box: the command prefix is stripped so the rest is the search term;
                // "#abc" and "##abc" both search "abc".
                char _one = ' ', _two = ' ';
                try {
                    if (search.length() > 0)
                        _one = search.charAt(0);
                    if (search.length() > 1)
                        _two = search.charAt(1);

                    if (search.length() > 2)
                        search.charAt(2);

                    if (search.length() > 3)
                        search.charAt(3);

                    // strip the search prefix: one '#', two '#', or everything up to the last '*'
                    if (_one == '#' && _two != '#')
                        search=search.substring(1,search.length());
                    else if(_one=='#' && _two=='#')
                        search=search.substring(2,search.length());
                    else if(_one=='*'){
                        // "*3*abc" searches "abc" and "*3" searches "3": only what follows the
                        // last '*' is kept.
                        int myindex=0;
                        for(int i=0;i<search.length();i++){
                            if(search.charAt(i)=='*') {
                                myindex = i;

                            }
                        }
                        search=search.substring(myindex+1,search.length());
                    }
                } catch (Exception ex) {
                    Date yourDate = Calendar.getInstance().getTime();
                    String datePattern = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                    String dateString = sdf.format(yourDate);
                    int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = this.toString() + ", Line :" + classLine;
                    appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                    // A failure while stripping is logged and shown in a toast, and the search
                    // carries on with whatever search held at that point.
                    showToast(ex.getMessage() + "line : 1738");
                }
                if (viewstock != null) {
                    if (viewstock.equals("1")) {
                        String ptype = "";
                        String mainshow = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                ptype = globalClass.getPtype().replace("'", "''");
                            double myvalue = 0.00;
                            DecimalFormat dform = new DecimalFormat("#,##0.00");
                            double _stockmore = 0.00;
                            double _stockless = 0.00;
                            List<Product> allproduct = null;

                            // The same stock branches as the empty-box case, but the catalog call
                            // also takes the search term.
                            if (stockmore == "#" && stockless == "#") {
                                allproduct = productCatalog.getAllProductSTOCKPLUS(search," and p.ptype='" + ptype + "'","");
                                for (Product p : allproduct) {
                                    double _stock = 0.00;
                                    try {
                                        _stock = productCatalog.getStockSumById(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                    // Same value sum as the empty-box stock view: cost times stock
                                    // over all matching products.
                                    myvalue = myvalue + (p.getCostPrice() * _stock);
                                    newresult.add(p);
                                }
                                mainshow = "มูลค่า :" + dform.format(myvalue);
                            }else if(!stockmore.equals("#") && stockless.equals("#")) {//ป้อนแต่เท่ามากกว่า

                                if (!stockmore.equals(""))
                                    _stockmore = Double.parseDouble(stockmore);
                                allproduct = productCatalog.getAllProductSTOCKPLUS(search,"and  s.quantity > " + _stockmore + "  and p.ptype='" + ptype + "' order by s.quantity desc","");
                                for (Product p : allproduct) {
                                    double _stock = 0.00;
                                    try {
                                        _stock = productCatalog.getStockSumById(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                    myvalue = myvalue + (p.getCostPrice() * _stock);
                                    newresult.add(p);
                                }
                                mainshow = "มูลค่า :" + dform.format(myvalue);
                            }else if(stockmore.equals("#") && !stockless.equals("#")) {//ป้อนแต่น้อยกว่า
                                if (!stockless.equals(""))
                                    _stockless = Double.parseDouble(stockless);
                                allproduct = productCatalog.getAllProductSTOCKPLUS(search,"and  s.quantity < " + _stockless + "  and p.ptype='" + ptype + "' order by s.quantity desc","");
                                for (Product p : allproduct) {
                                    double _stock = 0.00;
                                    try {
                                        _stock = productCatalog.getStockSumById(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                    myvalue = myvalue + (p.getCostPrice() * _stock);
                                    newresult.add(p);
                                }
                                mainshow = "มูลค่า :" + dform.format(myvalue);
                            }
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd HH:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            showToast(ex.getMessage() + "line : 1848");
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                // The title is posted to the main thread, as in the empty-box
                                // stock view.
                                final String finalmainshow = mainshow;
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        main.setTitle(finalmainshow);
                                    }
                                });
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                if (viewsale != null) {
                    if (viewsale.equals("1")) {
                        String ptype = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            SaleDao saleDao;
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                ptype = globalClass.getPtype().replace("'", "''");
                            //สวนยอดขาย
                            List<Product> allproduct = null;

                            // Sales view limited to the search term, with the same per-product
                            // figures and name format as the empty-box case.
                            if (salemore == "#" && saleless == "#") {
                                allproduct = productCatalog.searchProductInvSALEAllPLUSsearch(search," and p.ptype='" + ptype + "'","");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database database = new AndroidDatabase(this.getContext());
                                    saleDao = new SaleDaoAndroid(database);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDao.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDao.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }else if(!salemore.equals("#") && saleless.equals("#")) {//ป้อนแต่มากกว่า
                                double _salemoreint = 0.00;
                                if (!salemore.equals(""))
                                    _salemoreint = Double.parseDouble(salemore);
                                allproduct = productCatalog.searchProductInvSALEAllPLUSsearch(search,"and  a.quantity > " + _salemoreint + " and p.ptype='" + ptype + "' order by a.quantity desc","");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database database = new AndroidDatabase(this.getContext());
                                    saleDao = new SaleDaoAndroid(database);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDao.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDao.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }else if(salemore.equals("#") && !saleless.equals("#")) {//ป้อนแต่น้อยกว่า
                                double _saleless = 0.00;
                                if (!saleless.equals(""))
                                    _saleless = Double.parseDouble(saleless);
                                allproduct = productCatalog.searchProductInvSALEAllPLUSsearch(search,"and  a.quantity < " + _saleless + " and p.ptype='" + ptype + "'  order by a.quantity desc","");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database database = new AndroidDatabase(this.getContext());
                                    saleDao = new SaleDaoAndroid(database);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDao.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDao.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd HH:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            showToast(ex.getMessage() + "line : 2007");
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                if (viewsalegood != null) {
                    if (viewsalegood.equals("1")) {
                        String ptype = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            SaleDao saleDao;
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                ptype = globalClass.getPtype().replace("'", "''");
                            //สวนยอดขาย
                            List<Product> allproduct = null;

                            //สินค้าดี
                            allproduct = productCatalog.searchProductInvSALEAllPLUS(search," and p.ptype='" + ptype + "'","");
                            for (Product p : allproduct) {
                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                Database database = new AndroidDatabase(this.getContext());
                                saleDao = new SaleDaoAndroid(database);
                                double _sale = 0.00;
                                double _cost=0.00;
                                double _qty = 0.00;
                                try {
                                    _sale = saleDao.getSumSaleByPid(p.getId());
                                    _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                    _qty = saleDao.getSumQtyByPid(p.getId());
                                } catch (Exception ex) {
                                }
                                double dif=_sale-_cost;
                                p.setSumqty(_qty);
                                p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                p.setSumsale(_sale);
                                newresult.add(p);
                            }
                            // Same ordering as the empty-search best-seller view, highest sumqty
                            // first.
                            Collections.sort(newresult, new Comparator<Product>() {
                                @Override
                                public int compare(Product p1, Product p2) {
                                    return Double.compare(p2.getSumqty(), p1.getSumqty());
                                }
                            });
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd HH:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            showToast(ex.getMessage() + "line : 2049");
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                String ptype = "";
                try {
                    GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                    if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                        ptype = globalClass.getPtype();
                    // Plain search by term, category and spinner status; unlike the view branches,
                    // ptype is passed without quote doubling.
                    List<Product> result = productCatalog.searchProductInvByStatus(search,ptype,selectedProductStatus);

                    for (Product p : result) {
                        p.setName(p.getName() + "(" + p.getUnitPrice() + ")");
                        newresult.add(p);
                    }
                } catch (Exception ex) {
                    Date yourDate = Calendar.getInstance().getTime();
                    String datePattern = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                    String dateString = sdf.format(yourDate);
                    int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = this.toString() + ", Line :" + classLine;
                    appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                    showToast(ex.getMessage() + "line : 2069");
                    return;
                }
                try {
                    if (newresult.size() > 0) {
                        this.showList(newresult);
                        newresult.isEmpty();
                        return;
                    }
                    this.clearProductResults();
                } catch (Exception ex) {
                }
                return;
            }
        } catch (Exception ex) {
            Date yourDate = Calendar.getInstance().getTime();
            String datePattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            String dateString = sdf.format(yourDate);
            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + classLine;
            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
        }
    }

	/**
	 * Runs search2 on an AsyncTask while a progress dialog is shown, but only when the pager shows
	 * page 0 or 1 and the fragment is attached; otherwise nothing happens.
	 */
	private void search() {
        // Needs viewPager from onCreateView; a call made while it is null throws a
        // NullPointerException, which update catches and logs.
        int page = viewPager.getCurrentItem();
        if (page == 0 || page == 1) {
            System.out.println("xx");

            if (this.getActivity() == null) {
                return;
            }

            // Runs the search in the background while a progress dialog is shown.
            AsyncTask<Integer, Integer, Boolean> myTask = new AsyncTask<Integer, Integer, Boolean>() {
                ProgressDialog progressDialog = null;

                @Override
                protected void onPreExecute() {
                    // Shown on the UI thread before the task starts; the last argument, true,
                    // makes the dialog indeterminate.
                    progressDialog = ProgressDialog.show(InventoryFragment.this.getActivity(), getString(R.string.loading),

                            getString(R.string.please_wait), true);
                }

                @Override
                protected Boolean doInBackground(Integer... params) {
                    Boolean b = false;

                    // execute() with no arguments passes an empty array, never null, so search2
                    // runs on every execution.
                    if (params == null) return b;

                    try {
                        // search2 runs on the worker thread, which is why showList,
                        // clearProductResults and showToast post their UI work.
                        search2();

                    } catch (Exception e) {
                        try {
                            Date date = Calendar.getInstance().getTime();
                            // "HH" is the 24-hour clock, so 14:05 is logged as 14:05.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String strDate = dateFormat.format(date);
                            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + currentLine;
                            appendLog(myclass + ":" + strDate + ":" + e.getMessage());
                            e.printStackTrace();
                        } catch (Exception e2) {
                            return b;
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Runs on the UI thread after search2 returns. showList posts its adapter
                    // work, so the dialog can close just before the rows appear.
                    progressDialog.dismiss();
                }
            };
            myTask.execute();
        }
    }

    /**
     * Shows the toast on the main thread: search2 runs on the search task's worker thread, which
     * has no looper.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getBaseContext(), text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

	/**
	 * Appends one line to Logs_pos_file.txt at the root of external storage, creating the file
	 * first when it is missing. IO failures are written to logcat and not rethrown.
	 */
	public static void appendLog(String text)
	{
        Log.e("appendLog","appendLog call");
		File logFile = new File(Environment.getExternalStorageDirectory() + "/Logs_pos_file.txt");
		if (!logFile.exists())
		{
			try
			{
				// createNewFile returns false if the file already exists; a failure here is logged
				// and the append below is still tried.
				logFile.createNewFile();
			}
			catch (IOException e)
			{
                Log.e("appendLog", e.getMessage());
				e.printStackTrace();
			}
		}
		//BufferedWriter for performance, true to set append to file flag; closed even when the write fails
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)))
		{
			// Text is written as given followed by a line separator; the file is opened in append
			// mode on each call.
			buf.append(text);
			buf.newLine();
		}
		catch (IOException e)
		{
            Log.e("appendLog", e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Parsed before the request code is checked; it is null for results not addressed to
	    // IntentIntegrator's request code.
	    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		System.out.println("xx");
	    try {
	    	// Text returned with MY_REQUEST_CODE and RESULT_OK takes priority; any other result
	    	// with scan data puts the scanned contents in the box.
	    	if (requestCode == MY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
		    	searchBox.setText(intent.getStringExtra("text"));
			} else if (scanningResult != null) {
				String scanContent = scanningResult.getContents();
				// Setting the text fires the TextWatcher, so the scanned code is searched at once.
				searchBox.setText(scanContent);
			} else {
				// Neither a request-code 42 result nor a scan result: the fail toast.
				Toast.makeText(getActivity().getBaseContext(), res.getString(R.string.fail), Toast.LENGTH_SHORT).show();
			}
	    }
	    catch(Exception ex)
		{
			Date date = Calendar.getInstance().getTime();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = dateFormat.format(date);
			int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
			String myclass = this.toString()+", Line :"+currentLine;
			InventoryFragment.appendLog(myclass+":"+strDate+":" + ex.getMessage());

		}

	}

	/**
	 * Passes the activity to Demo.testProduct and then shows the success toast.
	 */
	protected void testAddProduct() {
		Demo.testProduct(getActivity());
		Toast.makeText(getActivity().getBaseContext(), res.getString(R.string.success), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows AddProductDialogFragment, which is given this fragment.
	 */
	public void showPopup(View anchorView) {
		AddProductDialogFragment newFragment = new AddProductDialogFragment(this);
		
        newFragment.show(this.getFragmentManager(), "");
	}

	/**
	 * Puts "xx" in the search box, which fires the TextWatcher and searches for it.
	 */
	public void ST()
	{
		this.searchBox.setText("xx");
	}

	/**
	 * Called by onResume and through the UpdatableFragment type; search failures such as a null
	 * pager are logged instead of thrown.
	 */
	@Override
	public void update() {
        try
        {
            search();
        }
        catch(Exception ex)
        {
            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + currentLine;
            InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
	}

    /**
     * Every resume reruns the search, so changes made elsewhere show up when the page returns; the
     * dialogs call onResume directly for the same refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /**
     * Listens for the catalog sync broadcast while started; the flag keeps a second onStart from
     * registering the receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!syncReceiverRegistered && getContext() != null) {
            getContext().registerReceiver(syncReceiver,
                    new IntentFilter("com.teldetro.pos.action.PRODUCT_CATALOG_SYNCED"));
            syncReceiverRegistered = true;
        }
    }

    /**
     * Unregisters before super.onStop, matching the registration in onStart, so no sync broadcast
     * reaches the fragment after it has stopped.
     */
    @Override
    public void onStop() {
        if (syncReceiverRegistered && getContext() != null) {
            getContext().unregisterReceiver(syncReceiver);
            syncReceiverRegistered = false;
        }
        super.onStop();
    }
}
