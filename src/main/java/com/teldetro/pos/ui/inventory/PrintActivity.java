/*
 * Lets the user set up a Bluetooth receipt printer and print a test receipt. onCreate loads
 * printer and shop record 1 through SaleDao, fills the form, wires the buttons and calls
 * setupBluetooth, which builds a BluetoothService and connects to the form's MAC address. The
 * service reports through BluetoothHandler to the HandlerInterface callbacks at the end, which
 * keep isPrinterReady and the status text current. A test print prints at once when ready, or
 * reconnects and sets printOnConnect so onDeviceConnected prints later. Device picking and
 * enabling Bluetooth return through onActivityResult.
 */
package com.teldetro.pos.ui.inventory;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.component.Utils;
import com.teldetro.pos.ui.sale.BluetoothHandler;
import com.teldetro.pos.ui.sale.DeviceActivity;
import com.teldetro.pos.ui.sale.PrinterCommands;
import com.teldetro.pos.ui.sale.ReceiptLayout;
import com.teldetro.pos.utils.LocaleHelper;
import com.zj.btsdk.BluetoothService;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

public class PrintActivity extends Activity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface  {


    /**
     * Null until setupBluetooth finds both Bluetooth permissions granted; testPrintClicked
     * replaces it with a fresh instance when it reconnects.
     */
    private BluetoothService mService = null;
    /**
     * Set by onDeviceConnected and cleared by onDeviceConnectionLost; testPrintClicked uses it to
     * choose between printing now and reconnecting.
     */
    private boolean isPrinterReady = false;
    /** Set while a test print waits for the connection that testPrintClicked started. */
    private boolean printOnConnect = false;
    /**
     * Both records are read once in onCreate; printTestReceipt takes paper size and charset from
     * the printer and the header data from the shop.
     */
    private Printer currentPrinter;
    private Shop currentShop;

    /**
     * RC_BLUETOOTH tags the permission request; the other two tag activity results handled in
     * onActivityResult.
     */
    public static final int RC_BLUETOOTH = 0;
    public static final int RC_CONNECT_DEVICE = 1;
    public static final int RC_ENABLE_BLUETOOTH = 2;


    private TextView tvStatus;
    private EditText editTextbluename;
    private EditText editTextMacAddress;
    private EditText editTextPrintName;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton11;
    private RadioButton radioButton22;
    private Switch mySwitch;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        super.setTitle("เครื่องพิมพ์ใบเสร็จ");

