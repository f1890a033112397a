package com.teldetro.pos.ui.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.DateTimeStrategy;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.inventory.Stock;
import com.teldetro.pos.domain.inventory.itemModel;
import com.teldetro.pos.techicalservices.SQliteHelper;
import com.teldetro.pos.ui.component.UpdatableFragment;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Inventory screen with pop-up dialogs for counting stock and for taking stock out. All dialogs
 * share popDialog and the single alert field.
 */
public class InventoryFragment extends UpdatableFragment {
    private View Viewlayout;
    private TextView stockBox;
    private EditText quantityBox;
    private TextView pnameBox;
    private Button confirmButton;
    private Button clearButton;
    private AlertDialog.Builder popDialog;
    private AlertDialog alert;
    private EditText priceBox3;
    private ProductCatalog productCatalog;
    private Resources res;
    private Stock stock;
    private ListView inventoryListView;
    private List<Map<String, String>> inventoryList;
    RecyclerView recyclerView;
    ArrayList<itemModel> arrayList;
    int layout;

    // True while the registered period for this device still has days left.
    private boolean getPayday(){
        boolean x = false;

        try {
            String mid = getUniquePsuedoID();
            SQliteHelper sQliteHelper = new SQliteHelper(getContext(), "myregdata", null, 1);
            SQLiteDatabase sq;
            sq = sQliteHelper.getReadableDatabase("DB_PASSWORD_PLACEHOLDER");
            Cursor cursor = sq.rawQuery("select * from reguser where mid= ?", new String[]{String.valueOf(mid)});
            if (cursor != null) {
                cursor.moveToFirst();
            }
            // Column 5 holds the day count and column 6 the start time as "yyyy-MM-dd HH:mm:ss".
            // An empty day count, or no row for this id, leaves the result false. The count is
            // checked before getString, so an empty cursor never reads a column.
            if (cursor.getCount() > 0 && !cursor.getString(5).toString().equals("")) {
                String datein = cursor.getString(6).toString();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.util.Date date = format.parse(datein);
                int i = Integer.parseInt(cursor.getString(5));
                Date ddate  = InventoryFragment.addDays(date,i);
                Date datecurrent = Calendar.getInstance().getTime();
                // Whole days until the end date, rounded toward zero. With 0.9 days left this is 0
                // and the check fails, so a period ends as soon as less than one full day remains.
                long diff = InventoryFragment.getDifferenceDays(datecurrent,ddate);
                if(diff > 0 ){
                    x = true;
                }
            }
        }catch(Exception ex){
            // The same logging is repeated in the inner catch in case the first attempt throws.
            try {
                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                String strDate = dateFormat.format(date);
                // Frame 0 is this method at this very line, not the line that threw.
                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = (this.toString() + ", Line :" + lineNumber);
                appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
                System.out.println(ex.getMessage());
            }catch(Exception ex2){
                java.util.Date date = Calendar.getInstance().getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                String strDate = dateFormat.format(date);
                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = (this.toString() + ", Line :" + lineNumber);
                appendLog(myclass + ":" + strDate + ":" + ex2.getMessage());
                System.out.println(ex2.getMessage());
            }
        }

        // Any failure returns false: a missing row, a start time that won't parse, a day count
        // that isn't a number, or a database error.
        return x;
    }


