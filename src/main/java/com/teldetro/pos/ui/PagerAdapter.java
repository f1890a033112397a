/*
 * Feeds the main view pager its three pages, inventory, sale and report, each built once in the
 * constructor and kept for the adapter's life. The fragments are wired to each other: the sale
 * page receives the report page and the inventory page receives the sale page, while sale and
 * report share the Bluetooth service. Titles come from string resources in a parallel array, and
 * update asks one page, chosen by index, to refresh.
 */
package com.teldetro.pos.ui;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.teldetro.pos.R;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.teldetro.pos.ui.inventory.InventoryFragment;
import com.teldetro.pos.ui.sale.ReportFragment;
import com.teldetro.pos.ui.sale.SaleFragment;
import com.zj.btsdk.BluetoothService;

class PagerAdapter extends FragmentStatePagerAdapter {

    private UpdatableFragment[] fragments;
    private String[] fragmentNames;

    public PagerAdapter(FragmentManager fragmentManager, Resources resources, BluetoothService _mService) {
        super(fragmentManager);
        // Built in dependency order, report before sale and sale before inventory, because each
        // one is passed to the next.
        UpdatableFragment reportFragment = new ReportFragment(_mService);
        UpdatableFragment saleFragment = new SaleFragment(reportFragment, _mService);
        UpdatableFragment inventoryFragment = new InventoryFragment(saleFragment);
        // Array order fixes positions 0, 1 and 2 and must match the order in fragmentNames.
        fragments = new UpdatableFragment[]{inventoryFragment, saleFragment, reportFragment};
        fragmentNames = new String[]{resources.getString(R.string.inventory), resources.getString(R.string.sale), resources.getString(R.string.report)};
    }


    @Override
    public Fragment getItem(int position) {
        try {
            // An out-of-range position throws ArrayIndexOutOfBoundsException, which is caught and
            // turned into null.
            return fragments[position];
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public int getCount() {
        try {
            return fragments.length;
        } catch (Exception ex) {
        }
        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try {
            return fragmentNames[position];
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * value is a page position; an out-of-range index is silently ignored.
     */
    public void update(int value) {
        try {
            fragments[value].update();
        } catch (Exception e) {
        }
    }
}
