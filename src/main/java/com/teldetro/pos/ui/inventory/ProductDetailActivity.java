/*
 * Edits one product in place. onCreate loads it by the intent's id, copies its fields into the
 * product layout, and preselects its category and status through
 * AddProductDialogFragment.bindChoices. On save, every field is written back onto the same Product
 * object using the dialog's static readers. The update time is stamped and the product goes to
 * ProductCatalog.editProduct; only a true result closes the screen.
 */
package com.teldetro.pos.ui.inventory;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.DateTimeStrategy;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.utils.LocaleHelper;

import static com.teldetro.pos.ui.inventory.AddProductDialogFragment.category;
import static com.teldetro.pos.ui.inventory.AddProductDialogFragment.checked;
import static com.teldetro.pos.ui.inventory.AddProductDialogFragment.number;
import static com.teldetro.pos.ui.inventory.AddProductDialogFragment.status;
import static com.teldetro.pos.ui.inventory.AddProductDialogFragment.text;

/**
 * Shows the product whose id is the extra "id" in the product form and saves the changes, its
 * status included, through ProductCatalog.
 */
public class ProductDetailActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource this activity loads, its layout strings included, goes through the
        // context that LocaleHelper.wrap returns.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.edit_product);
        // Inflated with no parent, since the view becomes the whole content on the next line.
        final View form = getLayoutInflater().inflate(R.layout.layout_product, null);
        setContentView(form);
        try {
            final ProductCatalog productCatalog = Inventory.getInstance().getProductCatalog();
            // The extra is a string, so a missing or non-numeric id throws NumberFormatException
            // here. The outer catch then closes the screen.
            final Product product = productCatalog.getProductById(Integer.parseInt(getIntent().getStringExtra("id")));
            ((EditText) form.findViewById(R.id.nameBox)).setText(product.getName());
            ((EditText) form.findViewById(R.id.barcodeBox)).setText(product.getBarcode());
            ((EditText) form.findViewById(R.id.priceBox)).setText("" + product.getUnitPrice());
            ((EditText) form.findViewById(R.id.costBox)).setText("" + product.getCostPrice());
            ((CheckBox) form.findViewById(R.id.costautoBox)).setChecked(product.getCostauto() == 1);
            ((CheckBox) form.findViewById(R.id.salegoodBox)).setChecked(product.getSalegood() == 1);
            // Preselects the stored ptype and status. Any status other than INACTIVE shows as the
            // first entry.
            AddProductDialogFragment.bindChoices(form, product.getPtype(), product.getStatus());
            form.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Fields are copied one by one. If the price fails to parse, the name and
                        // barcode on this object have already changed before the catch.
                        product.setName(text(form, R.id.nameBox));
                        product.setBarcode(text(form, R.id.barcodeBox));
                        product.setUnitPrice(number(form, R.id.priceBox));
                        product.setCostPrice(number(form, R.id.costBox));
                        product.setCostauto(checked(form, R.id.costautoBox));
                        product.setSalegood(checked(form, R.id.salegoodBox));
                        product.setPtype(category(form));
                        product.setStatus(status(form));
                        // Every save stamps the current time from DateTimeStrategy.
                        product.setSysupdate(DateTimeStrategy.getCurrentTime());
                        // A false result falls through to the fail toast below, and the screen
                        // stays open.
                        if (productCatalog.editProduct(product)) {
                            Toast.makeText(ProductDetailActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    } catch (NumberFormatException ex) {
                        System.out.println(ex.getMessage());
                    }
                    Toast.makeText(ProductDetailActivity.this, R.string.fail, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            // Any failure while loading or showing the product ends the activity after the toast.
            Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