    public void showCountStock(int productid, String productname, double _stock) {
        try {
            LayoutInflater _inflater = getActivity().getLayoutInflater();
            Viewlayout = _inflater.inflate(R.layout.layout_counstock,
                    (ViewGroup) getActivity().findViewById(R.id.addcount_dialog));
            // The shared builder gets a fresh view each time. alert is set from create() further
            // down, before any button can be clicked.
            popDialog.setView(Viewlayout);
            // A final copy is needed so the click listener can capture it.
            final int _productid = productid;

            pnameBox = (TextView) Viewlayout.findViewById(R.id.pnameBox);
            pnameBox.setText(productname);

            priceBox3 = (EditText) Viewlayout.findViewById(R.id.priceBox3);
            Product product = productCatalog.getProductById(productid);
            // The price stays 0 when the product is not found or its price cannot be read.
            double _price = 0;
            if(product !=null) {
                try {

                    _price = product.getUnitPrice();
                }catch(Exception ex){
                    java.util.Date date = Calendar.getInstance().getTime();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                    String strDate = dateFormat.format(date);
                    int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = (this.toString() + ", Line :" + lineNumber);
                    appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
                }
            }
            priceBox3.setText("" + _price);
            stockBox = (TextView) Viewlayout.findViewById(R.id.stockBox);
            stockBox.setText(_stock+"");

            quantityBox = (EditText) Viewlayout.findViewById(R.id.quantityBox);
            quantityBox.requestFocus();

            confirmButton = (Button) Viewlayout.findViewById(R.id.confirmButton);
            clearButton = (Button) Viewlayout.findViewById(R.id.clearButton);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                // This runs on click, after showCountStock has returned, so the outer catch does
                // not cover it.
                public void onClick(View arg0) {

                    // Only an empty field is rejected here; the text is parsed as a double as it
                    // stands.
                    if (quantityBox.getText().toString().equals("")) {

                        Toast.makeText(getActivity(), "กรุณากรอกนับได้ก่อน !!!",
                                Toast.LENGTH_SHORT).show();

                    } else{

                        productCatalog.countStockAddSum(_productid,
                                Double.parseDouble(quantityBox.getText().toString()));
                            Toast.makeText(getActivity(),
                                    res.getString(R.string.success),
                                    Toast.LENGTH_SHORT).show();
                            // The dialog shows the value just typed as the new stock, without
                            // reading it back from the catalog.
                            stockBox.setText(quantityBox.getText());
                            quantityBox.setText("");
                            // onResume is called directly so the list is refreshed before the
                            // dialog closes.
                            onResume();
                            alert.dismiss();
                        }
                }
            }
            );
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clear works in two steps: a filled field is emptied first, and only a click
                    // on an empty field closes the dialog.
                    if (quantityBox.getText().toString().equals("")) {
                        alert.dismiss();
                        onResume();
                    } else {
                        quantityBox.setText("");
                    }
                }
            });
            alert = popDialog.create();

            alert.show();
        } catch(Exception ex){
            java.util.Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
            String strDate = dateFormat.format(date);
            int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = (this.toString() + ", Line :" + lineNumber);
            appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Returns d2 minus d1 in whole days. The result is negative when d2 comes before d1.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        // TimeUnit.convert rounds toward zero, so 36 hours gives 1 and -36 hours gives -1.
        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return diffDays;
    }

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
        // Shows the dialog for taking a quantity of a product out of stock as a new out lot.
        LayoutInflater _inflater = getActivity().getLayoutInflater();
        Viewlayout = _inflater.inflate(R.layout.layout_out,
                (ViewGroup) getActivity().findViewById(R.id.addcount_dialog));
        popDialog.setView(Viewlayout);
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

                                                 if (quantityBox.getText().toString().equals("")) {

                                                     Toast.makeText(getActivity(), "กรุณากรอกจำนวนเบิกก่อน !!!",
                                                             Toast.LENGTH_SHORT).show();

                                                 } else {
                                                     String mid = getUniquePsuedoID();
                                                     // The lot is recorded at the current time with a
                                                     // price of 0.0 and tagged with this device's id.
                                                     boolean success = stock.addOutProductLot(DateTimeStrategy.getCurrentTime(),
                                                             Double.parseDouble(quantityBox.getText().toString()), product1,0.0,mid);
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
        DateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
        String strDate = dateFormat.format(date);
        int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
        String myclass = (this.toString() + ", Line :" + lineNumber);
        appendLog(myclass+":"+strDate+":"+ex.getMessage());
        Toast.makeText(getActivity().getBaseContext(),ex.getMessage(),Toast.LENGTH_SHORT).show();
    }
}

    //////////////////// Clear List View ////////////////////////
    private void clearProductResults() {
        try {
            // The existing list objects are cleared rather than replaced, so anything already
            // holding them sees the empty state.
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

            // When detached from its activity, only the data is cleared and the views are left
            // alone.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Adapter changes must run on the UI thread. runOnUiThread runs at once when already
            // on it, and posts otherwise.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (inventoryListView != null) {
                            inventoryListView.setAdapter(null);
                        }
                        if (recyclerView != null) {
                            recyclerView.setAdapter(null);
                            // Removes child views still attached after the adapter is dropped.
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
}
