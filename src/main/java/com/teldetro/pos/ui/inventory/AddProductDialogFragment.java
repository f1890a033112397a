/*
 * Builds the add-product form and saves it. onCreateView inflates the product layout and ticks
 * salegood. bindChoices fills the category and status spinners. The save click then reads the
 * fields through the static helpers text, number, checked, category and status, and passes them to
 * ProductCatalog.addProduct. ProductDetailActivity imports these helpers and bindChoices, so
 * spinner positions map to CATEGORIES and to ACTIVE/INACTIVE the same way on both screens. Any
 * exception during save shows the fail toast and leaves the dialog open.
 */
package com.teldetro.pos.ui.inventory;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.component.GlobalClass;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.teldetro.pos.utils.CategoryDisplayHelper;

import java.util.Arrays;

/**
 * Dialog for a new product: the fields ProductCatalog.addProduct takes, with the inventory tab's
 * category and status choices. Saving adds the product and refreshes the tab. ProductDetailActivity
 * shows the same form.
 */
public class AddProductDialogFragment extends DialogFragment {

    /**
     * Spinner position i stands for CATEGORIES[i]. category() and bindChoices both index into this
     * array, so its order must match the three display names bindChoices builds.
     */
    static final String[] CATEGORIES = {"m1", "m2", "m3"};

    /**
     * Refreshed with update() only after a successful save.
     */
    private UpdatableFragment fragment;

    public AddProductDialogFragment(UpdatableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View form = inflater.inflate(R.layout.layout_product, container, false);
        getDialog().setTitle(R.string.add_product);
        ((CheckBox) form.findViewById(R.id.salegoodBox)).setChecked(true);
        // A new product starts in the app-wide ptype and as ACTIVE. A ptype not in CATEGORIES
        // falls back to the first category.
        bindChoices(form, ((GlobalClass) getContext().getApplicationContext()).getPtype(), "ACTIVE");
        form.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ProductCatalog productCatalog = Inventory.getInstance().getProductCatalog();
                    String name = text(form, R.id.nameBox);
                    // Price and cost go through number(), so an empty box is 0. A non-numeric box
                    // throws NumberFormatException into the catch below. The fourth argument is
                    // always an empty string.
                    if (!productCatalog.addProduct(name, text(form, R.id.barcodeBox), number(form, R.id.priceBox), "",
                            number(form, R.id.costBox), checked(form, R.id.costautoBox),
                            checked(form, R.id.salegoodBox), category(form))) {
                        // A false return takes the same path as an exception: the fail toast shows
                        // and the dialog stays open.
                        throw new IllegalStateException("not added");
                    }
                    // addProduct stores it ACTIVE: the new row, the highest id of that name, takes
                    // the chosen status.
                    if (!"ACTIVE".equals(status(form))) {
                        Product added = null;
                        // Suppose products of the same name already have ids 4 and 9, and the new
                        // one gets 12. The loop then ends holding 12.
                        for (Product p : productCatalog.getProductByName(name)) {
                            added = added == null || p.getId() > added.getId() ? p : added;
                        }
                        // Reached only when the status spinner is on its second entry, INACTIVE.
                        productCatalog.suspendProduct(added);
                    }
                    Toast.makeText(getContext(), R.string.success, Toast.LENGTH_SHORT).show();
                    // Runs only after a successful add, so a failed save does not reload the tab.
                    fragment.update();
                    dismiss();
                } catch (Exception ex) {
                    // Catches parse errors, the not-added case and anything the catalog throws.
                    // The dialog stays open so the fields can be corrected.
                    Toast.makeText(getContext(), R.string.fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return form;
    }

    /**
     * Fills the category choice with the shop's names for m1..m3 and the status choice with the
     * tab's active and inactive entries, and selects the given ones.
     */
    static void bindChoices(View form, String ptype, String status) {
        Context context = form.getContext();
        // Shop row 1 supplies the category names. With no shop row the array holds three nulls,
        // and getDisplayName still gets each null with its index.
        Shop shop = new SaleDaoAndroid(new AndroidDatabase(context)).getShopById(1);
        String[] names = shop == null ? new String[3] : new String[]{shop.getM1(), shop.getM2(), shop.getM3()};
        for (int i = 0; i < names.length; i++) {
            // i + 1 passes category number 1..3 for positions 0..2.
            names[i] = CategoryDisplayHelper.getDisplayName(context, names[i], i + 1);
        }
        Spinner category = (Spinner) form.findViewById(R.id.categorySpinner);
        category.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names));
        // indexOf gives -1 for a ptype outside CATEGORIES, null included. max clamps that to
        // position 0.
        category.setSelection(Math.max(0, Arrays.asList(CATEGORIES).indexOf(ptype)));
        String[] statuses = context.getResources().getStringArray(R.array.product_status_filters);
        Spinner statusChoice = (Spinner) form.findViewById(R.id.statusSpinner);
        // copyOfRange's end is exclusive, so entries 1 and 2 of product_status_filters become
        // positions 0 and 1. status() reads those as ACTIVE and INACTIVE; entry 0 is not offered.
        statusChoice.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                Arrays.copyOfRange(statuses, 1, 3)));
        // Any status other than INACTIVE, null included, selects position 0.
        statusChoice.setSelection("INACTIVE".equals(status) ? 1 : 0);
    }

    static String category(View form) {
        // The spinner always holds three items, so the position is a valid index into CATEGORIES.
        return CATEGORIES[((Spinner) form.findViewById(R.id.categorySpinner)).getSelectedItemPosition()];
    }

    static String status(View form) {
        // Only position 1 means INACTIVE; every other position is ACTIVE.
        return ((Spinner) form.findViewById(R.id.statusSpinner)).getSelectedItemPosition() == 1 ? "INACTIVE" : "ACTIVE";
    }

    static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /** An empty field is 0. */
    static double number(View form, int id) {
        String text = text(form, id);
        // Non-empty text must parse as a double. For example, "12.5" gives 12.5, while "12,5" or a
        // lone space throws NumberFormatException.
        return text.length() == 0 ? 0 : Double.parseDouble(text);
    }

    static int checked(View form, int id) {
        // Flags reach ProductCatalog and Product as ints: checked is 1, unchecked is 0.
        return ((CheckBox) form.findViewById(id)).isChecked() ? 1 : 0;
    }
}
