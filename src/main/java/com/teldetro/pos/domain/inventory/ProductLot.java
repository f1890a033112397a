/*
 * A read-only lot: the constructor sets every field, and accessors expose all of them except the
 * id. In the shown code, lots are built by InventoryDaoAndroid from the stock and out tables.
 */
package com.teldetro.pos.domain.inventory;

/**
 * One stock-in or stock-out lot of a product.
 */
public class ProductLot {
    private int id;
    private String dateAdded;
    private double quantity;
    /**
     * Null when the lot's product row is deleted, because the lookup that fills it skips deleted
     * products.
     */
    private Product product;
    private double unitCost;
    private String pos;

    public ProductLot(int id, String dateAdded, double quantity, Product product, double unitCost, String pos) {
        this.id = id;
        this.dateAdded = dateAdded;
        this.quantity = quantity;
        this.product = product;
        this.unitCost = unitCost;
        this.pos = pos;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public double getQuantity() {
        return quantity;
    }

    public Product getProduct() {
        return product;
    }

    public double unitCost() {
        return unitCost;
    }

    public String getPos() {
        return pos;
    }
}
