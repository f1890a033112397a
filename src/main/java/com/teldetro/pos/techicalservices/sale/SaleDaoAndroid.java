package com.teldetro.pos.techicalservices.sale;

import android.content.ContentValues;

import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.DBserver;
import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Payday;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.DatabaseContents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SaleDao over the local database. No settings row is seeded: a missing config or printer row
 * reads as a blank record with id 0, a missing shop, payday or server row as null, and saving
 * row 1 (or printer row 2) inserts it when it is missing.
 */
public class SaleDaoAndroid implements SaleDao {

    /**
     * Every query and write in this class goes through this handle.
     */
    private final Database database;

    public SaleDaoAndroid(Database database) {
        this.database = database;
    }

    /**
     * Takes the first row whose _id matches, and null when select returns null or an empty list.
     * The table name is concatenated from the enum's toString(); only the id is bound as a
     * parameter.
     */
    private ContentValues row(DatabaseContents table, int id) {
        List<Object> rows = database.select("SELECT * FROM " + table + " WHERE _id = ?",
                new String[]{String.valueOf(id)});
        return rows == null || rows.isEmpty() ? null : (ContentValues) rows.get(0);
    }

    /**
     * getAsInteger gives null for a missing key, a stored null or a value it can't convert, and
     * all three read as 0. A stored 0 and an absent column therefore look the same to callers.
     */
    private static int toInt(ContentValues cv, String key) {
        Integer value = cv.getAsInteger(key);
        return value == null ? 0 : value;
    }

    /**
     * Same rule as toInt for doubles: a missing, null or unconvertible value reads as 0.
     */
    private static double toDouble(ContentValues cv, String key) {
        Double value = cv.getAsDouble(key);
        return value == null ? 0 : value;
    }

    /**
     * SQLite's TOTAL() returns 0.0 instead of NULL when no line matches, so a product that was
     * never sold sums to 0. Lines with is_deleted other than 0 are left out. The expression is
     * spliced into the SQL text, so only the fixed column expressions below are passed in.
     */
    private double sum(String expression, int productId) {
        List<Object> rows = database.select("SELECT TOTAL(" + expression + ") AS v FROM "
                + DatabaseContents.TABLE_SALE_LINEITEM + " WHERE product_id = ? AND is_deleted = 0",
                new String[]{String.valueOf(productId)});
        return rows == null || rows.isEmpty() ? 0 : toDouble((ContentValues) rows.get(0), "v");
    }

    @Override
    public Config getConfigById(int id) {
        Config config = new Config();
        // "th" survives only when no row is found; an existing row overwrites it with mlang even
        // when that column is null.
        config.setLang("th");
        // With no row, every field except lang keeps the value new Config() gave it.
        ContentValues cv = row(DatabaseContents.TABLE_CONFIG, id);
        if (cv != null) {
            config.setId(toInt(cv, "_id"));
            config.setPcamera(toInt(cv, "pcamera"));
            config.setPlayout(toInt(cv, "playout"));
            config.setPsound(toInt(cv, "psound"));
            config.setMlayout(toInt(cv, "mlayout"));
            config.setLang(cv.getAsString("mlang"));
        }
        return config;
    }

    /**
     * The settings arrive as strings and are stored as given. getConfigById reads them back with
     * toInt, so a value that can't be parsed as an integer comes back as 0.
     */
    private ContentValues configValues(String camera, String layout, String sound, String mlayout, String lang) {
        ContentValues cv = new ContentValues();
        cv.put("pcamera", camera);
        cv.put("playout", layout);
        cv.put("psound", sound);
        cv.put("mlayout", mlayout);
        cv.put("mlang", lang);
        return cv;
    }

    @Override
    public boolean updateConfig(String camera, String layout, String sound, String mlayout, String lang) {
        ContentValues cv = configValues(camera, layout, sound, mlayout, lang);
        // The id is fixed to 1, so this always writes row 1 whatever id a reader asks for. The
        // result is true only when upsertById reports more than 0.
        cv.put("_id", 1);
        return database.upsertById(DatabaseContents.TABLE_CONFIG.toString(), cv) > 0;
    }

    @Override
    public int addconfig(String camera, String layout, String sound, String mlayout, String lang) {
        // No _id is put, so the database chooses the row id; the method returns whatever insert
        // returns.
        return database.insert(DatabaseContents.TABLE_CONFIG.toString(),
                configValues(camera, layout, sound, mlayout, lang));
    }

