/*
 * Runs a full-screen camera dialog that reads barcodes and adds the matched products to the
 * current sale in the shared Register. onResume() checks the camera permission and starts the ZBar
 * scanner with this fragment as its result handler. Each decoded code reaches handleResult(),
 * which stops the camera and looks the code up in the ProductCatalog. It then adds either one unit
 * or a weight read from the code, refreshes the sale fragment and both titles, and calls
 * onResume() to scan again. onPause() stops the camera, and getPayday() with getUniquePsuedoID()
 * compare a device-derived identifier and today's date with values held by GlobalClass.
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

public class SCDialogFragmentS extends DialogFragment implements ZBarScannerView.ResultHandler {
    private Register register;
    private ProductCatalog productCatalog;
    private MainActivity main;
    private UpdatableFragment saleFragment;
    private String searchBox;
    public static final int PERMISSION_REQUEST = 200;
    private ZBarScannerView mScannerView;
    /**
     * When this holds "1", handleResult() only stops the camera: nothing is added to the sale and
     * scanning is not restarted.
     */
    private String iclose="";
    /**
     * Holds the most recently created confirmation player; each beep replaces it with a new one.
     */
    MediaPlayer mp;
    /**
     * Copy of the sound setting from Config row 1, read again on every scan; the value 1 turns the
     * confirmation beep on.
     */
    int psound=0;
    /**
     * Keeps the register, catalog, main activity and sale fragment that are passed in;
     * handleResult() writes to the register and then pushes the new totals to main and
     * saleFragment.
     */
    public SCDialogFragmentS(Register _register, ProductCatalog _productCatalog, MainActivity _main, UpdatableFragment _saleFragment,String  _searchbox) {
        register = _register;
        productCatalog = _productCatalog;
        main = _main;
        saleFragment=_saleFragment;
        searchBox=_searchbox;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialogFullscreen);
        getDialog().setTitle("Total ");
        mScannerView = new ZBarScannerView(getContext());
        // The permission is requested here so the prompt can appear while the view is built; the
        // camera itself is only started in onResume().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // runtime camera permission is needed from API 23 on
            if (getActivity().checkSelfPermission( Manifest.permission.CAMERA )
                    != PackageManager.PERMISSION_GRANTED )
            {
                requestPermissions( new String[]{Manifest.permission.CAMERA },
                        PERMISSION_REQUEST);
            }
        }
        // The scanner view is the dialog's whole content.
        return mScannerView;
    }
    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // runtime camera permission is needed from API 23 on
            boolean useCamera = true;
            boolean permission = false;
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permission = false;
            } else {
                permission = true;
            }
            // Without the permission the method returns before startCamera(), so no preview runs
            // until onResume() is called again with the permission granted.
            if (!permission) {
                // Permission has not been granted and must be requested.
                Log.d("BARCODE_SCAN", "useCamera=" + useCamera + ", permission=" + permission);
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        PERMISSION_REQUEST);
                return;
            }
        }
        //Permission is granted already

        Log.d("BARCODE_SCAN", "useCamera=" + true + ", permission=" + true);

        // The handler is set before startCamera() so that the first decoded code already reaches
        // handleResult().
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }
    @Override
    public void handleResult(Result rawResult) {
        // In this mode the camera is stopped and onResume() is never called, so scanning ends
        // after one code.
        if (iclose.equals("1")) {

            Intent intent = new Intent();
            intent.putExtra("text", rawResult.getContents().toString().replaceAll("\\n", ""));
            mScannerView.stopCamera();
        }
        else{
            try {
                boolean reg=true;
                // Config row 1 is read on every scan, so a changed sound setting applies to the
                // next code without reopening the dialog.
                Database database = new AndroidDatabase(getContext());
                SaleDao saleDao = new SaleDaoAndroid(database);
                Config _myconfig = saleDao.getConfigById(1);
                psound = _myconfig.getPsound();
                Log.d("SALE_SOUND", "enabled=" + (psound == 1));


                if (reg == false) {
                    List<Sale> getallsale;
                    getallsale=saleDao.getAllSale();

                    // With more than ten stored sales, the scan is refused unless getPayday()
                    // returns true; otherwise it is handled as in the branch below.
                    if (getallsale.size() > 10 && (getPayday() == false)) {
                        reg=false;
                    }
                    else{
                        // The camera that read this code is closed; onResume() below opens it again.
                        mScannerView.stopCamera();
                        // Line breaks are removed from the decoded text before the lookup, so a
                        // code read as "8850" followed by a newline matches "8850".
                        String barcode = rawResult.getContents().toString().replaceAll("\\n", "");
                        Product product = productCatalog.getProductByBarcode(barcode);
                        if (product != null) {
                            // Counted before addItem(), so count is how many of this product were
                            // already in the current sale; a value above zero plays a second beep
                            // below.
                            int count = register.CountItemByProductId(product.getId(),register.getCurrentSale().getId());
                            register.addItem(productCatalog.getProductByBarcode(barcode), 1);
                            saleFragment.update();
                            DecimalFormat dform = new DecimalFormat("#,##0.00");
                            DecimalFormat qnty = new DecimalFormat("#,##0");
                            // A new product gets one beep, and a product already in the sale gets
                            // two beeps 100 ms apart; the pause blocks the thread running
                            // handleResult().
                            if (psound == 1) {

                                mp = MediaPlayer.create(getActivity() , R.raw.ok);

                                mp.start();
                                mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                if (count > 0) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception ex) {
                                    }
                                    mp = MediaPlayer.create(getActivity() , R.raw.ok);
                                    mp.start();
                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                }
                            }

                            // Totals are formatted with grouping and two decimals, so 1234.5 shows
                            // as "1,234.50"; the quantity total uses the same two-decimal pattern.
                            main.setTitle("Total : " + dform.format(register.getTotal()) + " ("+dform.format(register.getQtyTotal())+" ชิ้น)");
                            this.getDialog().setTitle("Total : " + dform.format(register.getTotal()) + " ("+dform.format(register.getQtyTotal())+" ชิ้น)");


                        } else {
                            String barcode2 = rawResult.getContents().toString().replaceAll("\\n", "");
                            // With no exact match, characters 2 to 5 of the scanned code are used
                            // as the product code. A scan shorter than 6 characters has none and
                            // is not found.
                            String productcode = barcode2.length() < 6 ? null : barcode2.substring(2, 6);
                            Product product2 = productcode == null ? null : productCatalog.getProductByBarcode5(productcode);

                            if (product2 != null) {

                                int count = register.CountItemByProductId(product2.getId(),register.getCurrentSale().getId());


                                String[] arr;
                                // For a weighed product, the part of the stored barcode after the
                                // first ";" gives the start and end positions of the weight digits
                                // in the scanned code, as "start,end". A stored value with no ";"
                                // or no "," throws, and the scan ends in the error toast.
                                arr = product2.getBarcode().split(";");
                                String[] _weight = arr[1].split(",");
                                int start = Integer.parseInt(_weight[0]);
                                int end = Integer.parseInt(_weight[1]);

                                // Worked example: stored positions "6,12" with the scan
                                // "2012340012505" give the product code "1234", the slice "001250"
                                // and the text "01.250", so 1.25 units are added. The slice needs
                                // at least six characters, or substring() throws.
                                String _bprice = barcode.substring(start, end);
                                String _bbqty = _bprice.substring(1, 3) + "." + _bprice.substring(3, 6);
                                double _bprice2 = product2.getUnitPrice();
                                double myqty = Double.parseDouble(_bbqty);
                                register.addItem(product2, myqty);
                                saleFragment.update();
                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                DecimalFormat qnty = new DecimalFormat("#,##0");
                                if (psound == 1) {


                                        mp = MediaPlayer.create(getActivity() , R.raw.ok);

                                        mp.start();
                                        mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                        if (count > 0) {
                                            try {
                                                Thread.sleep(100);
                                            } catch (Exception ex) {
                                            }
                                            mp = MediaPlayer.create(getActivity() , R.raw.ok);
                                            mp.start();
                                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                        }
                                }

                                main.setTitle("Total : " + dform.format(register.getTotal()) + " ("+dform.format(register.getQtyTotal())+" ชิ้น)");
                                this.getDialog().setTitle("Total : " + dform.format(register.getTotal()) + " ("+dform.format(register.getQtyTotal())+" ชิ้น)");
                            } else {


                                // Shown when neither the full code nor the product code cut from
                                // it matched a product.
                                Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Calling onResume() directly sets the handler and starts the camera again
                        // for the next code, whether or not a product was found.
                        onResume();
                    }
                }
                else {
                    // The camera that read this code is closed; onResume() below opens it again.
                    mScannerView.stopCamera();
                    // This branch repeats the lookup, add, sound and title steps of the branch
                    // above, including the weighed-product path.
                    String barcode = rawResult.getContents().toString().replaceAll("\\n", "");
                    Product product = productCatalog.getProductByBarcode(barcode);
                    if (product != null) {
                        int count = register.CountItemByProductId(product.getId(),register.getCurrentSale().getId());
                        register.addItem(productCatalog.getProductByBarcode(barcode), 1);
                        saleFragment.update();
                        DecimalFormat dform = new DecimalFormat("#,##0.00");
                        DecimalFormat qnty = new DecimalFormat("#,##0");
                        if (psound == 1) {

                            mp = MediaPlayer.create(getActivity() , R.raw.ok);

                            mp.start();
                            mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                            if (count > 0) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ex) {
                                }
                                mp = MediaPlayer.create(getActivity() , R.raw.ok);
                                mp.start();
                                mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                            }
                        }

                        main.setTitle("Total : " + dform.format(register.getTotal()) + " ("+dform.format(register.getQtyTotal())+" ชิ้น)");
                        this.getDialog().setTitle("Total : " + dform.format(register.getTotal()) + " ("+dform.format(register.getQtyTotal())+" ชิ้น)");


                    } else {
                        String barcode2 = rawResult.getContents().toString().replaceAll("\\n", "");
                        String productcode = barcode2.length() < 6 ? null : barcode2.substring(2, 6);
                        Product product2 = productcode == null ? null : productCatalog.getProductByBarcode5(productcode);

                        if (product2 != null) {

                            int count = register.CountItemByProductId(product2.getId(),register.getCurrentSale().getId());


                            String[] arr;
                            arr = product2.getBarcode().split(";");
                            String[] _weight = arr[1].split(",");
                            int start = Integer.parseInt(_weight[0]);
                            int end = Integer.parseInt(_weight[1]);

                            // Uses the same slicing as the branch above: the weight slice is taken
                            // from the scanned code, and its characters 1 to 2 and 3 to 5 form the
                            // whole and fractional parts.
                            String _bprice = barcode.substring(start, end);
                            String _bbqty = _bprice.substring(1, 3) + "." + _bprice.substring(3, 6);
                            double _bprice2 = product2.getUnitPrice();
                            double myqty = Double.parseDouble(_bbqty);
                            register.addItem(product2, myqty);
                            saleFragment.update();
                            DecimalFormat dform = new DecimalFormat("#,##0.00");
                            DecimalFormat qnty = new DecimalFormat("#,##0");
                            if (psound == 1) {

                                mp = MediaPlayer.create(getActivity() , R.raw.ok);

                                mp.start();
                                mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                if (count > 0) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception ex) {
                                    }
                                    mp = MediaPlayer.create(getActivity() , R.raw.ok);
                                    mp.start();
                                    mp.setOnCompletionListener(Utils.RELEASE_ON_COMPLETION);
                                }
                            }

                            main.setTitle("Total : " + dform.format(register.getTotal()) + " ("+dform.format(register.getQtyTotal())+" ชิ้น)");
                            this.getDialog().setTitle("Total : " + dform.format(register.getTotal()) + " ("+dform.format(register.getQtyTotal())+" ชิ้น)");
                        } else {


                            Toast.makeText(getContext(), "ไม่พบข้อมูล", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Restarts the camera so the next code can be read.
                    onResume();

                }
            } catch (Exception ex) {

                // Any failure while handling the scan, such as a lookup or number parsing error,
                // is shown as a toast with the exception's message.
                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }}
    /**
     * Returns true only when the device identifier equals GlobalClass.getPayMachinID() and today
     * is strictly before the date from GlobalClass.getPayday(). Any exception, such as an
     * unparsable stored date, yields false.
     */
    private boolean getPayday(){
        boolean x=false;
        try {
            String machineId = getUniquePsuedoID();
            GlobalClass globalClass =(GlobalClass)getContext().getApplicationContext();
            Calendar c1 = Calendar.getInstance();

            int date = c1.get(Calendar.DATE);
            int month = c1.get(Calendar.MONTH)+ 1;
            int year = c1.get(Calendar.YEAR);
            // Day and month are not zero-padded, so day 5 of month 3 gives "5/3/" followed by the
            // year; the dd/MM/yyyy parser still reads one-digit fields.
            String sDate0 =date+"/"+month +"/"+year;

            String sDate1 =globalClass.getPayday();
            Date date0=new SimpleDateFormat("dd/MM/yyyy").parse(sDate0);
            Date date1=new SimpleDateFormat("dd/MM/yyyy").parse(sDate1);
            // before() is strict, so on the stored date itself the result is false.
            if ((machineId.equals(globalClass.getPayMachinID()))&&(date0.before(date1))){x=true;}
        }
        catch(Exception ex)
        {
            try {
                System.out.println(ex.getMessage());
            }catch(Exception ex1)
            {
                System.out.println(ex1.getMessage());
            }
        }
        return x;
    }

    /**
     * Builds a device identifier from "35" followed by seven digits, each the length of a Build
     * field modulo 10; for example, a 7-character BOARD gives 7 and a 12-character MODEL gives 2.
     * The hashes of that string and of the serial become the high and low halves of a UUID, so the
     * result stays the same while those values do.
     */
    public static String getUniquePsuedoID() {
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        String serial = null;
        try {
            // The serial is read by reflection; if that fails, the fixed text "serial" is hashed
            // in its place.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            // Each int hash is widened to a long to fill one half of the UUID.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

        } catch (Exception e) {

            serial = "serial";

        }

        // Finally, combine the values we have found by using the UUID class to create a unique identifier

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

    }

    public void onPause() {
        super.onPause();
        // Stopping here frees the camera whenever the dialog leaves the foreground; onResume()
        // starts it again.
        mScannerView.stopCamera();
    }

}
