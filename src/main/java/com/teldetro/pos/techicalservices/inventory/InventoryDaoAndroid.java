/*
 * Implements InventoryDao with SQL over the shared Database. Product reads start from the query
 * prefixes below, run through rows, and map each ContentValues row to a Product, reading missing
 * numbers as 0. Most writes build ContentValues and hand them to insert, update, updateAndQueue,
 * upsertById or delete. Stock sums live in their own table keyed by product id, and storing a
 * stock-out lot also lowers that sum. Customer queries add AND fragments to one base filter and
 * sort by name.
 */
package com.teldetro.pos.techicalservices.inventory;

import android.content.ContentValues;

import com.teldetro.pos.domain.inventory.Customer;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductLot;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.DatabaseContents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * InventoryDao over the local database. Deleted rows (is_deleted = 1) are never listed. An empty
 * ptype means every category and the status "ALL" every status. The "m" argument of the report
 * queries is not used: their clauses carry the category.
 */
public class InventoryDaoAndroid implements InventoryDao {

    /**
     * Subquery of the live catalog rows, aliased p; the trailing space lets callers append WHERE
     * directly.
     */
    private static final String PRODUCTS = "SELECT p.* FROM (SELECT * FROM "
            + DatabaseContents.TABLE_PRODUCT_CATALOG + " WHERE is_deleted = 0) p ";
    /**
     * Joins each live product to its stock_sum quantity, or 0 when it has no sum row. Only p.* is
     * selected, so s.quantity can be used in a caller's clause, such as a filter or ORDER BY, but
     * never reaches the Product.
     */
    private static final String STOCK = PRODUCTS + "LEFT JOIN (SELECT pc._id, IFNULL(ss.quantity, 0) AS quantity FROM "
            + DatabaseContents.TABLE_PRODUCT_CATALOG + " pc LEFT JOIN " + DatabaseContents.TABLE_STOCK_SUM
            + " ss ON ss._id = pc._id) s ON s._id = p._id ";
    /**
     * An inner join, so a product appears only once it has at least one undeleted sale line. As
     * with STOCK, a.quantity is only usable inside the caller's clause.
     */
    private static final String SALE = PRODUCTS + "JOIN (SELECT product_id, TOTAL(quantity) AS quantity FROM "
            + DatabaseContents.TABLE_SALE_LINEITEM + " WHERE is_deleted = 0 GROUP BY product_id) a ON a.product_id = p._id ";
    /**
     * Two placeholders, so every use binds the search text twice: once for name and once for
     * barcode.
     */
    private static final String SEARCH = "(p.name LIKE ? OR p.barcode LIKE ?) ";

    private final Database database;

    public InventoryDaoAndroid(Database database) {
        this.database = database;
    }

    /**
     * Wraps the text for a contains match; % and _ inside the search text keep their LIKE meaning.
     */
    private static String like(String search) {
        return "%" + search + "%";
    }

    /**
     * A column that is missing, null or not convertible reads as 0, so a bad row still maps
     * instead of failing.
     */
    private static int toInt(ContentValues cv, String key) {
        Integer value = cv.getAsInteger(key);
        return value == null ? 0 : value;
    }

    private static double toDouble(ContentValues cv, String key) {
        Double value = cv.getAsDouble(key);
        return value == null ? 0 : value;
    }

    /**
     * Turns a null result from database.select into an empty list, so callers can loop or test
     * isEmpty without a null check.
     */
    private List<Object> rows(String sql, String... args) {
        List<Object> rows = database.select(sql, args);
        return rows == null ? new ArrayList<Object>() : rows;
    }

    private List<Product> products(String sql, String... args) {
        List<Product> products = new ArrayList<Product>();
        for (Object o : rows(sql, args)) {
            ContentValues cv = (ContentValues) o;
            // Only catalog columns are read, so joined columns such as s.quantity or a.quantity
            // are dropped here.
            products.add(new Product(toInt(cv, "_id"), cv.getAsString("name"), cv.getAsString("barcode"),
                    toDouble(cv, "unit_price"), cv.getAsString("pic"), toDouble(cv, "cost"),
                    toInt(cv, "costauto"), toInt(cv, "salegood"), cv.getAsString("sysupdate"),
                    cv.getAsString("ptype"), cv.getAsString("status")));
        }
        return products;
    }

