/*
 * Shows stored customers in a full-screen dialog fragment, filters them as text is typed, and
 * opens a form dialog to add, edit, delete or attach a customer to the current sale. onCreateView
 * inflates the layout, fetches the catalog, register and resources, resets the shared customer id
 * in GlobalClass, and runs the first search. showPopup depends on res from that step, so it can
 * only run afterwards. Keystrokes and successful form actions call search, which chooses the
 * customers and passes them to showList. Whether a customer is attached to the register decides
 * the list contents and the select button's label and action.
 */
package com.teldetro.pos.ui.inventory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.DateTimeStrategy;
import com.teldetro.pos.domain.inventory.Customer;
import com.teldetro.pos.domain.inventory.CustomerCatalog;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.ButtonAdapter;
import com.teldetro.pos.ui.component.GlobalClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustFragment extends DialogFragment {

    private ViewPager viewPager;

    private CustomerCatalog customerCatalog;
    private Register register;

    /**
     * Rows as currently shown, one map per customer; item clicks index it by position, so it is
     * rebuilt alongside the adapter.
     */
    private List<Map<String, String>> custList;

    private AlertDialog.Builder popDialog;
    private View popupInputDialogView = null;
    /**
     * Reassigned on each showPopup call, so these fields refer to the latest form's views.
     */
    private EditText usercodeEditText = null;
    /**
     * Customer id of the form; empty when adding.
     */
    private EditText idEdittext = null;

    private EditText usernameEditText = null;
    private Button confirmButton = null;
    private Button clearButton = null;
    private Button selectCustomerButton;
    private Button cancelCustomerButton;

    private EditText searchBox;
    private Button addCustomerButton;
    private Button scanButton;
    private ListView custListView;

    /**
     * Set in onCreateView and read by showPopup and initPopupViewControls for titles and labels.
     */
    private Resources res;

    private MainActivity main;

    @Override
        public void onStart() {
        // Sizing happens after super.onStart, once the dialog window exists.
        super.onStart();
        Dialog d = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so the window is only
        // resized when one exists.
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // MATCH_PARENT in both directions makes the dialog window fill the screen.
            d.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Removes the dialog frame and applies the dialogFullscreen style.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialogFullscreen);

        View v = inflater.inflate(R.layout.activity_cust, container, false);

        // Kept in a field so later string lookups do not need the view.
        res = getResources();

        getDialog().setTitle(res.getString(R.string.customer));

        // Any exception during setup is printed and swallowed, and the inflated view is still
        // returned.
        try {
            try {
                customerCatalog = Inventory.getInstance().getCustomerCatalog();
                register = Register.getInstance();

            } catch (NoDaoSetException e) {
                e.printStackTrace();
            }


            // The application context is cast to GlobalClass. Its customer id is set to "0" each
            // time this view is created.
            GlobalClass globalVariable = (GlobalClass) v.getContext().getApplicationContext();
            globalVariable.setCustid("0");


            searchBox = (EditText) v.findViewById(R.id.searchBox);

            addCustomerButton = (Button) v.findViewById(R.id.addCustomerButton);

            custListView = (ListView) v.findViewById(R.id.custListView);

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Refreshes the list after every edit of the search box.
                    search();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            addCustomerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty code, name and id open the form in add mode.
                    showPopup(v,"","","");
                }
            });

            custListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
                    // Reads id, code and name from the clicked row's map. Positions line up
                    // because custList and the adapter come from the same list.
                    String _id = custList.get(position).get("id").toString();
                    String code = custList.get(position).get("code").toString();
                    String name = custList.get(position).get("name").toString();

                    showPopup(myView,code,name,_id);
                    System.out.println("xxx");
                }
            });

            // The host activity is cast to MainActivity to reach its ViewPager. This runs before
            // the first search, so a failed cast would skip that search.
            main = (MainActivity)getActivity();
            viewPager = main.getViewPager();

            search();

        } catch(Exception ex){
            System.out.println(ex.getMessage());
        }

        return v;
    }


    /**
     * Builds and shows a non-cancelable form dialog. It is closed only through alertDialog.cancel
     * in the button handlers below.
     */
    public void showPopup(View anchorView,String _usercode,String _username,String _id) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle(res.getString(R.string.customer));
        alertDialogBuilder.setCancelable(false);

        // Inflates the form and assigns the button fields, so it must precede setView and the
        // listeners.
        initPopupViewControls(_usercode,_username,_id);

        alertDialogBuilder.setView(popupInputDialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

        // Fixes the mode at open time, independent of later edits to the id box.
        final String customerId = _id;

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String usercode = usercodeEditText.getText().toString();
                String username = usernameEditText.getText().toString();

                // An empty id, as passed by the add button, stores a new customer from the typed
                // name and code. Otherwise the customer with that id is updated.
                if (customerId == ""){

                    boolean success = customerCatalog.addCustomer(username,usercode);

                    // On failure the form stays open with the typed values.
                    if (success) {

                        alertDialog.cancel();
                        search();

                    }

                } else {

                    // For example, "12" is parsed to 12, and the record is stamped with the
                    // current time.
                    Customer _cust = new Customer(
                                            Integer.parseInt(customerId),
                                            username,
                                            usercode,
                                            DateTimeStrategy.getCurrentTime());

                    boolean success = customerCatalog.editCustomer(_cust);

                    if (success) {

                        alertDialog.cancel();
                        search();

                    }

                }

            }

        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Confirmation comes in a second dialog; the form remains open behind it.
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                alert.setTitle(res.getString(R.string.deldata));
                alert.setMessage(res.getString(R.string.deldataconfirm));

                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The add form has no id yet: nothing is stored, so the form only
                        // closes.
                        if (idEdittext.getText().toString().equals("")) {
                            alertDialog.cancel();
                            return;
                        }

                        // For example, an id box reading "12" deletes customer 12. The form closes
                        // and the list refreshes only when the catalog reports success.
                        int id = Integer.parseInt(idEdittext.getText().toString());

                        boolean success = customerCatalog.delCustomer(id);

                        if (success) {

                            alertDialog.cancel();
                            search();

                        }

                    }
                });

                alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alert.show();

            }

        });

        cancelCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the form without storing anything and refreshes the list.
                alertDialog.cancel();
                search();
            }
        });


        // Works as a toggle. With a customer already attached (id > 0), or on the add form with
        // no id yet, "0" is sent to the register; otherwise the shown customer's id is sent.
        selectCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Worked case: with the register holding customer 5, "0" is sent and the customer
                // is detached. With the register at 0 and the form showing "12", "12" is sent.
                String custid = idEdittext.getText().toString();
                int _cusId = register.getCusId();
                if (_cusId > 0 || custid.equals("")){
                    custid = "0";
                }
                register.editCustSale(custid);
                alertDialog.cancel();
                search();
            }
        });

    }

    /**
     * Only prints a marker line; an exception would be printed rather than thrown.
     */
    public void optionOnClickHandler(View view){
        try {

            System.out.println("xxx");

        } catch(Exception ex){
            System.out.println(ex.getMessage());
        }

    }

    private void initPopupViewControls(String _usercode,String _username,String _id) {

        // getContext here is the host's context; the view is inflated without a parent because
        // setView attaches it to the dialog.
        popupInputDialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_addcustomer, null);

        usercodeEditText = (EditText) popupInputDialogView.findViewById(R.id.barcodeBox);
        usernameEditText = (EditText) popupInputDialogView.findViewById(R.id.nameBox);

        // The id box is the view named priceBox.
        idEdittext = (EditText) popupInputDialogView.findViewById(R.id.priceBox);

        selectCustomerButton = (Button) popupInputDialogView.findViewById(R.id.selectButton);

        // outorder is shown when a customer is attached (id above 0), inorder otherwise, matching
        // what the select handler does.
        int _cusId = register.getCusId();
        if (_cusId > 0){
            selectCustomerButton.setText(res.getString(R.string.outorder));
        } else {
            selectCustomerButton.setText(res.getString(R.string.inorder));
        }

        cancelCustomerButton = (Button) popupInputDialogView.findViewById(R.id.cancelButton);
        confirmButton = (Button) popupInputDialogView.findViewById(R.id.confirmButton);
        clearButton = (Button) popupInputDialogView.findViewById(R.id.clearButton);

        // Filled only after every view above has been found.
        initEditTextUserDataInPopupDialog(_usercode,_username,_id);

    }

    private void initEditTextUserDataInPopupDialog(String _usercode,String _username,String _id) {

        // The two text boxes are guarded against a null lookup; the id box is set directly.
        if (usercodeEditText != null) {
            usercodeEditText.setText(_usercode);
        }

        if (usernameEditText != null) {
            usernameEditText.setText(_username);
        }

        idEdittext.setText(_id);

    }

    /**
     * Replaces custList and sets a new adapter on each call, so the list never mixes old and new
     * rows; an empty input shows no rows.
     */
    private void showList(List<Customer> list){
        custList = new ArrayList<Map<String,String>>();

        for(Customer customer : list){
            custList.add(customer.toMap());
        }

        // Shows each map's "name" value in the row's R.id.name view.
        ButtonAdapter sAdap = new ButtonAdapter(getContext(), custList, R.layout.listview_customer,
                new String[] {"name"}, new int[]{R.id.name},R.id.optionView1,"id","");

        custListView.setAdapter(sAdap);

    }

    /**
     * With a customer attached to the register, only that customer is listed, whatever the search
     * text. Otherwise an empty box lists every customer, and other text lists the catalog's search
     * matches.
     */
    private void search(){

        String search = searchBox.getText().toString();

        int _cusId = register.getCusId();

        if (_cusId > 0){

            // The attached id goes in as a string, so 7 becomes "7".
            List<Customer> result = customerCatalog.getCustomerByIDs(String.valueOf(_cusId));

            showList(result);

            if(result.isEmpty()){

            }

        } else {

            if(search.equals("")){

                showList(customerCatalog.getAllCustomer());

            } else {

                List<Customer> result = customerCatalog.searchCustomer(search);

                showList(result);

                if(result.isEmpty()){

                }

            }

        }

    }

}
