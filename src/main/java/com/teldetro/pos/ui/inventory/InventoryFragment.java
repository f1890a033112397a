package com.teldetro.pos.ui.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.inventory.Stock;
import com.teldetro.pos.domain.inventory.itemModel;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.domain.sale.SaleLedger;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.GlobalClass;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.teldetro.pos.utils.CategoryDisplayHelper;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Inventory screen that adds scanned or typed barcodes to the current sale and refreshes the sale
 * fragment passed to the constructor after every added item.
 */
public class InventoryFragment extends UpdatableFragment {

    protected static final int SEARCH_LIMIT = 0;
    public static final int PERMISSION_REQUEST = 200;
    private ListView inventoryListView;
    private EditText searchBox;
    private EditText quantityBox;
    private Spinner productStatusFilter;
    private LayoutInflater inflater;
    private View Viewlayout;
    private ProductCatalog productCatalog;
    private Stock stock;
    private List<Map<String, String>> inventoryList;
    private Button addProductButton;
    private ZBarScannerView mScannerView;
    private Button clearButton;
    private Register register;
    private Button scanButton;
    private Button confirmButton;
    private TextView pnameBox;
    private TextView stockBox;
    private UpdatableFragment saleFragment;
    private ViewPager viewPager;
    private String selectedProductStatus = "ACTIVE";
    private boolean syncReceiverRegistered;
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // Broadcasts arriving while detached or before the view is built are ignored, because
            // search() reads searchBox.
            if (!isAdded() || searchBox == null) {
                return;
            }
            search();
        }
    };

    private Resources res;
    final int MY_REQUEST_CODE = 42;
    int layout = 0;
    int psound = 0;
    int pcamera = 0;

    private AlertDialog alert;

    private AlertDialog.Builder popDialog;
    private EditText priceBox3;

    ArrayList<itemModel> arrayList;
    private CheckBox icheckbox;
    private CheckBox icheckboxs;
    private Button btnm1;
    private Button btnm2;
    private Button btnm3;
    private MainActivity main;
    private SaleLedger saleLedger;
    int[] icons = new int[] { R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic,
            R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic,
            R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic, R.drawable.pic };
    RecyclerView recyclerView;

    MediaPlayer mp;

    public InventoryFragment(UpdatableFragment saleFragment) {
        this.saleFragment = saleFragment;
    }

    public static Activity goUp(Activity current) {
        if (current.getParent() != null) {
            current = current.getParent();
            goUp(current);
        }
        return (current);
    }

    /**
     * A null field is a no-op. Otherwise the field takes focus and the soft keyboard is requested
     * implicitly, so the barcode can be typed by hand.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            saleLedger = SaleLedger.getInstance();
            productCatalog = Inventory.getInstance().getProductCatalog();
            stock = Inventory.getInstance().getStock();

            register = Register.getInstance();

            Database database = new AndroidDatabase(getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            Config _myconfig = saleDao.getConfigById(1);
            // If the DAO is not set, the catch below leaves layout, psound and pcamera at 0. That
            // gives the list layout, no sound and no camera flag.
            layout = _myconfig.getPlayout();
            psound = _myconfig.getPsound();
            Log.d("SALE_SOUND", "enabled=" + (psound == 1));
            pcamera = _myconfig.getPcamera();

        } catch (NoDaoSetException e) {
            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            String strDate = dateFormat.format(date);
            // The recorded line is the line of this statement inside the catch block, not the line
            // of the call that failed.
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = toString() + ", Line :" + currentLine;
            appendLog(myclass + ":" + strDate + ":" + e.getMessage());
        }

        // Layouts 1 and 2 use the grid variant
        View view;
        // Any layout value other than 1 or 2, including the default 0, inflates the list variant.
        switch (layout) {
            case 1:
            case 2:
                view = inflater.inflate(R.layout.layout_inventory_g, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.layout_inventory, container, false);
                break;
        }

        // Any failure while wiring views is logged and the partly wired view is still returned.
        // Steps after the failing one, such as initUI(), are then skipped.
        try {

            res = getResources();

            icheckbox = (CheckBox) view.findViewById(R.id.checkBox);

            icheckboxs = (CheckBox) view.findViewById(R.id.checkBoxs);

            inventoryListView = (ListView) view.findViewById(R.id.productListView);

            addProductButton = (Button) view.findViewById(R.id.addProductButton);

            btnm1 = (Button) view.findViewById(R.id.btnmm1);
            btnm2 = (Button) view.findViewById(R.id.btnmm2);
            btnm3 = (Button) view.findViewById(R.id.btnmm3);

            Database database = new AndroidDatabase(getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            Shop _myshop = saleDao.getShopById(1);

            if (_myshop != null) {
                btnm1.setText(CategoryDisplayHelper.getDisplayName(getContext(), _myshop.getM1(), 1));
                btnm2.setText(CategoryDisplayHelper.getDisplayName(getContext(), _myshop.getM2(), 2));
                btnm3.setText(CategoryDisplayHelper.getDisplayName(getContext(), _myshop.getM3(), 3));
            }

            GlobalClass globalClass = (GlobalClass) getContext().getApplicationContext();
            // Defaults the category to "m1" when none is set yet, so that one tile is highlighted
            // on first display.
            if (globalClass.getPtype() == null || globalClass.getPtype().equals("")) {
                globalClass.setPtype("m1");
            }
            // Must run after btnm1, btnm2 and btnm3 are found, because it sets their backgrounds.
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
            // The status spinner starts on the second entry of product_status_filters.
            productStatusFilter.setSelection(1);

            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

            // initialize the itemlist
            arrayList = new ArrayList<itemModel>();

            popDialog = new AlertDialog.Builder(getActivity());

            LayoutInflater setinflater = (LayoutInflater) getActivity().getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Only the grid layouts get a 3-column vertical grid on the recycler view.
            if (layout == 1 || layout == 2) {
                recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 3, GridLayoutManager.VERTICAL, false));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            }

            // The host activity must be a MainActivity. Otherwise the cast throws, the catch logs
            // it, and initUI() is not reached.
            main = (MainActivity) getActivity();

            viewPager = main.getViewPager();

            initUI();

        } catch (Exception ex) {

            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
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

        String serial = null;
        try {
            // SERIAL is read by reflection. A missing field or a null value throws, and the
            // fallback then hashes the fixed string "serial".
            serial = Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            // fall back to a fixed value when the serial is not available
            serial = "serial";
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    public static Bitmap getBitmap(String filePath) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        Boolean scaleByHeight = Math.abs(options.outHeight - 100) >= Math.abs(options.outWidth - 100);
        // Only images where height times width times 2 reaches 16384 are subsampled. Smaller
        // images decode at full size.
        if (options.outHeight * options.outWidth * 2 >= 16384) {
            // Load, scaling to smallest power of 2 that'll get it <= desired dimensions
            double sampleSize = scaleByHeight ? options.outHeight / 100 : options.outWidth / 100;
            options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
        }
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[512];
        Bitmap output = BitmapFactory.decodeFile(filePath, options);

        return output;
    }

    /**
     * Multiplies by the display density, so 16dp at density 2.0 returns 32 pixels. It needs an
     * attached activity.
     */
    private float convertDPToPixels(int dp) {

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        return dp * logicalDensity;

    }

    /**
     * At most one tile is highlighted. A category other than "m1", "m2" or "m3" leaves all three
     * plain.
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

    private void addLineitem() {
        try {
            String mycode = searchBox.getText().toString();

            // An empty box keeps a space as the first character, so quantity parsing is skipped
            // and the empty text is looked up as the barcode.
            char firstChar = ' ';
            String barcodeForLookup = mycode;
            if (searchBox.getText().toString().length() > 0) {
                firstChar = searchBox.getText().toString().charAt(0);
            }

            double orderQty = 1;

            // "*qty*barcode" sets the quantity for the scanned barcode
            if (firstChar == '*') {
                try {
                    String[] arr = searchBox.getText().toString().split("\\*");

                    if (arr.length > 1) {
                        int myindex = 0;
                        for (int i = 0; i < searchBox.getText().toString().length(); i++) {
                            if (searchBox.getText().toString().charAt(i) == '*') {
                                myindex = i;
                            }
                        }

                        if (arr[1] != null && !arr[1].equals("")) {
                            orderQty = Double.parseDouble(arr[1]);
                            // The barcode is taken after the last star, so "*3*12345" splits to
                            // ["", "3", "12345"] and gives quantity 3 with barcode "12345". If the
                            // quantity does not parse, the catch below logs it and the whole text
                            // is looked up with quantity 1.
                            barcodeForLookup = searchBox.getText().toString().substring(myindex + 1,
                                    searchBox.getText().toString().length());
                        }
                    }

                } catch (Exception e) {
                    Date date = Calendar.getInstance().getTime();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    String strDate = dateFormat.format(date);
                    int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = toString() + ", Line :" + currentLine;
                    appendLog(myclass + ":" + strDate + ":" + e.getMessage());
                }
            }

            try {
                Product product = productCatalog.getProductByBarcode(barcodeForLookup);
                if (product != null) {
                    // Counted before addItem, so the result shows whether the product already had
                    // a line in this sale before this scan. A positive count plays a second tone
                    // below.
                    int _chk_count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                    register.addItem(productCatalog.getProductByBarcode(barcodeForLookup), orderQty);
                    saleFragment.update();
                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                    DecimalFormat dform2 = new DecimalFormat("#,##0");

                    if (psound == 1) {
                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                        mp.start();
                        if (_chk_count > 0) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                            mp.start();

                        }
                    }

                    // Totals use "#,##0.00", so 1234.5 shows as "1,234.50".
                    main.setTitle("Total : " + dform.format(register.getTotal()) + " ("
                            + dform.format(register.getQtyTotal()) + " ชิ้น)");

                    // Clears and refocuses the box so the next scan starts from empty text.
                    searchBox.setText("");
                    searchBox.getText().clear();
                    searchBox.requestFocus();
                    System.out.println("xx");

                    return;
                }

                // ean 5
                String productcode = barcodeForLookup.substring(2, 6);
                product = productCatalog.getProductByBarcode5(productcode);

                if (product != null) {
                    // the stored barcode is "code;start,end", giving where the weight sits in the scanned code
                    String _barcode = product.getBarcode();

                    String[] arr = _barcode.split(";");
                    String[] _weight = arr[1].split(",");
                    // Example: a stored barcode "1234;7,13" gives start 7 and end 13.
                    int start = Integer.parseInt(_weight[0]);
                    int end = Integer.parseInt(_weight[1]);

                    String _bprice = barcodeForLookup.substring(start, end);
                    // The six-character slice becomes "dd.ddd" by dropping its first character.
                    // "2812340012505" sliced 7 to 13 is "012505", which gives quantity 12.505. The
                    // slice must be at least 6 characters long.
                    String _bbqty = _bprice.substring(1, 3) + "." + _bprice.substring(3, 6);
                    double myPrice = product.getUnitPrice();
                    double myqty = Double.parseDouble(_bbqty);
                    // Counted before addItem for the same reason as in the exact-barcode branch.
                    int _chk_count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());

                    register.addItem(product, myqty);
                    saleFragment.update();

                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                    DecimalFormat dform2 = new DecimalFormat("#,##0");

                    if (psound == 1) {
                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                        mp.start();
                        if (_chk_count > 0) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                            mp.start();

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

                // Reached only when neither the exact barcode nor the 4-character code matches a
                // product.
                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();

                return;
            } catch (Exception e) {
                Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                String strDate = dateFormat.format(date);
                int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = toString() + ", Line :" + currentLine;
                appendLog(myclass + ":" + strDate + ":" + e.getMessage());
            }
        } catch (Exception ex) {
            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = toString() + ", Line :" + currentLine;
            appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
        }

    }

}
