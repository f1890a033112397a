package com.teldetro.pos.domain.inventory;

import com.teldetro.pos.techicalservices.inventory.InventoryDao;

import java.util.List;

/**
 * Stock lots and the per-product stock sum.
 */
public class Stock {

    private InventoryDao inventoryDao;

    public Stock(InventoryDao inventoryDao) {
        this.inventoryDao = inventoryDao;
    }

    /**
     * Records a stock-out lot and takes its quantity off the product's stock sum.
     */
    public boolean addOutProductLot(String dateAdded, double quantity, Product product, double cost, String pos) {
        return inventoryDao.addOutProductLot(dateAdded, quantity, product, cost, pos);
    }

    public List<ProductLot> getProductLotAll() {
        return inventoryDao.getProductLotAll();
    }

    public List<ProductLot> getProductLotoutAll() {
        return inventoryDao.getProductLotoutAll();
    }

    /** True when the product has a stock sum row. */
    public boolean hasStockSum(int productId) {
        return inventoryDao.hasStockSum(productId);
    }

    public void AddStockSum(int productId, double quantity) {
        inventoryDao.updateStockAddZero(productId, quantity);
    }

    public void updateStockAddZero(int productId, double quantity) {
        inventoryDao.updateStockAddZero(productId, quantity);
    }
}
