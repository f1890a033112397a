/*
 * Shows a full-screen dialog for editing the settings of the shop stored under id 1: name,
 * address, phone, passcode, m1 to m3, QR number and name, and a Telegram bot token and chat id.
 * onCreateView loads the shop through SaleDaoAndroid and fills the fields from it. It also wires a
 * save button that writes the general fields and the Telegram fields back in two separate DAO
 * calls. A test button saves the Telegram fields and sends a test message on a worker thread, then
 * reports the outcome on the main thread. A static helper builds a UUID string from device build
 * properties.
 */
package com.teldetro.pos.ui.inventory;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.component.TelegramNotifier;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.zj.btsdk.BluetoothService;

import java.util.UUID;

public class CategoryFragment extends DialogFragment {
    private Switch mySwitch;
    private EditText txtsname;
    private EditText txtaddr;
    private EditText txtphone;
    private EditText txtpasscode;
    private EditText txtm1;
    private EditText txtm2;
    private EditText txtm3;
    private EditText txtqrnumber;
    private EditText txtqrname;
    private EditText txttoken;
    private EditText txttelegramchatid;
    private Config config ;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private EditText editTextTextPersonName;
    private EditText editTextMachineId;
    private UpdatableFragment fragment;
    private Button button;

    private ClipboardManager myClipboard;
    private ClipData myClip;

    private BluetoothService mService = null;

    /**
     * Keeps the given Bluetooth service in mService; a null argument is stored as is.
     */
    public CategoryFragment( BluetoothService _mService) {
        mService = _mService;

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
        // Inflate the layout for this fragment

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialogFullscreen);

