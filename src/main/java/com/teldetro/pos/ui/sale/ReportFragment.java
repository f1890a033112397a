/*
 * Reloads the report from SaleLedger each time update() runs. Each sale becomes one row through
 * Sale.toMap(), whose "id", "endTime", "payment" and "total" keys fill the four views of
 * listview_report. The totals are summed into the label. onCreateView stores both views and then
 * calls update() once.
 */
package com.teldetro.pos.ui.sale;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.domain.sale.SaleLedger;
import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.zj.btsdk.BluetoothService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The report tab: the committed sales (id, end time, payment, total) and their sum.
 */
public class ReportFragment extends UpdatableFragment {

    private final BluetoothService mService;
    private ListView reportList;
    private TextView reportTotal;

    public ReportFragment(BluetoothService bluetoothService) {
        mService = bluetoothService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_report, container, false);
        reportList = (ListView) view.findViewById(R.id.reportList);
        reportTotal = (TextView) view.findViewById(R.id.reportTotal);
        update();
        return view;
    }

    /** Reloads the sales; before the view exists there is nothing to show. */
    @Override
    public void update() {
        // Null until onCreateView has run, so early calls from other screens do nothing.
        if (reportList == null) {
            return;
        }
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        double sum = 0;
        try {
            for (Sale sale : SaleLedger.getInstance().getAllSale()) {
                rows.add(sale.toMap());
                sum += sale.getTotal();
            }
        } catch (NoDaoSetException e) {
            // Without a DAO, the list shows whatever rows were gathered before the exception,
            // possibly none, and their sum.
            e.printStackTrace();
        }
        reportList.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.listview_report,
                new String[]{"id", "endTime", "payment", "total"},
                new int[]{R.id.saleId, R.id.endTime, R.id.payment, R.id.total}));
        // Grouped with two decimals in the default locale's symbols; with US symbols, 1234.5 shows
        // as 1,234.50.
        reportTotal.setText(new DecimalFormat("#,##0.00").format(sum));
    }
}
