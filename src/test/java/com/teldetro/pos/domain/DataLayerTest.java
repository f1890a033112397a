/*
 * Exercises the domain singletons against the Robolectric app's database. Register and SaleLedger
 * take a sale from basket to commit, ProductCatalog and the stock cover edits and outgoing lots,
 * and CustomerCatalog covers the customer lifecycle. SaleDaoAndroid covers the settings rows.
 * Tests often read back through a different path than they wrote, such as the DAO after Register
 * or Config after SaleDao, so they check stored rows rather than objects in memory.
 */
package com.teldetro.pos.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Customer;
import com.teldetro.pos.domain.inventory.CustomerCatalog;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.domain.sale.SaleLedger;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The domain classes over the DAOs as GlobalClass joins them at start. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * A handle on the Robolectric application's database, used for direct DAO checks and raw SQL.
     */
    private final AndroidDatabase database = new AndroidDatabase(RuntimeEnvironment.getApplication());
    private final SaleDao saleDao = new SaleDaoAndroid(database);

    private Product product(ProductCatalog catalog, String name, String barcode, double price) {
        // Every test product costs 1.0, with costauto 0, salegood 1 and category m1. It is found
        // again by barcode, so barcodes must differ within a test.
        catalog.addProduct(name, barcode, price, "", 1.0, 0, 1, "m1");
        return catalog.getProductByBarcode(barcode);
    }

    @Test
    public void saleIsMergedCommittedAndTheNextSaleStartsEmpty() throws Exception {
        ProductCatalog catalog = Inventory.getInstance().getProductCatalog();
        Product rice = product(catalog, "Rice", "885001", 10.0);
        Product egg = product(catalog, "Egg", "885002", 2.5);
        Register register = Register.getInstance();
        register.addItem(rice, 1);
        register.addItem(egg, 2);
        // Adding rice again merges into its existing line, so two lines remain, with rice at
        // quantity 2.
        register.addItem(rice, 1);
        assertEquals(2, register.getCurrentSale().size());
        // Counts rice's lines in the current sale, not its quantity.
        assertEquals(1, register.CountItemByProductId(rice.getId(), register.getCurrentSale().getId()));
        // 10 × 2 for rice plus 2.5 × 2 for egg gives 25. The quantities 1 + 2 + 1 give 4.
        assertEquals(25.0, register.getTotal(), 0.001);
        assertEquals(4.0, register.getQtyTotal(), 0.001);

        // The customer id is given as text and is read back from the stored order as 7.
        register.editCustSale("7");
        int id = register.endSale("2026-12-17 10:00:00");
        assertTrue(id > 0);
        assertEquals(7, saleDao.getCustIdByOrder(id));
        // endSale resets the register's customer to 0.
        assertEquals(0, register.getCusId());
        // After endSale the current sale is the committed receipt, with its new id and end time.
        // hasSale is then false, yet the total still reads 25.
        Sale receipt = register.getCurrentSale();
        assertEquals(id, receipt.getId());
        assertEquals("2026-12-17 10:00:00", receipt.getEndTime());
        assertEquals(2, receipt.getAllLineItem().size());
        assertFalse(register.hasSale());
        assertEquals(25.0, register.getTotal(), 0.001);

        Sale stored = SaleLedger.getInstance().getSaleById(id);
        assertEquals(25.0, stored.getTotal(), 0.001);
        // The rice line's price at sale is stored as text with two decimals: 2 × 10.0.
        assertEquals("20.00", stored.getLineItemAt(0).getTotalPriceAtSale());
        assertEquals(2, SaleLedger.getInstance().getLineItemAll().size());
        // These sum only rice's committed lines: 20 in money and 2 in quantity.
        assertEquals(20.0, saleDao.getSumSaleByPid(rice.getId()), 0.001);
        assertEquals(2.0, saleDao.getSumQtyByPid(rice.getId()), 0.001);
        assertEquals("", register.getOrphanSaleLineItemReport(20));

        register.addItem(egg, 1);
        // A new sale has id 0 until it is committed.
        assertEquals(0, register.getCurrentSale().getId());
        assertEquals(2.5, register.getTotal(), 0.001);
        register.cancelSale();
        assertFalse(register.hasSale());
        // The cancelled sale is not stored, so only the committed one is in the ledger.
        assertEquals(1, SaleLedger.getInstance().getAllSale().size());
    }

    @Test
    public void productIsFoundEditedCountedAndTakenOut() throws Exception {
        Inventory inventory = Inventory.getInstance();
        ProductCatalog catalog = inventory.getProductCatalog();
        // A barcode with ; and , parts. getProductByBarcode5 finds it by its leading "2345" and
        // finds nothing for "2346".
        Product pork = product(catalog, "Pork", "2345;7,13", 120.0);
        assertEquals(pork.getId(), catalog.getProductByBarcode5("2345").getId());
        assertNull(catalog.getProductByBarcode5("2346"));

        pork.setName("Pork neck");
        assertTrue(catalog.editProduct(pork));
        assertEquals("Pork neck", catalog.getProductById(pork.getId()).getName());

        catalog.countStockAddSum(pork.getId(), 10);
        // 10 counted in and 3 taken out in one lot leaves a stock sum of 7 and one outgoing lot.
        assertTrue(inventory.getStock().addOutProductLot("2026-12-17 10:00:00", 3, pork, 0.0, "pos1"));
        assertEquals(7.0, catalog.getStockSumById(pork.getId()), 0.001);
        assertEquals(1, inventory.getStock().getProductLotoutAll().size());
    }

    @Test
    public void customerIsAddedFoundEditedAndDeleted() throws Exception {
        CustomerCatalog customers = Inventory.getInstance().getCustomerCatalog();
        assertTrue(customers.addCustomer("Somchai", "C001"));
        // The search matches a fragment inside the name.
        Customer found = customers.searchCustomer("omch").get(0);
        // The edit keeps the found row's id, code and sysupdate and changes only the name.
        assertTrue(customers.editCustomer(new Customer(found.getId(), "Somchai J.", "C001", found.getSysupdate())));
        assertEquals("Somchai J.", customers.getCustomerBycode("C001").getName());
        assertTrue(customers.delCustomer(found.getId()));
        assertTrue(customers.getAllCustomer().isEmpty());
        // Added, edited, deleted: each write counts the row's version on.
        assertEquals(3, DatabaseUtils.longForQuery(database.getReadableDatabase(),
                "SELECT row_version FROM customer WHERE _id = ?", new String[]{String.valueOf(found.getId())}));
    }

    @Test
    public void settingsRowsAreSavedOnFirstWriteAndReadBack() {
        // Before any write, config row 1 reads as an object with id 0, while shop and server read
        // as null.
        assertEquals(0, saleDao.getConfigById(1).getId());
        assertNull(saleDao.getShopById(1));
        assertNull(saleDao.getDBserverById(1));

        // The first updateConfig creates row 1. Its second argument comes back as playout 2 and
        // its last as the language.
        assertTrue(saleDao.updateConfig("1", "2", "1", "0", "en"));
        Config config = saleDao.getConfigById(1);
        assertEquals(2, config.getPlayout());
        assertEquals("en", config.getLang());
        // Config reads the same row through its own path.
        assertEquals("en", new Config().getConfig(1).getLang());
        // A reader of the shared helper keeps its cursor across another caller's insert.
        Cursor configs = database.getReadableDatabase().rawQuery("SELECT mlang FROM config WHERE _id = 1", null);
        assertTrue(saleDao.addconfig("0", "0", "0", "0", "th") > 0);
        assertTrue(configs.moveToFirst());
        assertEquals("en", configs.getString(0));
        configs.close();

        // The fifth argument is stored as the shop passcode.
        saleDao.updateShop("Shop", "Road 1", "02", "1234567890123", "999", "", "Food", "Drink", "", "0812345678", "Name");
        saleDao.updateShopTelegramSettings("token", "42");
        Shop shop = saleDao.getShopById(1);
        assertEquals("999", shop.getSpasscode());
        assertEquals("42", shop.getTelegramChatId());

        // Printer row 2 is written. Row 1 was never written and reads back with id 0.
        saleDao.updateprinterById(2, "Label", 1, "TSC", "00:11", "40", 0, "");
        assertEquals("TSC", saleDao.getPrinterById(2).getBluename());
        assertEquals(0, saleDao.getPrinterById(1).getId());

        // Stores the server address, with its port after a comma, as given. The second argument
        // reads back as the database name.
        assertTrue(saleDao.updatedbserver("10.0.0.1,1433", "pos", "sa", "pw"));
        assertEquals("pos", saleDao.getDBserverById(1).getDbname());
    }
}