    @Override
    public Shop getShopById(int id) {
        ContentValues cv = row(DatabaseContents.TABLE_SHOP, id);
        // Unlike config and printer, a missing shop row gives null, so callers must check before
        // use.
        if (cv == null) {
            return null;
        }
        // The constructor is positional, so the column order here must match Shop's parameters.
        // The two telegram columns are read here but are written only by
        // updateShopTelegramSettings.
        return new Shop(toInt(cv, "_id"), cv.getAsString("sname"), cv.getAsString("saddr"),
                cv.getAsString("sphone"), cv.getAsString("tax_id"), cv.getAsString("spasscode"),
                cv.getAsString("token"), cv.getAsString("m1"), cv.getAsString("m2"), cv.getAsString("m3"),
                cv.getAsString("qrnumber"), cv.getAsString("qrname"),
                cv.getAsString("telegram_bot_token"), cv.getAsString("telegram_chat_id"));
    }

    @Override
    public boolean updateShop(String sname, String saddr, String sphone, String taxId, String spasscode,
                              String token, String m1, String m2, String m3, String qrnumber, String qrname) {
        ContentValues cv = new ContentValues();
        // Always row 1. The telegram columns are not among these values;
        // updateShopTelegramSettings saves them separately.
        cv.put("_id", 1);
        cv.put("sname", sname);
        cv.put("saddr", saddr);
        cv.put("sphone", sphone);
        cv.put("tax_id", taxId);
        cv.put("spasscode", spasscode);
        cv.put("token", token);
        cv.put("m1", m1);
        cv.put("m2", m2);
        cv.put("m3", m3);
        cv.put("qrnumber", qrnumber);
        cv.put("qrname", qrname);
        return database.upsertById(DatabaseContents.TABLE_SHOP.toString(), cv) > 0;
    }

    @Override
    public boolean updateShopTelegramSettings(String botToken, String chatId) {
        ContentValues cv = new ContentValues();
        // Only _id and the two telegram columns are in these values.
        cv.put("_id", 1);
        cv.put("telegram_bot_token", botToken);
        cv.put("telegram_chat_id", chatId);
        return database.upsertById(DatabaseContents.TABLE_SHOP.toString(), cv) > 0;
    }

    @Override
    public Printer getPrinterById(int id) {
        // A missing row returns this blank Printer instead of null.
        Printer printer = new Printer();
        ContentValues cv = row(DatabaseContents.TABLE_PRINTER, id);
        if (cv != null) {
            printer.setId(toInt(cv, "_id"));
            printer.setPname(cv.getAsString("pname"));
            printer.setPtype(toInt(cv, "ptype"));
            printer.setBluename(cv.getAsString("bluename"));
            printer.setMacaddress(cv.getAsString("macaddress"));
            printer.setPage(cv.getAsString("page"));
            printer.setPauto(toInt(cv, "pauto"));
            printer.setPcharset(cv.getAsString("pcharset"));
        }
        return printer;
    }

    @Override
    public boolean updateprinterById(int id, String pname, int ptype, String bluename, String macaddress,
                                     String page, int pauto, String charset) {
        ContentValues cv = new ContentValues();
        // Unlike the other setting updates, the row id comes from the caller, so any printer row
        // can be written or created.
        cv.put("_id", id);
        cv.put("pname", pname);
        cv.put("ptype", ptype);
        cv.put("bluename", bluename);
        cv.put("macaddress", macaddress);
        cv.put("page", page);
        cv.put("pauto", pauto);
        cv.put("pcharset", charset);
        return database.upsertById(DatabaseContents.TABLE_PRINTER.toString(), cv) > 0;
    }

    @Override
    public Payday getPaydayById(int id) {
        ContentValues cv = row(DatabaseContents.TABLE_PAYDAY, id);
        if (cv == null) {
            // A missing payday row gives null.
            return null;
        }
        Payday payday = new Payday();
        payday.setId(toInt(cv, "_id"));
        payday.setPayno(cv.getAsString("payno"));
        payday.setPaystart(cv.getAsString("paystart"));
        payday.setPayend(cv.getAsString("payend"));
        return payday;
    }

