/*
 * Feeds a RecyclerView grid of product tiles and turns taps on them into sale or stock actions.
 * onBindViewHolder builds each tile's label and image and stores the product id as a tag on the
 * tile views. A tap reads that id back and re-reads the sound setting into psound. The search text
 * then picks the action: "#" opens the stock-out view, "##" opens stock counting, and anything
 * else goes to addLineItem. addLineItem adds the product to the register, refreshes the sale
 * fragment, may beep, and rewrites the activity title. A missing local image starts at most one
 * background sync for each adapter instance.
 */
package com.teldetro.pos.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.NonNull;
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
import com.teldetro.pos.techicalservices.sync.BackgroundSyncManager;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.inventory.InventoryFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CustomInvAdapter extends RecyclerView.Adapter<CustomInvAdapter.viewHolder> {


    Context context;
    ArrayList<itemModel> arrayList;
    private UpdatableFragment saleFragment;
    /**
     * Holds the most recently created beep player; each add replaces it.
     */
    MediaPlayer mp;
    private MainActivity main;
    /**
     * 1 turns the add-item beep on; every tap reloads it from the config row before addLineItem
     * reads it.
     */
    int psound = 0;
    int pcamera = 0;
    /**
     * Fixed at construction; its leading characters ("#", "##", "*") decide what a tap does.
     */
    String searchBox;



    private Register register;
    private ProductCatalog productCatalog;
    private InventoryFragment inventoryFragment;
    /**
     * Starts false and is set true on the first missing local image, so syncNow runs at most once
     * while this adapter lives.
     */
    private boolean missingImageSyncRequested;

    /**
     * Keeps references to the given objects; arrayList is the same list getItemCount and
     * onBindViewHolder read.
     */
    public CustomInvAdapter(Register register, ProductCatalog _productCatalog, UpdatableFragment _saleFragment
            , MainActivity _main, Context context, ArrayList<itemModel> arrayList,String _searchBox,InventoryFragment _inventoryFragment) {
        this.context = context;
        this.arrayList = arrayList;
        this.register = register;
        this.productCatalog = _productCatalog;
        this.saleFragment = _saleFragment;
        this.main = _main;
        this.searchBox= _searchBox;
        this.inventoryFragment= _inventoryFragment;
    }

    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewtype) {
        // attachToRoot is false because the RecyclerView attaches the tile itself, while the
        // parent still supplies layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_inventory_tile, viewGroup, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, final int position) {

        itemModel item = arrayList.get(position);
        final int productId = item.getId();
        String tileLabel = item.getName();
        // The price comes from the catalog, not from the list item; if the product is not found,
        // the label is just the item name.
        Product tileProduct = this.productCatalog.getProductById(productId);
        if (tileProduct != null) {
            // For example, a name of "Cola" and a price of 1234.5 give "Cola\n(1,234.5)"; a price
            // of 12 formats as "12.0".
            String price = new DecimalFormat("#,##0.0#").format(tileProduct.getUnitPrice());
            String priceLabel = "(" + price + ")";
            if (tileLabel == null) {
                tileLabel = "";
            }
            // Prevents a second price suffix when the stored name already ends with the same
            // bracketed price.
            if (!tileLabel.endsWith(priceLabel)) {
                tileLabel = tileLabel + "\n" + priceLabel;
            }
        }


        holder.iconName.setText(tileLabel);
        // The image is bound before the tags, and bindProductImage first cancels any load still
        // aimed at this recycled view.
        bindProductImage(holder.icon, item);
        // The click handlers parse these tags back with Integer.parseInt, so every rebind must
        // overwrite them, or a recycled tile would act on the product it showed before.
        holder.icon.setTag(arrayList.get(position).getId());
        holder.itemView.setTag(arrayList.get(position).getId());
        holder.ioption.setTag(arrayList.get(position).getId());

        holder.ioption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (main != null) {
                    // Passes the tapped view, whose tag carries the product id.
                    main.optionOnClickHandler(v);
                } else {
                    Log.e("PRODUCT_EDIT", "edit clicked but MainActivity is null");
                }
            }
        });

        // One listener is shared by the icon and the whole tile, so both behave the same.
        View.OnClickListener productClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int myid = Integer.parseInt(v.getTag().toString());
                // Each tap opens the database and reads config row 1, so a change to the sound
                // setting takes effect on the next tap.
                Database _dbc = new AndroidDatabase(v.getContext());
                SaleDao _saleDao = new SaleDaoAndroid(_dbc);
                Config _myconfig = _saleDao.getConfigById(1);
                psound = _myconfig.getPsound();
                Log.d("SALE_SOUND", "enabled=" + (psound == 1) );
                boolean reg = true;
                if (!reg) {
                    List<Sale> _saleList = _saleDao.getAllSale();
                    if (_saleList.size() > 10) {
                        if (!getPayday()) {
                            return;
                        }
                    }
                }
                // "#" in the search box takes the tapped product's stock out, "##" counts it.
                if (!searchBox.equals("")) {
                        char _one = ' ';
                        char _two = ' ';
                        // A one-character text such as "#" makes charAt(1) throw; the catch leaves
                        // _two as ' ', so "#" alone still selects stock-out.
                        try{
                            _one = searchBox.charAt(0);
                            _two = searchBox.charAt(1);
                        }catch(Exception e){
                        }
                        // Traces: "#5" selects stock-out, "##" selects counting, and "*3" or "abc"
                        // adds a line item.
                        if (_one == '#' && _two != '#') {
                            Product product = productCatalog.getProductById(myid);
                            if ( product != null){
                                // The stock total is passed so the fragment can show the current
                                // quantity next to the product.
                                double _stock = productCatalog.getStockSumById(product.getId());
                                inventoryFragment.showOut(product,_stock);
                            }else{
                                Toast.makeText(context, "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                            }
                        }else if (_one == '#' && _two == '#') {
                            Product product = productCatalog.getProductById(myid);
                            if ( product != null){
                                double _stock = productCatalog.getStockSumById(product.getId());
                                inventoryFragment.showCountStock(product.getId(),product.getName(),_stock);
                            }else{
                                Toast.makeText(context, "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            addLineItem(myid);
                        }
                    } else {
                        addLineItem(myid);
                    }
            }
        };
        holder.icon.setOnClickListener(productClickListener);
        holder.itemView.setOnClickListener(productClickListener);
    }

    /**
     * Handles three cases. An empty pic keeps the default drawable. A value starting with "/" is
     * loaded from a file through Picasso. Any other value is treated as base64 image data and
     * decoded on the calling thread.
     */
    private void bindProductImage(ImageView imageView, itemModel item) {
        Picasso.get().cancelRequest(imageView);
        // Showing the default resource first means a failed or skipped load still leaves a picture
        // in the view.
        imageView.setImageResource(item.getImage());

        final int productId = item.getId();
        // A null pic is handled the same as an empty one.
        final String value = item.getPic() == null ? "" : item.getPic().trim();
        if (value.length() == 0) {
            Log.d("PRODUCT_IMAGE_BIND",
                    "product_id=" + productId
                            + " image_url=" + ""
                            + " local_path=" + ""
                            + " exists=false"
                            + " file_size=0"
                            + " error=no_image");
            return;
        }

        if (value.startsWith("/")) {
            final File imageFile = new File(value);
            final boolean exists = imageFile.isFile();
            final long fileSize = exists ? imageFile.length() : 0L;
            Log.d("PRODUCT_IMAGE_BIND",
                    "product_id=" + productId
                            + " image_url=" + ""
                            + " local_path=" + value
                            + " exists=" + exists
                            + " file_size=" + fileSize
                            + " error=" + "");
            // A zero-length file is treated as missing and leads to a sync request instead of a
            // decode attempt.
            if (exists && fileSize > 0L) {
                Picasso.get()
                        .load(imageFile)
                        .placeholder(item.getImage())
                        .error(item.getImage())
                        .fit()
                        .centerCrop()
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.d("PRODUCT_IMAGE_BIND",
                                        "product_id=" + productId
                                                + " image_url=" + ""
                                                + " local_path=" + imageFile.getAbsolutePath()
                                                + " exists=" + imageFile.isFile()
                                                + " file_size=" + imageFile.length()
                                                + " error=" + "");
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e("PRODUCT_IMAGE_BIND",
                                        "product_id=" + productId
                                                + " image_url=" + ""
                                                + " local_path=" + imageFile.getAbsolutePath()
                                                + " exists=" + imageFile.isFile()
                                                + " file_size=" + imageFile.length()
                                                + " error=" + (e == null ? "decode_failed" : e.getMessage()), e);
                            }
                        });
            } else {
                requestMissingImageSync(productId, value);
            }
            return;
        }

        try {
            String base64Image = value;
            // Strips a data URI header, so "data:image/png;base64,<payload>" becomes "<payload>";
            // the text is cut after the first comma.
            if (base64Image.startsWith("data:") && base64Image.contains(",")) {
                base64Image = base64Image.substring(base64Image.indexOf(',') + 1);
            }
            // Malformed base64 throws here; the catch below logs it, and the default image stays.
            byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // decodeByteArray returns null when the bytes are not a decodable image.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                Log.w("PRODUCT_IMAGE_BIND",
                        "product_id=" + productId
                                + " image_url=" + ""
                                + " local_path=" + ""
                                + " exists=false"
                                + " file_size=0"
                                + " error=base64_decode_failed");
            }
        } catch (Exception ex) {
            Log.e("PRODUCT_IMAGE_BIND",
                    "product_id=" + productId
                            + " image_url=" +""
                            + " local_path=" + ""
                            + " exists=false"
                            + " file_size=0"
                            + " error=" + ex.getMessage(), ex);
        }
    }

    /**
     * Logs every missing file but starts a sync only on the first one.
     */
    private void requestMissingImageSync(int productId, String localPath) {
        Log.w("PRODUCT_IMAGE_BIND",
                "product_id=" + productId
                        + " image_url=" + ""
                        + " local_path=" + localPath
                        + " exists=false file_size=0"
                        + " error=local_file_missing; requesting_sync");
        if (!missingImageSyncRequested) {
            missingImageSyncRequested = true;
            // Passes the application context, so the sync singleton does not keep an activity
            // context alive.
            BackgroundSyncManager.getInstance(context.getApplicationContext()).syncNow();
        }
    }

    /**
     * Returns true only when this device's pseudo ID equals GlobalClass.getPayMachinID() and today
     * is strictly before the date from GlobalClass.getPayday(). Any exception, such as a parse
     * failure or an application object that is not a GlobalClass, yields false.
     */
    private boolean getPayday(){
        boolean x = false;
        try{
            String machineId = getUniquePsuedoID();
            GlobalClass globalClass = (GlobalClass) context.getApplicationContext();
            Calendar c1 = Calendar.getInstance();
            int date = c1.get(Calendar.DATE);
            int month = c1.get(Calendar.MONTH) + 1;
            int year = c1.get(Calendar.YEAR);
            // Builds today without zero padding (day 5 of month 3 gives "5/3/" plus the year); the
            // dd/MM/yyyy parser still accepts it.
            String sDate0 = date + "/" + month + "/" + year;
            String sDate1 = globalClass.getPayday();
            Date date0 = new SimpleDateFormat("dd/MM/yyyy").parse(sDate0);
            Date date1 = new SimpleDateFormat("dd/MM/yyyy").parse(sDate1);
            if (machineId.equals(globalClass.getPayMachinID())){
                // Both dates parse to midnight, so the check fails from the stored date onward.
                if (date0.before(date1)) {
                    x = true;
                }
            }
        }catch(Exception ex){
            try{

                System.out.println(ex.getMessage());
            }catch(Exception ex0){
                System.out.println(ex0.getMessage());
            }
        }
        return x ;
    }

    /**
     * Adds qty units of the product to the current sale. Any exception is logged, and parts of the
     * sale work already done stay done.
     */
    public void addLineItem(int productid) {

        try {
            double qty = 1;
            // A search text of the form "*<qty>" sets the quantity to add
            if (!this.searchBox.equals("")) {
                char _one = ' ';
                if (searchBox.length() >0 ) {
                    _one = searchBox.charAt(0);
                }
                if (_one == '*') {
                    try {
                        // Traces: "*2.5" splits to ["", "2.5"] and gives qty 2.5, "*2*3" gives 2,
                        // "*" alone splits to an empty array, and "*abc" makes parseDouble throw.
                        // The last two both keep qty at 1.
                        String[] arr = this.searchBox.split("\\*");
                        if (arr.length > 1) {
                            for (int i = 0; i < this.searchBox.length(); i++) {
                                if (this.searchBox.charAt(i) == '*') ;
                            }
                            if (arr[1] != null && !arr[1].equals("")) {
                                qty = Double.parseDouble(arr[1]);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            Product product = this.productCatalog.getProductById(productid);
            if ( product != null){
                // Read before addItem, so a positive count comes from earlier adds of this product
                // to the current sale; it triggers a second beep.
                int count = register.CountItemByProductId(product.getId(), register.getCurrentSale().getId());
                this.register.addItem(productCatalog.getProductById(productid), qty);
                // Refreshes the sale screen so the new line shows at once.
                this.saleFragment.update();
                DecimalFormat dform = new DecimalFormat("#,##0.00");
                DecimalFormat dformNumber = new DecimalFormat("#,##0");
                if (this.psound == 1) {
                    mp = MediaPlayer.create(context, R.raw.ok);
                    mp.start();
                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                    if (count > 0) {
                        try {
                            // This pause runs on the calling thread and spaces the two beeps by
                            // 100 ms.
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }
                        mp = MediaPlayer.create(context, R.raw.ok);
                        mp.start();
                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                    }
                }

                // A total of 1234.5 and a quantity total of 3 give "Total : 1,234.50 (3.00 ชิ้น)".
                main.setTitle("Total : " + dform.format(this.register.getTotal()) + " (" + dform.format(register.getQtyTotal())+" ชิ้น)");
            }else{
                // Unknown ids produce a toast and leave the sale untouched.
                Toast.makeText(this.context, "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("SALE_ADD", "adding product " + productid + " to the sale failed", e);
        }
    }

    /**
     * Each of the seven digits after "35" is the last digit of a Build field's length; for
     * example, a BOARD of 12 characters contributes '2'. The UUID takes the string's hashCode as
     * its high bits and the serial's hashCode as its low bits. Each int is sign-extended to a
     * long, so a negative hash shows up as an "ffffffff-" or "-ffff-ffff" segment.
     */
    public static String getUniquePsuedoID() {
        // Pseudo-unique ID built from the lengths of device build properties
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
                + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        // Combined with the device serial where it can be read
        String serial = null;
        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode())
                    .toString();
        } catch (Exception e) {
            // If SERIAL can't be read, the literal "serial" is hashed, so devices with the same
            // seven digits get the same ID.
            serial = "serial";
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels. Images with width × height ×
     * 2 of at least 16384 are subsampled by the largest power of two at or below dimension/100,
     * using the side farther from 100. For example, 800×600 uses the width: 800/100 = 8, so the
     * sample size is 8 and the result is about 100×75. Integer division makes 150 px give 1, which
     * means no scaling. A file that can't be read returns null.
     */
    public static Bitmap getBitmap(String filePath) {
        Bitmap output = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);

        Boolean scaleByHeight = Math.abs(opts.outHeight - 100) >= Math
                .abs(opts.outWidth - 100);
        if (opts.outHeight * opts.outWidth * 2 >= 16384) {
            // Load, scaling to smallest power of 2 that'll get it <=
            // desired dimensions
            double sampleSize = scaleByHeight ? opts.outHeight / 100
                    : opts.outWidth / 100;
            opts.inSampleSize = (int) Math.pow(
                    2d,
                    Math.floor(Math.log(sampleSize) / Math.log(2d)));
        }

        // Do the actual decoding
        opts.inJustDecodeBounds = false;
        opts.inTempStorage = new byte[512];
        output = BitmapFactory.decodeFile(filePath, opts);

        return output;
    }


    /**
     * The count comes from the shared list, so anyone who changes that list must notify the
     * adapter.
     */
    @Override
    public int getItemCount() {
        return arrayList.size();
    }


    /**
     * Looks up the tile's views once per inflated layout, so binding doesn't repeat findViewById.
     */
    public class viewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView iconName;
        TextView iproductid;
        View ioption;

        public viewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            iconName = itemView.findViewById(R.id.icon_name);
            iproductid = itemView.findViewById(R.id.productid);
            ioption = itemView.findViewById(R.id.optionView);

        }
    }

}
