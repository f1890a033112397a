/*
 * Lets the user edit the single stored receipt-printer record (row 1) and print a fixed sample
 * receipt to check it. onCreateView loads the record into the form and wires the buttons. A search
 * button fills the device fields from USB enumeration or a Bluetooth device picker. A test button
 * sends the sample over a TCP socket, the Bluetooth service or a USB stream, depending on the
 * selected type. A save button writes the form back and offers to finish the main activity.
 * Bluetooth picker and enable results return through onActivityResult, connection events through
 * the handler callbacks, and USB permission through a broadcast receiver.
 */
package com.teldetro.pos.ui.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.GlobalClass;
import com.teldetro.pos.ui.component.UsbDeviceHelper;
import com.teldetro.pos.ui.component.UsbOutputStream;
import com.teldetro.pos.ui.component.Utils;
import com.teldetro.pos.ui.sale.BluetoothHandler;
import com.teldetro.pos.ui.sale.DeviceActivity;
import com.teldetro.pos.ui.sale.PrinterCommands;
import com.zj.btsdk.BluetoothService;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Full-screen dialog fragment that receives permission results as EasyPermissions callbacks and
 * Bluetooth connection events as BluetoothHandler callbacks. The Bluetooth service given to the
 * constructor is the one that the search button, the Bluetooth test and onActivityResult use until
 * setupBluetooth replaces it with a service reporting to this fragment.
 */
public class PrintFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {
    /**
     * Request codes are kept distinct so each answer can be traced to its origin: 0 for the
     * EasyPermissions Bluetooth request, 1 for the DeviceActivity picker and 2 for the system
     * enable-Bluetooth prompt, the last two both read in onActivityResult.
     */
    public static final int RC_BLUETOOTH = 0;
    public static final int RC_CONNECT_DEVICE = 1;
    public static final int RC_ENABLE_BLUETOOTH = 2;


    private static Boolean forceClaim = true;

    /**
     * mEndPoint, mConnection and mInterface are written only by mUsbReceiver after a permission
     * grant: interface 0 of the granted device, that interface's endpoint 0, and the opened
     * connection.
     */
    private UsbEndpoint mEndPoint;
    /**
     * Set by printUsbTest before it registers mUsbReceiver and requests permission. The receiver
     * opens the device through this field, so a grant can only be handled after a USB test print
     * has set it.
     */
    private UsbManager mUsbManager;
    private UsbDeviceConnection mConnection;
    private UsbDevice mDevice;
    private UsbInterface mInterface;
    HashMap<String, UsbDevice> mDeviceList;
    Iterator<UsbDevice> mDeviceIterator;
    private PendingIntent mPermissionIntent;
    /**
     * The same action string is used for the PendingIntent and for the IntentFilter in
     * printUsbTest, so the permission broadcast reaches mUsbReceiver only while both
     * match.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.android.example.USB_PERMISSION";

    /**
     * Form widgets bound in onCreateView. editTextcharset holds a Java charset name, or "#" to
     * make every test print draw its text as bitmaps. editTextbluename holds the IP address, the
     * Bluetooth device name or the USB serial number, depending on the selected type.
     */
    private EditText editTextcharset;
    private EditText editTextMacAddress;
    private EditText editTextbluename;
    private EditText editTextPrintName;
    private TextView tvStatus;
    /**
     * radioButton1, 2 and 3 select network, Bluetooth or USB, stored as type 0, 1 or 2.
     * radioButton11, 22 and 33 select the 57, 75 or 80 mm paper width, stored as the text "57",
     * "75" or "80".
     */
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton11;
    private RadioButton radioButton22;
    private RadioButton radioButton33;
    /**
     * Auto-print flag, stored as pauto 1 when on and 0 when off.
     */
    private Switch mySwitch;

    /**
     * Raised by onDeviceConnected and cleared by onDeviceConnectionLost.
     */
    private boolean isPrinterReady = false;
    private boolean isEdit = false;
    /**
     * Bluetooth service from the constructor, or the one created by setupBluetooth. The USB and
     * network tests touch it only to show its state in their result toast.
     */
    private BluetoothService mService = null;
    private BluetoothService mService2 = null;
    byte[] testBytes;
    EditText ed_txt;