        // Any exception in this block ends setup early: it is only printed, and the buttons after
        // the failing line get no listener and setupBluetooth is not called.
        try {

            Database db = new AndroidDatabase(this);
            SaleDao saleDao = new SaleDaoAndroid(db);
            // Record id 1 is read for both printer and shop.
            Printer _myprinter = saleDao.getPrinterById(1);
            currentPrinter =_myprinter;
            currentShop =saleDao.getShopById(1);

            editTextPrintName = (EditText) findViewById(R.id.editTextPrintName);
            editTextbluename = (EditText) findViewById(R.id.editTextbluename);
            editTextMacAddress = (EditText) findViewById(R.id.editTextMacAddress);
            radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
            radioButton2= (RadioButton) findViewById(R.id.radioButton2);
            radioButton3= (RadioButton) findViewById(R.id.radioButton3);
            radioButton11 = (RadioButton) findViewById(R.id.radioButton11);
            radioButton22= (RadioButton) findViewById(R.id.radioButton22);
            mySwitch = (Switch) findViewById(R.id.switch1);

            // The form is cleared first so that, when no stored printer exists, every field and
            // choice stays blank.
            editTextPrintName.setText("");
            editTextbluename.setText("");
            radioButton1.setChecked(false);
            radioButton2.setChecked(false);
            radioButton3.setChecked(false);
            radioButton11.setChecked(false);
            radioButton22.setChecked(false);
            tvStatus = (TextView) findViewById(R.id.tvStatus);
            mySwitch.setChecked(false);
            // A printer whose id is 0 counts as not saved, and the form keeps its cleared state.
            if (_myprinter.getId()!=0) {
                editTextPrintName.setText(_myprinter.getPname());
                editTextMacAddress.setText(_myprinter.getMacaddress());
                // Printer type 0, 1 or 2 checks the matching radio button; any other value leaves
                // all three unchecked.
                if (_myprinter.getPtype() == 0) {
                    radioButton1.setChecked(true);
                } else if (_myprinter.getPtype() == 1) {
                    radioButton2.setChecked(true);
                } else if (_myprinter.getPtype() == 2) {
                    radioButton3.setChecked(true);
                }
                editTextbluename.setText(_myprinter.getBluename());

                // Page "57", "75" or "80" selects a paper radio button, as PrintFragment saves it.
                // Any other value leaves all three unchecked.
                if (_myprinter.getPage() .equals("57")) {
                    radioButton11.setChecked(true);
                } else if (_myprinter.getPage() .equals("75")) {
                    radioButton22.setChecked(true);
                } else if (_myprinter.getPage() .equals("80")) {
                    ((RadioButton) findViewById(R.id.radioButton33)).setChecked(true);
                }
                // Only pauto equal to 1 turns the switch on; it stays off otherwise from the reset
                // above.
                if (_myprinter.getPauto() == 1) {
                    mySwitch.setChecked(true);
                }



            }



            // With Bluetooth on, the device list opens and its choice returns as
            // RC_CONNECT_DEVICE; otherwise the user is asked to enable Bluetooth.
            Button button =  findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)  {

                    if (mService.isBTopen()) {
                        Intent intent = new Intent(v.getContext(), DeviceActivity.class);
                        startActivityForResult(intent, RC_CONNECT_DEVICE);
                    } else {
                        requestBluetooth();
                    }


                }
            });


            Button button2 =  findViewById(R.id.button2);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    testPrintClicked();
                }
            });


            Button button3 =  findViewById(R.id.button3);
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                }
            });
            // Called last so the MAC address field already holds the stored printer's address when
            // the first connect reads it.
            setupBluetooth();
        }catch (Exception ex)
        {
            System.out.println(ex.getMessage());

        }
    }



    private void setupBluetooth() {
        try {
            String[] perms = {
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN
            };

            // When the permissions are missing, only the request is made and no service is built
            // in this call.
            if (!EasyPermissions.hasPermissions(this, perms)) {
                EasyPermissions.requestPermissions(this, "You need bluetooth permission", RC_BLUETOOTH, perms);
            } else {
                try {

                    // The handler is given this activity as its HandlerInterface, so connection
                    // events arrive in onDeviceConnected and the other callbacks below.
                    mService = new BluetoothService(this, new BluetoothHandler(this));
                    if (isBluetoothEnabled()) {
                        // The address comes from the form, which holds either the stored printer's
                        // address or a device picked in onActivityResult.
                        String mac = editTextMacAddress.getText().toString(); //读取mac地址
                        BluetoothDevice device = mService.getDevByMac(mac);
                        mService.connect(device);

                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reports whether the device's default Bluetooth adapter is switched on.
        return mBluetoothAdapter.isEnabled();
    }

    private void testPrintClicked()  {
        try {

            // An unavailable service ends the test print with no message.
            if (!mService.isAvailable()) {
                return;
            }

            if (isPrinterReady){
                printTestReceipt();
            }else {

                // Builds a new service and connects. connect() only starts the connection, so
                // onDeviceConnected prints the test receipt once it is up.
                requestBluetooth();

                // The new service replaces the old one, so later writes and callbacks go through
                // this instance.
                mService = new BluetoothService(this, new BluetoothHandler(this));
                if (isBluetoothEnabled()) {
                    String mac = editTextMacAddress.getText().toString(); //读取mac地址
                    BluetoothDevice device = mService.getDevByMac(mac);
                    // The flag is set before connect() so the callback cannot arrive before it is
                    // raised.
                    printOnConnect = true;
                    mService.connect(device);

                }
            }
        }
        catch(Exception e)
        {
            // String.valueOf turns a null message into the text "null", so the toast always gets a
            // string.
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
            System.out.println(e.getMessage());
        }
    }

    /**
     * Sends a fixed two-item sample receipt; it returns without printing when no printer record
     * was loaded.
     */
    private void printTestReceipt() throws Exception {
        if (currentPrinter == null) return;

        // Characters per line by paper: "80" gives 42, "75" gives 40, and anything else, such as
        // "57", gives 30.
        int lineWidth;
        if ("80".equals(currentPrinter.getPage())) {
            lineWidth = 42;
        } else if ("75".equals(currentPrinter.getPage())) {
            lineWidth = 40;
        } else {
            lineWidth = 30;
        }
        // The text size is 575 for "80" paper and 410 for every other page value.
        int textSize = "80".equals(currentPrinter.getPage()) ? 575 : 410;

        List<LineItem> testItems = new ArrayList<>();
        // The fixed amounts passed to buildReceipt, 138.0, equal 69 + 69 for these two items at
        // quantity 1.0.
        Product p1 = new Product("สินค้าตัวอย่าง 1", "TEST-1", 69, "", 0, 0, 0, "", "m1");
        Product p2 = new Product("สินค้าตัวอย่าง 2", "TEST-2", 69, "", 0, 0, 0, "", "m1");
        testItems.add(new LineItem(p1, 1.0, 0));
        testItems.add(new LineItem(p2, 1.0, 0));

        // Locale.US keeps the date text the same whatever the device locale is.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String receiptText = ReceiptLayout.buildReceipt(currentShop, "TEST-0001", dateStr,
                testItems, 138.0, 138.0, 0.0, lineWidth);

        // Left alignment is sent before the body so the receipt does not inherit an earlier
        // alignment.
        mService.write(PrinterCommands.ESC_ALIGN_LEFT);
        String pcharset = currentPrinter.getPcharset() == null ? "" : currentPrinter.getPcharset();
        // A charset of "#" prints the receipt as an image drawn from the text; any other value,
        // including the "" used for null, sends the text encoded with that charset.
        if ("#".equals(pcharset)) {
            Bitmap bmp = Utils.drawText(receiptText, textSize, 25);
            // When drawing gives no bitmap, no body is sent, but the closing command below is
            // still written.
            if (bmp != null) mService.write(Utils.decodeBitmap(bmp));
        } else {
            mService.sendMessage(receiptText, pcharset);
        }
        // ESC_ENTER is always written after the body, whichever path printed it.
        mService.write(PrinterCommands.ESC_ENTER);
    }

    /**
     * Does nothing without a service or when Bluetooth is already on; the user's answer returns as
     * RC_ENABLE_BLUETOOTH.
     */
    private void requestBluetooth() {
        if (mService != null) {
            if (!mService.isBTopen()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, RC_ENABLE_BLUETOOTH);
            }
        }
    }

    public void sendMessage(String message, String charsetName) {
        // An empty message sends nothing.
        if (message.length() > 0) {
            byte[] buf = null;
            try {
                buf= message.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name falls back to the platform default encoding rather than
                // failing.
                buf= message.getBytes();
            }
            try {
                mService.write(buf);
                // A three-byte trailer is written after every message.
                byte[] end = {0x0a, 0x0d, 0x00};
                mService.write(end);
                Toast.makeText(this,message+"11",    Toast.LENGTH_SHORT).show();
            } catch(Exception ex) {
                System.out.println(ex.getMessage());
                Toast.makeText(this,ex.getMessage(),    Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A device pick passes the outer test with any result, and enable-Bluetooth only with
        // RESULT_OK. The inner test then requires RESULT_OK and an address.
        if (requestCode == RC_CONNECT_DEVICE || (requestCode == RC_ENABLE_BLUETOOTH && resultCode == RESULT_OK))
            // The enable-bluetooth request returns no device address
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String address = data.getExtras().getString("device_address");
                // The chosen address is kept in the field so that later connects in setupBluetooth
                // and testPrintClicked reuse it.
                editTextMacAddress.setText(address);
                // Connecting here reports back through the same callbacks, so the status and
                // isPrinterReady follow the new device.
                BluetoothDevice device = mService.getDevByMac(address);
                editTextbluename.setText(device.getName());
                mService.connect(device);
            }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onDeviceConnected() {
        // This flag decides whether testPrintClicked prints directly or reconnects first.
        isPrinterReady = true;
        tvStatus.setText("isPrinterReady =true");
        // The flag is cleared before printing so a later reconnect does not print the test receipt
        // again.
        if (printOnConnect) {
            printOnConnect = false;
            try {
                printTestReceipt();
            } catch (Exception e) {
                Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDeviceConnecting() {
        tvStatus.setText("onDeviceConnecting");
    }

    @Override
    public void onDeviceConnectionLost() {
        // After a lost link the next test print reconnects instead of writing to the old
        // connection.
        isPrinterReady = false;
        tvStatus.setText("isPrinterReady ==false");
    }

    @Override
    public void onDeviceUnableToConnect() {
        // Clearing the flag stops a later, unrelated connection from printing the waiting test
        // receipt.
        printOnConnect = false;
        tvStatus.setText("onDeviceUnableToConnect");
    }
}
