package com.teldetro.pos.techicalservices;

/**
 * Names of the local database file and its tables. toString() gives the name that goes into SQL.
 */
public enum DatabaseContents {

    DATABASE("pos_database"),
    TABLE_PRODUCT_CATALOG("product_catalog"),
    TABLE_STOCK("stock"),
    TABLE_OUT("out"),
    TABLE_SALE("sale"),
    TABLE_SALE_LINEITEM("sale_lineitem"),
    TABLE_CUSTOMER("customer"),
    TABLE_STOCK_SUM("stock_sum"),
    TABLE_SYNC_QUEUE("sync_queue"),
    TABLE_SYNC_STATE("sync_state"),
    TABLE_SHOP("shop"),
    TABLE_CONFIG("config"),
    TABLE_PRINTER("printer"),
    TABLE_PAYDAY("payday"),
    TABLE_DBSERVER("dbserver"),
    LANGUAGE("language");

    private final String name;

    DatabaseContents(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
