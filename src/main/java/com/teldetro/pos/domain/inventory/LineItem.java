/*
 * Holds one sale line and turns it into display text. The short constructor copies the product's
 * current price, cost and name, so later catalog edits leave the line as sold, and changes to the
 * line go through its setters instead. getTotalPriceAtSale computes quantity times price with
 * BigDecimal, and toMap formats that total for a list row.
 */
package com.teldetro.pos.domain.inventory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * One line of a sale: the product, how many, and the price and cost it was sold at. The name is
 * kept on the line, so a line can be renamed without renaming the product.
 */
public class LineItem {
    private int id;
    private Product product;
    private double quantity;
    /**
     * Boxed, but every constructor and setter fills it from a double, so it is never null.
     */
    private Double priceAtSale;
    private double unitCost;
    private int saleId;
    private String productName;

    public LineItem(Product product, double quantity, int saleId) {
        // Id 0 marks a line with no stored id yet.
        this(0, product, quantity, product.getUnitPrice(), product.getCostPrice(), saleId, product.getName());
    }

    public LineItem(int id, Product product, double quantity, double priceAtSale, double unitCost, int saleId,
                    String productName) {
        this.id = id;
        this.product = product;
        this.quantity = quantity;
        this.priceAtSale = priceAtSale;
        this.unitCost = unitCost;
        this.saleId = saleId;
        this.productName = productName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Product getProduct() {
        return product;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void addQuantity(double amount) {
        this.quantity += amount;
    }

    public Double getPriceAtSale() {
        return priceAtSale;
    }

    public void setPriceAtSale(double priceAtSale) {
        this.priceAtSale = priceAtSale;
    }

    public double getUnitCost() {
        return unitCost;
    }

    public int getSaleid() {
        return saleId;
    }

    public void setSaleid(int saleId) {
        this.saleId = saleId;
    }

    /**
     * Plain decimal text with two places and no grouping, e.g. "1250.50".
     */
    public String getTotalPriceAtSale() {
        // BigDecimal.valueOf goes through the double's shortest text, so 0.1 stays 0.1 rather than
        // its binary value. For example, quantity 3 at 0.125 gives 0.375, which rounds half up to
        // "0.38".
        return BigDecimal.valueOf(quantity).multiply(BigDecimal.valueOf(priceAtSale))
                .setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", "" + id);
        map.put("name", productName);
        // Quantity shows up to three decimals with grouping, in the default locale's symbols; for
        // example, 1234.5 becomes "1,234.5".
        map.put("quantity", new DecimalFormat("#,##0.###").format(quantity));
        // The price column is the line total, not the unit price: "1250.50" is shown as
        // "1,250.50".
        map.put("price", new DecimalFormat("#,##0.00").format(new BigDecimal(getTotalPriceAtSale())));
        return map;
    }
}
