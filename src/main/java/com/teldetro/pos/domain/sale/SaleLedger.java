/*
 * Reads committed sales, their line items and per-sale customer ids, passing each call straight to
 * the SaleDao. setSaleDao must run before getInstance, which throws NoDaoSetException while no dao
 * is set.
 */
package com.teldetro.pos.domain.sale;

import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.techicalservices.sale.SaleDao;

import java.util.List;

/**
 * The committed sales.
 */
public class SaleLedger {

    private static SaleDao saleDao = null;
    /**
     * Holds no state of its own, so each call reads the current static dao. A later setSaleDao
     * therefore takes effect on the same instance without resetting it.
     */
    private static SaleLedger instance = null;

    public static void setSaleDao(SaleDao dao) {
        saleDao = dao;
    }

    public static SaleLedger getInstance() throws NoDaoSetException {
        if (saleDao == null) {
            throw new NoDaoSetException();
        }
        if (instance == null) {
            instance = new SaleLedger();
        }
        return instance;
    }

    public List<Sale> getAllSale() {
        return saleDao.getAllSale();
    }

    public Sale getSaleById(int id) {
        return saleDao.getSaleById(id);
    }

    public List<LineItem> getLineItemAll() {
        return saleDao.getAllLineItem();
    }

    public int getCustIdByOrder(int saleId) {
        return saleDao.getCustIdByOrder(saleId);
    }

    /** What the product's sold quantities cost. */
    public double getsumLineItemByProductid(int productId) {
        return saleDao.getSumCostByPid(productId);
    }
}