    @Override
    public DBserver getDBserverById(int id) {
        ContentValues cv = row(DatabaseContents.TABLE_DBSERVER, id);
        if (cv == null) {
            // A missing server row gives null; BackgroundSyncManager.connect substitutes a blank
            // DBserver in that case.
            return null;
        }
        DBserver server = new DBserver();
        server.setId(toInt(cv, "_id"));
        server.setServername(cv.getAsString("servername"));
        server.setDbname(cv.getAsString("dbname"));
        server.setPuser(cv.getAsString("puser"));
        server.setPpassword(cv.getAsString("ppassword"));
        return server;
    }

    @Override
    public boolean updatedbserver(String servername, String dbname, String puser, String ppassword) {
        ContentValues cv = new ContentValues();
        // Always row 1, which is the row BackgroundSyncManager.connect reads.
        cv.put("_id", 1);
        cv.put("servername", servername);
        cv.put("dbname", dbname);
        cv.put("puser", puser);
        cv.put("ppassword", ppassword);
        return database.upsertById(DatabaseContents.TABLE_DBSERVER.toString(), cv) > 0;
    }

    @Override
    public int completeSale(Sale sale, int custId) throws Exception {
        // The sale's own id is not put, so the database assigns it and the value is copied back
        // afterwards.
        ContentValues head = new ContentValues();
        head.put("status", sale.getStatus());
        head.put("payment", sale.getPayment());
        head.put("total", sale.getTotal());
        head.put("start_time", sale.getStartTime());
        head.put("end_time", sale.getEndTime());
        head.put("orders", sale.getOrders());
        // The customer comes from the parameter, not from the Sale object.
        head.put("cust_id", custId);
        head.put("order_type", sale.getOrder_type());
        head.put("creditcard", sale.getCreditcard());
        head.put("mrecive", sale.getMrecive());
        head.put("mreturn", sale.getMreturn());
        head.put("discount", sale.getDiscount());
        head.put("amount_before_vat", sale.getAmountBeforeVat());
        head.put("vat_rate", sale.getVatRate());
        head.put("vat_amount", sale.getVatAmount());
        head.put("pos", sale.getPos());
        // Each line copies pos from the sale rather than from the item, and no sale_id is put
        // here. The product name and barcode are stored as they are now, so later reads do not
        // depend on the product table.
        List<Object> lines = new ArrayList<Object>();
        for (LineItem item : sale.getAllLineItem()) {
            ContentValues line = new ContentValues();
            line.put("product_id", item.getProduct().getId());
            line.put("quantity", item.getQuantity());
            line.put("unit_price", item.getPriceAtSale());
            line.put("unit_cost", item.getUnitCost());
            line.put("pos", sale.getPos());
            line.put("barcode", item.getProduct().getBarcode());
            line.put("product_name", item.getProductName());
            lines.add(line);
        }
        // Index i pairs each stored row with the LineItem in the same position, so this relies on
        // lines keeping the order of getAllLineItem(). The _id read back is the one the database
        // call left in that ContentValues.
        int saleId = database.completeSale(head, lines);
        sale.setId(saleId);
        for (int i = 0; i < lines.size(); i++) {
            LineItem item = sale.getAllLineItem().get(i);
            item.setId(((ContentValues) lines.get(i)).getAsInteger("_id"));
            item.setSaleid(saleId);
        }
        return saleId;
    }

    /**
     * where is appended after "is_deleted = 0", so it must be empty or start with " AND". A null
     * result from select gives an empty list. Each Product is rebuilt from the line's own snapshot
     * columns, so it shows the name, barcode, price and cost at sale time; its remaining fields
     * are 0 or null.
     */
    private List<LineItem> lineItems(String where, String[] args) {
        List<LineItem> items = new ArrayList<LineItem>();
        List<Object> rows = database.select("SELECT * FROM " + DatabaseContents.TABLE_SALE_LINEITEM
                + " WHERE is_deleted = 0" + where + " ORDER BY _id", args);
        if (rows == null) {
            return items;
        }
        for (Object o : rows) {
            ContentValues cv = (ContentValues) o;
            Product product = new Product(toInt(cv, "product_id"), cv.getAsString("product_name"),
                    cv.getAsString("barcode"), toDouble(cv, "unit_price"), null, toDouble(cv, "unit_cost"),
                    0, 0, null, null);
            items.add(new LineItem(toInt(cv, "_id"), product, toDouble(cv, "quantity"),
                    toDouble(cv, "unit_price"), toDouble(cv, "unit_cost"), toInt(cv, "sale_id"),
                    cv.getAsString("product_name")));
        }
        return items;
    }

