/*
 * Pairs a barcode with a double quantity as a plain holder; the two fields stay null and 0.0 until
 * they are set.
 */
package com.teldetro.pos.domain.inventory;

public class StockSum {
	
    private String Barcode;
    private double quantity;

    public String getBarcode() {
        return Barcode;
    }

    public void setBarcode(String barcode) {
        Barcode = barcode;
    }

    public double getQuantity() {
		return quantity;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

}
