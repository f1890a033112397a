/*
 * Shows one line item of the current sale in a dialog, where the user can change its product name,
 * quantity and unit price, or remove it. The item is looked up from the arguments bundle by its
 * position in the register's current sale when the view is created. Both buttons act on the shared
 * Register and then call end(). end() refreshes the two fragments given to the constructor,
 * updates the activity title with the new totals and dismisses the dialog.
 */
package com.teldetro.pos.ui.sale;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.UpdatableFragment;

import java.text.DecimalFormat;

public class EditFragmentDialog extends DialogFragment{
	
	private EditText productNameBox;
	private EditText priceBox;
	private EditText quantityBox;
	
	private Button confirmButton;
	private Button removeButton;
	
	private String saleId;
	private String position;
	private LineItem lineItem;
	
	private Register register;
	private UpdatableFragment reportFragment;
	private UpdatableFragment saleFragment;
		
	/**
	 * The two fragments are kept only so that end() can call update() on them once an edit or
	 * removal has gone through.
	 */
	public EditFragmentDialog(UpdatableFragment saleFragment, UpdatableFragment reportFragment){
		this.saleFragment = saleFragment;
		this.reportFragment = reportFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.dialog_saleedit, container, false);
		
		try{
			this.register = Register.getInstance();
		}catch(NoDaoSetException e){
			e.printStackTrace();
		}
		
		productNameBox = (EditText)v.findViewById(R.id.productNameBox);
		quantityBox = (EditText)v.findViewById(R.id.quantityBox);
		priceBox = (EditText)v.findViewById(R.id.priceBox);
		confirmButton = (Button)v.findViewById(R.id.confirmButton);
		removeButton = (Button)v.findViewById(R.id.removeButton);
		
		// The arguments must carry "sale_id" and "position" as strings. position is parsed here as
		// an index into the current sale, and sale_id is parsed only when saving.
		Bundle args = getArguments();
		
		saleId = args.getString("sale_id");
		position = args.getString("position");
		
		lineItem = register.getCurrentSale().getLineItemAt(Integer.parseInt(position));

		getDialog().setTitle(getString(R.string.edit_sale_item_title_format,
				lineItem.getProductName()));
		productNameBox.setText(lineItem.getProductName());
		// Appending "" turns the numeric values into text for the boxes.
		quantityBox.setText(lineItem.getQuantity() + "");
		priceBox.setText(lineItem.getPriceAtSale() + "");
		Log.d("SALE_ITEM_EDIT",
				"open saleId=" + saleId
						+ ", position=" + position
						+ ", lineItemId=" + lineItem.getId()
						+ ", productId=" + lineItem.getProduct().getId()
						+ ", productName=" + lineItem.getProductName());
		
		removeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Log.d("remove", "id=" + lineItem.getId());
				register.removeItem(lineItem);
				end();
			}		
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String productName = productNameBox.getText().toString().trim();
				// A name that is empty after trimming sets an error on the box and returns. The
				// dialog stays open and nothing is saved.
				if (productName.length() == 0) {
					productNameBox.setError(getString(R.string.product_name_required));
					return;
				}

				// A non-numeric quantity or price, or any exception thrown by updateItem, is
				// caught below. end() is then skipped, so the dialog stays open with an error on
				// the quantity box.
				try{
					double qty = Double.parseDouble(quantityBox.getText().toString());
					double price = Double.parseDouble(priceBox.getText().toString());
					Log.d("SALE_ITEM_EDIT",
							"save saleId=" + saleId
									+ ", lineItemId=" + lineItem.getId()
									+ ", productId=" + lineItem.getProduct().getId()
									+ ", masterProductName=" + lineItem.getProduct().getName()
									+ ", saleProductName=" + productName
									+ ", quantity=" + qty
									+ ", unitPrice=" + price);
					register.updateItem(Integer.parseInt(saleId), lineItem, productName, qty, price);
					end();
				}catch(Exception ex){
					Log.e("SALE_ITEM_EDIT",
							"save failed saleId=" + saleId
									+ ", lineItemId=" + lineItem.getId(), ex);
					quantityBox.setError(getString(R.string.sale_item_update_failed));
				}

				
			}
		});
		
		return v;
	}
	
	/**
	 * Runs only after a removal or a successful update. The fragments are refreshed first so their
	 * lists match the register before the title is recomputed.
	 */
	private void end(){
		saleFragment.update();
		reportFragment.update();
		DecimalFormat dform = new DecimalFormat("#,##0.00");
		DecimalFormat dform2 = new DecimalFormat("#,##0.###");
		MainActivity main = (MainActivity)getActivity();
		// For a total of 1234.5 and a quantity of 2.5 the title reads "Total : 1,234.50 (2.5
		// ชิ้น)". The quantity keeps up to three decimals. A total of zero or less falls back to
		// the fixed title.
		if(register.getTotal() > 0) main.setTitle("Total : " + dform.format(register.getTotal()) + " (" + dform2.format(register.getQtyTotal()) + " ชิ้น)");
		else main.setTitle("POSKaidee");
		this.dismiss();
	}
}