    /**
     * Null when nothing matched; with several matches, the row returned depends on the query's row
     * order.
     */
    private Product first(List<Product> products) {
        return products.isEmpty() ? null : products.get(0);
    }

    /** The catalog filtered by an optional search text, category and status. */
    private List<Product> filtered(String search, String ptype, String status) {
        // 1=1 lets each optional filter below start with AND. For example, search "tea", a null
        // ptype and status "ACTIVE" give ...WHERE 1=1 AND (p.name LIKE ? OR p.barcode LIKE ?) AND
        // p.status = ? ORDER BY p.name, with arguments "%tea%", "%tea%", "ACTIVE".
        StringBuilder sql = new StringBuilder(PRODUCTS + "WHERE 1=1 ");
        // Arguments must be added in the same order as their placeholders are appended, because
        // binding is positional.
        List<String> args = new ArrayList<String>();
        if (search != null) {
            sql.append("AND ").append(SEARCH);
            args.addAll(Arrays.asList(like(search), like(search)));
        }
        if (ptype != null && ptype.length() > 0) {
            sql.append("AND p.ptype = ? ");
            args.add(ptype);
        }
        if (status != null && !"ALL".equals(status)) {
            sql.append("AND p.status = ? ");
            args.add(status);
        }
        return products(sql.append("ORDER BY p.name").toString(), args.toArray(new String[0]));
    }

    /**
     * No _id is put here; editProduct and updateProductAndQueue add it after this call. With
     * includePic false, the pic column is left out of the values entirely.
     */
    private ContentValues productValues(Product product, boolean includePic) {
        ContentValues cv = new ContentValues();
        cv.put("name", product.getName());
        cv.put("barcode", product.getBarcode());
        cv.put("unit_price", product.getUnitPrice());
        if (includePic) {
            cv.put("pic", product.getPic());
        }
        cv.put("cost", product.getCostPrice());
        cv.put("costauto", product.getCostauto());
        cv.put("salegood", product.getSalegood());
        cv.put("sysupdate", product.getSysupdate());
        cv.put("ptype", product.getPtype());
        cv.put("status", product.getStatus());
        return cv;
    }

    @Override
    public int addProduct(Product product) {
        return database.insert(DatabaseContents.TABLE_PRODUCT_CATALOG.toString(), productValues(product, true));
    }

    @Override
    public boolean editProduct(Product product) {
        // Includes the picture, and _id selects the row to change.
        ContentValues cv = productValues(product, true);
        cv.put("_id", product.getId());
        return database.update(DatabaseContents.TABLE_PRODUCT_CATALOG.toString(), cv);
    }

    @Override
    public int updateProductAndQueue(Product product) throws Exception {
        return updateProductAndQueue(product, true);
    }

    @Override
    public int updateProductAndQueue(Product product, boolean includePic) throws Exception {
        ContentValues cv = productValues(product, includePic);
        cv.put("_id", product.getId());
        return database.updateAndQueue(DatabaseContents.TABLE_PRODUCT_CATALOG.toString(), cv);
    }

    @Override
    public void suspendProduct(Product product) {
        // Changes the caller's Product too, then rewrites the whole row, picture included;
        // editProduct's result is not passed on.
        product.setStatus("INACTIVE");
        editProduct(product);
    }

    @Override
    public void clearProductCatalog() {
        // Removes every catalog row with a plain DELETE rather than by setting is_deleted.
        database.execute("DELETE FROM " + DatabaseContents.TABLE_PRODUCT_CATALOG);
    }

    @Override
    public Product getProductById(int id) {
        // PRODUCTS filters out a deleted product, so its id gives null here.
        return first(products(PRODUCTS + "WHERE p._id = ?", String.valueOf(id)));
    }

    @Override
    public Product getProductByBarcode(String barcode) {
        return first(products(PRODUCTS + "WHERE p.barcode = ?", barcode));
    }

