package com.teldetro.pos.ui.inventory;

import android.media.MediaPlayer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.GlobalClass;
import com.teldetro.pos.ui.component.UpdatableFragment;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Inventory screen. It lists products filtered by status, category and the search box, and turns
 * search-box entries and row taps into register line items, showOut dialogs or stock counts.
 */
public class InventoryFragment extends UpdatableFragment {
    private ListView inventoryListView;
    private Spinner productStatusFilter;
    /**
     * Same value as the onNothingSelected fallback.
     */
    private String selectedProductStatus = "ACTIVE";
        private ProductCatalog productCatalog;
    private UpdatableFragment saleFragment;

    private Button btnm1;
    private Button btnm2;
    private Button btnm3;
    private Button addProductButton;
    private Button scanButton;
    private EditText searchBox;
    private CheckBox icheckbox;
    private CheckBox icheckboxs;
    private List<Map<String, String>> inventoryList;
    /**
     * psound and pcamera hold the values last read from config row 1; 1 means on.
     */
    int psound;
    int pcamera;
        

    private Register register;
    private MainActivity main;
    /**
     * Holds only the most recently created player; each beep creates a new one.
     */
    MediaPlayer mp;

    private void initUI() {
        // GlobalClass is the application object, so the category type stored on it outlives this
        // fragment.
        GlobalClass globalClass = (GlobalClass) getContext().getApplicationContext();
        productStatusFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position 0 means ALL and 2 means INACTIVE; every other position,
                // including 1, falls back to ACTIVE.
                selectedProductStatus = position == 0 ? "ALL"
                        : position == 2 ? "INACTIVE" : "ACTIVE";
                search();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Only the field is reset; the list is not refreshed until the next search().
                selectedProductStatus = "ACTIVE";
            }
        });
        // The row listener is only set when the list view exists.
        if (inventoryListView != null) {
            inventoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Object selectedItem = parent.getItemAtPosition(position);
                        // Rows that are not maps are ignored. The "id" value must parse as an int;
                        // otherwise parseInt throws and the catch below logs it.
                        if (!(selectedItem instanceof Map)) {
                            return;
                        }
                        Object productId = ((Map<?, ?>) selectedItem).get("id");
                        if (productId != null) {
                            handleInventoryProductClick(Integer.parseInt(productId.toString()));
                        }
                    } catch (Exception inventoryTapError) {
                        Date currentDate = Calendar.getInstance().getTime();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                        String formattedDate = dateFormat.format(currentDate);
                        // getStackTrace()[0] is the frame that created this Throwable, so the
                        // logged line is this line in the handler, not the line where the error
                        // was thrown.
                        int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                        String className = this.toString() + ", Line :" + lineNumber;
                        appendLog(className + ":" + formattedDate + ":" + inventoryTapError.getMessage());
                        Log.e("PRODUCT_SALE", "row click failed", inventoryTapError);
                    }
                }

            });
        }

        // Each category button updates the tiles, stores its code on GlobalClass, then re-runs
        // search().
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
        // This try only covers registering the listener, such as a null button. Exceptions thrown
        // later inside onClick are not caught here, and the same holds for the other try blocks
        // around listener registration below.
        try {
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
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
            String formattedDate = dateFormat.format(currentDate);

            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }

        try {
            searchBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    boolean reg = true;
                    try {
                        // For an IME action that comes without a key, keyEvent is null. getKeyCode
                        // then throws, the outer catch shows the exception message in a toast, and
                        // the box is still cleared afterwards.
                        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            try {
                                Database database = new AndroidDatabase(getContext());
                                SaleDao saleDao = new SaleDaoAndroid(database);
                                // Config row 1 is read again on every Enter, so a changed setting
                                // applies to the next entry.
                                Config _myconfig = saleDao.getConfigById(1);
                                psound = _myconfig.getPsound();
                                Log.d("SALE_SOUND", "enabled=" + (psound == 1));

                                if (reg == true) {
                                    if (!searchBox.getText().toString().equals("")) {
                                        // The first two characters pick the action. "#8850" looks
                                        // up barcode 8850 and passes it to showOut, and "##8850"
                                        // opens the stock count for it. Anything else, including
                                        // "*3" or plain text, goes to addLineitem. A one-character
                                        // text compares as if the second character were a space.
                                        char _one = searchBox.getText().charAt(0);
                                        char _two = searchBox.getText().length() > 1 ? searchBox.getText().charAt(1) : ' ';
                                        if (_one == '#' && _two != '#') {
                                            // substring(1) drops the single '#' prefix; the "##"
                                            // branch below uses substring(2) to drop both.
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
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                                String formattedDate = dateFormat.format(currentDate);
                                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                                String myclass = this.toString() + ", Line :" + lineNumber;
                                appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
                                System.out.println(ex.getMessage());
                            }
                        }
                    } catch (Exception ex) {
                        Date currentDate = Calendar.getInstance().getTime();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                        String formattedDate = dateFormat.format(currentDate);

                        int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                        String myclass = this.toString() + ", Line :" + lineNumber;
                        appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
                        Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // The box is cleared and the action consumed for every key event.
                    searchBox.setText("");
                    // Focus goes back to the box so the next entry lands in it.
                    searchBox.requestFocus();
                    return true;
                }
            });
        } catch (Exception ex) {
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
            String formattedDate = dateFormat.format(currentDate);

            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
        try {
            searchBox.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // length() is never negative, so search() runs on every edit. That includes
                    // the moment the Enter handler clears the box with setText("").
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
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
            String formattedDate = dateFormat.format(currentDate);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
        try {
            // Toggling either checkbox only re-runs search().
            icheckbox.setOnClickListener(new CheckBox.OnClickListener() {
                public void onClick(View v) {
                    search();
                }
            });
        } catch (Exception ex) {
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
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
            inventoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> myAdapter, View myView,
                        int position, long mylng) {
                    try {
                        if (inventoryList != null && inventoryList.size() > 0) {

                            double qty = 1;
                            boolean reg = true;

                            Database database = new AndroidDatabase(getContext());
                            SaleDao saleDao = new SaleDaoAndroid(database);

                            // Config is read once per tap, before the add; its psound decides
                            // whether the add beeps.
                            Config _myconfig = saleDao.getConfigById(1);

                            // position indexes inventoryList directly, so inventoryList must hold
                            // the rows in the same order as the adapter shows them. A position
                            // past its end throws, and the outer catch only logs it.
                            Map<String, String> productMap = inventoryList.get(position);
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
                                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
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
                                                    if (count > 0) {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (Exception ex) {
                                                        }
                                                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                        mp.start();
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
                                            if (count > 0) {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (Exception ex) {
                                                }
                                                mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                mp.start();
                                            }
                                        }

                                        main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                                    } else {
                                        Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } else {
                                if (!searchBox.getText().toString().equals("")) {
                                    char _one = ' ';
                                    char _two = ' ';
                                    if (searchBox.getText().toString().length() > 0) {
                                        _one = searchBox.getText().toString().charAt(0);
                                    }
                                    if (searchBox.getText().toString().length() > 1) {
                                        _two = searchBox.getText().toString().charAt(1);
                                    }
                                    // With a '#' prefix in the box, the tapped row's id is used,
                                    // not the barcode text. "#…" passes that product to showOut
                                    // and "##…" opens its stock count.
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
                                            // the "*n" quantity is parsed but one item is added
                                            double qtyd = 1;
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
                                                // count is read before addItem, so it is the number
                                                // of lines for this product on the current sale
                                                // before this tap. With sound on, a product already
                                                // on the sale beeps twice and a new one beeps once.
                                                int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                                                register.addItem(productCatalog.getProductById(id), 1);
                                                saleFragment.update();

                                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                                DecimalFormat dformat = new DecimalFormat("#,##0");

                                                psound = _myconfig.getPsound();
                                                Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                                                if (psound == 1) {
                                                    // MediaPlayer.create returns null when the sound
                                                    // cannot be prepared. start() then throws after the
                                                    // item was already added, and the outer catch logs
                                                    // it, so the title update below is skipped.
                                                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                    mp.start();
                                                    if (count > 0) {
                                                        // Waits 100 ms between the two beeps. This listener
                                                        // runs on the main thread, so the screen does not
                                                        // respond during the pause.
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (Exception ex) {
                                                        }
                                                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                        mp.start();
                                                    }
                                                }

                                                // "#,##0.00" gives grouping and two decimals, e.g. a
                                                // total of 1234.5 and a quantity of 3 are shown as
                                                // 1,234.50 and 3.00.
                                                main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                                            } else {
                                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    }
                                } else {
                                    // With an empty box, a tap adds one of the tapped product.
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
                                        register.addItem(productCatalog.getProductById(id), 1);
                                        saleFragment.update();

                                        DecimalFormat dform = new DecimalFormat("#,##0.00");
                                        DecimalFormat dformat = new DecimalFormat("#,##0");

                                        psound = _myconfig.getPsound();
                                        Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                                        if (psound == 1) {
                                            // MediaPlayer.create returns null when the sound
                                            // cannot be prepared. start() then throws after the
                                            // item was added, and the outer catch logs it, so the
                                            // title is not updated.
                                            mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                            mp.start();
                                            if (count > 0) {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (Exception ex) {
                                                }
                                                mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                                mp.start();
                                            }
                                        }

                                        main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                                    } else {
                                        Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }

                        } else {
                            // Reached when inventoryList is null or empty. With null, size() here
                            // throws and the outer catch logs that instead.
                            Date currentDate = Calendar.getInstance().getTime();
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                            String formattedDate = dateFormat.format(currentDate);

                            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + lineNumber;
                            appendLog("invenroy =" + inventoryList.size());
                        }
                    } catch (Exception ex) {
                        Date currentDate = Calendar.getInstance().getTime();
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                        String formattedDate = dateFormat.format(currentDate);

                        int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                        String myclass = this.toString() + ", Line :" + lineNumber;
                        appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
            String formattedDate = dateFormat.format(currentDate);

            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
        try {
            scanButton.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    Database database = new AndroidDatabase(getContext());
                    SaleDao saleDao = new SaleDaoAndroid(database);
                                        Config _myconfig = saleDao.getConfigById(1);
                                        // Camera scanning is on only when pcamera is 1 in config
                                        // row 1. The dialog gets the box text as it is at the
                                        // moment of the click.
                                        pcamera = _myconfig.getPcamera();
                                        Log.d("BARCODE_SCAN", "useCamera=" + (pcamera == 1) + ", screen=inventory");
                                        if (pcamera == 1) {
                                                SCDialogFragment newFragment = new SCDialogFragment(register, productCatalog, main, saleFragment, searchBox.getText().toString(), InventoryFragment.this);
                                                newFragment.show(getFragmentManager(), "");
                                        } else {
                                                focusManualBarcodeInput(searchBox);
                                        }


                }
            });
        } catch (Exception ex) {
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
            String formattedDate = dateFormat.format(currentDate);

            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            appendLog(myclass + ":" + formattedDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }

    }
}
