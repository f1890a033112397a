package com.teldetro.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.license.FeatureGate;
import com.teldetro.pos.license.LicenseFeatures;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.inventory.CategoryFragment;
import com.teldetro.pos.ui.inventory.ConfigFragment;
import com.teldetro.pos.ui.inventory.CustActivity;
import com.teldetro.pos.ui.inventory.CustFragment;
import com.teldetro.pos.ui.inventory.MyReportFragment;
import com.teldetro.pos.ui.inventory.PrintActivity;
import com.teldetro.pos.ui.inventory.ProductDetailActivity;
import com.teldetro.pos.ui.inventory.RegFragment;
import com.teldetro.pos.ui.inventory.ShopFragment;
import com.teldetro.pos.ui.inventory.SynFragment;
import com.teldetro.pos.utils.LocaleHelper;
import com.zj.btsdk.BluetoothService;

/**
 * The main screen: the tab pages in a ViewPager and the options menu. Pages and actions whose job
 * is a licensed feature go through FeatureGate.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private BluetoothService bluetoothService;
    private PagerAdapter pagerAdapter;

    /** The feature each tab page needs, in the pager's order: inventory, sale, report. */
    private static final String[] PAGE_FEATURES = {LicenseFeatures.STOCK, LicenseFeatures.SALE, LicenseFeatures.REPORT};

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.pager);
        bluetoothService = new BluetoothService(this, new Handler(Looper.getMainLooper()));
        connectReceiptPrinter();
        applyPages();
    }

    /**
     * Keeps no saved state: the tab pages and the dialogs are built with the register, the other
     * pages and the printer service, which the system can't hand back to them, so a recreated
     * main screen opens afresh.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    /**
     * Sets the tab pages, each through the licence gate: a page whose feature the licence does
     * not allow shows the gate's denied view.
     */
    void applyPages() {
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), getResources(), bluetoothService) {
            @Override
            public Fragment getItem(int position) {
                if (FeatureGate.isAllowed(MainActivity.this, PAGE_FEATURES[position])) {
                    return super.getItem(position);
                }
                DeniedPage page = new DeniedPage();
                Bundle arguments = new Bundle();
                arguments.putString("feature", PAGE_FEATURES[position]);
                page.setArguments(arguments);
                return page;
            }
        };
        viewPager.setAdapter(pagerAdapter);
    }

    /** A tab page that shows the licence gate's denied view for its feature. */
    public static class DeniedPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return FeatureGate.deniedView(getContext(), getArguments().getString("feature"));
        }
    }

    /**
     * Connects the service to the saved receipt printer (row 1) when it is a Bluetooth printer
     * (type 1) with an address and Bluetooth is on, as PrintActivity.setupBluetooth does.
     */
    private void connectReceiptPrinter() {
        try {
            Printer printer = new SaleDaoAndroid(new AndroidDatabase(this)).getPrinterById(1);
            String mac = printer.getMacaddress();
            if (printer.getPtype() == 1 && mac != null && !mac.isEmpty() && bluetoothService.isBTopen()) {
                bluetoothService.connect(bluetoothService.getDevByMac(mac));
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /** The app's one Bluetooth printer service, handed to the pages and the menu screens. */
    public BluetoothService getBluetoothService() {
        return bluetoothService;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * True when the licence allows the feature; otherwise the denied view is shown and the action
     * does not open.
     */
    private boolean allowed(String feature) {
        if (FeatureGate.isAllowed(this, feature)) {
            return true;
        }
        new AlertDialog.Builder(this).setView(FeatureGate.deniedView(this, feature)).show();
        return false;
    }

    /**
     * Brings the inventory tab forward and refreshes it, so that it shows the report view chosen
     * in MyReportFragment (2) or, after a cancel, the plain list (0).
     */
    public void setMyView(int view) {
        viewPager.setCurrentItem(0);
        pagerAdapter.update(0);
    }

    /** A product's option view: opens the product whose id is the view's tag. */
    public void optionOnClickHandler(View view) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("id", view.getTag().toString());
        startActivity(intent);
    }

    /**
     * LicenseManager.clear has denied every feature for the session: the gate is applied again.
     */
    public void onLicenseCleared() {
        applyPages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                new ConfigFragment(bluetoothService).show(getSupportFragmentManager(), "");
                return true;
            case R.id.action_print:
                startActivity(new Intent(this, PrintActivity.class));
                return true;
            case R.id.action_register:
                new RegFragment(this).show(getSupportFragmentManager(), "");
                return true;
            case R.id.action_shop:
                new ShopFragment(bluetoothService).show(getSupportFragmentManager(), "");
                return true;
            case R.id.action_category:
                new CategoryFragment(bluetoothService).show(getSupportFragmentManager(), "");
                return true;
            case R.id.action_customer:
                new CustFragment().show(getSupportFragmentManager(), "");
                return true;
            case R.id.action_customer_info:
                startActivity(new Intent(this, CustActivity.class));
                return true;
            case R.id.action_report:
                if (allowed(LicenseFeatures.REPORT)) {
                    new MyReportFragment(this).show(getSupportFragmentManager(), "");
                }
                return true;
            case R.id.action_sync:
                if (allowed(LicenseFeatures.SYNC)) {
                    new SynFragment(bluetoothService).show(getSupportFragmentManager(), "");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
