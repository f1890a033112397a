package com.teldetro.pos.domain.sale;

import com.teldetro.pos.domain.DateTimeStrategy;
import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.license.MachineIdProvider;
import com.teldetro.pos.techicalservices.NoDaoSetException;
import com.teldetro.pos.techicalservices.sale.SaleDao;

/**
 * The sale on the register. It is kept in memory until endSale commits it with its lines. The
 * committed sale stays readable through getCurrentSale() for its receipt, but counts as no sale
 * and has no customer attached; the next change starts a new one.
 */
public class Register {

    private static SaleDao saleDao = null;
    private static Register instance = null;
    private Sale currentSale;
    private boolean committed;
    private int custId;

    private Register() {
        newSale();
    }

    public static void setSaleDao(SaleDao dao) {
        saleDao = dao;
        instance = null;
    }

    public static Register getInstance() throws NoDaoSetException {
        if (saleDao == null) {
            throw new NoDaoSetException();
        }
        if (instance == null) {
            instance = new Register();
        }
        return instance;
    }

    private void newSale() {
        currentSale = new Sale(0, DateTimeStrategy.getCurrentTime(), 0, "", 0.0, 0.0, 0.0,
                MachineIdProvider.getMachineId());
        committed = false;
        custId = 0;
    }

    private Sale openSale() {
        if (committed) {
            newSale();
        }
        return currentSale;
    }

    public Sale getCurrentSale() {
        return currentSale;
    }

    public LineItem addItem(Product product, double quantity) {
        return openSale().addLineItem(product, quantity);
    }

    /** How many lines of the open sale hold the product. */
    public int CountItemByProductId(int productId, int saleId) {
        int count = 0;
        if (!committed && saleId == currentSale.getId()) {
            for (LineItem lineItem : currentSale.getAllLineItem()) {
                if (lineItem.getProduct().getId() == productId) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The committed sale's total stays readable for its receipt, like the sale itself. */
    public double getTotal() {
        return currentSale.getTotal();
    }

    public double getQtyTotal() {
        return committed ? 0 : currentSale.getQtyTotal();
    }

    public boolean hasSale() {
        return !committed && currentSale.size() > 0;
    }

    public void cancelSale() {
        newSale();
    }

    public void removeItem(LineItem lineItem) {
        openSale().removeItem(lineItem);
    }

    public void updateItem(int saleId, LineItem lineItem, String productName, double quantity, double unitPrice) {
        lineItem.setProductName(productName);
        lineItem.setQuantity(quantity);
        lineItem.setPriceAtSale(unitPrice);
    }

    public int getCusId() {
        return custId;
    }

    /** "0" detaches the customer. */
    public void editCustSale(String custId) {
        openSale();
        this.custId = Integer.parseInt(custId);
    }

    /**
     * Commits the open sale and its lines and returns the committed id. On failure nothing is
     * committed and the sale stays open.
     */
    public int endSale(String endTime) throws Exception {
        if (committed) {
            throw new IllegalStateException("The sale is already committed");
        }
        currentSale.setEndTime(endTime);
        currentSale.setStatus("ENDED");
        int saleId = saleDao.completeSale(currentSale, custId);
        committed = true;
        custId = 0;
        return saleId;
    }

    public String getOrphanSaleLineItemReport(int limit) {
        return saleDao.getOrphanSaleLineItemReport(limit);
    }
}
