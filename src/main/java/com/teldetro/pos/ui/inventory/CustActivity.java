/*
 * Lists stored customers, narrows the list as text is typed, and opens a form dialog to add, edit,
 * delete or attach a customer to the current sale. onCreate fetches the catalog and register from
 * singletons. Each text change, each successful form action and the first setup pass call search,
 * which chooses the customers to show and hands them to showList. showPopup inflates a new form
 * through initPopupViewControls, whose fields hold that latest form's views for the button
 * listeners to read. Whether a customer is attached to the register changes both the list contents
 * and the select button's label and action.
 */
package com.teldetro.pos.ui.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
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
import com.teldetro.pos.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustActivity extends Activity {

    private ViewPager viewPager;

    private CustomerCatalog customerCatalog;
    private Register register;

    /**
     * Rows as currently shown, one map per customer from Customer.toMap. The item click listener
     * indexes this list by position, so it is replaced together with the adapter in showList.
     */
    private List<Map<String, String>> custList;

    private AlertDialog.Builder popDialog;
    private View popupInputDialogView = null;
    /**
     * The form fields are reassigned on every showPopup call, so they always refer to the most
     * recently inflated form.
     */
    private EditText usercodeEditText = null;
    /**
     * Holds the customer id shown in the form; it is empty on the add form.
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

    private MainActivity main;

    @Override
        protected void attachBaseContext(Context newBase){
            // The base context can only be supplied here, so the wrapped one is handed to super in
            // place of newBase, and resource lookups in this activity go through it.
            super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTitle(R.string.customer_info);

        // Any exception during setup is printed and swallowed. The screen still shows, wired only
        // up to the step that failed.
        try {
            try {
                customerCatalog = Inventory.getInstance().getCustomerCatalog();
                register = Register.getInstance();

            } catch (NoDaoSetException e) {
                e.printStackTrace();
            }
            setContentView(R.layout.activity_cust);

            searchBox = (EditText) findViewById(R.id.searchBox);

            addCustomerButton = (Button) findViewById(R.id.addCustomerButton);

            custListView = (ListView) findViewById(R.id.custListView);

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Refreshes after every edit, so the list follows the box keystroke by
                    // keystroke.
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
                    // Reads id, code and name from the map behind the clicked row. Positions match
                    // because custList and the adapter are built from the same list. Note the
                    // argument order passed to showPopup: code, name, id.
                    String _id = custList.get(position).get("id").toString();
                    String code = custList.get(position).get("code").toString();
                    String name = custList.get(position).get("name").toString();

                    showPopup(myView,code,name,_id);
                    System.out.println("xxx");
                }
            });

            // First fill of the list, after every view above has been found and wired.
            search();

        } catch(Exception ex){
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Builds and shows a non-cancelable form dialog for one customer, then wires its four buttons.
     * Back presses and outside taps do not close it, only the handlers below through
     * alertDialog.cancel.
     */
    public void showPopup(View anchorView,String _usercode,String _username,String _id) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.customer);
        alertDialogBuilder.setCancelable(false);

        // Must run before setView and before the listeners are set, because it inflates the view
        // and assigns the button fields they use.
        initPopupViewControls(_usercode,_username,_id);

        alertDialogBuilder.setView(popupInputDialogView);
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

        // Captured so the confirm handler keeps the mode the form was opened in, even if the id
        // box changes later.
        final String customerId = _id;

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String usercode = usercodeEditText.getText().toString();
                String username = usernameEditText.getText().toString();

                // An empty id, as the add button passes, adds a new customer from the typed name
                // and code. Any other id updates that stored customer.
                if (customerId == ""){

                    boolean success = customerCatalog.addCustomer(username,usercode);

                    // If the catalog reports failure, the form stays open with the typed values.
                    if (success) {

                        alertDialog.cancel();
                        search();

                    }

                } else {

                    // The opening id is parsed, so "12" becomes 12, and the record gets the
                    // current time from DateTimeStrategy.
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

                // Asks for confirmation in a second dialog; the form stays open behind it.
                AlertDialog.Builder alert = new AlertDialog.Builder(CustActivity.this);

                alert.setTitle(R.string.deldata);
                alert.setMessage(R.string.deldataconfirm);

                alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The add form has no id yet: nothing is stored, so the form only
                        // closes.
                        if (idEdittext.getText().toString().equals("")) {
                            alertDialog.cancel();
                            return;
                        }

                        // For example, an id box reading "12" deletes customer 12. The form closes
                        // and the list refreshes only if the catalog reports success.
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
                // Closes without storing anything, then refreshes the list.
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
     * Closes this activity. An exception from finish is printed rather than propagated.
     */
    public void optionOnClickHandler(View view){
        try {
            finish();
            System.out.println("xxx");
        } catch(Exception ex){
            System.out.println(ex.getMessage());
        }

    }

    private void initPopupViewControls(String _usercode,String _username,String _id) {

        // Inflated without a parent; setView in showPopup places it in the dialog.
        popupInputDialogView = LayoutInflater.from(this).inflate(R.layout.layout_addcustomer, null);

        usercodeEditText = (EditText) popupInputDialogView.findViewById(R.id.barcodeBox);
        usernameEditText = (EditText) popupInputDialogView.findViewById(R.id.nameBox);

        // The customer id lives in the view named priceBox in layout_addcustomer.
        idEdittext = (EditText) popupInputDialogView.findViewById(R.id.priceBox);

        selectCustomerButton = (Button) popupInputDialogView.findViewById(R.id.selectButton);

        // The label follows the register: outorder when a customer is attached (id above 0),
        // inorder otherwise. This matches the toggle in showPopup's select handler.
        int _cusId = register.getCusId();
        if (_cusId > 0){
            selectCustomerButton.setText(R.string.outorder);
        } else {
            selectCustomerButton.setText(R.string.inorder);
        }

        cancelCustomerButton = (Button) popupInputDialogView.findViewById(R.id.cancelButton);
        confirmButton = (Button) popupInputDialogView.findViewById(R.id.confirmButton);
        clearButton = (Button) popupInputDialogView.findViewById(R.id.clearButton);

        // The boxes are filled last, after every view above has been found.
        initEditTextUserDataInPopupDialog(_usercode,_username,_id);

    }

    private void initEditTextUserDataInPopupDialog(String _usercode,String _username,String _id) {

        // The two text boxes are guarded against a null lookup; the id box is set without a check.
        if (usercodeEditText != null) {
            usercodeEditText.setText(_usercode);
        }

        if (usernameEditText != null) {
            usernameEditText.setText(_username);
        }

        idEdittext.setText(_id);

    }

    /**
     * Rebuilds custList from scratch and attaches a new adapter on each call, so no earlier rows
     * remain. An empty list shows no rows.
     */
    private void showList(List<Customer> list){
        custList = new ArrayList<Map<String,String>>();

        for(Customer customer : list){
            custList.add(customer.toMap());
        }

        // Each map's "name" value is shown in the row's R.id.name view.
        ButtonAdapter sAdap = new ButtonAdapter(getBaseContext(), custList, R.layout.listview_customer,
                new String[] {"name"}, new int[]{R.id.name},R.id.optionView1,"id","");

        custListView.setAdapter(sAdap);

    }

    /**
     * With a customer attached to the register, only that customer is listed and the search text
     * is ignored. Otherwise an empty box lists all customers, and any other text lists the
     * catalog's search matches.
     */
    private void search(){

        String search = searchBox.getText().toString();

        int _cusId = register.getCusId();

        if (_cusId > 0){

            // The id is passed as a string, so customer 7 becomes "7".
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
