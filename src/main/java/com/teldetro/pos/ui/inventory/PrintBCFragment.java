/*
 * Shows a full-screen dialog for editing and testing the barcode printer settings stored as
 * printer row 2 through SaleDao. onCreateView loads that row into text fields, two radio groups
 * and a switch, then wires three buttons. One picks a Bluetooth device, either from the name and
 * MAC cached in the application-wide GlobalClass or by launching DeviceActivity. One sends a fixed
 * test label through TscDll to the address in the MAC field, and one writes the form back to row 2
 * and offers to finish MainActivity. A device picked in DeviceActivity comes back through
 * onActivityResult, which fills the fields and connects the shared BluetoothService;
 * BluetoothHandler callbacks then set isPrinterReady.
 */
package com.teldetro.pos.ui.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tscdll.TSCActivity;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.GlobalClass;
import com.teldetro.pos.ui.sale.BluetoothHandler;
import com.teldetro.pos.ui.sale.DeviceActivity;
import com.zj.btsdk.BluetoothService;

import java.io.UnsupportedEncodingException;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PrintBCFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks,BluetoothHandler.HandlerInterface {
        /**
         * Request codes: RC_BLUETOOTH tags the EasyPermissions request, RC_CONNECT_DEVICE the
         * DeviceActivity launch and RC_ENABLE_BLUETOOTH the system enable prompt; onActivityResult
         * tells results apart by the last two.
         */
        public  static final int RC_BLUETOOTH = 0;
        public  static final int RC_CONNECT_DEVICE = 1;
        public  static final int RC_ENABLE_BLUETOOTH = 2;

        private EditText editTextPrintName;
        private EditText editTextbluename;

        private EditText editTextMacAddress;
        private  EditText editTextcharset;

        private TextView tvStatus;
        /**
         * Supplied by the constructor and used for the Bluetooth-open check, device lookup and
         * connect; setupBluetooth replaces it with a new instance bound to this fragment's
         * handler.
         */
        private BluetoothService mService = null;
        private BluetoothService mService2 = null;

        private RadioButton radioButton1;
        private RadioButton radioButton2;
        private RadioButton radioButton3;

        private RadioButton radioButton11;
        private RadioButton radioButton22;
        private RadioButton radioButton33;

       private  Switch mySwitch;

        /**
         * Set to true by onDeviceConnected and back to false by onDeviceConnectionLost.
         */
        private boolean isPrinterReady = false;
        private boolean isEdit = false;

        /**
         * Label-printer driver used by printTestLabel, which opens and closes its port on each
         * call.
         */
        TSCActivity TscDll = new TSCActivity();

        /**
         * Keeps the caller's BluetoothService instead of creating one, so isBTopen, getDevByMac
         * and connect all act on that shared instance.
         */
        public PrintBCFragment(BluetoothService _mService) {
                mService = _mService;
        }

        @Override
        public void onStart() {
                super.onStart();

            // Done in onStart because the dialog window exists by then; MATCH_PARENT in both
            // directions stretches it to the full screen, and the step is skipped when no dialog
            // is attached.
            Dialog d = getDialog();
            if (d != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                d.getWindow().setLayout(width, height);
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME,R.style.dialogFullscreen);

        final View v =
                inflater.inflate(R.layout.activity_printbc, container, false);

        getDialog().setTitle("เครื่องพิมพ์บาร์โค้ด");

        try {

                GlobalClass globalClass = (GlobalClass) v.getContext().getApplicationContext();
                // Clears the cached device name and MAC each time the view is built, so the pick
                // button takes the DeviceActivity path unless something sets them again.
                globalClass.setBluemac("");
                globalClass.setBluename("");

                Database database = new AndroidDatabase(v.getContext());
                SaleDao saleDao = new SaleDaoAndroid(database);

                // Row 2 holds this dialog's printer; a result whose id is 0 is treated as having
                // no saved settings, and the form then keeps the blank defaults set below.
                Printer _myprinter = saleDao.getPrinterById(2);

                editTextPrintName = (EditText) v.findViewById(R.id.editTextPrintName);
                editTextbluename = (EditText) v.findViewById(R.id.editTextbluename);
                editTextMacAddress = (EditText) v.findViewById(R.id.editTextMacAddress);
                editTextcharset = (EditText) v.findViewById(R.id.editTextcharset);
                radioButton1 = (RadioButton)v.findViewById(R.id.radioButton1);
                radioButton2 = (RadioButton)v.findViewById(R.id.radioButton2);
                radioButton3 = (RadioButton)v.findViewById(R.id.radioButton3);

                radioButton11 = (RadioButton)v.findViewById(R.id.radioButton11);
                radioButton22 = (RadioButton)v.findViewById(R.id.radioButton22);
                radioButton33 = (RadioButton)v.findViewById(R.id.radioButton33);

                mySwitch = (Switch) v.findViewById(R.id.switch1);

                // Defaults for the no-saved-row case; the block below overwrites them when the
                // loaded row has a nonzero id.
                editTextPrintName.setText("");
                editTextbluename.setText("");

                editTextcharset.setText("#");

                radioButton1.setChecked(false);
                radioButton2.setChecked(false);
                radioButton3.setChecked(false);

                radioButton11.setChecked(false);
                radioButton22.setChecked(false);

                mySwitch.setChecked(false);

                if(_myprinter.getId() != 0) {

                        editTextPrintName.setText(_myprinter.getPname());
                        editTextMacAddress.setText(_myprinter.getMacaddress());
                        editTextcharset.setText(_myprinter.getPcharset());

                        // Stored ptype 0, 1 and 2 select radioButton1, 2 and 3; any other value
                        // leaves the type group unchecked.
                        if(_myprinter.getPtype() == 0)
                                radioButton1.setChecked(true);
                        else if(_myprinter.getPtype() == 1)
                                radioButton2.setChecked(true);
                        else if(_myprinter.getPtype() == 2)
                                radioButton3.setChecked(true);

                        editTextbluename.setText(_myprinter.getBluename());

                        // Paper width is stored as the string "57", "75" or "80"; a null page
                        // would throw here and the outer catch would skip wiring the listeners
                        // below.
                        if(_myprinter.getPage().equals("57"))
                                radioButton11.setChecked(true);
                        else if(_myprinter.getPage().equals("75"))
                                radioButton22.setChecked(true);
                        else if(_myprinter.getPage().equals("80"))
                                radioButton33.setChecked(true);

                        // pauto is stored as 1 for on; any other value leaves the switch off.
                        if(_myprinter.getPauto() == 1)
                            mySwitch.setChecked(true);

                }

                final Button button = (Button) v.findViewById(R.id.button);
                button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                        GlobalClass globalClass = (GlobalClass) v.getContext().getApplicationContext();

                                        String bluemac = "";
                                        String bluename = "";
                                        // A failing getter is swallowed, leaving both values empty
                                        // so the picker path below is taken.
                                        try {
                                                bluemac = globalClass.getBluemac();
                                                bluename = globalClass.getBluename();
                                        } catch (Exception ex) {
                                        }

                                        // Only when both cached values are empty does it open
                                        // DeviceActivity (Bluetooth on) or ask to enable
                                        // Bluetooth; otherwise it copies the cached name and MAC
                                        // into the fields.
                                        if (bluename.equals("") && bluemac.equals("")) {
                                                editTextbluename.setText("");

                                                if (mService.isBTopen())
                                                        { startActivityForResult(new Intent(v.getContext(), DeviceActivity.class), RC_CONNECT_DEVICE);}
                                                else {
                                                        // The enable prompt's result arrives in
                                                        // onActivityResult under RC_ENABLE_BLUETOOTH and
                                                        // connects nothing, so the button must be pressed
                                                        // again to pick a device.
                                                        requestBluetooth();
                                                }

                                        } else {
                                                editTextbluename.setText(bluename);
                                                editTextMacAddress.setText(bluemac);
                                        }
                                }
                        });

                final Button button2 = (Button) v.findViewById(R.id.button2);
                button2.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                        printTestLabel();
                                }
                        });

                final Button button3 = (Button) v.findViewById(R.id.button3);
                button3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                                String pname = editTextPrintName.getText().toString();
                                // ptype stays -1 when no type radio is checked, and -1 is then
                                // saved as it is.
                                int ptype = -1;
                                if(radioButton1.isChecked())
                                    ptype = 0;
                                else if(radioButton2.isChecked())
                                    ptype = 1;
                                else if(radioButton3.isChecked())
                                    ptype = 2;

                                String bluename = "";
                                String macaddress = "";
                                // For types 0 and 2 the single name field serves as the address
                                // too, so both columns get the same text, for example an IP
                                // address typed for type 0; type 1 and an unset type take the
                                // address from editTextMacAddress, which the picker fills.
                                if(ptype == 0 || ptype == 2)
                                {
                                        bluename = editTextbluename.getText().toString();
                                        macaddress = editTextbluename.getText().toString();
                                }
                                else
                                {
                                        bluename = editTextbluename.getText().toString();
                                        macaddress = editTextMacAddress.getText().toString();
                                }

                                // page stays empty when no width radio is checked.
                                String page = "";
                                if(radioButton11.isChecked())
                                    page = "57";
                                else if(radioButton22.isChecked())
                                    page = "75";
                                else if(radioButton33.isChecked())
                                    page = "80";

                                int pauto = 0;

                                if (mySwitch.isChecked())
                                    pauto = 1;

                                String _charset = editTextcharset.getText().toString();

                                // Overwrites every column of row 2 in one call, then shows a
                                // dialog whose only button finishes MainActivity.
                                saleDao.updateprinterById(2, pname, ptype, bluename, macaddress, page ,pauto,_charset);

                                new AlertDialog.Builder(getActivity())
                                        .setTitle("แจ้งเตือน")
                                        .setMessage("ปิดโปรแกรมแล้วเริ่มใหม่  !!! ")
                                        .setPositiveButton("ใช่", new DialogInterface.OnClickListener() {
                                              @Override public void onClick(DialogInterface dialog, int which) {
                                                      // The cast requires the host activity to be
                                                      // MainActivity; any other host would throw
                                                      // ClassCastException when this button is pressed.
                                                      MainActivity main = (MainActivity) getActivity();
                                                      main.finish();
                                              }})
                                        .show();

                        }
                });

                // Shared by the three type radios: each click clears the name field, sets its hint
                // for the chosen type and shows the pick-device button only for type 1
                // (radioButton2).
                View.OnClickListener  first_radio_listener1 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                if ( radioButton1.isChecked() )
                                {
                                        editTextbluename.setText("");
                                        editTextbluename.setHint("IP Address");
                                        button.setVisibility(View.GONE);
                                }
                                else if ( radioButton2.isChecked() )
                                {
                                        editTextbluename.setText("");
                                        editTextbluename.setHint("เครื่องบลูทูธ");
                                        button.setVisibility(View.VISIBLE);
                                }
                                else if ( radioButton3.isChecked() )
                                {
                                        editTextbluename.setText("");
                                        editTextbluename.setHint("Printer Name");
                                        button.setVisibility(View.GONE);
                                }
                        }
                };

                radioButton1.setOnClickListener(first_radio_listener1);
                radioButton2.setOnClickListener(first_radio_listener1);
                radioButton3.setOnClickListener(first_radio_listener1);
                // Only an unsaved row starts with "#"; a saved charset stays as loaded above.
                if(_myprinter.getId() == 0)
                        editTextcharset.setText("#");

        } catch (Exception ex) {
                // A failure while building the form is only printed; the view is still returned,
                // possibly with some fields unfilled or listeners unset.
                System.out.println(ex.getMessage());
        }

        return v;
    }

    /**
     * Asks for BLUETOOTH and BLUETOOTH_ADMIN through EasyPermissions when either is missing; when
     * both are held it replaces mService with a new BluetoothService whose handler calls back into
     * this fragment. The permission callbacks below are empty, so a grant does not rerun this
     * method.
     */
    private void setupBluetooth() {

        try {

                // Check for the bluetooth permissions
                String[] perms = {Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN};
                if (!EasyPermissions.hasPermissions(getContext(), perms)) {
                        EasyPermissions.requestPermissions(this,"You need bluetooth permission", RC_BLUETOOTH, perms);
                }
                else {
                        try {
                                mService = new BluetoothService(getContext(), new BluetoothHandler(this));
                        } catch (Exception ex) {
                                System.out.println(ex.getMessage());
                        }
                }
        }
        catch (Exception ex)
        {
                System.out.println(ex.getMessage());
        }
    }

    /**
     * Reads the default adapter directly rather than through mService; getDefaultAdapter returns
     * null on a device without Bluetooth.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Sends one fixed label as printer command strings: setup (75 x 50 mm, speed 4, density 12,
     * UTF-8 code page, tear on, counter) goes before clearbuffer, then two text lines in a printer
     * font, a Code 128 barcode of 123456789 at (100,100) with height 100, one printed copy, and
     * closeport with 5000. Any exception shows its message in a toast and is printed.
     */
    private void printTestLabel() {

        try {

            // Opens by the text now in editTextMacAddress, so the test goes to whatever address
            // the form shows, whether saved or not.
            TscDll.openport(editTextMacAddress.getText().toString());
            TscDll.sendcommand("SIZE 75 mm, 50 mm\r\n");
            TscDll.sendcommand("SPEED 4\r\n");
            TscDll.sendcommand("DENSITY 12\r\n");
            TscDll.sendcommand("CODEPAGE UTF-8\r\n");
            TscDll.sendcommand("SET TEAR ON\r\n");
            TscDll.sendcommand("SET COUNTER @1 1\r\n");
            TscDll.clearbuffer();

            TscDll.sendcommand("TEXT 100,250,\"THSARABR.TTF\",0,23,23,\"สินค้า ทดสอบ test\"\r\n");
            TscDll.sendcommand("TEXT 100,320,\"THSARABR.TTF\",0,20,20,\"ราคา 150 บาท\"\r\n");
            TscDll.barcode(100, 100, "128", 100, 1, 0, 3, 3, "123456789");
            TscDll.printlabel(1, 1);
            TscDll.closeport(5000);
        }
        catch (Exception ex) {
            Toast.makeText(getContext(), String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT)
                    .show();
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Starts the system enable prompt only when mService exists and reports Bluetooth closed;
     * otherwise it does nothing.
     */
    private void requestBluetooth() {
        if (mService != null) {
            if (!mService.isBTopen()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, RC_ENABLE_BLUETOOTH);
            }
        }
    }

    /**
     * Encodes with the named charset, falling back to the platform default when that name is
     * unsupported, then writes the bytes followed by a tail of newline, carriage return and zero.
     * An empty message sends nothing. Example: "AB" in UTF-8 writes 0x41 0x42, then 0x0A 0x0D
     * 0x00.
     */
    public void sendMessage(String message,String charset) {

            if (message.length() > 0) {

                    byte[] send;
                    try {
                        send = message.getBytes(charset);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        send = message.getBytes();
                    }
                    try {
                        mService.write(send);

                        byte[] tail = new byte[] {'\n', '\r', 0 };
                        mService.write(tail);

                        // The toast shows the message with "11" appended; a write failure shows
                        // the exception message instead.
                        Toast.makeText(getContext(), message + "11", Toast.LENGTH_SHORT).show();

                    } catch (Exception ex) {
                             System.out.println(ex.getMessage());

                            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }

            }
    }

    @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // && binds tighter than ||, so this passes for every RC_CONNECT_DEVICE result and for
        // RC_ENABLE_BLUETOOTH only with RESULT_OK; the inner check then requires RESULT_OK and
        // extras in both cases.
        if ( (requestCode == RC_CONNECT_DEVICE || requestCode == RC_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK)) {
            // The enable-bluetooth request returns no device address
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                // DeviceActivity returns the chosen MAC under "device_address"; it is shown,
                // resolved to a device through mService, whose name fills the name field, and a
                // connection is started whose outcome comes back through the BluetoothHandler
                // callbacks.
                String address = data.getExtras().getString("device_address");
                editTextMacAddress.setText(address);
                BluetoothDevice mDevice = mService.getDevByMac(address);
                editTextbluename.setText(mDevice.getName());
                mService.connect(mDevice);
            }
        }
    }

    /**
     * Empty, like onPermissionsDenied, so neither answer to the setupBluetooth request triggers
     * any follow-up here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onDeviceConnected() {
        // Reached through BluetoothHandler once the connection started in onActivityResult
        // succeeds.
        isPrinterReady = true;
    }

    @Override
    public void onDeviceConnecting() {
    }

    @Override
    public void onDeviceConnectionLost() {
        // Clears the flag that onDeviceConnected set, when an established link drops.
        isPrinterReady = false;
    }

    @Override
    public void onDeviceUnableToConnect() {
    }

}
