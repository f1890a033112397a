/*
 * Builds the product catalog, the customer catalog and the stock once over a shared InventoryDao
 * and hands out that one instance. setInventoryDao must run before getInstance, which throws
 * NoDaoSetException otherwise.
 */
package com.teldetro.pos.domain.inventory;

import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.techicalservices.inventory.InventoryDao;

/**
 * The product catalog, the customer catalog and the stock, all over one InventoryDao.
 */
public class Inventory {

    private static InventoryDao inventoryDao = null;
    private static Inventory instance = null;
    private ProductCatalog productCatalog;
    private CustomerCatalog customerCatalog;
    private Stock stock;

    /**
     * Reads the static dao at construction, so it is only reached after getInstance has checked
     * that a dao is set.
     */
    private Inventory() {
        productCatalog = new ProductCatalog(inventoryDao);
        customerCatalog = new CustomerCatalog(inventoryDao);
        stock = new Stock(inventoryDao);
    }

    /**
     * Dropping the instance makes the next getInstance build fresh parts over the new dao; objects
     * fetched earlier keep the old one.
     */
    public static void setInventoryDao(InventoryDao dao) {
        inventoryDao = dao;
        instance = null;
    }

    public static Inventory getInstance() throws NoDaoSetException {
        if (inventoryDao == null) {
            throw new NoDaoSetException();
        }
        if (instance == null) {
            instance = new Inventory();
        }
        return instance;
    }

    public ProductCatalog getProductCatalog() {
        return productCatalog;
    }

    public CustomerCatalog getCustomerCatalog() {
        return customerCatalog;
    }

    public Stock getStock() {
        return stock;
    }
}
