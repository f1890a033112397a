package com.teldetro.pos.ui.inventory;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.inventory.itemModel;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.ButtonAdapter;
import com.teldetro.pos.ui.component.CustomInvAdapter;
import com.teldetro.pos.ui.component.UpdatableFragment;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists catalog products and turns a tap into an action chosen by the search box text: add to the
 * current sale, take stock out, or count stock. Layouts 1 and 2 use the RecyclerView with
 * itemModel rows; any other layout uses the ListView with map rows.
 */
public class InventoryFragment extends UpdatableFragment {
    private MainActivity main;
    private ProductCatalog productCatalog;
    private UpdatableFragment saleFragment;
    private Register register;
    private Resources res;
    private EditText searchBox;
    private CheckBox icheckbox, icheckboxs;

    MediaPlayer mp;
    private ListView inventoryListView;
    RecyclerView recyclerView;
    private List<Map<String, String>> inventoryList;
    ArrayList<itemModel> arrayList;
    /**
     * psound is refreshed from Config on every tap and read later by addProductToCurrentSale,
     * where 1 turns the confirmation sound on.
     */
    int layout, psound;

    /**
     * Display list of product  to user.
     */
    private void showList(List<Product> list) {
        // Fills both row collections in one pass, so they stay parallel. If an exception stops the
        // loop, the rows built so far are still shown below.
        try {
            inventoryList = new ArrayList<Map<String, String>>();
            arrayList = new ArrayList<itemModel>();
            for (Product product : list) {
                if (layout == 1 || layout == 2) {
                    // A checked box keeps only products priced at zero or below. For example,
                    // prices 0, -1 and 5 leave two rows.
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
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
            String strDate = dateFormat.format(date);
            // The top frame of a new Throwable is the line that creates it, not the line that
            // threw ex.
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
        }


        if (layout == 1 || layout == 2) {
            String _searchBox = "";
            try {
                _searchBox = searchBox.getText().toString();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());

            }
            // The search text is copied before posting, so the adapter gets the text as it was
            // when showList ran.
            final String isearchBox = _searchBox;
            try {
                // View changes must run on the main thread. Posting to the main looper allows
                // showList to be called from any thread.
                android.os.Handler oHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                oHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no matching rows, the adapter is cleared and the old views removed,
                        // so a filter that matches nothing empties the grid instead of leaving
                        // stale rows.
                        if (getActivity() != null && arrayList.size() > 0) {
                            try {
                                CustomInvAdapter adapter = new CustomInvAdapter(register, productCatalog, saleFragment, main,
                                        getActivity(), arrayList, isearchBox, InventoryFragment.this);

                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                // Only arrayList feeds this adapter, so the map list is reset once
                                // the grid is set.
                                inventoryList = new ArrayList<Map<String, String>>();
                                recyclerView.invalidate();
                            } catch (Exception ex) {
                                java.util.Date date = java.util.Calendar.getInstance().getTime();
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                                String strDate = dateFormat.format(date);
                                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                                // Inside the Runnable, this refers to the Runnable, not the
                                // fragment.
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
                DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                String strDate = dateFormat.format(date);
                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString() + ", Line :" + lineNumber;
                InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
                Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 1261",
                        Toast.LENGTH_SHORT).show();
            }

        } else {


            try {
                // When the fragment has no activity, nothing is posted and the list keeps its
                // previous adapter.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // The "name" key fills R.id.name, while the "id" and "pic" keys are
                            // passed for the row's own use. Every map from Product.toMap() must
                            // carry these keys.
                            ButtonAdapter sAdap = new ButtonAdapter(getActivity(), inventoryList, com.teldetro.pos.R.layout.listview_inventory, new String[]{"name"},
                                    new int[]{com.teldetro.pos.R.id.name}, R.id.optionView, "id", "pic");

                            inventoryListView.setAdapter(sAdap);
                            sAdap.notifyDataSetChanged();
                            inventoryListView.invalidateViews();

                            // A size mismatch is only logged. The list is still shown.
                            if (inventoryList.size() != sAdap.getCount()) {
                                java.util.Date date = java.util.Calendar.getInstance().getTime();
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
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
                DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                String strDate = dateFormat.format(date);
                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString() + ", Line :" + lineNumber;
                InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            }

        }
    }


    private void handleInventoryProductClick(int productId) {
        try {
            Product selectedProduct = productCatalog.getProductById(productId);
            // An INACTIVE product opens its detail screen with the id as a String extra and is
            // never added to the sale.
            if (selectedProduct != null && "INACTIVE".equalsIgnoreCase(selectedProduct.getStatus())) {
                Intent detailIntent = new Intent(getActivity(), ProductDetailActivity.class);
                detailIntent.putExtra("id", String.valueOf(productId));
                startActivity(detailIntent);
                return;
            }


            Database database = new AndroidDatabase(getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            // Config row 1 is read on each tap, so a sound setting change applies on the next tap.
            Config _myconfig = saleDao.getConfigById(1);
            psound = _myconfig.getPsound();

            boolean listallow = true;
            Log.d("SALE_SOUND", "enabled=" + (psound == 1));

            // This runs only when listallow is false. In that case, more than 10 stored sales with
            // getPayday() false blocks the tap.
            if (!listallow) {
                List<Sale> saleList = saleDao.getAllSale();
                if (saleList.size() > 10 && !(getPayday())) {
                    Toast.makeText(getActivity(), res.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            String orderString = "";
            // If the search box cannot be read, the text stays empty and the tap adds quantity 1.
            try {
                orderString = searchBox.getText().toString();
            } catch (Exception ex) {
            }

            if (!orderString.equals("")) {
                // Missing characters become a space, so a lone "#" still counts as the single-hash
                // case.
                char y1 = orderString.length() > 0 ? orderString.charAt(0) : ' ';
                char y2 = orderString.length() > 1 ? orderString.charAt(1) : ' ';

                // "#" prefix: take stock out
                if (y1 == '#' && y2 != '#') {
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
                if (y1 == '#' && y2 == '#') {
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

            // Any other text, including "*<qty>", falls through to a sale add.
            addProductToCurrentSale(productId, orderString);
        } catch (Exception ex) {
            java.util.Date date = java.util.Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
            String strDate = dateFormat.format(date);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            Log.e("PRODUCT_SALE", "handle row product click failed productId=" + productId, ex);
        }
    }

    private void addProductToCurrentSale(int productId, String orderString) {
        double qty = 1;
        try {
            // "*<qty>" in the search box sets the quantity to add
            if (orderString != null && !orderString.equals("") && orderString.length() > 0 && orderString.charAt(0) == '*') {
                try {
                    String[] arr = orderString.split("\\*");
                    if (arr.length > 1 && arr[1] != null && !arr[1].equals("")) {
                        qty = Double.parseDouble(arr[1]);
                    }
                } catch (Exception ex) {
                }
            }

            Product product = productCatalog.getProductById(productId);
            // Only ACTIVE products are added. Any other or null status shows the failure toast.
            if (product != null && "ACTIVE".equalsIgnoreCase(product.getStatus())) {
                // The count is taken before addItem, so it tells whether the product was already
                // in the sale before this tap.
                int count = 0;
                if (register.getCurrentSale() != null) {
                    count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                }

                register.addItem(product, qty);
                // The sale view is refreshed after addItem so it shows the new line.
                saleFragment.update();
                DecimalFormat dform = new DecimalFormat("#,##0.00");

                if (psound == 1) {
                    mp = MediaPlayer.create(getActivity(), R.raw.ok);
                    mp.start();

                    // play the sound a second time when the product was already in the sale
                    if (count > 0) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }

                        mp = MediaPlayer.create(getActivity(), R.raw.ok);
                        mp.start();
                    }
                }

                // Totals use "#,##0.00", so 1234.5 shows as "1,234.50".
                main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                Log.d("PRODUCT_SALE", "added productId=" + productId + ", qty=" + qty + ", totalQty=" + register.getQtyTotal());
            } else {
                Toast.makeText(getContext(), res.getString(R.string.fail), Toast.LENGTH_SHORT).show();
                Log.w("PRODUCT_SALE", "product not found productId=" + productId);
            }
        } catch (Exception ex) {
            java.util.Date date = java.util.Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
            String strDate = dateFormat.format(date);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + lineNumber;
            InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            Log.e("PRODUCT_SALE", "add product to sale failed productId=" + productId, ex);
        }
    }

}