    /**
     * Keeps the given Bluetooth service; every Bluetooth write in this dialog goes through it.
     */
    public PrintFragment(BluetoothService _mService) {
        this.mService = _mService;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(STYLE_NO_FRAME, R.style.dialogFullscreen);
        View v = inflater.inflate(R.layout.activity_print, container, false);
        getDialog().setTitle("เครื่องพิมพ์ใบเสร็จ");

        try {

            // The Bluetooth name and address shared through the application object are cleared on
            // every open. Unless something fills them again, the search button then goes to the
            // device picker instead of reusing old values.
            GlobalClass globalClass = (GlobalClass) v.getContext().getApplicationContext();
            globalClass.setBluemac("");
            globalClass.setBluename("");

            Database database = new AndroidDatabase(v.getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            // Only printer row 1 is ever read and, in the save button, written. A result with id 0
            // is treated as no saved printer and leaves every field cleared.
            Printer _myprinter = saleDao.getPrinterById(1);

            editTextPrintName = (EditText) v.findViewById(R.id.editTextPrintName);
            editTextbluename = (EditText) v.findViewById(R.id.editTextbluename);
            editTextMacAddress = (EditText) v.findViewById(R.id.editTextMacAddress);
            editTextcharset = (EditText) v.findViewById(R.id.editTextcharset);
            radioButton1 = (RadioButton) v.findViewById(R.id.radioButton1);
            radioButton2 = (RadioButton) v.findViewById(R.id.radioButton2);
            radioButton3 = (RadioButton) v.findViewById(R.id.radioButton3);
            radioButton11 = (RadioButton) v.findViewById(R.id.radioButton11);
            radioButton22 = (RadioButton) v.findViewById(R.id.radioButton22);
            radioButton33 = (RadioButton) v.findViewById(R.id.radioButton33);
            mySwitch = (Switch) v.findViewById(R.id.switch1);

            // The fields are reset before the record is applied, so a stored type or page with no
            // matching radio leaves that group unchecked.
            editTextPrintName.setText("");
            editTextbluename.setText("");
            editTextcharset.setText("");
            radioButton1.setChecked(false);
            radioButton2.setChecked(false);
            radioButton3.setChecked(false);
            radioButton11.setChecked(false);
            radioButton22.setChecked(false);
            mySwitch.setChecked(false);

            if (_myprinter.getId() != 0) {
                editTextPrintName.setText(_myprinter.getPname());
                editTextMacAddress.setText(_myprinter.getMacaddress());
                editTextcharset.setText(_myprinter.getPcharset());
                // Stored type 0, 1 or 2 checks the network, Bluetooth or USB radio. Any other
                // value, including the -1 saved when no type was chosen, leaves all three
                // unchecked. The name field's hint is not updated here, because the radio click
                // listener only runs on user clicks.
                if (_myprinter.getPtype() == 0) {
                    radioButton1.setChecked(true);
                } else if (_myprinter.getPtype() == 1) {
                    radioButton2.setChecked(true);
                } else if (_myprinter.getPtype() == 2) {
                    radioButton3.setChecked(true);
                }
                editTextbluename.setText(_myprinter.getBluename());
                // The page is matched as text. A value other than "57", "75" or "80", such as the
                // empty string saved when no width was picked, leaves the width radios unchecked.
                // The test prints then keep their zero widths and empty rules.
                if (_myprinter.getPage().equals("57")) {
                    radioButton11.setChecked(true);
                } else if (_myprinter.getPage().equals("75")) {
                    radioButton22.setChecked(true);
                } else if (_myprinter.getPage().equals("80")) {
                    radioButton33.setChecked(true);
                }

                if (_myprinter.getPauto() == 1) {
                    mySwitch.setChecked(true);
                }
            }

            // Search button. For USB it copies an attached printer's serial number into both
            // device fields. For the other types it reuses the shared Bluetooth name and address,
            // or starts the device picker when both are empty.
            Button button = (Button) v.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (radioButton3.isChecked()) {

                        // This local manager shadows the field, so a search never sets the
                        // mUsbManager that mUsbReceiver relies on.
                        UsbManager mUsbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                        if (mUsbManager == null) {
                            Log.w("MyApp", "USB Not supported");
                            return;
                        }


                        // Only a device count of exactly one or two fills anything. A composite
                        // device (class per interface) counts as a printer when UsbDeviceHelper
                        // finds a printer interface on it. With one device, that device's serial
                        // fills both fields only if it passes this test.
                        Collection<UsbDevice> devicesList = mUsbManager.getDeviceList().values();
                        if (devicesList.size() == 1) {
                            int i = 0;
                            for (UsbDevice usbDevice : devicesList) {
                                int deviceClass = usbDevice.getDeviceClass();
                                if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
                                    if (UsbDeviceHelper.findPrinterInterface(usbDevice) != null) {
                                        deviceClass = UsbConstants.USB_CLASS_PRINTER;
                                    }
                                }
                                if (deviceClass == UsbConstants.USB_CLASS_PRINTER) {
                                    if (i == 0) {
                                        editTextbluename.setText(usbDevice.getSerialNumber());
                                        editTextMacAddress.setText(usbDevice.getSerialNumber());
                                    }
                                }
                                i++;
                            }
                        }
                        // With two devices, only the second in the map's iteration order (i == 1)
                        // can fill the fields; a printer that comes first leaves them unchanged.
                        // With zero or three or more devices nothing is filled.
                        if (devicesList.size() == 2) {
                            int i = 0;
                            for (UsbDevice usbDevice : devicesList) {
                                int deviceClass = usbDevice.getDeviceClass();
                                if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
                                    if (UsbDeviceHelper.findPrinterInterface(usbDevice) != null) {
                                        deviceClass = UsbConstants.USB_CLASS_PRINTER;
                                    }
                                }
                                if (deviceClass == UsbConstants.USB_CLASS_PRINTER) {
                                    if (i == 1) {
                                        editTextbluename.setText(usbDevice.getSerialNumber());
                                        editTextMacAddress.setText(usbDevice.getSerialNumber());
                                    }
                                }
                                i++;
                            }
                        }
                        // The count toast is shown whatever was filled, so a count of 1 with
                        // unchanged fields means the single device was not taken as a printer.
                        Toast.makeText(getContext(), "ค้นพบจำนวน " + devicesList.size() + " เครื่อง", Toast.LENGTH_SHORT).show();

                    } else {
                        // Network and Bluetooth both reach this branch. Choosing the network radio
                        // hides this button, so in practice it is reached from the Bluetooth type
                        // or from a record loaded as network before any radio click.
                        GlobalClass globalClass = (GlobalClass) v.getContext().getApplicationContext();
                        String bluemac = "";
                        String bluename = "";
                        // If reading the shared values throws, both stay empty and the code below
                        // goes to the device picker.
                        try {
                            bluemac = globalClass.getBluemac();
                            bluename = globalClass.getBluename();
                        } catch (Exception error) {
                        }

                        // Only when both shared values are empty does it look for a device. With
                        // Bluetooth on it opens DeviceActivity, whose answer arrives in
                        // onActivityResult as RC_CONNECT_DEVICE. With Bluetooth off it first asks
                        // the system to enable it. If either value is set, both are copied into
                        // the fields as they are, even when one of them is empty.
                        if (bluename.equals("") && bluemac.equals("")) {

                            editTextbluename.setText("");
                            if (mService.isBTopen()) {
                                startActivityForResult(new Intent(v.getContext(), DeviceActivity.class), RC_CONNECT_DEVICE);
                            } else {
                                requestBluetooth();
                            }

                        } else {
                            editTextbluename.setText(bluename);
                            editTextMacAddress.setText(bluemac);
                        }
                    }
                }
            });

            // Test button: prints one sample receipt through the channel of the checked type.
            // Nothing happens when no type is checked.
            Button button2 = (Button) v.findViewById(R.id.button2);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (radioButton1.isChecked()) {
                        // For network printers the name field holds the host address. The socket
                        // connects and writes off the UI thread, so a printer that does not answer
                        // does not freeze the screen.
                        final String ip = editTextbluename.getText().toString();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                printNetworkTest(ip);
                            }
                        }).start();
                    } else if (radioButton2.isChecked()) {
                        // The Bluetooth and USB tests run on the UI thread and return once their
                        // writes are issued.
                        printBluetoothTest();
                    } else if (radioButton3.isChecked()) {
                        printUsbTest();
                    }
                }
            });


            // Save button: collects the form into printer row 1, then shows a one-button alert
            // asking to close and restart the program. Confirming finishes MainActivity.
            Button button3 = (Button) v.findViewById(R.id.button3);
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String bluename = "";
                    String pname = editTextPrintName.getText().toString();
                    String macaddress = "";
                    // ptype stays -1 when no type radio is checked, and that -1 is what gets
                    // saved.
                    int ptype = -1;
                    String page = "";
                    int pauto = 0;
                    String _charset = "";

                    if (radioButton1.isChecked()) {
                        ptype = 0;  //IP network
                    } else if (radioButton2.isChecked()) {
                        ptype = 1;  //BLUTOOTH
                    } else if (radioButton3.isChecked()) {
                        ptype = 2;  //USB
                    }


                    // For network and USB the name field holds the IP address or serial number, so
                    // that one value is saved as both name and address. Only Bluetooth takes the
                    // address from its own field, which the picker fills in onActivityResult.
                    if (ptype == 0 || ptype == 2) { //USB,WIFI
                        bluename = editTextbluename.getText().toString();
                        macaddress = editTextbluename.getText().toString();
                    } else {
                        bluename = editTextbluename.getText().toString();
                        macaddress = editTextMacAddress.getText().toString();
                    }


                    // page stays empty when no width is checked. The next onCreateView then
                    // restores no width, and the test prints run with zero widths.
                    if (radioButton11.isChecked()) {  //57
                        page = "57";
                    } else if (radioButton22.isChecked()) { //75
                        page = "75";
                    } else if (radioButton33.isChecked()) { //80
                        page = "80";
                    }

                    if (mySwitch.isChecked()) { //auto print
                        pauto = 1;
                    }


                    // The charset is saved as typed, including the "#" marker that switches the
                    // test prints to bitmap text.
                    _charset = editTextcharset.getText().toString();

                    // Update the printer
                    saleDao.updateprinterById(1, pname, ptype, bluename, macaddress, page, pauto, _charset);


                    // The alert has only a positive button and no negative one. Confirming casts
                    // the host activity to MainActivity, so this fragment must be hosted by that
                    // activity for the finish to work.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("แจ้งเตือน")
                            .setMessage("ปิดโปรแกรมแล้วเริ่มใหม่  !!! ")
                            .setPositiveButton("ใช่", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity main = (MainActivity) getActivity();
                                    main.finish();
                                }
                            })
                            .show();

                }
            });


            // Shared by the three type radios. It clears the name field and sets its hint to what
            // the selected type expects: an IP address, a Bluetooth device or a serial number. The
            // search button is hidden for network and shown for Bluetooth and USB.
            View.OnClickListener first_radio_listener1 = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Perform action on click

                    if (radioButton1.isChecked()) {
                        editTextbluename.setText("");
                        editTextbluename.setHint("IP Address");
                        button.setVisibility(View.GONE);
                    } else if (radioButton2.isChecked()) {
                        editTextbluename.setText("");
                        editTextbluename.setHint("เครื่องบลูทูธ");
                        button.setVisibility(View.VISIBLE);
                    } else if (radioButton3.isChecked()) {
                        editTextbluename.setText("");
                        editTextbluename.setHint("Serialno");
                        button.setVisibility(View.VISIBLE);
                    }
                }
            };

            // Only user clicks trigger this listener; the setChecked calls above do not. A record
            // loaded from the database therefore keeps its name text and the layout's default hint
            // and button visibility.
            radioButton1.setOnClickListener(first_radio_listener1);
            radioButton2.setOnClickListener(first_radio_listener1);
            radioButton3.setOnClickListener(first_radio_listener1);

        } catch (Exception error) {
            // Any exception while loading or wiring is printed and swallowed. Listeners that come
            // after the failing step stay unattached, but the view is still returned and shown.
            System.out.println(error.getMessage());
        }

        return v;
    }

    /**
     * This method creates the bluetooth module using all the parameters needed to creating
     */
    private void setupBluetooth() {

        try {

            // Without both permissions it only starts the EasyPermissions request under
            // RC_BLUETOOTH and returns. onPermissionsGranted is empty, so the service is created
            // only if this method is called again after a grant.
            String[] perms = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
            if (!EasyPermissions.hasPermissions(getContext(), perms)) {
                EasyPermissions.requestPermissions(this, "You need bluetooth permission", RC_BLUETOOTH, perms);
                return;
            }

            // Initialize the blutooth module to the module
            try {
                // The new service reports connection events to this fragment through
                // BluetoothHandler, which drives onDeviceConnected and the other callbacks at the
                // end of the class. It replaces the service given to the constructor.
                mService = new BluetoothService(getContext(), new BluetoothHandler(this));
            } catch (Exception error) {
                System.out.println(error.getMessage());
            }

        } catch (Exception error) {
            System.out.println(error.getMessage());
        }

    }

    public boolean isBluetoothEnabled() {
        // Reads the enabled state from the platform's default adapter directly, independent of
        // mService.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Sends the sample receipt through mService in this order: centred shop header, number and
     * time line, heavy rule, three items of 1 x 50.00 each, heavy rule, right-aligned total and
     * change, centred thanks, then ESC_ENTER. Each part goes out either as text encoded in the
     * charset field or, when that field is "#", as a bitmap drawn by Utils and turned into bytes
     * by Utils.decodeBitmap. Each part is preceded by its alignment command.
     */
    private void printBluetoothTest() {
        try {

            // dform keeps two decimals with grouping, so 50 becomes "50.00" and 1234.5 would
            // become "1,234.50". dform2 drops decimals, so the quantity 1 prints as "1".
            DecimalFormat dform = new DecimalFormat("#,##0.00");
            DecimalFormat dform2 = new DecimalFormat("#,##0");

            String itemName = "";
            String itemtext1 = "";
            String itemtext2 = "";
            String detailText = "";
            String textForm = "";
            String spread = "";
            String mainspread = "";
            String item1 = "";

            int morepage = 0;
            int drawtextwidth = 0;
            int drawtextwidthfoot = 0;
            int charonline = 0;

            if (radioButton11.isChecked()) {  //57

                if (editTextcharset.getText().toString().equals("#")) {
                    morepage = 23;
                } else {
                    morepage = 28;
                }
                mainspread = "_______________________________";
                spread = "-------------------------------";
                drawtextwidth = 410;
                drawtextwidthfoot = 350;
                charonline = 30;

            } else if (radioButton22.isChecked()) { //75

                if (editTextcharset.getText().toString().equals("#")) {
                    morepage = 46;
                } else {
                    morepage = 45;
                }

                mainspread = "_____________________________________________";
                spread = "---------------------------------------------";
                drawtextwidth = 540;
                drawtextwidthfoot = 460;
                charonline = 40;

            } else if (radioButton33.isChecked()) { //80

                if (editTextcharset.getText().toString().equals("#")) {
                    morepage = 45;
                } else {
                    morepage = 50;
                }

                mainspread = "__________________________________________________";
                spread = "--------------------------------------------------";
                drawtextwidth = 575;
                drawtextwidthfoot = 491;
                charonline = 42;

            }

            //print head
            mService.write(PrinterCommands.ESC_ALIGN_CENTER);
            // With "#" the three header lines are drawn as one centred bitmap at the footer width.
            // A failure while drawing or converting skips the header silently and the rest of the
            // receipt still prints.
            if (editTextcharset.getText().toString().equals("#")) {
                textForm = "ชื่อร้าน ตัวอย่าง\n";
                try {
                    textForm += "ที่อยู่ 123 ต.บางพลีใหญ อ.บางพลี จ.สมุทรปราการ 10540 \n";
                    textForm += "เบอร์โทร 000000000\n";
                    Bitmap bmp = Utils.drawTextCenter(textForm, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                        mService.write(command);
                    }
                } catch (Exception error) {
                }

            } else {
                // Otherwise the header goes out as text through BluetoothService.sendMessage, with
                // the charset field as the encoding name.
                textForm = "ชื่อร้าน ตัวอย่าง\n";
                textForm += "ที่อยู่ 123 ต.บางพลีใหญ อ.บางพลี จ.สมุทรปราการ 10540 \n";
                textForm += "เบอร์โทร 000000000\n";
                mService.sendMessage(textForm, editTextcharset.getText().toString());
            }

            //print position invoice details
            mService.write(PrinterCommands.ESC_ALIGN_LEFT);
            // On 57 mm paper the number line starts at the margin; on wider paper it starts with
            // one space.
            if (radioButton11.isChecked()) {  //57
                textForm = "No.1\n";
            } else {
                textForm = " No.1\n";
            }

            textForm += " Date : 22/12/2021 10:11:20 ";
            // In "#" mode the number and time line is sent with an empty charset name, in text
            // mode with the field's charset. The heavy rule after it is sent with the field value
            // in both modes, "#" included.
            if (editTextcharset.getText().toString().equals("#")) {
                mService.sendMessage(textForm, "");
            } else {
                mService.sendMessage(textForm, editTextcharset.getText().toString());
            }
            mService.sendMessage(mainspread + "\n", editTextcharset.getText().toString());
            mService.write(PrinterCommands.ESC_ALIGN_LEFT);

            //print emty space
            double _amount = 50;

            // Each item sits in its own try block, so a drawing or encoding failure in one item
            // only prints the message and the following items still go out.
            try {
                if (editTextcharset.getText().toString().equals("#")) {
                    for (int x = 0; x < (morepage + 7); x++) {
                        if (x == (morepage + 7 - 1)) {
                            item1 += "-" + "\n";
                        } else {
                            item1 += "-";
                        }
                    }
                } else {
                    for (int x = 0; x < (morepage + 3); x++) {
                        if (x == (morepage + 3 - 1)) {
                            item1 += "-" + "\n";
                        } else {
                            item1 += "-";
                        }
                    }
                }

                if (radioButton11.isChecked()) {  //57
                    itemtext1 = " 1.ทอสอบ 1";
                } else {
                    itemtext1 = " 1.ทอสอบ 1";
                }
                itemtext2 = dform.format(new BigDecimal(_amount));
                itemName = itemtext1;
                detailText = " " + dform2.format(new BigDecimal(1)) + " x " + dform.format(new BigDecimal(_amount)) + "";

                // In "#" mode only the item name is a bitmap, at drawtextwidth. The detail line
                // and light rule stay text, encoded as gb18030 rather than with the field value.
                if (editTextcharset.getText().toString().equals("#")) {
                    Bitmap bmp = Utils.drawText(itemName, drawtextwidth, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                        mService.write(command);
                    }
                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                    mService.sendMessage(detailLine, "gb18030");
                    mService.sendMessage(spread, "gb18030");
                } else {
                    // In text mode name, detail and rule all use the field's charset. Alignment
                    // switches to right for the detail and back to left for the rule.
                    mService.sendMessage(itemName, editTextcharset.getText().toString());
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    mService.sendMessage(detailLine, editTextcharset.getText().toString());
                    mService.write(PrinterCommands.ESC_ALIGN_LEFT);
                    mService.sendMessage(spread, editTextcharset.getText().toString());
                }

            } catch (Exception error) {
                System.out.println(error.getMessage());
            }
            try {
                if (radioButton11.isChecked()) {  //57
                    itemtext1 = " 2.ทอสอบ 2";
                } else {
                    itemtext1 = " 2.ทอสอบ 2";
                }
                itemtext2 = dform.format(new BigDecimal(_amount));
                itemName = itemtext1;
                detailText = " " + dform2.format(new BigDecimal(1)) + " x " + dform.format(new BigDecimal(_amount)) + "";

                if (editTextcharset.getText().toString().equals("#")) {
                    Bitmap bmp = Utils.drawText(itemName, drawtextwidth, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                        mService.write(command);
                    }
                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                    mService.sendMessage(detailLine, "gb18030");
                    mService.write(PrinterCommands.ESC_ALIGN_LEFT);
                    mService.sendMessage(spread, "gb18030");
                } else {
                    mService.sendMessage(itemName, editTextcharset.getText().toString());
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    mService.sendMessage(detailLine, editTextcharset.getText().toString());
                    mService.write(PrinterCommands.ESC_ALIGN_LEFT);
                    mService.sendMessage(spread, editTextcharset.getText().toString());
                }

            } catch (Exception error) {
                System.out.println(error.getMessage());
            }
            // The third item has no light rule because the closing heavy rule follows. In "#" mode
            // its detail line is sent with the field value "#" as the charset name, unlike the
            // first two items.
            try {
                if (radioButton11.isChecked()) {  //57
                    itemtext1 = " 3.ทอสอบ 3";
                } else {
                    itemtext1 = " 3.ทอสอบ 3";
                }
                itemtext2 = dform.format(new BigDecimal(_amount));
                itemName = itemtext1;
                detailText = " " + dform2.format(new BigDecimal(1)) + " x " + dform.format(new BigDecimal(_amount)) + "";

                if (editTextcharset.getText().toString().equals("#")) {
                    Bitmap bmp = Utils.drawText(itemName, drawtextwidth, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                        mService.write(command);
                    }
                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);

                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    mService.sendMessage(detailLine, editTextcharset.getText().toString());
                } else {
                    mService.sendMessage(itemName, editTextcharset.getText().toString());
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    mService.sendMessage(detailLine, editTextcharset.getText().toString());
                }

            } catch (Exception error) {
                System.out.println(error.getMessage());
            }

            // The closing heavy rule is sent the same way in both branches.
            mService.write(PrinterCommands.ESC_ALIGN_LEFT);
            if (editTextcharset.getText().toString().equals("#")) {
                mService.sendMessage(mainspread, editTextcharset.getText().toString());
            } else {
                mService.sendMessage(mainspread, editTextcharset.getText().toString());
            }


            // Total and change are fixed sample amounts, right-aligned. In "#" mode they are drawn
            // with drawTextRight at the footer width.
            mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
            textForm = "Total : 100.00 \n";
            textForm += " รับเงิน 100.00  ทอน 0.00 \n";
            if (editTextcharset.getText().toString().equals("#")) {
                Bitmap bmp = Utils.drawTextRight(textForm, drawtextwidthfoot, 25);
                if (bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    mService.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    mService.write(command);
                }
            } else {
                mService.sendMessage(textForm, editTextcharset.getText().toString());
            }

            //print thanks
            mService.write(PrinterCommands.ESC_ALIGN_CENTER);
            // The thanks line is centred: a bitmap from drawTextCenter in "#" mode, plain text
            // otherwise.
            textForm = "ขอบคุณที่มาอุดหนุน\n";
            if (editTextcharset.getText().toString().equals("#")) {
                Bitmap bmp = Utils.drawTextCenter(textForm, drawtextwidthfoot, 25);
                if (bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                    mService.write(command);
                }
            } else {
                mService.sendMessage(textForm, editTextcharset.getText().toString());
            }
            // The Bluetooth test ends with ESC_ENTER only. The USB and network tests also send
            // FEED_PAPER_AND_CUT.
            mService.write(PrinterCommands.ESC_ENTER);
            // The toast shows the number returned by mService.getState(), so the user can see the
            // connection state after the writes.
            Toast.makeText(getContext(), "สถานะ" + mService.getState(), Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            // A failure outside the item blocks stops the rest of the receipt and shows the
            // exception message. String.valueOf turns a null message into the text "null". The
            // inner catch handles a toast that itself throws.
            try {
                Toast.makeText(getContext(), String.valueOf(error.getMessage()), Toast.LENGTH_SHORT).show();
                System.out.println(error.getMessage());
            } catch (Exception error1) {
                Toast.makeText(getContext(), String.valueOf(error1.getMessage()), Toast.LENGTH_SHORT).show();
                System.out.println(error1.getMessage());
            }
        }
    }


    /**
     * Finds the attached USB printer whose serial number equals the name field and requests
     * permission for it. It then writes the same sample receipt as the Bluetooth test to a
     * UsbOutputStream over that device, ending with a feed-and-cut command. Text is encoded with
     * String.getBytes, so an unknown charset name throws UnsupportedEncodingException. That ends
     * the receipt unless it happens inside an item block.
     */
    private void printUsbTest() {
        // This local variable shadows the field of the same name and stays null when no attached
        // printer matches the serial.
        UsbDevice mDevice = null;
        try {

            mUsbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            if (mUsbManager == null) {
                Log.w("MyApp", "USB Not supported");
                return;
            }


            Collection<UsbDevice> devicesList = mUsbManager.getDeviceList().values();
            if (devicesList.size() > 0) {
                // Every attached device is checked, and when several printers carry the same
                // serial the last one in iteration order wins. Composite devices count as printers
                // when UsbDeviceHelper finds a printer interface on them.
                for (UsbDevice usbDevice : devicesList) {
                    int deviceClass = usbDevice.getDeviceClass();
                    if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
                        if (UsbDeviceHelper.findPrinterInterface(usbDevice) != null) {
                            deviceClass = UsbConstants.USB_CLASS_PRINTER;
                        }
                    }
                    if (deviceClass == UsbConstants.USB_CLASS_PRINTER) {
                        // The match is exact and case-sensitive against the name field, which the
                        // search button or the saved record fills with the serial number.
                        if (usbDevice.getSerialNumber().equals(editTextbluename.getText().toString())) {
                            mDevice = usbDevice;
                        }
                    }
                }
            }
            // The receiver is registered with the same action as the pending intent just before
            // the request, so the grant or denial broadcast reaches mUsbReceiver.
            // requestPermission returns at once, and the writes below start without waiting for
            // that answer.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            getContext().registerReceiver(mUsbReceiver, filter);
            mUsbManager.requestPermission(mDevice, permissionIntent);



            // The stream is built from the manager and the matched device. How it claims the
            // interface and moves the bytes is up to UsbOutputStream.
            OutputStream opstream                  = new UsbOutputStream(mUsbManager,mDevice);

            DecimalFormat dform = new DecimalFormat("#,##0.00");
            DecimalFormat dform2 = new DecimalFormat("#,##0");

            String itemName = "";
            String itemtext1 = "";
            String itemtext2 = "";
            String detailText = "";
            String textForm = "";
            String spread = "";
            String mainspread = "";
            String item1 = "";

            int morepage = 0;
            int drawtextwidth = 0;
            int drawtextwidthfoot = 0;
            int charonline = 0;

            // Same per-width values as the Bluetooth test, except the 75 mm line width.
            if (radioButton11.isChecked()) {  //57

                if (editTextcharset.getText().toString().equals("#")) {
                    morepage = 23;
                } else {
                    morepage = 28;
                }
                mainspread = "_______________________________";
                spread = "-------------------------------";
                drawtextwidth = 410;
                drawtextwidthfoot = 350;
                charonline = 30;

            } else if (radioButton22.isChecked()) { //75

                if (editTextcharset.getText().toString().equals("#")) {
                    morepage = 46;
                } else {
                    morepage = 45;
                }

                mainspread = "_____________________________________________";
                spread = "---------------------------------------------";
                drawtextwidth = 540;
                drawtextwidthfoot = 460;
                // On USB the 75 mm layout uses 38 characters per line, two fewer than the
                // Bluetooth test.
                charonline = 38;

            } else if (radioButton33.isChecked()) { //80

                if (editTextcharset.getText().toString().equals("#")) {
                    morepage = 45;
                } else {
                    morepage = 50;
                }

                mainspread = "__________________________________________________";
                spread = "--------------------------------------------------";
                drawtextwidth = 575;
                drawtextwidthfoot = 491;
                charonline = 42;

            }

                //print head
                opstream.write(PrinterCommands.ESC_ALIGN_CENTER);
                // Header as in the Bluetooth test: one centred bitmap at the footer width in "#"
                // mode, where a drawing failure skips only the header.
                if (editTextcharset.getText().toString().equals("#")) {
                    textForm = "ชื่อร้าน ตัวอย่าง\n";
                    try {
                        textForm += "ที่อยู่ 123 ต.บางพลีใหญ อ.บางพลี จ.สมุทรปราการ 10540 \n";
                        textForm += "เบอร์โทร 000000000\n";
                        Bitmap bmp = Utils.drawTextCenter(textForm, drawtextwidthfoot, 25);
                        if (bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            opstream.write(PrinterCommands.ESC_ALIGN_CENTER);
                            opstream.write(command);
                        }
                    } catch (Exception error) {
                    }

                } else {
                    textForm = "ชื่อร้าน ตัวอย่าง\n";
                    textForm += "ที่อยู่ 123 ต.บางพลีใหญ อ.บางพลี จ.สมุทรปราการ 10540 \n";
                    textForm += "เบอร์โทร 000000000\n";
                    // Encoded here with String.getBytes in the field's charset, whereas the
                    // Bluetooth path passes the charset name to BluetoothService.sendMessage.
                    opstream.write(textForm.getBytes(editTextcharset.getText().toString()));
                }

                //print position invoice details
                opstream.write(PrinterCommands.ESC_ALIGN_LEFT);
                if (radioButton11.isChecked()) {  //57
                    textForm = "No.1\n";
                } else {
                    textForm = " No.1\n";
                }

                // Unlike the Bluetooth test, this line ends with a newline. In "#" mode it is
                // encoded with the platform default charset, which is UTF-8 on Android.
                textForm += " Date : 22/12/2021 10:11:20 \n";
                if (editTextcharset.getText().toString().equals("#")) {
                    opstream.write(textForm.getBytes());
                } else {
                    opstream.write(textForm.getBytes(editTextcharset.getText().toString()));
                }
                if (editTextcharset.getText().toString().equals("#")) {
                    opstream.write((mainspread + "\n").getBytes());
                } else {
                    opstream.write((mainspread + "\n").getBytes(editTextcharset.getText().toString()));
                }
                opstream.write(PrinterCommands.ESC_ALIGN_LEFT);

                //print emty space
                double _amount = 50;

                // Each item again has its own try block, so one failing item is printed to the
                // console and the rest of the receipt continues.
                try {
                    if (editTextcharset.getText().toString().equals("#")) {
                        for (int x = 0; x < (morepage + 7); x++) {
                            if (x == (morepage + 7 - 1)) {
                                item1 += "-" + "\n";
                            } else {
                                item1 += "-";
                            }
                        }
                    } else {
                        for (int x = 0; x < (morepage + 3); x++) {
                            if (x == (morepage + 3 - 1)) {
                                item1 += "-" + "\n";
                            } else {
                                item1 += "-";
                            }
                        }
                    }

                    if (radioButton11.isChecked()) {  //57
                        itemtext1 = " 1.ทอสอบ 1";
                    } else {
                        itemtext1 = " 1.ทอสอบ 1";
                    }
                    itemtext2 = dform.format(new BigDecimal(_amount));
                    itemName = itemtext1;
                    detailText = " " + dform2.format(new BigDecimal(1)) + " x " + dform.format(new BigDecimal(_amount)) + "";

                    // In "#" mode the name is a bitmap at drawtextwidth, and the detail and light
                    // rule are gb18030 text. In text mode the field's charset is used, and the
                    // light rule gets its own trailing newline.
                    if (editTextcharset.getText().toString().equals("#")) {
                        Bitmap bmp = Utils.drawText(itemName, drawtextwidth, 25);
                        if (bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            opstream.write(PrinterCommands.ESC_ALIGN_CENTER);
                            opstream.write(command);
                        }
                        opstream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                        opstream.write(detailLine.getBytes("gb18030"));
                        opstream.write(spread.getBytes("gb18030"));
                    } else {
                        opstream.write(itemName.getBytes(editTextcharset.getText().toString()));
                        String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                        opstream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        opstream.write(detailLine.getBytes(editTextcharset.getText().toString()));
                        opstream.write(PrinterCommands.ESC_ALIGN_LEFT);
                        opstream.write((spread + "\n").getBytes(editTextcharset.getText().toString()));
                    }

                } catch (Exception error) {
                    System.out.println(error.getMessage());
                }

                // The second item repeats the first, with an extra left-alignment command before
                // the light rule in "#" mode.
                try {
                    if (radioButton11.isChecked()) {  //57
                        itemtext1 = " 2.ทอสอบ 2";
                    } else {
                        itemtext1 = " 2.ทอสอบ 2";
                    }
                    itemtext2 = dform.format(new BigDecimal(_amount));
                    itemName = itemtext1;
                    detailText = " " + dform2.format(new BigDecimal(1)) + " x " + dform.format(new BigDecimal(_amount)) + "";

                    if (editTextcharset.getText().toString().equals("#")) {
                        Bitmap bmp = Utils.drawText(itemName, drawtextwidth, 25);
                        if (bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            opstream.write(PrinterCommands.ESC_ALIGN_CENTER);
                            opstream.write(command);
                        }
                        opstream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);

                        opstream.write(detailLine.getBytes("gb18030"));
                        opstream.write(PrinterCommands.ESC_ALIGN_LEFT);
                        opstream.write(spread.getBytes("gb18030"));

                    } else {
                        opstream.write(itemName.getBytes(editTextcharset.getText().toString()));
                        String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                        opstream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        opstream.write(detailLine.getBytes(editTextcharset.getText().toString()));
                        opstream.write(PrinterCommands.ESC_ALIGN_LEFT);
                        opstream.write((spread + "\n").getBytes(editTextcharset.getText().toString()));
                    }

                } catch (Exception error) {
                    System.out.println(error.getMessage());
                }
                // Third item, with no light rule. In "#" mode the detail line is encoded with the
                // platform default charset. In text mode it gets an explicit newline so the
                // closing rule starts a new line.
                try {
                    if (radioButton11.isChecked()) {  //57
                        itemtext1 = " 3.ทอสอบ 3";
                    } else {
                        itemtext1 = " 3.ทอสอบ 3";
                    }
                    itemtext2 = dform.format(new BigDecimal(_amount));
                    itemName = itemtext1;
                    detailText = " " + dform2.format(new BigDecimal(1)) + " x " + dform.format(new BigDecimal(_amount)) + "";

                    if (editTextcharset.getText().toString().equals("#")) {
                        Bitmap bmp = Utils.drawText(itemName, drawtextwidth, 25);
                        if (bmp != null) {
                            byte[] command = Utils.decodeBitmap(bmp);
                            opstream.write(PrinterCommands.ESC_ALIGN_CENTER);
                            opstream.write(command);
                        }
                        opstream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);

                        opstream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        opstream.write(detailLine.getBytes());
                    } else {
                        opstream.write(itemName.getBytes(editTextcharset.getText().toString()));
                        String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline)+"\n";
                        opstream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        opstream.write(detailLine.getBytes(editTextcharset.getText().toString()));
                    }

                } catch (Exception error) {
                    System.out.println(error.getMessage());
                }

                // In "#" mode the closing heavy rule is sent in the default charset without a
                // newline; in text mode it is sent with one.
                opstream.write(PrinterCommands.ESC_ALIGN_LEFT);
                if (editTextcharset.getText().toString().equals("#")) {
                    opstream.write(mainspread.getBytes());
                } else {
                    opstream.write((mainspread + "\n").getBytes(editTextcharset.getText().toString()));
                }


                // Fixed total and change, right-aligned, drawn with drawTextRight in "#" mode and
                // sent as text otherwise.
                opstream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                textForm = "Total : 100.00 \n";
                textForm += " รับเงิน 100.00  ทอน 0.00 \n";
                if (editTextcharset.getText().toString().equals("#")) {
                    Bitmap bmp = Utils.drawTextRight(textForm, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        opstream.write(PrinterCommands.ESC_ALIGN_RIGHT);
                        opstream.write(command);
                    }
                } else {
                    opstream.write(textForm.getBytes(editTextcharset.getText().toString()));
                }

                //print thanks
                opstream.write(PrinterCommands.ESC_ALIGN_CENTER);
                textForm = "ขอบคุณที่มาอุดหนุน\n";
                if (editTextcharset.getText().toString().equals("#")) {
                    Bitmap bmp = Utils.drawTextCenter(textForm, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        opstream.write(PrinterCommands.ESC_ALIGN_CENTER);
                        opstream.write(command);
                    }
                } else {
                    opstream.write(textForm.getBytes(editTextcharset.getText().toString()));
                }
                // ESC_ENTER and then FEED_PAPER_AND_CUT close the receipt; the Bluetooth test
                // sends only the first.
                opstream.write(PrinterCommands.ESC_ENTER);
                opstream.write(PrinterCommands.FEED_PAPER_AND_CUT);
                // The toast shows the Bluetooth service's state even though this print went over
                // USB.
                Toast.makeText(getContext(), "สถานะ" + mService.getState(), Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            try {
                // Any failure outside the item blocks, including an unsupported charset in the
                // header, stops the receipt and shows the message; a null message appears as
                // "null".
                Toast.makeText(getContext(), String.valueOf(error.getMessage()), Toast.LENGTH_SHORT).show();
                System.out.println(error.getMessage());
            } catch (Exception error1) {
                Toast.makeText(getContext(), String.valueOf(error1.getMessage()), Toast.LENGTH_SHORT).show();
                System.out.println(error1.getMessage());
            }
        }
    }

    /**
     * Handles the answer to the permission request made in printUsbTest; broadcasts with any other
     * action are ignored. On a grant with a device it opens a connection through mUsbManager,
     * which printUsbTest set before registering this receiver. A denial only shows a toast.
     */
    final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself, so two answers arriving together are
                // handled one after the other.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing granted flag counts as a denial, because the default passed here
                    // is false.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            //call method to set up device communication
                            mInterface = usbDevice.getInterface(0);
                            mEndPoint = mInterface.getEndpoint(0);
                            // openDevice returns null when the device cannot be opened, and that
                            // value is stored in mConnection as it is.
                            mConnection = mUsbManager.openDevice(usbDevice);

                        }
                    } else {
                        Toast.makeText(context, "PERMISSION DENIED FOR THIS DEVICE", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };


    /**
     * Opens a TCP socket to the given host on port 9100, the raw printing port network receipt
     * printers commonly listen on, and writes the same sample receipt as the USB test through a
     * DataOutputStream, ending with feed and cut. It runs on the worker thread started by the test
     * button, so all toasts go through toastOnMain. The charset, paper and item choices are still
     * read from the widgets here.
     */
    private void printNetworkTest(String ip) {
        // Declared outside the try so the finally block can reach it. It stays null when resolving
        // the host or connecting fails.
        Socket sock = null;
        try {
            // This runs on the test print button's worker thread; allowing everything on this
            // thread's policy keeps StrictMode from rejecting the socket here as well.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // The constructor resolves the host and connects before returning, blocking this
            // worker thread until it succeeds or throws into the outer catch.
            sock = new Socket(ip, 9100);
            DataOutputStream outToServer = new DataOutputStream(sock.getOutputStream());


            DecimalFormat dform = new DecimalFormat("#,##0.00");
            DecimalFormat dform2 = new DecimalFormat("#,##0");

            String itemName = "";
            String itemtext1 = "";
            String itemtext2 = "";
            String detailText = "";
            String textForm = "";
            String spread = "";
            String mainspread = "";
            String item1 = "";

            int morepage = 0;
            int drawtextwidth = 0;
            int drawtextwidthfoot = 0;
            int charonline = 0;

            // Same per-width values as the USB test, with 38 characters per line for 75 mm.
            if (radioButton11.isChecked()) {  //57

                if (editTextcharset.getText().toString().equals("#")) {
                    morepage = 23;
                } else {
                    morepage = 28;
                }
                mainspread = "_______________________________";
                spread = "-------------------------------";
                drawtextwidth = 410;
                drawtextwidthfoot = 350;
                charonline = 30;

            } else if (radioButton22.isChecked()) { //75

                if (editTextcharset.getText().toString().equals("#")) {
                    morepage = 46;
                } else {
                    morepage = 45;
                }

                mainspread = "_____________________________________________";
                spread = "---------------------------------------------";
                drawtextwidth = 540;
                drawtextwidthfoot = 460;
                charonline = 38;

            } else if (radioButton33.isChecked()) { //80

                if (editTextcharset.getText().toString().equals("#")) {
                    morepage = 45;
                } else {
                    morepage = 50;
                }

                mainspread = "__________________________________________________";
                spread = "--------------------------------------------------";
                drawtextwidth = 575;
                drawtextwidthfoot = 491;
                charonline = 42;

            }

            //print head
            outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
            // Header as in the other tests; in "#" mode a drawing failure skips only the header.
            if (editTextcharset.getText().toString().equals("#")) {
                textForm = "ชื่อร้าน ตัวอย่าง\n";
                try {
                    textForm += "ที่อยู่ 123 ต.บางพลีใหญ อ.บางพลี จ.สมุทรปราการ 10540 \n";
                    textForm += "เบอร์โทร 000000000\n";
                    Bitmap bmp = Utils.drawTextCenter(textForm, drawtextwidthfoot, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                        outToServer.write(command);
                    }
                } catch (Exception error) {
                }

            } else {
                textForm = "ชื่อร้าน ตัวอย่าง\n";
                textForm += "ที่อยู่ 123 ต.บางพลีใหญ อ.บางพลี จ.สมุทรปราการ 10540 \n";
                textForm += "เบอร์โทร 000000000\n";
                outToServer.write(textForm.getBytes(editTextcharset.getText().toString()));
            }

            //print position invoice details
            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
            if (radioButton11.isChecked()) {  //57
                textForm = "No.1\n";
            } else {
                textForm = " No.1\n";
            }

            // The date line ends with a newline; in "#" mode it is encoded in the platform default
            // charset.
            textForm += " Date : 22/12/2021 10:11:20\n";
            if (editTextcharset.getText().toString().equals("#")) {
                outToServer.write(textForm.getBytes());
            } else {
                outToServer.write(textForm.getBytes(editTextcharset.getText().toString()));
            }
            if (editTextcharset.getText().toString().equals("#")) {
                outToServer.write((mainspread + "\n").getBytes());
            } else {
                outToServer.write((mainspread + "\n").getBytes(editTextcharset.getText().toString()));
            }
            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);

            //print emty space
            double _amount = 50;

            // Items are wrapped one per try block as on USB, so a failing item does not stop the
            // socket writes that follow.
            try {
                if (editTextcharset.getText().toString().equals("#")) {
                    for (int x = 0; x < (morepage + 7); x++) {
                        if (x == (morepage + 7 - 1)) {
                            item1 += "-" + "\n";
                        } else {
                            item1 += "-";
                        }
                    }
                } else {
                    for (int x = 0; x < (morepage + 3); x++) {
                        if (x == (morepage + 3 - 1)) {
                            item1 += "-" + "\n";
                        } else {
                            item1 += "-";
                        }
                    }
                }

                if (radioButton11.isChecked()) {  //57
                    itemtext1 = " 1.ทอสอบ 1";
                } else {
                    itemtext1 = " 1.ทอสอบ 1";
                }
                itemtext2 = dform.format(new BigDecimal(_amount));
                itemName = itemtext1;
                detailText = " " + dform2.format(new BigDecimal(1)) + " x " + dform.format(new BigDecimal(_amount)) + "";

                // In "#" mode the name goes as a bitmap and the detail and rule as gb18030 text;
                // in text mode everything uses the field's charset.
                if (editTextcharset.getText().toString().equals("#")) {
                    Bitmap bmp = Utils.drawText(itemName, drawtextwidth, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                        outToServer.write(command);
                    }
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                    outToServer.write(detailLine.getBytes("gb18030"));
                    outToServer.write(spread.getBytes("gb18030"));
                } else {
                    outToServer.write(itemName.getBytes(editTextcharset.getText().toString()));
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    outToServer.write(detailLine.getBytes(editTextcharset.getText().toString()));
                    outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outToServer.write((spread + "\n").getBytes(editTextcharset.getText().toString()));
                }

            } catch (Exception error) {
                System.out.println(error.getMessage());
            }

            try {
                if (radioButton11.isChecked()) {  //57
                    itemtext1 = " 2.ทอสอบ 2";
                } else {
                    itemtext1 = " 2.ทอสอบ 2";
                }
                itemtext2 = dform.format(new BigDecimal(_amount));
                itemName = itemtext1;
                detailText = " " + dform2.format(new BigDecimal(1)) + " x " + dform.format(new BigDecimal(_amount)) + "";

                if (editTextcharset.getText().toString().equals("#")) {
                    Bitmap bmp = Utils.drawText(itemName, drawtextwidth, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                        outToServer.write(command);
                    }
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);

                    outToServer.write(detailLine.getBytes("gb18030"));
                    outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outToServer.write(spread.getBytes("gb18030"));

                } else {
                    outToServer.write(itemName.getBytes(editTextcharset.getText().toString()));
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    outToServer.write(detailLine.getBytes(editTextcharset.getText().toString()));
                    outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outToServer.write((spread + "\n").getBytes(editTextcharset.getText().toString()));
                }

            } catch (Exception error) {
                System.out.println(error.getMessage());
            }
            try {
                if (radioButton11.isChecked()) {  //57
                    itemtext1 = " 3.ทอสอบ 3";
                } else {
                    itemtext1 = " 3.ทอสอบ 3";
                }
                itemtext2 = dform.format(new BigDecimal(_amount));
                itemName = itemtext1;
                detailText = " " + dform2.format(new BigDecimal(1)) + " x " + dform.format(new BigDecimal(_amount)) + "";

                // As on USB, the third item's detail line uses the default charset in "#" mode and
                // gets an explicit newline in text mode.
                if (editTextcharset.getText().toString().equals("#")) {
                    Bitmap bmp = Utils.drawText(itemName, drawtextwidth, 25);
                    if (bmp != null) {
                        byte[] command = Utils.decodeBitmap(bmp);
                        outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                        outToServer.write(command);
                    }
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline);

                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    outToServer.write(detailLine.getBytes());
                } else {
                    outToServer.write(itemName.getBytes(editTextcharset.getText().toString()));
                    String detailLine = Utils.fixMenu(detailText, itemtext2, ' ', charonline) + "\n";
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    outToServer.write(detailLine.getBytes(editTextcharset.getText().toString()));
                }

            } catch (Exception error) {
                System.out.println(error.getMessage());
            }

            outToServer.write(PrinterCommands.ESC_ALIGN_LEFT);
            if (editTextcharset.getText().toString().equals("#")) {
                outToServer.write(mainspread.getBytes());
            } else {
                outToServer.write((mainspread + "\n").getBytes(editTextcharset.getText().toString()));
            }


            // Fixed total and change, right-aligned; in "#" mode drawn with drawTextRight at the
            // footer width.
            outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
            textForm = "Total : 100.00 \n";
            textForm += " รับเงิน 100.00  ทอน 0.00 \n";
            if (editTextcharset.getText().toString().equals("#")) {
                Bitmap bmp = Utils.drawTextRight(textForm, drawtextwidthfoot, 25);
                if (bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    outToServer.write(PrinterCommands.ESC_ALIGN_RIGHT);
                    outToServer.write(command);
                }
            } else {
                outToServer.write(textForm.getBytes(editTextcharset.getText().toString()));
            }

            //print thanks
            outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
            textForm = "ขอบคุณที่มาอุดหนุน\n";
            if (editTextcharset.getText().toString().equals("#")) {
                Bitmap bmp = Utils.drawTextCenter(textForm, drawtextwidthfoot, 25);
                if (bmp != null) {
                    byte[] command = Utils.decodeBitmap(bmp);
                    outToServer.write(PrinterCommands.ESC_ALIGN_CENTER);
                    outToServer.write(command);
                }
            } else {
                outToServer.write(textForm.getBytes(editTextcharset.getText().toString()));
            }
            // ESC_ENTER then FEED_PAPER_AND_CUT, as in the USB test.
            outToServer.write(PrinterCommands.ESC_ENTER);
            outToServer.write(PrinterCommands.FEED_PAPER_AND_CUT);
            // Posted to the main thread, because this method runs on the worker thread; the text
            // is the Bluetooth service's state number.
            toastOnMain("สถานะ" + mService.getState());
        } catch (Exception error) {
            try {
                // A failed connect or write ends the print and posts the message; a null message
                // shows as "null".
                toastOnMain(String.valueOf(error.getMessage()));
                System.out.println(error.getMessage());
            } catch (Exception error1) {
                toastOnMain(String.valueOf(error1.getMessage()));
                System.out.println(error1.getMessage());
            }
        } finally {
            // Closing the socket closes its stream too, after the test print or a failure.
            Utils.closePrinter(sock);
        }
    }

    /** The network test print runs off the UI thread, so its toasts are shown from the main one. */
    private void toastOnMain(final String text) {
        // The Runnable runs later on the main thread, when the fragment may already be detached.
        // getContext() is then null and the toast is dropped instead of throwing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Requests to turn on bluetooth
     */
    private void requestBluetooth() {

        // Does nothing when there is no service or Bluetooth is already on. Otherwise the system
        // prompt's answer returns to onActivityResult under RC_ENABLE_BLUETOOTH.
        if (mService != null && !mService.isBTopen()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, RC_ENABLE_BLUETOOTH);
        }

    }

    /**
     * print
     *
     */
    public void sendMessage(String message, String charset) {
        // Writes the message through mService in the given charset, falling back to the platform
        // default when the charset name is not supported. It then writes the three bytes 0x0a,
        // 0x0d and 0x00 to end the line. An empty message sends nothing, not even the line end. A
        // successful send shows the message with a fixed suffix in a toast; a write error is
        // printed and shown instead.
        byte[] bs;
        byte[] bs2;


        if (message.length() > 0) {
            try {
                bs = message.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                bs = message.getBytes();
            }
            try {
                mService.write(bs);
                bs2 = new byte[] {(byte) 0x0a, (byte) 0x0d,(byte) 0x00};
                mService.write(bs2);
                Toast.makeText(getContext(), message + "11", Toast.LENGTH_SHORT).show();
            } catch (Exception error) {
                System.out.println(error.getMessage());
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker result (RC_CONNECT_DEVICE) is taken for any result code, and the enable
        // prompt only when accepted. Either way nothing happens unless the result is OK and
        // carries extras, so a cancelled picker changes no field.
        if (requestCode == RC_CONNECT_DEVICE || (requestCode == RC_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK)) {
            // The enable-bluetooth request returns no device address
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                // The picker's "device_address" extra fills the address field. The device looked
                // up by that address gives the name field, and mService then connects to it. The
                // connection outcome arrives later through the handler callbacks, not here.
                String address = data.getExtras().getString("device_address");
                editTextMacAddress.setText(address);

                BluetoothDevice mDevice = mService.getDevByMac(address);
                editTextbluename.setText(mDevice.getName());
                mService.connect(mDevice);
            }

        }

    }

    /**
     * Empty: a grant from the RC_BLUETOOTH request does not rerun setupBluetooth, so the service
     * is only created on a later call.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * Empty: a denial only leaves setupBluetooth returning early on its next call.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Called through BluetoothHandler when the connection comes up; isPrinterReady records it.
     */
    @Override
    public void onDeviceConnected() {
        isPrinterReady = true;
    }

    /**
     * The connecting state changes nothing here; the state number in the test print toast shows
     * it.
     */
    @Override
    public void onDeviceConnecting() {
    }

    /**
     * Cleared when the link drops, so the flag is true only between a connect and the next loss.
     */
    @Override
    public void onDeviceConnectionLost() {
        isPrinterReady = false;
    }

    /**
     * A failed connection changes nothing here; isPrinterReady keeps whatever value it had.
     */
    @Override
    public void onDeviceUnableToConnect() {
    }


}