    private List<Sale> sales(String where, String[] args) {
        // A LinkedHashMap keeps the _id order of the query and lets line items find their sale by
        // id.
        Map<Integer, Sale> sales = new LinkedHashMap<Integer, Sale>();
        List<Object> rows = database.select("SELECT * FROM " + DatabaseContents.TABLE_SALE
                + " WHERE is_deleted = 0" + where + " ORDER BY _id", args);
        if (rows != null) {
            for (Object o : rows) {
                ContentValues cv = (ContentValues) o;
                Sale sale = new Sale(toInt(cv, "_id"), cv.getAsString("start_time"), cv.getAsString("end_time"),
                        cv.getAsString("status"), new ArrayList<LineItem>(), toInt(cv, "order_type"),
                        cv.getAsString("creditcard"), cv.getAsDouble("mrecive"), cv.getAsDouble("mreturn"),
                        cv.getAsDouble("discount"), cv.getAsString("pos"));
                sale.setPayment(cv.getAsString("payment"));
                sale.setAmountBeforeVat(cv.getAsDouble("amount_before_vat"));
                sale.setVatRate(cv.getAsDouble("vat_rate"));
                sale.setVatAmount(cv.getAsDouble("vat_amount"));
                sales.put(sale.getId(), sale);
            }
        }
        // Lines are read only when at least one sale was found.
        if (!sales.isEmpty()) {
            // This reuses the sale query's args for the line query. getAllSale passes null and
            // loads every line. getSaleById(7) passes {"7"}, which filters the sale by _id = 7 and
            // the lines by sale_id = 7.
            String lineWhere = args == null ? "" : " AND sale_id = ?";
            for (LineItem item : lineItems(lineWhere, args)) {
                Sale sale = sales.get(item.getSaleid());
                // A line whose sale is not in the map (deleted, missing or outside the filter) is
                // dropped.
                if (sale != null) {
                    sale.getAllLineItem().add(item);
                }
            }
        }
        return new ArrayList<Sale>(sales.values());
    }

    @Override
    public List<Sale> getAllSale() {
        return sales("", null);
    }

    @Override
    public Sale getSaleById(int id) {
        List<Sale> sales = sales(" AND _id = ?", new String[]{String.valueOf(id)});
        // null when no sale has that id or when it is soft-deleted.
        return sales.isEmpty() ? null : sales.get(0);
    }

    @Override
    public List<LineItem> getAllLineItem() {
        return lineItems("", null);
    }

    @Override
    public int getCustIdByOrder(int saleId) {
        // row() does not check is_deleted, so a deleted sale still yields its cust_id. A missing
        // sale yields 0.
        ContentValues cv = row(DatabaseContents.TABLE_SALE, saleId);
        return cv == null ? 0 : toInt(cv, "cust_id");
    }

    @Override
    public double getSumSaleByPid(int productId) {
        return sum("quantity * unit_price", productId);
    }

    @Override
    public double getSumQtyByPid(int productId) {
        return sum("quantity", productId);
    }

    @Override
    public double getSumCostByPid(int productId) {
        // Cost of goods sold for the product, using the unit_cost stored on each line.
        return sum("quantity * unit_cost", productId);
    }

    @Override
    public String getOrphanSaleLineItemReport(int limit) {
        // The LEFT JOIN with s._id IS NULL keeps only lines with no matching sale row. Unlike the
        // other reads, is_deleted is not checked on either table, so a soft-deleted sale still
        // counts as present. The limit is bound as a string parameter.
        List<Object> rows = database.select("SELECT li._id, li.sale_id, li.product_name FROM "
                + DatabaseContents.TABLE_SALE_LINEITEM + " li LEFT JOIN " + DatabaseContents.TABLE_SALE
                + " s ON s._id = li.sale_id WHERE s._id IS NULL ORDER BY li._id LIMIT ?",
                new String[]{String.valueOf(limit)});
        StringBuilder report = new StringBuilder();
        if (rows != null) {
            for (Object o : rows) {
                ContentValues cv = (ContentValues) o;
                // Each orphan becomes one line, for example "sale_lineitem._id=12 sale_id=5
                // Coffee" followed by a newline. With no orphans the builder stays empty and "" is
                // returned.
                report.append("sale_lineitem._id=").append(cv.getAsString("_id"))
                        .append(" sale_id=").append(cv.getAsString("sale_id"))
                        .append(" ").append(cv.getAsString("product_name")).append('\n');
            }
        }
        return report.toString();
    }
}
