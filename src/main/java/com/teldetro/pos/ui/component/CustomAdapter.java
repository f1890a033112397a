/*
 * RecyclerView adapter that shows products as tiles with a name and an image, and turns a tap on a
 * tile into a sale line. A tile's image comes from a stored Base64 picture when one exists,
 * otherwise from a drawable resource, and the item id is kept as the view's tag. A tap reads the
 * sound setting from config 1, takes a quantity from the search text given at construction, adds
 * the product to the register's current sale, refreshes the sale fragment, can play a confirmation
 * sound and writes the new totals into MainActivity's title. Static helpers build a device
 * identifier and load a downscaled bitmap from a file.
 */
package com.teldetro.pos.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.viewHolder> {
    /**
     * Used to inflate rows and, in getPayday, to reach the application object, which must be a
     * GlobalClass.
     */
    Context context;
    /**
     * Holds the sound flag from the latest tap; a value of 1 turns the confirmation sound on.
     */
    int psound = 0;
    int pcamera = 0;
    ArrayList<itemModel> arrayList;
    private Register register;
    private ProductCatalog productCatalog;
    private  UpdatableFragment saleFragment;
    private MainActivity main;
    /**
     * The search text as it stood at construction; later edits are not seen unless a new adapter
     * is built. A leading "*" turns the rest of the text into a quantity.
     */
    String searchBox;
    /**
     * The most recent MediaPlayer. It is reassigned for each sound, and
     * Utils.RELEASE_ON_COMPLETION is set as its completion listener.
     */
    MediaPlayer mp ;
    /**
     * searchBox must not be null, because every tap calls equals on it.
     */
    public CustomAdapter(Register register,ProductCatalog _productCatalog,UpdatableFragment _updatableFragment,MainActivity _main,Context context, ArrayList<itemModel> arrayList,String _searchBox) {
        this.context = context;
        this.arrayList = arrayList;
        this.register = register;
        this.productCatalog = _productCatalog;
        this.saleFragment = _updatableFragment;
        this.main = _main;
        this.searchBox = _searchBox;
    }

    @Override
    public viewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.itemlist, viewGroup, false);
        return new viewHolder(view);
    }

    /**
     * Position i indexes arrayList directly, so the list must not change without notifying the
     * adapter.
     */
    @Override
    public void onBindViewHolder(viewHolder viewHolder, int i) {
        viewHolder.iconName.setText(arrayList.get(i).getName());
        try
        {
            // A null picture makes equals throw, and the outer catch then falls back to the
            // resource image; a failure while decoding the Base64 text or the bitmap is only
            // printed.
            if (!arrayList.get(i).getPic().equals("")){
                try {
                    byte[] decodedString = Base64.decode(arrayList.get(i).getPic().toString(), Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    viewHolder.icon.setImageBitmap(decodedByte);
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
            else {
                viewHolder.icon.setImageResource(arrayList.get(i).getImage());
            }
        } catch (Exception ex) {
            viewHolder.icon.setImageResource(arrayList.get(i).getImage());
        }

        // The item id travels in the tag so the click handler can read it back, and its string
        // form must parse as an int.
        viewHolder.icon.setTag(arrayList.get(i).getId());
        viewHolder.ioption.setTag(arrayList.get(i).getId());
        viewHolder.icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Reads back the tag set in onBindViewHolder; a non-numeric id makes parseInt
                // throw NumberFormatException.
                int myid = Integer.parseInt(v.getTag().toString());
                Database database = new AndroidDatabase(v.getContext());
                SaleDao saleDao = new SaleDaoAndroid(database);
                // The config row is fetched on every tap, so a change to the sound setting applies
                // from the next tap without rebuilding the adapter.
                Config _myconfig = saleDao.getConfigById(1);
                psound = _myconfig.getPsound();
                Log.d("SALE_SOUND", "enabled=" + (psound == 1));
                boolean reg = true;
                if (!reg)
                {
                    List<Sale> saleList = saleDao.getAllSale();
                if (saleList.size() > 10)
                {
                    if (getPayday())
                    {
                        double _qty = 1.00;
                        if (!searchBox.equals("")){
                            char _one = ' ';

                            if (searchBox.length() > 0)
                            {
                                _one = searchBox.charAt(0);
                            }
                            if (_one == '*') {
                                try {
                                    String[] arr;
                                    arr = searchBox.split("\\*");
                                    if (arr.length > 1){
                                        for (int p = 0; p < searchBox.length(); p++) {
                                            char c = searchBox.charAt(p);
                                            if (c != '*') {
                                            }
                                        }
                                        if (arr[1] == null || arr[1].equals("")) {
                                            _qty = 1.00;
                                        } else
                                            _qty = Double.parseDouble(arr[1]);
                                    }
                                } catch (Exception ex){
                                    _qty = 1.00;
                                }
                            }
                        }
                        Product product = productCatalog.getProductById(myid);
                        if (product != null) {

                            int count = register.CountItemByProductId(product.getId(),register.getCurrentSale().getId());

                            register.addItem(productCatalog.getProductById(myid), _qty);
                            saleFragment.update();

                            DecimalFormat dform = new DecimalFormat("#,##0.00");
                            DecimalFormat dformqty = new DecimalFormat("#,##0");

                            if (psound==1) {
                                mp = MediaPlayer.create(v.getContext(), R.raw.ok);
                                mp.start();
                                mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                if (count > 0){
                                    try{
                                        Thread.sleep(100);
                                    } catch(Exception ignored){}
                                    mp = MediaPlayer.create(context, R.raw.ok);
                                    mp.start();
                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                }
                            }
                            main.setTitle("Total : " + dform.format(register.getTotal())+ " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                        } else
                            Toast.makeText(v.getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        double _qty = 1.00;
                        if (!searchBox.equals("")){
                            char _one = ' ';

                            if (searchBox.length() > 0)
                            {
                                _one = searchBox.charAt(0);
                            }
                            if (_one == '*') {
                                try {
                                    String[] arr;
                                    arr = searchBox.split("\\*");
                                    if (arr.length > 1){
                                        for (int p = 0; p < searchBox.length(); p++) {
                                            char c = searchBox.charAt(p);
                                            if (c != '*') {
                                            }
                                        }
                                        if (arr[1] == null || arr[1].equals("")) {
                                            _qty = 1.00;
                                        } else
                                            _qty = Double.parseDouble(arr[1]);
                                    }
                                } catch (Exception ex){
                                    _qty = 1.00;
                                }
                            }
                        }
                        Product product = productCatalog.getProductById(myid);
                        if (product != null) {

                            int count = register.CountItemByProductId(product.getId(),register.getCurrentSale().getId());

                            register.addItem(productCatalog.getProductById(myid), _qty);
                            saleFragment.update();

                            DecimalFormat dform = new DecimalFormat("#,##0.00");
                            DecimalFormat dformqty = new DecimalFormat("#,##0");

                            if (psound==1) {
                                mp = MediaPlayer.create(v.getContext(), R.raw.ok);
                                mp.start();
                                mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                if (count > 0){
                                    try{
                                        Thread.sleep(100);
                                    } catch(Exception ignored){}
                                    mp = MediaPlayer.create(context, R.raw.ok);
                                    mp.start();
                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                }
                            }
                            main.setTitle("Total : " + dform.format(register.getTotal())+ " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                        } else
                            Toast.makeText(v.getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                        }

                }
                else
                {
                    // Quantity defaults to 1 and is replaced only when searchBox starts with "*".
                    double _qty = 1.00;
                    if (!searchBox.equals("")){
                        char _one = ' ';
                        if (searchBox.length() > 0)
                        {
                            _one = searchBox.charAt(0);
                        }
                        if (_one == '*') {
                            try {
                                String[] arr;
                                // split drops trailing empty strings. "*3" gives ["", "3"] and a
                                // quantity of 3.0, and "*2.5" gives 2.5. A lone "*" gives an empty
                                // array, and "**3" gives an empty arr[1], so both keep 1. "*abc"
                                // fails to parse and falls back to 1.
                                arr = searchBox.split("\\*");
                                if (arr.length > 1){
                                    for (int p = 0; p < searchBox.length(); p++) {
                                        char c = searchBox.charAt(p);
                                        if (c != '*') {
                                        }
                                    }
                                    if (arr[1] == null || arr[1].equals("")) {
                                        _qty = 1.00;
                                    } else
                                        _qty = Double.parseDouble(arr[1]);
                                }
                            } catch (Exception ex){
                                _qty = 1.00;
                            }
                        }
                    }
                    Product product = productCatalog.getProductById(myid);
                    if (product != null) {

                        // Counted before addItem, so count is how many lines of this product the
                        // current sale already had; a positive count plays the sound a second
                        // time.
                        int count = register.CountItemByProductId(product.getId(),register.getCurrentSale().getId());

                        register.addItem(productCatalog.getProductById(myid), _qty);
                        // Refreshes the sale screen right after the register changes, so it shows
                        // the new line.
                        saleFragment.update();

                        DecimalFormat dform = new DecimalFormat("#,##0.00");
                        DecimalFormat dformqty = new DecimalFormat("#,##0");

                        if (psound==1) {
                            mp = MediaPlayer.create(v.getContext(), R.raw.ok);
                            mp.start();
                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                            // The second sound plays after a 100 ms sleep. The click runs on the
                            // UI thread, so the sleep holds the screen for that time.
                            if (count > 0){
                                try{
                                    Thread.sleep(100);
                                } catch(Exception ignored){}
                                mp = MediaPlayer.create(context, R.raw.ok);
                                mp.start();
                                mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                            }
                        }
                        // Total and quantity both use the #,##0.00 pattern, so a total of 1234.5
                        // with 3 items shows "Total : 1,234.50 (3.00" followed by the unit word.
                        main.setTitle("Total : " + dform.format(register.getTotal())+ " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                    } else
                        Toast.makeText(v.getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns true only when this device's id matches the machine id stored in GlobalClass and
     * today is strictly before the stored pay date, parsed as dd/MM/yyyy. Any failure, such as an
     * unparsable date or a context that is not a GlobalClass, returns false.
     */
    private boolean getPayday(){
        boolean x = false;
        try
        {
            String machineId = getUniquePsuedoID();
            GlobalClass globalClass = (GlobalClass) context.getApplicationContext();
            Calendar c1 = Calendar.getInstance();
            int date = c1.get(Calendar.DAY_OF_MONTH);
            int month = c1.get(Calendar.MONTH) + 1;
            int year = c1.get(Calendar.YEAR);
            // Day and month are not zero-padded, but the default lenient SimpleDateFormat below
            // still accepts single digits for dd and MM.
            String sDate0 = date + "/" + month + "/" + year;
            String sDate1 = globalClass.getPayday();
            // Both dates fall at midnight local time, so a pay date equal to today is not "before"
            // today and the method returns false.
            Date date0 = new SimpleDateFormat("dd/MM/yyyy").parse(sDate0);
            Date date1 = new SimpleDateFormat("dd/MM/yyyy").parse(sDate1);
            if (machineId.equals(globalClass.getPayMachinID())) {
                if (date0.before(date1)) {
                    x = true;
                }
            }
        }catch (Exception ex){
            try
            {
                System.out.println(ex.getMessage());
            } catch (Exception x2){
                System.out.println(x2.getMessage());
            }

        }
        return x;
    }

    /**
     * Builds "35" followed by seven digits, each the length of a Build field modulo 10, then forms
     * a UUID from that string's hashCode and the hashCode of Build.SERIAL. SERIAL is read by
     * reflection. If that read fails, including when the field is null and toString throws, the
     * literal "serial" is hashed instead, so the id then depends only on the Build fields.
     */
    public static String getUniquePsuedoID() {
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10)+ (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        String serial = null;
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }


    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, reads only the size, and the
     * second decodes the pixels with a power-of-two inSampleSize that aims at about 100 pixels
     * along one side.
     */
    public static Bitmap getBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Scales by whichever side is farther from 100 pixels. For 800x600, |600-100| = 500 is
        // less than |800-100| = 700, so the width is used.
        Boolean scaleByHeight = Math.abs(options.outHeight - 100) >= Math.abs(options.outWidth - 100);
        // Only images where width*height*2 is at least 16384 are downsampled; smaller ones load at
        // full size.
        if (options.outHeight * options.outWidth * 2 >= 16384) {
            double sampleSize = scaleByHeight
                    ? options.outHeight / 100
                    : options.outWidth / 100;
            // Rounds side/100 down to a power of two. Width 800 gives 8, log2 8 = 3, so
            // inSampleSize is 8 and the result is about 100x75; width 1000 gives 10, which rounds
            // down to 8. A side under 100 gives 0 through the log of 0, and BitmapFactory treats
            // any sample size of 1 or less as 1.
            options.inSampleSize = (int) Math.pow(2d, Math.floor(
                    Math.log(sampleSize) / Math.log(2d)));
        }
        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[512];
        return BitmapFactory.decodeFile(filePath, options);
    }
    /**
     * A null list makes size throw, which is caught, so the adapter then shows no rows.
     */
    @Override
    public int getItemCount() {
        try {
           return arrayList.size();
        }catch (Exception ex){
            System.out.println(ex.getMessage());
        }
        return 0;
    }


    /**
     * Holds the views of one tile inflated from R.layout.itemlist; icon and ioption both carry the
     * item id as their tag.
     */
    public class viewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView iconName;
        TextView iproductid;
        View ioption;
        public viewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            iconName = (TextView) itemView.findViewById(R.id.icon_name);
            iproductid = (TextView) itemView.findViewById(R.id.productid);
            ioption = itemView.findViewById(R.id.optionView);
        }
    }
}