        View v = inflater.inflate(R.layout.activity_category, container, false);
        getDialog().setTitle(R.string.manage_categories);
        try {
            Database database = new AndroidDatabase(v.getContext());
            final SaleDao saleDao = new SaleDaoAndroid(database);
            // Only the shop with id 1 is read and edited; when it is missing, _myshop is null and
            // the text fields keep their layout defaults.
            final Shop _myshop = saleDao.getShopById(1);


            txtsname = (EditText) v.findViewById(R.id.txtsname);
            txtaddr = (EditText) v.findViewById(R.id.txtaddr);
            txtphone = (EditText) v.findViewById(R.id.txtphone);
            txtpasscode = (EditText) v.findViewById(R.id.txtpasscode);
            txttoken = (EditText) v.findViewById(R.id.txttoken);
            txttelegramchatid = (EditText) v.findViewById(R.id.txttelegramchatid);


            txtm1 = (EditText) v.findViewById(R.id.txtM1);
            txtm2 = (EditText) v.findViewById(R.id.txtM2);
            txtm3 = (EditText) v.findViewById(R.id.txtM3);
            txtqrnumber = (EditText) v.findViewById(R.id.txtqrnumber);
            txtqrname = (EditText) v.findViewById(R.id.txtqrname);

            if(_myshop!=null) {
                txtsname.setText(_myshop.getSname());
                txtaddr.setText(_myshop.getSaddr());
                txtphone.setText(_myshop.getSphone());
                txtpasscode.setText(_myshop.getSpasscode());

                txtm1.setText(_myshop.getM1());
                txtm2.setText(_myshop.getM2());
                txtm3.setText(_myshop.getM3());
                txtqrnumber.setText(_myshop.getQrnumber());
                txtqrname.setText(_myshop.getQrname());

            }
            // The Telegram fields are filled outside the null check so that, with no shop, they
            // show an empty string.
            txttoken.setText(_myshop==null? "":_myshop.getTelegramBotToken());
            txttelegramchatid.setText(_myshop==null? "":_myshop.getTelegramChatId());
            Button button  = (Button)  v.findViewById(R.id.buttonsave);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String myshopname = txtsname.getText().toString();
                    String myaddr = txtaddr.getText().toString();
                    String myphone = txtphone.getText().toString();
                    String mypasscode = txtpasscode.getText().toString();

                    // This token comes from the loaded shop, not from txttoken, so saving keeps
                    // its stored value. txttoken holds the separate Telegram bot token.
                    String token = _myshop==null? "":_myshop.getToken();

                    String m1 = txtm1.getText().toString();
                    String m2 = txtm2.getText().toString();
                    String m3 = txtm3.getText().toString();

                    String qrnumber = txtqrnumber.getText().toString();
                    String qrname = txtqrname.getText().toString();
                    // No field edits the tax id, so the loaded value, or "" without a shop, is
                    // passed back unchanged.
                    saleDao.updateShop( myshopname ,myaddr, myphone, _myshop==null? "":_myshop.getTaxId(), mypasscode,token,
                            m1,m2,m3,qrnumber,qrname);
                    // The Telegram settings go through their own update, so a save writes both the
                    // general shop row data and these two values.
                    saleDao.updateShopTelegramSettings(txttoken.getText().toString(), txttelegramchatid.getText().toString());


                    Toast.makeText(v.getContext(), R.string.save_complete, Toast.LENGTH_SHORT).show();

                }

            });

            Button buttonTelegramTest = (Button) v.findViewById(R.id.buttontelegramtest);
            buttonTelegramTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendTelegramTest();
                }
            });

        } catch (Exception e) {
        }




        return v;
    }

    private void sendTelegramTest() {
        // Both inputs are trimmed, so a token of only spaces counts as empty. The token is checked
        // before the chat id, so only one toast appears when both are missing.
        String botToken = txttoken.getText().toString().trim();
        final String chatId = txttelegramchatid.getText().toString().trim();

        if (botToken.length() == 0) {
            Toast.makeText(getActivity(), R.string.telegram_token_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (chatId.length() == 0) {
            Toast.makeText(getActivity(), R.string.telegram_chat_id_required, Toast.LENGTH_SHORT).show();
            return;
        }

        Database database = new AndroidDatabase(getActivity());
        SaleDao saleDao = new SaleDaoAndroid(database);
        // The two values are stored before sending, so a test click also saves them, even when the
        // send later fails.
        saleDao.updateShopTelegramSettings(botToken, chatId);

        // The final argument true makes the progress dialog indeterminate; it stays up until the
        // posted runnable dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(
                getActivity(),
                getString(R.string.sending_data),
                getString(R.string.please_wait),
                true
        );

        // The anonymous Runnable needs a final reference, and botToken itself is not declared
        // final.
        final String botTokenCopy = botToken;
        // The network send runs on a new thread so it does not block the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TelegramNotifier.Result result = new TelegramNotifier()
                        .sendMessage(botTokenCopy, chatId, getString(R.string.telegram_test_message));
                // The dialog and toasts must be touched on the UI thread, so the result is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before the activity check, so it closes even if
                        // the fragment has been detached meanwhile.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // getActivity() returns null once the fragment is detached, and then no
                        // toast is shown.
                        if (getActivity() == null) {
                            return;
                        }
                        int messageRes = result.isSuccess()
                                ? R.string.telegram_send_success
                                : R.string.telegram_send_failed;
                        // On failure the notifier's message is appended after a space. For
                        // example, a message of "Unauthorized" yields the failure text followed by
                        // " Unauthorized".
                        String suffix = result.isSuccess() ? "" : " " + result.getMessage();
                        Toast.makeText(getActivity(), getString(messageRes) + suffix, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    public void onClick(View view) {


    }



    /**
     * Builds "35" followed by seven digits, each the length of a build string mod 10. For example,
     * a BOARD of "msm8996" (length 7) adds '7', giving a 9-character string. Its hashCode, widened
     * to long, becomes the UUID's high 64 bits, and the serial's hashCode becomes the low 64 bits.
     */
    public static String getUniquePsuedoID() {

        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);
        String serial;

        try {
             // SERIAL is read by reflection as a static field, hence get(null). Any exception,
             // including a missing field or a null value, lands in the catch.
             serial = android.os.Build.class.getField("SERIAL").get(null).toString();
                UUID uuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
                return uuid.toString();

        } catch (Exception e) {
             // Fall back to a fixed serial when the field can't be read
             serial = "serial";
            // With the fixed literal in place of a serial, the low bits depend only on that
            // literal, so devices with the same digit string get the same UUID.
            UUID uuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            return uuid.toString();
        }
    }


}