    @Override
    public Product getProductByBarcode5(String code) {
        // Matches the prefix before the semicolon: code "2001" finds the barcode "2001;2,7" but
        // not "2001" alone or "20012;2,7".
        return first(products(PRODUCTS + "WHERE p.barcode LIKE ?", code + ";%"));
    }

    @Override
    public List<Product> getProductByName(String name) {
        // Exact equality; several products may share a name, so a list comes back.
        return products(PRODUCTS + "WHERE p.name = ?", name);
    }

    @Override
    public List<Product> getAllProduct(String ptype) {
        return filtered(null, ptype, "ACTIVE");
    }

    @Override
    public List<Product> getAllProductAll() {
        return filtered(null, null, "ALL");
    }

    @Override
    public List<Product> getAllProductByStatus(String ptype, String status) {
        return filtered(null, ptype, status);
    }

    @Override
    public List<Product> searchProduct(String search, String ptype) {
        return filtered(search, ptype, "ACTIVE");
    }

    @Override
    public List<Product> searchProductInv(String search, String ptype) {
        return filtered(search, ptype, "ALL");
    }

    @Override
    public List<Product> searchProductInvByStatus(String search, String ptype, String status) {
        return filtered(search, ptype, status);
    }

    @Override
    public List<Product> searchProductInvAll(String search) {
        return filtered(search, null, "ALL");
    }

    @Override
    public List<Product> getAllProductSTOCK(String whereClause, String m) {
        // No arguments are bound, so any value in whereClause must already be written into the SQL
        // text.
        return products(STOCK + whereClause);
    }

    @Override
    public List<Product> searchProductInvAllSTOCKPLUS(String search, String andClause, String m) {
        // andClause follows the search group directly, so it must be empty or begin with AND.
        return products(STOCK + "WHERE " + SEARCH + andClause, like(search), like(search));
    }

    @Override
    public List<Product> getAllProductSALE(String andClause, String m) {
        // 1=1 lets the clause start with AND or be empty.
        return products(SALE + "WHERE 1=1 " + andClause);
    }

    @Override
    public List<Product> searchProductInvSALEAllPLUS(String search, String andClause, String m) {
        return products(SALE + "WHERE " + SEARCH + andClause, like(search), like(search));
    }

    @Override
    public List<Product> searchProductInvSALEAllPLUSsearch(String search, String andClause, String m) {
        return searchProductInvSALEAllPLUS(search, andClause, m);
    }

    @Override
    public double getStockSumById(int productId) {
        List<Object> rows = rows("SELECT quantity FROM " + DatabaseContents.TABLE_STOCK_SUM + " WHERE _id = ?",
                String.valueOf(productId));
        // 0 both when the product has no sum row and when its quantity is null.
        return rows.isEmpty() ? 0 : toDouble((ContentValues) rows.get(0), "quantity");
    }

    @Override
    public boolean hasStockSum(int productId) {
        return !rows("SELECT _id FROM " + DatabaseContents.TABLE_STOCK_SUM + " WHERE _id = ?",
                String.valueOf(productId)).isEmpty();
    }

    @Override
    public void updateStockAddSum(int productId, double quantity) {
        // Reads, then writes: a sum of 10 with quantity -3 stores 7, and a product with no sum row
        // starts from 0.
        updateStockAddZero(productId, getStockSumById(productId) + quantity);
    }

    @Override
    public void updateStockAddZero(int productId, double quantity) {
        ContentValues cv = new ContentValues();
        cv.put("_id", productId);
        cv.put("quantity", quantity);
        // Stores quantity as the new sum, replacing any old value, so Stock.AddStockSum also sets
        // rather than adds.
        database.upsertById(DatabaseContents.TABLE_STOCK_SUM.toString(), cv);
    }

    @Override
    public boolean addOutProductLot(String dateAdded, double quantity, Product product, double cost, String pos) {
        ContentValues cv = new ContentValues();
        cv.put("product_id", product.getId());
        cv.put("quantity", quantity);
        cv.put("cost", cost);
        cv.put("date_added", dateAdded);
        cv.put("pos", pos);
        // The barcode is copied as it is now, so the lot keeps it even if the product's barcode
        // later changes.
        cv.put("barcode", product.getBarcode());
        // Returns false before the sum is touched, so the stock sum is only lowered once the lot
        // row is stored.
        if (database.insert(DatabaseContents.TABLE_OUT.toString(), cv) <= 0) {
            return false;
        }
        // For example, a sum of 5 and a lot of 2 leave 3; nothing here stops the sum from going
        // below zero.
        updateStockAddSum(product.getId(), -quantity);
        return true;
    }

