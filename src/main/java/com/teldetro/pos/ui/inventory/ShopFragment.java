/*
 * Shows a full-screen dialog for editing the shop record kept in row 1 of the sale database and
 * for testing a Telegram notification. onCreateView() loads the row into the text fields and wires
 * two buttons. Save checks the tax ID, then writes the shop fields and the Telegram bot token and
 * chat ID through SaleDao. The test button saves the Telegram values and sends a message on a
 * background thread, whose result is posted back to the main thread to close the progress dialog
 * and show a toast.
 */
package com.teldetro.pos.ui.inventory;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class ShopFragment extends DialogFragment {
    private RadioButton radioButton1;
    private EditText editTextMachineId;
    private EditText txtaddr;
    private EditText txtpasscode;
    private EditText txtsname;
    private EditText txtphone;
    private EditText txttaxid;
    private EditText txtm1;
    private EditText txtm2;
    private EditText txtm3;
    private EditText txtqrnumber;
    private EditText txtqrname;
    private EditText txttoken;
    private EditText txttelegramchatid;
    private Switch mySwitch;
    private Resources res;
    private ClipboardManager myClipboard;
    private ClipData myClip;
    private EditText editTextTextPersonName;
    private RadioButton radioButton2;
    private Button button;
    private UpdatableFragment fragment;
    private Config config;
    private BluetoothService mService = null;
    public ShopFragment(BluetoothService _mService){
        super();
        mService=_mService;

    }

    /**
     * Sizing is applied in onStart() because the dialog window exists by then; getDialog() is null
     * when the fragment is not shown as a dialog.
     */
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialogFullscreen);
        View v = inflater.inflate(R.layout.activity_shop, container, false);
        res = getResources();
        getDialog().setTitle(res.getString(R.string.shop));
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the lower fields and
        // buttons stay reachable.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // If any step here throws, the exception is dropped and the view is returned as built so
        // far, so buttons after the failing step get no listener.
        try{

            Database database = new AndroidDatabase(v.getContext());
            SaleDao saleDao = new SaleDaoAndroid(database);
            // Only row 1 is read; if it is missing, the shop fields stay empty and saving still
            // calls updateShop().
            Shop _myshop = saleDao.getShopById(1);
            txtsname=(EditText)v.findViewById(R.id.txtsname);
            txtaddr=(EditText)v.findViewById(R.id.txtaddr);
            txtphone=(EditText)v.findViewById(R.id.txtphone);
            txttaxid=(EditText)v.findViewById(R.id.txttaxid);
            txtpasscode=(EditText)v.findViewById(R.id.txtpasscode);
            txttoken = (EditText) v.findViewById(R.id.txttoken);
            txttelegramchatid = (EditText) v.findViewById(R.id.txttelegramchatid);
            txtm1=(EditText)v.findViewById(R.id.txtM1);
            txtm2=(EditText)v.findViewById(R.id.txtM2);
            txtm3=(EditText)v.findViewById(R.id.txtM3);
            txtqrnumber=(EditText)v.findViewById(R.id.txtqrnumber);
            txtqrname=(EditText)v.findViewById(R.id.txtqrname);
            if(_myshop!=null){
                txtsname.setText(_myshop.getSname());
                txtaddr.setText(_myshop.getSaddr());
                txtphone.setText(_myshop.getSphone());
                txttaxid.setText(_myshop.getTaxId());
                txtpasscode.setText(_myshop.getSpasscode());

                txtm1.setText(_myshop.getM1());
                txtm2.setText(_myshop.getM2());
                txtm3.setText(_myshop.getM3());
                txtqrnumber.setText(_myshop.getQrnumber());
                txtqrname.setText(_myshop.getQrname());

            }
            // The Telegram fields are filled even when there is no shop row, using empty text.
            txttoken.setText(_myshop == null ? "" : _myshop.getTelegramBotToken());
            txttelegramchatid.setText(_myshop == null ? "" : _myshop.getTelegramChatId());

            Button button = (Button) v.findViewById(R.id.buttonsave);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String myshopname=txtsname.getText().toString();
                    String myaddr=txtaddr.getText().toString();
                    String myphone=txtphone.getText().toString();
                    String taxId = txttaxid.getText().toString().trim();
                    // The trimmed tax ID must be empty or exactly 13 characters; for example,
                    // "0105" (4 characters) sets an error on the field, focuses it and saves
                    // nothing.
                    if (taxId.length() != 0 && taxId.length() != 13) {
                        txttaxid.setError(getString(R.string.tax_id_invalid));
                        txttaxid.requestFocus();
                        return;
                    }
                    String mypasscode=txtpasscode.getText().toString();
                    String token="";
                    // No field edits the stored token, so it is carried over from the row loaded
                    // when the dialog opened; with no row it is saved as empty.
                    if(_myshop==null){token="";} else{token=_myshop.getToken();}
                    String m1=txtm1.getText().toString();
                    String m2=txtm2.getText().toString();
                    String m3=txtm3.getText().toString();
                    String qrnumber=txtqrnumber.getText().toString();
                    String qrname=txtqrname.getText().toString();
                    saleDao.updateShop(myshopname,myaddr,myphone,taxId,mypasscode,token,m1,m2,m3,qrnumber,qrname);
                    // The Telegram values are written by a separate call after the main shop
                    // fields.
                    saleDao.updateShopTelegramSettings(txttoken.getText().toString(), txttelegramchatid.getText().toString());
                    Toast.makeText(v.getContext(), R.string.shop_save_success, Toast.LENGTH_SHORT).show();



                }});
            Button buttonTelegramTest = (Button) v.findViewById(R.id.buttontelegramtest);
            buttonTelegramTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendTelegramTest(v.getContext());
                }});
        }
        catch(Exception ex)
        {
        }

        return v;
    }

    private void sendTelegramTest(Context context) {
        final String botToken = txttoken.getText().toString().trim();
        final String chatId = txttelegramchatid.getText().toString().trim();
        // Both values are trimmed and must be non-empty; a blank one shows a toast, and nothing is
        // saved or sent.
        if (botToken.length() == 0) {
            Toast.makeText(context, R.string.telegram_token_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (chatId.length() == 0) {
            Toast.makeText(context, R.string.telegram_chat_id_required, Toast.LENGTH_SHORT).show();
            return;
        }

        Database database = new AndroidDatabase(context);
        SaleDao saleDao = new SaleDaoAndroid(database);
        // The values are saved before sending, so they are kept even when the send fails.
        saleDao.updateShopTelegramSettings(botToken, chatId);

        final ProgressDialog dialog = ProgressDialog.show(
                getActivity(),
                getString(R.string.sending_data),
                getString(R.string.please_wait),
                true);
        // The network call runs off the main thread; TelegramNotifier.Result carries the success
        // flag and an error message back.
        new Thread(new Runnable() {
            public void run() {
                final TelegramNotifier.Result result = new TelegramNotifier()
                        .sendMessage(botToken, chatId, getString(R.string.telegram_test_message));
                // Posted to the main looper because the progress dialog and toasts are touched
                // from the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // If the fragment was detached while sending, the dialog is still closed
                        // but no toast is shown.
                        if (getActivity() == null) {
                            return;
                        }
                        int messageRes = result.isSuccess() ? R.string.telegram_send_success : R.string.telegram_send_failed;
                        // On failure, the notifier's message is added after a space to the failure
                        // text.
                        String suffix = result.isSuccess() ? "" : " " + result.getMessage();
                        Toast.makeText(getActivity(), getString(messageRes) + suffix, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
    public void onClick(View v)
    {

    }

    /**
     * Builds the same identifier as SCDialogFragmentS.getUniquePsuedoID(): "35" and seven length
     * digits for the high half, and the serial hash for the low half, or the hash of "serial" when
     * the field can't be read.
     */
    public static String getUniquePsuedoID() {
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        String serial = null;
        try {
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

        } catch (Exception e) {

            serial = "serial";

        }

        // Finally, combine the values we have found by using the UUID class to create a unique identifier

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

    }
}
