/*
 * Shows the change due after a cash payment and, when Done is pressed, commits the current sale on
 * a background worker and then prints a receipt to the printer stored as record 1. The printer's
 * type picks the path: a TCP socket (printIP), the Bluetooth service (print) or a USB device
 * (printUSB). All three build the same receipt: shop header, sale number with a Buddhist-era date,
 * one numbered entry per line item, a summary from ReceiptLayout and a closing line. When the
 * printer charset is "#", text parts are drawn into bitmaps instead of being encoded. Results go
 * back to the main thread through postToMain, which refreshes the sale and report fragments, shows
 * any orphan line-item report and dismisses the dialog. Bluetooth connection events arrive through
 * the BluetoothHandler callbacks, which update a status label.
 */
package com.teldetro.pos.ui.sale;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.DateTimeStrategy;
import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.teldetro.pos.ui.component.UsbDeviceHelper;
import com.teldetro.pos.ui.component.UsbOutputStream;
import com.teldetro.pos.ui.component.Utils;
import com.zj.btsdk.BluetoothService;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as the EasyPermissions callback target and as the BluetoothHandler.HandlerInterface that
 * receives connection events from the BluetoothService built in setupBluetooth.
 */
public class EndPaymentFragmentDialog extends DialogFragment  implements
        EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface{
    /**
     * Request code passed to EasyPermissions when setupBluetooth asks for the Bluetooth
     * permissions.
     */
    public static final int RC_BLUETOOTH = 0;
    /**
     * onActivityResult accepts a result under this code whenever it reports RESULT_OK, and
     * connects to the address it carries.
     */
    public static final int RC_CONNECT_DEVICE = 1;
    /**
     * requestBluetooth starts the system enable-Bluetooth screen with this code, and
     * onActivityResult checks for it together with RESULT_OK.
     */
    public static final int RC_ENABLE_BLUETOOTH = 2;
    /**
     * Both fragments get update() on the main thread after a sale commits, just before the dialog
     * dismisses.
     */
    private UpdatableFragment saleFragment, reportFragment;
    /**
     * The Register singleton fetched in onCreateView. end commits the sale through it, and the
     * error and warning paths ask it for the orphan report. The constructor's register supplies
     * the current sale and total instead.
     */
    private Register regis;

    /**
     * A single worker thread, so commit-and-print runs are executed one after another and never
     * overlap. onDestroy shuts it down.
     */
    private final ExecutorService paymentExecutor = Executors.newSingleThreadExecutor();
    /**
     * Read and written only on the main thread. end sets it before queuing the work, and only the
     * failure path clears it; on success the dialog is dismissed instead.
     */
    private boolean paymentInProgress = false;
    private Button doneButton;

    /**
     * Shared by the PendingIntent that requestPermission fires and the IntentFilter that
     * mUsbReceiver is registered with. The two must match for the permission answer to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private PendingIntent mPermissionIntent;
    /**
     * Assigned in printUSB before any permission request, because mUsbReceiver opens the device
     * through it.
     */
    private UsbManager mUsbManager;
    /**
     * mInterface, mEndPoint and mConnection are filled only by mUsbReceiver, and only when
     * permission is granted for a non-null device.
     */
    private UsbInterface mInterface;
    private UsbEndpoint mEndPoint;
    private UsbDeviceConnection mConnection;
    private static Boolean forceClaim = true;

    private UsbDevice mDevice;
    private Register register;
    /**
     * The Bluetooth service used by print() and printBluetoothTest. The constructor supplies it
     * and setupBluetooth may replace it. When it is null those methods show the no-device toast.
     */
    private BluetoothService mService = null;
    private TextView tvStatus;
    /**
     * Set true by onDeviceConnected and false by onDeviceConnectionLost.
     */
    private boolean isPrinterReady = false;
    private TextView chg;
    /**
     * The cash received and the change returned. print() reads these fields for the summary;
     * printIP and printUSB receive the same values as parameters from end.
     */
    private double received =0.0,returned=0.0;
    EditText ed_txt;

    /**
     * Listens for the USB permission answer, once: it unregisters itself and wakes printUSB, which
     * waits for the answer. On a grant it opens interface 0 and endpoint 0 of the device. printUSB
     * does not use these fields; it writes through UsbOutputStream.
     */
    final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action))
            {
                context.unregisterReceiver(this);
                // Locks on this receiver instance, not on the dialog; printUSB waits on it.
                synchronized (this)
                {
                    // EXTRA_PERMISSION_GRANTED defaults to false, so an intent without that extra
                    // is handled as a denial.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        if(device != null)
                        {
                            mInterface = device.getInterface(0);
                            mEndPoint = mInterface.getEndpoint(0);
                            mConnection = mUsbManager.openDevice(device);

                        }
                    }
                    else
                    {
                        Toast.makeText(context, "PERMISSION DENIED FOR THIS DEVICE", Toast.LENGTH_SHORT).show();
                    }
                    // Reached on both the grant and the denial path, so the printUSB worker
                    // waiting on this receiver resumes either way.
                    notifyAll();
                }
            }
        }
    };

    /**
     * Keeps the collaborators and the cash amounts for the receipt. The change text shown in the
     * dialog comes from the fragment arguments, not from these parameters.
     */
    public EndPaymentFragmentDialog(UpdatableFragment _saleFragment, UpdatableFragment _reportFragment,BluetoothService _mService,Register _register ,double _received,double _returned) {
        this.saleFragment = _saleFragment;
        this.reportFragment = _reportFragment;
        this.mService = _mService;
        this.register = _register;
        this.received = _received;
        this.returned = _returned;
    }

    /**
     * Needs arguments holding an "edttext" string, which becomes the change text; getArguments()
     * is dereferenced directly, so it must not be null. The Done button wired here is the only
     * caller of end().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog()
                .setTitle("เงินทอน");
        // A failure to get the Register is only printed and regis stays null. The endSale call in
        // end then throws inside its try, so the user sees the error dialog.
        try {
            regis = Register.getInstance();
        } catch (NoDaoSetException e) {
            e.printStackTrace();
        }
        View v = inflater.inflate(R.layout.dialog_paymentsuccession, container, false);
        String strtext = getArguments().getString("edttext");
        this.chg = v.findViewById(R.id.changeTxt);
        this.chg.setText(strtext);
        this.tvStatus=v.findViewById(R.id.tvStatus);
        doneButton = v.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end();
            }
        });
        return v;
    }

    /**
     * Needs BLUETOOTH and BLUETOOTH_ADMIN. When either is missing it requests them and returns
     * without creating a service, and the empty onPermissionsGranted does not resume setup after a
     * grant.
     */
    private void setupBluetooth() {

        try {
            String[] params = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
            if (!EasyPermissions.hasPermissions(getActivity().getBaseContext(), params)) {
                EasyPermissions.requestPermissions(this,
                        "You need bluetooth permission",
                        RC_BLUETOOTH, params);
                return;
            }
            // Initialize the BluetoothService to perform bluetooth connections
            mService = new BluetoothService(getActivity().getBaseContext(), new BluetoothHandler(this));
            // The new service reports through a BluetoothHandler wrapping this dialog, so its
            // events reach the onDevice callbacks. With the adapter off the service is still
            // created but no connection is tried; otherwise it connects straight to the device
            // with the fixed address below.
            if (isBluetoothEnabled()) {
                String address = "02:00:00:00:00:01";
                BluetoothDevice mDevice = mService.getDevByMac(address);
                mService.connect(mDevice);
            }
        } catch (Exception ex) {
            // Any failure, such as a missing adapter, is only printed to standard output.
            System.out.println(ex.getMessage());
        }
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and this call then throws;
     * setupBluetooth's catch absorbs that.
     */
    public boolean isBluetoothEnabled() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /*
     * On click button
     */
    private void printBluetoothTest() {
        // Sends a fixed three-line sample left-aligned, followed by ESC_ENTER. Any exception shows
        // its message in a toast, and a null service shows the no-device toast.
        try {
            if (mService != null) {
                mService.write(PrinterCommands.ESC_ALIGN_LEFT); //เว้นว่างด้านซ้าย

                String sMessage = "        " + "test111" + "\n";
                sMessage += "    " + "5685" + "\n";
                sMessage += "    " + "5241";

                mService.sendMessage(sMessage, "");
                mService.write(PrinterCommands.ESC_ENTER);//น้ำกระดาษ
            }else{
                showNoDevice();
            }

        } catch (Exception ex) {
            Toast.makeText(getActivity().getBaseContext(), String.valueOf(ex.getMessage()  + ""), Toast.LENGTH_SHORT).show();
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Opens the system enable-Bluetooth screen only when a service exists and reports Bluetooth
     * closed. The user's answer comes back to onActivityResult under RC_ENABLE_BLUETOOTH.
     */
    private void requestBluetooth() {
        if (mService != null && !mService.isBTopen()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, RC_ENABLE_BLUETOOTH);
        }
    }

    /*
     * Print a message
     */
    public void sendMessage(String message, String charset) {
        // An empty message sends nothing. Otherwise the text is encoded in the named charset, or
        // in the platform default if that charset is unsupported. It is written to mService and
        // followed by a fixed three-byte tail. A write failure is printed and shown in a toast.
        byte[] send;
        if (message.length() > 0) {
            try {
                send = message.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                send = message.getBytes();
            }
            try {
                mService.write(send);
                byte[] tail = new byte[]{0x0A, 0x0D, 0x00};
                mService.write(tail);
                Toast.makeText(getActivity().getBaseContext(), message + "11", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                Toast.makeText(getActivity().getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Neither permission result triggers any work, so nothing here continues setupBluetooth after
     * a grant.
     */
    @Override
    public void onPermissionsGranted(int i, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {

    }
    /**
     * Only the connected and lost callbacks change isPrinterReady. Connecting and
     * unable-to-connect just show their state in tvStatus.
     */
    @Override
    public void onDeviceConnected() {
        isPrinterReady = true;
        tvStatus.setText("isPrinterReady =true");
    }

    @Override
    public void onDeviceConnecting() {
        tvStatus.setText("onDeviceConnecting");
    }

    @Override
    public void onDeviceConnectionLost() {
        isPrinterReady = false;
        tvStatus.setText("isPrinterReady ==false");
    }

    @Override
    public void onDeviceUnableToConnect() {
        tvStatus.setText("onDeviceUnableToConnect");
    }

    /*
     * Listen for the response of the resulting activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Connects when a device picker returns RESULT_OK, or when the enable-Bluetooth screen
        // returns RESULT_OK. In both cases the address is read from the EXTRA_DEVICE_ADDRESS extra
        // of the returned intent and resolved through mService.
        if (requestCode == RC_CONNECT_DEVICE || (requestCode == RC_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK)) {
            if (resultCode == Activity.RESULT_OK) {
                String address = data.getExtras()
                        .getString(DeviceActivity.EXTRA_DEVICE_ADDRESS);
                BluetoothDevice mDevice = mService.getDevByMac(address);
                mService.connect(mDevice);
            }
        }
    }

    /**
     * Parses the yyyy-MM-dd prefix of a date-time string, since DateFormat.parse ignores trailing
     * text. It prints day/MM/year with 543 added to the year, then appends what followed the first
     * space. Calendar.MONTH runs 0 to 11 and indexes Months to give a two-digit month; the day is
     * not padded. For example, year 2000 prints as 2543. If parsing fails all three numbers stay
     * 0, giving 0/01/543 plus the time. Input without a space ends with a trailing space.
     */
    public static String datetimeThai(String strDate) {
        String[] Months = { "01", "02", "03", "04", "05", "06",
                "07", "08", "09", "10", "11", "12" };

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String[] arr = strDate.split(" ");
        String _time = "";
        if(arr.length>1){
            _time = arr[1];
        }
        int year=0,month=0,day=0;
        try{
            Date date = df.parse(strDate);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DATE);

        }catch(ParseException e) {
            e.printStackTrace();
        }
        // Buddhist calendar year
        return String.format("%s/%s/%s %s", Integer.valueOf(day), Months[month], Integer.valueOf(year + 543),
                _time);
    }
    /**
     * Builds the Bluetooth receipt. It loads printer and shop record 1, stops unless the printer's
     * pauto is 1, and shows the no-device toast when mService is null. Any exception after that
     * aborts the rest after printing its message, so part of a receipt may already have gone out.
     * This path ends with ESC_ENTER and sends no cut command.
     */
    private void print(){
        Printer _myprinter = null;
        try {
            Database database = new AndroidDatabase(getActivity());
            SaleDao saleDao = new SaleDaoAndroid(database);
            _myprinter = saleDao.getPrinterById(1);
            Shop _myshop = saleDao.getShopById(1);

            // A missing printer record makes this line throw, which the outer catch turns into no
            // receipt at all.
            if(_myprinter.getPauto()!=1){
                return;
            }
            if(mService == null){
                showNoDevice();
                return;
            }
            String _no;
            DecimalFormat dform = new DecimalFormat("#,##0.00");
            DecimalFormat dform2 = new DecimalFormat("#,##0.###");
            int morepage=0;

            String mainspread = "";
            String spread = "";
            int charonline=0;
            if(_myprinter.getPage().equals("57")){
                if(_myprinter.getPcharset().toString().equals("#")){
                    morepage = 23;
                }else{
                    morepage = 28;
                }
                mainspread = "_______________________________";
                spread  = "-------------------------------";
                charonline = 30;
            }else if(_myprinter.getPage().equals("75")){
                if(_myprinter.getPcharset().toString().equals("#")){
                    morepage = 33;
                }else{
                    morepage = 45;
                }
                mainspread = "_____________________________________________";
                spread  = "---------------------------------------------";
                charonline = 40;
            }else if(_myprinter.getPage().equals("80")){
                if(_myprinter.getPcharset().toString().equals("#")){
                    morepage = 45;
                }else{
                    morepage = 50;
                }
                mainspread = "__________________________________________________";
                spread = "--------------------------------------------------";
                charonline = 42;
            }

            String shopname = "";
            String shopaddr = "";
            String shophone = "";
            // A null shop, or a null name, address or phone, falls back to an empty string.
            // buildShopHeader still receives the shop object itself.
            if (_myshop != null && _myshop.getSname() !=null) {
                shopname = _myshop.getSname();
            }
            if (_myshop !=null && _myshop.getSaddr() !=null){
                shopaddr = _myshop.getSaddr();
            }
            if (_myshop !=null && _myshop.getSphone() !=null){
                shophone = _myshop.getSphone();
            }

            mService.write(PrinterCommands.ESC_ALIGN_CENTER);

            // In "#" mode the header is drawn into a bitmap 350 wide and sent as the bytes from
            // Utils.decodeBitmap; a null bitmap skips the header. In other modes the header text
            // goes out in the printer's charset.
            if(_myprinter.getPcharset().toString().equals("#")) {
                String str = ReceiptLayout.buildShopHeader(_myshop);
                Bitmap bmp = Utils.drawTextCenter(str, 350, 25);
                if(bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                    mService.write(command);
                }
            } else {
                String str = ReceiptLayout.buildShopHeader(_myshop);
                mService.sendMessage(str, _myprinter.getPcharset());
            }


            mService.write(PrinterCommands.ESC_ALIGN_LEFT);//เว้นว่างด้านซ้าย
            _no = "";
            // Page 57 gets no leading space before "No.". The sale id and end time come from the
            // constructor's register.
            if(_myprinter.getPage().equals("57")){
                _no = "No."+register.getCurrentSale().getId()+"\n";
            }else{
                _no = " No."+register.getCurrentSale().getId()+"\n";
            }
            _no = _no + " Date : "+datetimeThai(register.getCurrentSale().getEndTime())+" ";
            // In "#" mode this line is sent with an empty charset name rather than the printer's.
            if(_myprinter.getPcharset().toString().equals("#")) {
                mService.sendMessage(_no, "");
            }else{
                mService.sendMessage(_no, _myprinter.getPcharset());
            }

            List<LineItem> list = register.getCurrentSale().getAllLineItem();
            int i=0;
            String line = "";
            // In "#" mode the plain-text parts, namely the rules and the amount lines, are sent in
            // gb18030. Only the header, item names, summary and closing line become bitmaps.
            if(_myprinter.getPcharset().toString().equals("#")) {
                for (i = 0; i < morepage+10; i++) {
                    if (i == morepage+10-1) {
                        line = line + "-\n";
                    } else {
                        line = line +  "-";
                    }
                }
                mService.sendMessage(mainspread+ "\n","gb18030");
            }else{
                for (i = 0; i < morepage+3; i++) {
                    if (i == morepage+3-1) {
                        line = line + "-\n";
                    } else {
                        line = line +  "-";
                    }
                }
                mService.sendMessage(mainspread+ "\n",_myprinter.getPcharset());
            }

            // Items are numbered from 1, as "1." followed by the product name. The spread rule
            // goes after every item except the last: with three items, after items 1 and 2.
            i = 1;
            for (LineItem l : list) {
                // A failing line item is logged and skipped; the rest of the receipt still prints.
                try {
                    String products= "";
                    String text = "";

                    if(i == 1) {
                        if (_myprinter.getPage().equals("57")) {
                            products = i + "." + l.getProductName();
                        }else{
                            products = i + "." + l.getProductName();
                        }
                    }else{
                        if (_myprinter.getPage().equals("57")) {
                            products = i + "." + l.getProductName();
                        }else{
                            products = i + "." + l.getProductName();
                        }
                    }
                    String price = dform.format(new BigDecimal(l.getTotalPriceAtSale()));
                    String line2 = " "+dform2.format(new BigDecimal(l.getQuantity()))+" x "+dform.format(new BigDecimal(l.getPriceAtSale()));
                    if(_myprinter.getPcharset().toString().equals("#")) {
                        // In "#" mode item names are drawn 370 wide and sent centre-aligned; the
                        // amount line then goes out right-aligned as text.
                        Bitmap bmp = Utils.drawText(products, 370, 25);
                        if(bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                            mService.write(command);
                        }
                        text = Utils.fixMenu(line2, price, ' ', charonline);
                        mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        mService.sendMessage(text, "gb18030");
                        if(i != list.size()) {
                            mService.sendMessage(spread,"gb18030");
                        }
                    }else{
                        mService.sendMessage(products, _myprinter.getPcharset());
                        text = Utils.fixMenu(line2,price,' ',charonline);
                        mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        mService.sendMessage(text,  _myprinter.getPcharset());

                        if(i != list.size()) {
                            mService.write(PrinterCommands.ESC_ALIGN_LEFT);

                            mService.sendMessage(spread,  _myprinter.getPcharset());
                        }
                    }
                    // Every item ends by restoring left alignment for what follows.
                    mService.write(PrinterCommands.ESC_ALIGN_LEFT);
                } catch (Exception itemEx) {
                    System.out.println(itemEx.getMessage());
                }
                i++;
            }

            String line4 = "";
            if(_myprinter.getPcharset().toString().equals("#")) {
                // "#" mode widens morepage by 5 before the summary, and the summary width is
                // morepage + 3. That gives 31 on page 57 in either mode (23+5+3 or 28+3), 41
                // against 48 on page 75, and 53 in both modes on page 80.
                morepage = morepage + 5;
                for (i = 0; i < morepage+10; i++) {
                    if (i == morepage+10-1) {
                        line4 = line4 + "-\n";
                    } else {
                        line4 = line4 + "-";
                    }
                }
                mService.sendMessage(mainspread, "gb18030");
            }else{
                for (i = 0; i < morepage+3; i++) {
                    if (i == morepage+3-1) {
                        line4 = line4 + "-\n";
                    } else {
                        line4 = line4 + "-";
                    }
                }
                mService.sendMessage(mainspread,  _myprinter.getPcharset());
            }

            mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
            // buildSummary receives the register total, the received and returned fields, the
            // payment label "CASH" and the width computed above.
            String str = ReceiptLayout.buildSummary(register.getTotal(), this.received, this.returned, "CASH", morepage + 3);
            if(_myprinter.getPcharset().toString().equals("#")) {
                // The summary bitmap is drawn 350 wide and right-aligned; the closing line below
                // is drawn 330 wide and centred.
                Bitmap bmp = Utils.drawTextRight(str, 350, 25);
                if(bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    mService.write(command);
                }
            } else {
                mService.sendMessage(str, _myprinter.getPcharset());
            }

            mService.write(PrinterCommands.ESC_ALIGN_CENTER);

            String thankYouLine = "ขอบคุณที่มาอุดหนุน\n";
            if(_myprinter.getPcharset().toString().equals("#")) {
                Bitmap bmp = Utils.drawTextCenter(thankYouLine, 330, 25);
                if(bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                    mService.write(command);
                }
            }else{
                mService.sendMessage(thankYouLine, _myprinter.getPcharset());
            }
            mService.write(PrinterCommands.ESC_ENTER);


        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Builds the network receipt with the same layout as print(). Bytes go through a
     * DataOutputStream on a TCP socket to the host stored in the printer's getMacaddress field,
     * port 9100, and text is encoded here with String.getBytes. The receipt ends with ESC_ENTER
     * and FEED_PAPER_AND_CUT. The finally block hands the socket to Utils.closePrinter whether
     * printing finished or failed.
     */
    private void printIP(double received,double returned){
        Printer _myprinter = null;
        Socket sock = null;
        try {
            FragmentActivity activity = getActivity();
            Database database = new AndroidDatabase(activity);
            SaleDao saleDao = new SaleDaoAndroid(database);
            _myprinter = saleDao.getPrinterById(1);
            Shop _myshop = saleDao.getShopById(1);

            if(_myprinter.getPauto()!=1){
                return;
            }

            // Replaces the calling thread's StrictMode policy with one that permits everything, so
            // the blocking socket calls below are not flagged. The policy stays on the payment
            // worker thread afterwards.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String macaddress = _myprinter.getMacaddress();
            // Blocks until the connection succeeds or fails. A failure lands in the outer catch
            // and nothing prints.
            sock = new Socket(macaddress,9100);         // IP and Port of printer
            OutputStream outputStream = sock.getOutputStream();
            DataOutputStream outToServer = new DataOutputStream(outputStream);

            String _no;
            DecimalFormat dform = new DecimalFormat("#,##0.00");
            DecimalFormat dform2 = new DecimalFormat("#,##0.###");
            int morepage=0;

            String mainspread = "";
            String spread = "";
            int drawtextwidth=0;
            int drawtextwidthfoot=0;
            int charonline=0;
            // Network and USB share this width table. Here page 75 uses morepage 38 or 45 and
            // charonline 48. drawtextwidth sizes item-name bitmaps; drawtextwidthfoot sizes the
            // header, summary and closing bitmaps.
            if(_myprinter.getPage().equals("57")){
                if(_myprinter.getPcharset().toString().equals("#")){
                    morepage = 23;
                }else{
                    morepage = 28;
                }
                mainspread = "_______________________________";
                spread  = "-------------------------------";
                drawtextwidth = 410;
                drawtextwidthfoot = 226;
                charonline = 30;
            }else if(_myprinter.getPage().equals("75")){
                if(_myprinter.getPcharset().toString().equals("#")){
                    morepage = 38;
                }else{
                    morepage = 45;
                }
                mainspread = "_____________________________________________";
                spread  = "---------------------------------------------";
                drawtextwidth = 540;
                drawtextwidthfoot = 460;
                charonline = 48;
            }else if(_myprinter.getPage().equals("80")){
                if(_myprinter.getPcharset().toString().equals("#")){
                    morepage = 45;
                }else{
                    morepage = 50;
                }
                mainspread = "__________________________________________________";
                spread = "--------------------------------------------------";
                drawtextwidth = 575;
                drawtextwidthfoot = 491;
                charonline = 42;
            }

            String shopname = "";
            String shopaddr = "";
            String shophone = "";
            if (_myshop != null && _myshop.getSname() !=null) {
                shopname = _myshop.getSname();
            }
            if (_myshop !=null && _myshop.getSaddr() !=null){
                shopaddr = _myshop.getSaddr();
            }
            if (_myshop !=null && _myshop.getSphone() !=null){
                shophone = _myshop.getSphone();
            }

            outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);

            if(_myprinter.getPcharset().toString().equals("#")) {
                String str = ReceiptLayout.buildShopHeader(_myshop);
                Bitmap bmp = Utils.drawTextCenter(str, drawtextwidthfoot, 25);
                if(bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                    outToServer.write(command);
                }
            } else {
                String str = ReceiptLayout.buildShopHeader(_myshop);
                outToServer.write(str.getBytes(_myprinter.getPcharset()));
            }

            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);//เว้นว่างด้านซ้าย
            _no = "";
            if(_myprinter.getPage().equals("57")){
                _no = "No."+register.getCurrentSale().getId()+"\n";
            }else{
                _no = " No."+register.getCurrentSale().getId()+"\n";
            }
            _no = _no + " Date : "+datetimeThai(register.getCurrentSale().getEndTime())+"\n";
            if(_myprinter.getPcharset().toString().equals("#")) {
                // In "#" mode the number-and-date line is encoded with the platform default
                // charset.
                outToServer.write(_no.getBytes());
            }else{
                outToServer.write(_no.getBytes(_myprinter.getPcharset()));
            }

            List<LineItem> list = register.getCurrentSale().getAllLineItem();
            int i=0;
            String line = "";
            if(_myprinter.getPcharset().toString().equals("#")) {
                for (i = 0; i < morepage + 7; i++) {
                    if (i == morepage + 7 - 1) {
                        line = line + "-";
                    } else {
                        line = line + "-";
                    }
                }
                outToServer.write((mainspread+ "\n").getBytes("gb18030"));
            }else{
                for (i = 0; i < morepage + 3; i++) {
                    if (i == morepage + 3 - 1) {
                        line = line + "-\n";
                    } else {
                        line = line + "-";
                    }
                }
                outToServer.write((mainspread+ "\n").getBytes(_myprinter.getPcharset()));
            }

            i = 1;
            for (LineItem l : list) {
                // A failing line item is logged and skipped; the rest of the receipt still prints.
                try {
                    String products= "";
                    String text = "";

                    if(i == 1) {
                        if (_myprinter.getPage().equals("57")) {
                            products = i + "." + l.getProductName();
                        }else{
                            products = i + "." + l.getProductName();
                        }
                    }else{
                        if (_myprinter.getPage().equals("57")) {
                            products = i + "." + l.getProductName();
                        }else{
                            products = i + "." + l.getProductName();
                        }
                    }
                    String price = dform.format(new BigDecimal(l.getTotalPriceAtSale()));
                    // The item name gets a trailing newline before it is drawn or encoded.
                    products = products+"\n";
                    String line2 = " "+dform2.format(new BigDecimal(l.getQuantity()))+" x "+dform.format(new BigDecimal(l.getPriceAtSale()));
                    if(_myprinter.getPcharset().toString().equals("#")) {
                        // In "#" mode item names are bitmaps drawtextwidth wide, such as 410 on
                        // page 57, while amounts and rules stay gb18030 text.
                        Bitmap bmp = Utils.drawText(products, drawtextwidth, 25);
                        if(bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                            outToServer.write(command);
                        }
                        text = Utils.fixMenu(line2,price,' ',charonline);
                        outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        outToServer.write(text.getBytes("gb18030"));

                        if(i != list.size()) {
                            outToServer.write(spread.getBytes("gb18030"));
                        }
                    }else{
                        // Text mode writes the name left-aligned and the amount line without
                        // changing alignment. Rules between items carry their own newline.
                        outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                        outToServer.write(products.getBytes(_myprinter.getPcharset()));
                        text = Utils.fixMenu(line2,price,' ',charonline);
                        outToServer.write(text.getBytes(_myprinter.getPcharset()));

                        if(i != list.size()) {
                            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                            outToServer.write((spread+ "\n").getBytes(_myprinter.getPcharset()));
                        }
                    }
                    outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                } catch (Exception itemEx) {
                    System.out.println(itemEx.getMessage());
                }
                i++;
            }

            String line4 = "";
            if(_myprinter.getPcharset().toString().equals("#")) {
                for (i = 0; i < morepage + 7; i++) {
                    if (i == morepage + 7 - 1) {
                        line4 = line4 + "-\n";
                    } else {
                        line4 = line4 + "-";
                    }
                }
                outToServer.write(mainspread.getBytes("gb18030"));
            }else{
                for (i = 0; i < morepage + 3; i++) {
                    if (i == morepage + 3 - 1) {
                        line4 = line4 + "-\n";
                    } else {
                        line4 = line4 + "-";
                    }
                }
                outToServer.write((mainspread+ "\n").getBytes(_myprinter.getPcharset()));
            }

            outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
            // The summary width here is morepage + 3 with no extra 5 in "#" mode, so page 57 gives
            // 26 for "#" and 31 otherwise.
            String str = ReceiptLayout.buildSummary(register.getTotal(), received, returned, "CASH", morepage + 3);
            if(_myprinter.getPcharset().toString().equals("#")) {
                Bitmap bmp = Utils.drawTextRight(str, drawtextwidthfoot, 25);
                if(bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    outToServer.write(command);
                }
            } else {
                outToServer.write(str.getBytes(_myprinter.getPcharset()));
            }

            outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);

            String thankYouLine = "ขอบคุณที่มาอุดหนุน\n";
            if(_myprinter.getPcharset().toString().equals("#")) {
                Bitmap bmp = Utils.drawTextCenter(thankYouLine, drawtextwidthfoot, 25);
                if(bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                    outToServer.write(command);
                }
            }else{
                outToServer.write(thankYouLine.getBytes(_myprinter.getPcharset()));
            }

            outToServer.write(PrinterCommands.ESC_ENTER);
            outToServer.write(PrinterCommands.FEED_PAPER_AND_CUT);

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            // Closing the socket closes its stream too, after the receipt or a failure.
            Utils.closePrinter(sock);
        }
    }

    /**
     * Builds the USB receipt. It loads printer and shop record 1, stops unless pauto is 1 or when
     * the system has no USB service, and finds the attached printer whose serial number equals the
     * printer's getMacaddress value. It asks for permission if needed, then writes the same layout
     * as printIP through a UsbOutputStream. Utils.closePrinter gets the stream in finally, whether
     * printing finished or failed.
     */
    private void printUSB(double received,double returned){
        Printer _myprinter = null;
        UsbDevice _mUsbDevice = null;
        OutputStream outToServer = null;
        try {
            FragmentActivity activity = getActivity();
            Database database = new AndroidDatabase(activity);
            SaleDao saleDao = new SaleDaoAndroid(database);
            _myprinter = saleDao.getPrinterById(1);
            Shop _myshop = saleDao.getShopById(1);

            if(_myprinter.getPauto()!=1){
                return;
            }

            // Stored in the field rather than a local because mUsbReceiver opens the device
            // through it.
            mUsbManager = (UsbManager)getContext().getSystemService(Context.USB_SERVICE);
            if(mUsbManager == null)
            {
                Log.w("MyApp", "USB Not supported");
                return;
            }

            Collection<UsbDevice> list = mUsbManager.getDeviceList().values();
            if(list.size() >0)
            {
                for(UsbDevice dev : list)
                {
                    int cls = dev.getDeviceClass();
                    // Devices with class 0 declare their class per interface; treat them as printers
                    // when a printer interface is found.
                    if(cls == UsbConstants.USB_CLASS_PER_INTERFACE && UsbDeviceHelper.findPrinterInterface(dev) != null)
                    {
                        // Promoting the class here lets the single check below match both
                        // printer-class devices and per-interface devices that expose a printer
                        // interface.
                        cls = UsbConstants.USB_CLASS_PRINTER;
                    }
                    // A device is kept only when its serial equals the stored value. If several
                    // match, the last one in the device map's iteration order wins.
                    if(cls == UsbConstants.USB_CLASS_PRINTER && _myprinter.getMacaddress().equals(dev.getSerialNumber()))
                    {
                        _mUsbDevice = dev;
                    }
                }
            }
            // requestPermission returns at once and the answer arrives later through mUsbReceiver.
            // A printer not yet allowed is asked for first, and this worker waits for the answer
            // before the output stream below is created.
            if(_mUsbDevice != null && !mUsbManager.hasPermission(_mUsbDevice))
            {
                // Request code 0 and flags 0 give a plain broadcast PendingIntent. The receiver is
                // registered before requestPermission is called, so it is already listening when
                // the answer is sent.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                getContext().registerReceiver(mUsbReceiver, filter);
                // The worker holds the receiver's monitor from the request until wait() releases
                // it. onReceive synchronizes on the same object, so its notifyAll cannot run
                // before the wait has started and be lost. wait() has no timeout, so this thread
                // blocks until the broadcast arrives.
                synchronized (mUsbReceiver)
                {
                    mUsbManager.requestPermission(_mUsbDevice, permissionIntent);
                    mUsbReceiver.wait();
                }
            }
            // Reached after a grant, after a denial, or when no matching device was found, in
            // which case _mUsbDevice is null.
            outToServer = new UsbOutputStream(mUsbManager,_mUsbDevice);

            String _no;
            DecimalFormat dform = new DecimalFormat("#,##0.00");
            DecimalFormat dform2 = new DecimalFormat("#,##0.###");
            int morepage=0;

            String mainspread = "";
            String spread = "";
            int drawtextwidth=0;
            int drawtextwidthfoot=0;
            int charonline=0;
            if(_myprinter.getPage().equals("57")){
                if(_myprinter.getPcharset().toString().equals("#")){
                    morepage = 23;
                }else{
                    morepage = 28;
                }
                mainspread = "_______________________________";
                spread  = "-------------------------------";
                drawtextwidth = 410;
                drawtextwidthfoot = 226;
                charonline = 30;
            }else if(_myprinter.getPage().equals("75")){
                if(_myprinter.getPcharset().toString().equals("#")){
                    morepage = 38;
                }else{
                    morepage = 45;
                }
                mainspread = "______________________________________________";
                spread  = "----------------------------------------------";
                drawtextwidth = 540;
                drawtextwidthfoot = 460;
                charonline = 48;
            }else if(_myprinter.getPage().equals("80")){
                if(_myprinter.getPcharset().toString().equals("#")){
                    morepage = 45;
                }else{
                    morepage = 50;
                }
                mainspread = "__________________________________________________";
                spread = "--------------------------------------------------";
                drawtextwidth = 575;
                drawtextwidthfoot = 491;
                charonline = 42;
            }

            String shopname = "";
            String shopaddr = "";
            String shophone = "";
            if (_myshop != null && _myshop.getSname() !=null) {
                shopname = _myshop.getSname();
            }
            if (_myshop !=null && _myshop.getSaddr() !=null){
                shopaddr = _myshop.getSaddr();
            }
            if (_myshop !=null && _myshop.getSphone() !=null){
                shophone = _myshop.getSphone();
            }

            outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);

            if(_myprinter.getPcharset().toString().equals("#")) {
                String str = ReceiptLayout.buildShopHeader(_myshop);
                Bitmap bmp = Utils.drawTextCenter(str, drawtextwidthfoot, 25);
                if(bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                    outToServer.write(command);
                }
            } else {
                String str = ReceiptLayout.buildShopHeader(_myshop);
                outToServer.write(str.getBytes(_myprinter.getPcharset()));
            }

            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);//เว้นว่างด้านซ้าย
            _no = "";
            if(_myprinter.getPage().equals("57")){
                _no = "No."+register.getCurrentSale().getId()+"\n";
            }else{
                _no = " No."+register.getCurrentSale().getId()+"\n";
            }
            _no = _no + " Date : "+datetimeThai(register.getCurrentSale().getEndTime())+"\n";
            if(_myprinter.getPcharset().toString().equals("#")) {
                outToServer.write(_no.getBytes());
            }else{
                outToServer.write(_no.getBytes(_myprinter.getPcharset()));
            }

            List<LineItem> list2 = register.getCurrentSale().getAllLineItem();
            int i=0;
            String line = "";
            if(_myprinter.getPcharset().toString().equals("#")) {
                for (i = 0; i < morepage + 7; i++) {
                    if (i == morepage + 7 - 1) {
                        line = line + "-";
                    } else {
                        line = line + "-";
                    }
                }
                outToServer.write((mainspread+ "\n").getBytes("gb18030"));
            }else{
                for (i = 0; i < morepage+3; i++) {
                    if (i == morepage+3-1) {
                        line = line + "-\n";
                    } else {
                        line = line + "-";
                    }
                }
                outToServer.write((mainspread+ "\n").getBytes(_myprinter.getPcharset()));
            }

            i = 1;
            for (LineItem l : list2) {
                // A failing line item is logged and skipped; the rest of the receipt still prints.
                try {
                    String products= "";
                    String text = "";

                    if(i == 1) {
                        if (_myprinter.getPage().equals("57")) {
                            products = i + "." + l.getProductName();
                        }else{
                            products = i + "." + l.getProductName();
                        }
                    }else{
                        if (_myprinter.getPage().equals("57")) {
                            products = i + "." + l.getProductName();
                        }else{
                            products = i + "." + l.getProductName();
                        }
                    }
                    String price = dform.format(new BigDecimal(l.getTotalPriceAtSale()));
                    products = products+"\n";
                    String line2 = " "+dform2.format(new BigDecimal(l.getQuantity()))+" x "+dform.format(new BigDecimal(l.getPriceAtSale()));
                    if(_myprinter.getPcharset().toString().equals("#")) {
                        Bitmap bmp = Utils.drawText(products, drawtextwidth, 25);
                        if(bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                            outToServer.write(command);
                        }
                        text = Utils.fixMenu(line2,price,' ',charonline);
                        outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        outToServer.write(text.getBytes("gb18030"));

                        if(i != list2.size()) {
                            outToServer.write(spread.getBytes("gb18030"));
                        }
                    }else{
                        outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                        outToServer.write(products.getBytes(_myprinter.getPcharset()));
                        text = Utils.fixMenu(line2,price,' ',charonline);
                        outToServer.write(text.getBytes(_myprinter.getPcharset()));
                        outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);

                        if(i != list2.size()) {
                            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                            outToServer.write((spread+ "\n").getBytes(_myprinter.getPcharset()));
                        }
                    }
                    outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                } catch (Exception itemEx) {
                    System.out.println(itemEx.getMessage());
                }
                i++;
            }

            String line4 = "";
            if(_myprinter.getPcharset().toString().equals("#")) {
                for (i = 0; i < morepage + 7; i++) {
                    if (i == morepage + 7 - 1) {
                        line4 = line4 + "-\n";
                    } else {
                        line4 = line4 + "-";
                    }
                }
                // Both modes set left alignment before the closing rule. Text mode also sets right
                // alignment again just before writing the summary.
                outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                outToServer.write(mainspread.getBytes("gb18030"));
            }else{
                for (i = 0; i < morepage + 3; i++) {
                    if (i == morepage + 3 - 1) {
                        line4 = line4 + "-\n";
                    } else {
                        line4 = line4 + "-";
                    }
                }
                outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                outToServer.write((mainspread+ "\n").getBytes(_myprinter.getPcharset()));
            }

            outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
            String str = ReceiptLayout.buildSummary(register.getTotal(), received, returned, "CASH", morepage + 3);
            if(_myprinter.getPcharset().toString().equals("#")) {
                Bitmap bmp = Utils.drawTextRight(str, drawtextwidthfoot, 25);
                if(bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    outToServer.write(command);
                }
            } else {
                outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                outToServer.write(str.getBytes(_myprinter.getPcharset()));
            }

            outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);

            String thankYouLine = "ขอบคุณที่มาอุดหนุน\n";
            if(_myprinter.getPcharset().toString().equals("#")) {
                Bitmap bmp = Utils.drawTextCenter(thankYouLine, drawtextwidthfoot, 25);
                if(bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                    outToServer.write(command);
                }
            }else{
                outToServer.write(thankYouLine.getBytes(_myprinter.getPcharset()));
            }

            outToServer.write(PrinterCommands.ESC_ENTER);
            outToServer.write(PrinterCommands.FEED_PAPER_AND_CUT);

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            // Closing releases the printer after the receipt or a failure.
            Utils.closePrinter(outToServer);
        }
    }

    /**
     * Runs on the main thread from the Done button. The flag and the disabled button stop a second
     * tap from queuing another commit. The worker marks the current sale as CASH and commits it
     * through regis.endSale with the current time. It then prints by printer type: 0 is network, 1
     * is Bluetooth, 2 is USB. Any other type, or a pauto other than 1, prints nothing.
     */
    private void end() {
        if (paymentInProgress) {
            return;
        }
        paymentInProgress = true;
        if (doneButton != null) {
            doneButton.setEnabled(false);
        }

        // Keep sale commit and receipt printing off the UI thread.
        paymentExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("PAYMENT_FLOW", "7 before save sale");

                    register.getCurrentSale().setPayment("CASH");
                    // The returned id is used only in the log lines.
                    int committedSaleId = regis.endSale(DateTimeStrategy.getCurrentTime());
                    Log.d("PAYMENT_FLOW", "8 after commit sale_id=" + committedSaleId);

                    try {
                        Database database = new AndroidDatabase(getActivity());
                        Printer _myprinter = new SaleDaoAndroid(database).getPrinterById(1);
                        if (_myprinter != null && _myprinter.getPauto() == 1) {
                            Log.d("PAYMENT_FLOW", "9 before print");
                            // ptype selects the transport. Each print method reloads the printer
                            // record and checks pauto again.
                            if (_myprinter.getPtype() == 0) {
                                printIP(received, returned);
                            } else if (_myprinter.getPtype() == 1) {
                                print();
                            } else if (_myprinter.getPtype() == 2) {
                                printUSB(received, returned);
                            }
                            Log.d("PAYMENT_FLOW", "10 after print");
                        }
                    } catch (Exception printError) {
                        // The sale has already been committed, so a printing failure is only logged.
                        Log.e("PAYMENT_FLOW", "Sale committed but receipt printing failed. sale_id=" + committedSaleId, printError);
                    }

                    // Reached after a successful commit whether or not printing worked.
                    postPaymentComplete();

                } catch (Exception ex) {
                    Log.e("PAYMENT_FLOW", "End payment failed", ex);
                    // The error text, including the orphan report it queries, is built on the
                    // worker before switching to the main thread.
                    final String errorDetail = buildCloseError(ex);

                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Only this failure path releases the guard and re-enables Done, so
                            // the user can try the commit again.
                            paymentInProgress = false;
                            if (doneButton != null) {
                                doneButton.setEnabled(true);
                            }
                            showCloseError(errorDetail);
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the exception message, or the class's simple name when the message is null, so a
     * NullPointerException without a message reads "NullPointerException". A non-empty orphan
     * report from regis, requested with 20, is appended after a blank line. If building the report
     * fails, for example because regis is null, the detail is returned alone.
     */
    private String buildCloseError(Exception error) {
        String detail = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        try {
            String orphanReport = regis.getOrphanSaleLineItemReport(20);
            if (orphanReport != null && orphanReport.length() > 0) {
                detail = detail + "\n\n" + orphanReport;
            }
        } catch (Exception reportError) {
            Log.e("PAYMENT_FLOW", "Unable to inspect orphan sale_lineitem rows", reportError);
        }
        return detail;
    }

    /**
     * isAdded is checked first because requireContext throws IllegalStateException when the
     * fragment is not attached. A detached dialog shows no error.
     */
    private void showCloseError(String detail) {
        if (!isAdded()) {
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("บันทึกการขายไม่สำเร็จ")
                .setMessage(detail)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * If the dialog was removed before the posted runnable runs, it does nothing: the fragments
     * are not refreshed and no warning shows. Otherwise it refreshes both fragments, resets the
     * activity title, shows any orphan warning and dismisses.
     */
    private void postPaymentComplete() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                saleFragment.update();
                reportFragment.update();
                // The activity is cast to MainActivity; a null activity only skips the title.
                MainActivity main = (MainActivity) getActivity();
                if (main != null) {
                    main.setTitle("POSKaidee");
                }
                showOrphanWarningIfAny();
                Log.d("PAYMENT_FLOW", "11 dialog dismiss");
                dismiss();
            }
        });
    }

    /**
     * Runs on the main thread and queries regis for the orphan report with 20. The alert appears
     * only when the report is non-empty and the dialog is still attached, and it is shown before
     * postPaymentComplete dismisses. Failures, including a null regis, are logged.
     */
    private void showOrphanWarningIfAny() {
        // Detection only; orphan rows are reported, not deleted.
        try {
            String report = regis.getOrphanSaleLineItemReport(20);
            if (report != null && report.length() > 0 && isAdded()) {
                Log.w("PAYMENT_FLOW", report);
                new AlertDialog.Builder(requireContext())
                        .setTitle("พบข้อมูลการขายผิดปกติ")
                        .setMessage(report)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        } catch (Exception reportError) {
            Log.e("PAYMENT_FLOW", "Unable to inspect orphan sale_lineitem rows", reportError);
        }
    }

    /**
     * Each call builds a Handler on the main looper. Runnables run in posting order after pending
     * main-thread work, which is how the worker's results reach the UI.
     */
    private void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Posted rather than shown directly because print() calls this from the payment worker. The
     * toast appears only if the dialog is still attached when it runs.
     */
    private void showNoDevice() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    Toast.makeText(requireContext(), getString(R.string.no_device), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * shutdown() lets a running or queued commit finish but refuses new tasks. Runnables that task
     * posts then find isAdded false and skip their UI work, except that the failure path still
     * resets its flag and the button.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        paymentExecutor.shutdown();
    }

    /**
     * When both ',' and '.' appear, the later one is taken as the decimal point and both marks are
     * stripped from the part before it. So "1,234.56" and "1.234,56" both give 1234.56. With only
     * commas or only dots, commas are removed: "12,5" becomes 125 and "12.5" stays 12.5. Text that
     * is still not numeric throws NumberFormatException.
     */
    private static double parseDouble(String price) {
        if (price.contains(",") && price.contains(".")) {
            final int indexOfComma = price.indexOf(",");
            final int indexOfDot = price.indexOf(".");
            String beforeDigitSeparator, afterDigitSeparator;

            if (indexOfComma < indexOfDot) {
                String[] splittedNumber = price.split("\\.");
                beforeDigitSeparator = splittedNumber[0];
                afterDigitSeparator = splittedNumber[1];
            } else {
                String[] splittedNumber = price.split(",");
                beforeDigitSeparator = splittedNumber[0];
                afterDigitSeparator = splittedNumber[1];
            }
            beforeDigitSeparator = beforeDigitSeparator.replace(",", "").replace(".", "");

            price = beforeDigitSeparator + "." + afterDigitSeparator;
        } else {
            price = price.replace(",", "");
        }

        return Double.parseDouble(price);
    }
}