    private List<ProductLot> lots(DatabaseContents table) {
        List<ProductLot> lots = new ArrayList<ProductLot>();
        // The enum's toString gives the table name. Each row costs one more query to look up its
        // product.
        for (Object o : rows("SELECT * FROM " + table + " WHERE is_deleted = 0 ORDER BY _id")) {
            ContentValues cv = (ContentValues) o;
            lots.add(new ProductLot(toInt(cv, "_id"), cv.getAsString("date_added"), toDouble(cv, "quantity"),
                    getProductById(toInt(cv, "product_id")), toDouble(cv, "cost"), cv.getAsString("pos")));
        }
        return lots;
    }

    @Override
    public List<ProductLot> getProductLotAll() {
        return lots(DatabaseContents.TABLE_STOCK);
    }

    @Override
    public List<ProductLot> getProductLotoutAll() {
        return lots(DatabaseContents.TABLE_OUT);
    }

    private List<Customer> customers(String where, String... args) {
        List<Customer> customers = new ArrayList<Customer>();
        // where must be empty or start with AND, since it follows the is_deleted filter; results
        // are sorted by name.
        for (Object o : rows("SELECT * FROM " + DatabaseContents.TABLE_CUSTOMER + " WHERE is_deleted = 0 "
                + where + " ORDER BY name", args)) {
            ContentValues cv = (ContentValues) o;
            customers.add(new Customer(toInt(cv, "_id"), cv.getAsString("name"), cv.getAsString("code"),
                    cv.getAsString("sysupdate")));
        }
        return customers;
    }

    /**
     * Leaves _id out; editCustomer adds it to pick the row.
     */
    private ContentValues customerValues(Customer customer) {
        ContentValues cv = new ContentValues();
        cv.put("name", customer.getName());
        cv.put("code", customer.getCode());
        cv.put("sysupdate", customer.getSysupdate());
        return cv;
    }

    @Override
    public int addCustomer(Customer customer) {
        return database.insert(DatabaseContents.TABLE_CUSTOMER.toString(), customerValues(customer));
    }

    @Override
    public boolean editCustomer(Customer customer) {
        ContentValues cv = customerValues(customer);
        cv.put("_id", customer.getId());
        return database.update(DatabaseContents.TABLE_CUSTOMER.toString(), cv);
    }

    @Override
    public boolean delCustomer(int id) {
        // Passes the id straight to database.delete and returns its result.
        return database.delete(DatabaseContents.TABLE_CUSTOMER.toString(), id);
    }

    @Override
    public void suspendCustomer(Customer customer) {
        // Suspending a customer is the same call as deleting it.
        delCustomer(customer.getId());
    }

    @Override
    public Customer getCustomerById(int id) {
        // Goes through the text-id query; returns null when the id is absent or deleted.
        List<Customer> customers = getCustomerByIDs(String.valueOf(id));
        return customers.isEmpty() ? null : customers.get(0);
    }

    @Override
    public Customer getCustomerByCode(String code) {
        // When several customers share a code, the first by name is returned.
        List<Customer> customers = customers("AND code = ?", code);
        return customers.isEmpty() ? null : customers.get(0);
    }

    @Override
    public List<Customer> getAllCustomer() {
        return customers("");
    }

    @Override
    public List<Customer> getCustomerByName(String name) {
        return customers("AND name = ?", name);
    }

    @Override
    public List<Customer> getCustomerByIDs(String id) {
        return customers("AND _id = ?", id);
    }

    @Override
    public List<Customer> searchCustomer(String search) {
        // Contains match on name or code, both bound to the same wrapped text.
        return customers("AND (name LIKE ? OR code LIKE ?)", like(search), like(search));
    }
}
