/*
 * Login screen that asks for a numeric passcode before opening MainActivity. On creation it reads
 * shop 1 from the local database, takes its trimmed passcode, sizes the PasscodeView to that
 * length and installs a listener. A wrong entry shows a toast, and a correct one starts
 * MainActivity and closes this screen. Each resume clears any digits already typed.
 */
package com.teldetro.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.hanks.passcodeview.PasscodeView;
import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.utils.LocaleHelper;

public class MainLogin extends AppCompatActivity {

    private PasscodeView passcodeView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Hands the context returned by LocaleHelper.wrap to the activity, so resources and
        // strings resolve through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_login);
        this.setTitle("");
        try {

            passcodeView = (PasscodeView) findViewById(R.id.passcodeview);

            // The passcode comes from the shop record, falling back to 12345 if it is missing.
            String passcode = "12345";
            Database database = new AndroidDatabase(getBaseContext());
            // Shop id 1 is the record read for the passcode.
            Shop shop = new SaleDaoAndroid(database).getShopById(1);
            // A blank or whitespace-only passcode counts as missing, so the default stays.
            if (shop != null && shop.getSpasscode() != null && !shop.getSpasscode().trim().isEmpty()) {
                passcode = shop.getSpasscode().trim();
            }
            final String localPasscode = passcode;

            // The entry length follows the passcode, so a stored six-character code needs six
            // digits typed.
            passcodeView.setPasscodeLength(localPasscode.length())
                    .setLocalPasscode(localPasscode)
                    .setListener(new PasscodeView.PasscodeViewListener() {
                        @Override
                        public void onFail() {
                            Toast.makeText(MainLogin.this, getString(R.string.incorrect_passcode), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(String number) {
                            Intent newActivity = new Intent(MainLogin.this, MainActivity.class);
                            startActivity(newActivity);
                            // finish removes the login screen from the back stack, so Back from
                            // MainActivity does not return here.
                            finish();
                        }
                    });

        } catch (Exception ex) {
            // Any failure, such as a database error, only prints its message, and the view may
            // then be left without a passcode or listener.
            System.out.println(ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // passcodeView stays null if onCreate failed before assigning it.
        if (passcodeView != null) {
            passcodeView.clearPassword();
        }
    }

}
