/*
 * Adapts the current sale's line maps to rows through SimpleAdapter's key-to-view binding and
 * hands each row's tap to the sale fragment. The fragment then edits the line at that row's
 * position. Only the sale fragment is kept from the constructor's arguments.
 */
package com.teldetro.pos.ui.component;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.ui.sale.SaleFragment;
import com.zj.btsdk.BluetoothService;

import java.util.List;
import java.util.Map;

/**
 * The lines of the current sale. Tapping a line opens the sale fragment's edit dialog for it.
 */
public class Button2Adapter extends SimpleAdapter {

    private final SaleFragment saleFragment;

    public Button2Adapter(Context context, List<? extends Map<String, String>> data, int resource,
                          String[] from, int[] to, SaleFragment saleFragment,
                          UpdatableFragment reportFragment, BluetoothService service,
                          Register register, FragmentManager fragmentManager) {
        super(context, data, resource, from, to);
        this.saleFragment = saleFragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // SimpleAdapter may pass in a recycled row. The listener is set again on every call so the
        // row never keeps an earlier position.
        View row = super.getView(position, convertView, parent);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the index into the data list given to the constructor. A tap on
                // the third row passes 2.
                saleFragment.showEditPopup(v, position);
            }
        });
        return row;
    }
}
