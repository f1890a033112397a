/*
 * Runs a full-screen camera barcode scanner inside a dialog and applies each scan either to the
 * current sale or to a stock view. The scanner view is created in onCreateView(), started in
 * onResume() once camera permission is granted, and stopped in onPause(). The handleResult()
 * method stops the camera for each scan, acts on it, and then either dismisses the dialog or calls
 * onResume() to scan again. The leading characters of the search-box text choose the action. Items
 * are added through the shared Register, and the sale view and both window titles are refreshed
 * with the new totals.
 */
package com.teldetro.pos.ui.inventory;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.teldetro.pos.ui.component.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Receives decoded codes from the ZBar view through handleResult(); the dialog stays open across
 * many scans until a stock lookup succeeds.
 */
public  class SCDialogFragment extends DialogFragment implements ZBarScannerView.ResultHandler{
    private ZBarScannerView mScannerView;
    /**
     * Request code passed with each camera permission request.
     */
    public static final int PERMISSION_REQUEST = 200;
    /**
     * Holds the most recently created beep player; each one is released by its own completion
     * listener.
     */
    MediaPlayer mp;
    private Register register;
    private ProductCatalog productCatalog;
    private MainActivity  main  ;
    private UpdatableFragment  saleFragment;
    private String searchBox;
    private InventoryFragment  inventoryFragment;
    /**
     * Only the value "1" selects the first branch of handleResult().
     */
    private String iclose ="";
    /**
     * Copied from the stored config on each scan; 1 enables the beep.
     */
    int psound =0 ;
    /**
     * Keeps references to the register, catalog, activity and fragments that scan results are
     * written to. The search-box text is used as given and must not be null.
     */
    public SCDialogFragment(Register _register, ProductCatalog _productCatalog, MainActivity _main ,  UpdatableFragment _saleFragment,String _searchbox,InventoryFragment _inventoryFragment){
        register = _register;
        productCatalog = _productCatalog;
        main = _main;
        saleFragment=_saleFragment;
        searchBox=_searchbox;
        inventoryFragment=_inventoryFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // Uses a frameless full-screen style for the dialog.
       setStyle( DialogFragment.STYLE_NO_FRAME, R.style.dialogFullscreen);
       getDialog().setTitle("Total ");
        mScannerView = new ZBarScannerView(getContext());
        // Runtime permission only applies from Android 6.0 on; older versions grant the camera at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},PERMISSION_REQUEST);
            }
        }
        // The view is returned whether or not permission is granted; the camera itself is started
        // only in onResume().
        return mScannerView;
    }
    /**
     * Returns true only when this device's id matches the stored pay machine id and today is
     * strictly before the stored payday. Today is formatted as d/M/yyyy, for example 5/3/2024, and
     * both dates are parsed as dd/MM/yyyy. Any failure, such as a missing or unparsable payday, is
     * printed and yields false.
     */
    private boolean getPayday() {
        boolean result = false;
        try {
            String machineId = getUniquePsuedoID();
            GlobalClass globalClass = (GlobalClass) getContext().getApplicationContext();
            Calendar c1 = Calendar.getInstance();
            int date = c1.get(Calendar.DATE);
            int month = c1.get(Calendar.MONTH) + 1;
            int year = c1.get(Calendar.YEAR);
            String sDate0 = date + "/" + month + "/" + year;
            String sDate1 = globalClass.getPayday();
            Date date0 = new SimpleDateFormat("dd/MM/yyyy").parse(sDate0);
            Date date1 = new SimpleDateFormat("dd/MM/yyyy").parse(sDate1);
            if (machineId.equals(globalClass.getPayMachinID()) && date0.before(date1)) {
                result = true;
            }
        } catch (Exception ex) {
            try {
                System.out.println(ex.getMessage());
            } catch (Exception ex1) {
                System.out.println(ex1.getMessage());
            }
        }
        return result;
    }
    @Override
    public void onResume() {
        super.onResume();

        // Without permission the camera is not started. The request is made again on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED ) {

                Log.d("BARCODE_SCAN", "useCamera=true, permission=false");
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        PERMISSION_REQUEST);
                return;
            }
        }
        Log.d("BARCODE_SCAN", "useCamera=true, permission=true");
        // The handler must be set before startCamera() so that the first scan reaches
        // handleResult().
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
       if(iclose.equals("1")){
           Intent intent = new Intent();
           intent.putExtra("text", rawResult.getContents().toString().replaceAll("\\n", ""));
           mScannerView .stopCamera();

       }else {
           try {
               boolean reg =true;
               Database database= new AndroidDatabase(getContext());
               SaleDao saleDao = new SaleDaoAndroid(database);
               // Scanner settings are read from the config row with id 1.
               Config _myconfig = saleDao.getConfigById(1);
               psound=_myconfig.getPsound();
               Log.d("SALE_SOUND","enabled="+(psound==1));
               // Default quantity for a plain scan; a "*n" prefix in the search box replaces it.
               double qty = 1;
               // Unregistered installs may only scan with few sales or before the payday
               boolean allowed = reg;
               if(!reg){
                   List<Sale>  getallsale = saleDao.getAllSale();
                   allowed = getallsale.size()<=10 || getPayday();
               }
               if(allowed){
                   // The camera that read this code is closed; onResume() opens it again while the dialog stays.
                   mScannerView .stopCamera();

                   // Only a "#" box picks a stock view; any other text, such as "*3*", adds the scan.
                   if(!searchBox.equals("") && searchBox.charAt(0)=='#'){

                       // Always '#' here. A one-character box gives _two as ' ', which takes the
                       // stock-out branch.
                       char _one = searchBox.charAt(0);
                       char _two = searchBox.length() > 1 ? searchBox.charAt(1) : ' ';

                       // "#" followed by any other character opens the stock-out view. "##" opens
                       // the stock-count view. Either way the dialog closes only when the product
                       // is found; otherwise it scans on.
                       if(_one=='#' && (_two!='#' )){
                           String barcode = rawResult.getContents().toString().replaceAll("\\n", "");
                           Product product = productCatalog.getProductByBarcode(barcode);
                           if (product != null) {
                               double _stock = productCatalog.getStockSumById(product.getId());
                               inventoryFragment.showOut(product,_stock);
                               dismiss();

                           }else{
                               Toast.makeText(getContext(),"ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                               onResume();
                           }

                       }else if(_one=='#' && (_two=='#' )){
                           String barcode = rawResult.getContents().toString().replaceAll("\\n", "");
                           Product product = productCatalog.getProductByBarcode(barcode);
                           if (product != null) {
                               double _stock = productCatalog.getStockSumById(product.getId());
                               inventoryFragment.showCountStock(product.getId(),product.getName(),_stock);
                               dismiss();

                           }else{
                               Toast.makeText(getContext(),"ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                               onResume();
                           }

                       }



                   }else{
                       // A space stands in for an empty box, so only text starting with '*'
                       // changes the quantity.
                       char _one = ' ';
                       if(searchBox.length()>0){
                           _one = searchBox.charAt(0);
                       }
                       if(_one=='*' ){
                           try {
                               // Reads the number between the stars. For "*3*" the split gives
                               // ["", "3"] and qty becomes 3.0. A missing or non-numeric value
                               // leaves qty at 1.
                               String[] arr = searchBox.split("\\*");
                               if (arr.length > 1) {
                                   if (arr[1] != null && !arr[1].equals("")) {
                                       qty = Double.parseDouble(arr[1]);
                                   }
                               }
                           }catch (Exception ex){}
                       }
                       String barcode = rawResult.getContents().toString().replaceAll("\\n", "");
                       Product product = productCatalog.getProductByBarcode(barcode);

                       if (product != null) {
                           // Counted before addItem, so a count above zero means this product was
                           // already in the current sale.
                           int count =  register.CountItemByProductId(product.getId(),register.getCurrentSale().getId());
                           register.addItem(productCatalog.getProductByBarcode(barcode), qty);
                           saleFragment.update();
                           // Formats totals with grouping and two decimals; for example, 1234.5
                           // becomes "1,234.50".
                           DecimalFormat dform = new DecimalFormat( "#,##0.00");
                           if(psound==1){
                               mp = MediaPlayer.create(getActivity(), R.raw.ok);
                               mp.start();
                               mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                               // A product already in the sale gets a second beep about 100 ms
                               // after the first.
                               if(count>0){
                                   try{
                                       Thread.sleep(100);}
                                   catch(Exception e)
                                   {}
                                   mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                   mp.start();
                                   mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                               }
                           }
                           // Both the activity and the dialog show the same running total and
                           // piece count.
                           main.setTitle("Total : "+dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                           getDialog().setTitle("Total : "+dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");

                       } else {
                           // Weighed item: product code is embedded in the barcode, quantity at the configured positions
                           String barcode2  =  rawResult.getContents().toString().replaceAll("\\n", "");
                           // Weighed-item labels carry the product code in characters 2 to 5. For
                           // a scan of "2012340..." the lookup key is "1234". A scan shorter than
                           // 6 characters has no product code and is not found.
                           String productcode = barcode2.length() < 6 ? null : barcode2.substring(2,6);
                           Product  product2 =  productcode == null ? null : productCatalog.getProductByBarcode5(productcode);
                           if(product2!=null){
                               int count =  register.CountItemByProductId(product2.getId(),register.getCurrentSale().getId());
                               // The catalog barcode of a weighed product holds the weight
                               // positions after a ';', as "start,end".
                               String[] arr= product2.getBarcode().split(";");
                               String[] _weight = arr[1].split(",");
                               int  start = Integer.parseInt(_weight[0]);
                               int  end = Integer.parseInt(_weight[1]);
                               // Takes the weight slice from the scanned code. With positions 7,13
                               // and a scan of "2012340012508", the slice is "012508".
                               String _bprice =barcode.substring(start,end);
                               // Builds the quantity from slice characters 1–2 and 3–5, so
                               // "012508" becomes "12.508". A slice shorter than six characters
                               // throws, and the outer catch reports it.
                               String _bbqty = _bprice.substring(1,3)+"."+_bprice.substring(3,6);
                               product2.getUnitPrice();
                               double myqty = Double.parseDouble(_bbqty);
                               // The quantity parsed from the label becomes the item quantity in
                               // place of qty.
                               register.addItem(product2, myqty);
                               saleFragment.update();
                               DecimalFormat dform = new DecimalFormat( "#,##0.00");
                               if(psound==1){
                                   mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                   mp.start();
                                   mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                   if(count>0){
                                       try{
                                           Thread.sleep(100);}
                                       catch(Exception e)
                                       {}
                                       mp = MediaPlayer.create(getActivity(), R.raw.ok);
                                       mp.start();
                                       mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                   }
                               }
                               main.setTitle("Total : "+dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                               getDialog().setTitle("Total : "+dform.format(register.getTotal()) + " (" + dform.format(register.getQtyTotal()) + " ชิ้น)");
                           }else{
                               Toast.makeText(getContext(),"ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                           }



                       }
                       // Restarts the camera after every sale scan, whether or not a product was
                       // found, so the dialog keeps scanning.
                       onResume();

                   }

               }

           }catch ( Exception ex){
               // Any failure in the scan path, including config, lookup or weight-parsing errors,
               // is shown as a toast with the exception message.
               Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
           }
       }
    }
    /**
     * Combines "35" with each listed Build field's string length modulo 10 into a short string.
     * The UUID's high bits come from that string's hash and its low bits from the hash of the
     * device serial.
     */
    public static String getUniquePsuedoID() {
        // Device id built from build properties; avoids values that may change.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        String serial;
        try {
            // Reads SERIAL by reflection. If the field cannot be read, the literal "serial" is
            // hashed instead.
            serial = Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // Fallback when the serial cannot be read
            serial = "serial";
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera whenever the dialog is paused; onResume() starts it again.
        mScannerView .stopCamera();



    }

}
