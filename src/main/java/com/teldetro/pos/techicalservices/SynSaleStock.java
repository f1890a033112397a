/*
 * Keeps per-barcode stock totals in step between the device and the server. synSaleStockToServer
 * writes a quantity to the stock_sum table, choosing between addSaleStock and editSaleStock after
 * getSaleStockByBarcode reports whether a row exists. synSaleStockToMobile goes the other way: for
 * each catalog product it calls getQuantity, which runs the calstock procedure keyed by the device
 * ID from getUniquePsuedoID, and stores the result in the local Stock. Every database method opens
 * and closes its own ConnectionManager connection.
 */
package com.teldetro.pos.techicalservices;

import android.os.Build;

import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.inventory.Stock;
import com.teldetro.pos.domain.inventory.StockSum;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

public class SynSaleStock {

    /**
     * Returns the last stock_sum row for the barcode as a StockSum, or null when none matches, no
     * connection exists or the query throws.
     */
    public StockSum getSaleStockByBarcode(String barcode) {
        StockSum stockSum = null;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "select * from stock_sum where barcode=?";
                PreparedStatement stmt = ConnectionManager.prepareStatement(conn, sql);
                stmt.setString(1, barcode);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    stockSum = new StockSum();
                    stockSum.setBarcode(rs.getString("barcode"));
                    stockSum.setQuantity(rs.getDouble("quantity"));
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            try {
                conn.close();
            } catch (Exception ee) {
            }
        }
        return stockSum;
    }

    /**
     * Returns 1 after executeUpdate finishes and -1 on a missing connection or on any exception,
     * which it prints.
     */
    public int addSaleStock(String _barcode, double _quantity) {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "insert into stock_sum (barcode,quantity) values (?,?)";
                PreparedStatement preparedStatement = ConnectionManager.prepareStatement(conn, sql);
                preparedStatement.setString(1, _barcode);
                preparedStatement.setDouble(2, _quantity);
                preparedStatement.executeUpdate();
                result = 1;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            try {
                conn.close();
            } catch (Exception ee) {
            }
        }
        return result;
    }

    /**
     * Returns 1 even when no row has the barcode, since the update count is not checked;
     * synSaleStockToServer calls it only after finding a row.
     */
    public int editSaleStock(String _barcode, double _quantity) {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "update stock_sum set quantity=? where barcode=?";
                PreparedStatement preparedStatement = ConnectionManager.prepareStatement(conn, sql);
                preparedStatement.setDouble(1, _quantity);
                preparedStatement.setString(2, _barcode);
                preparedStatement.executeUpdate();
                result = 1;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            try {
                conn.close();
            } catch (Exception ee) {
            }
        }
        return result;
    }

    /**
     * Upserts the quantity for one barcode: a null from getSaleStockByBarcode selects an insert,
     * anything else an update. A failed lookup also yields null, so an error there leads to an
     * insert attempt. Exceptions here are swallowed without printing, leaving -1.
     */
    public int synSaleStockToServer(String _barcode, double _quantity) {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                StockSum stockSum = this.getSaleStockByBarcode(_barcode);
                if (stockSum == null) {
                    int added = this.addSaleStock(_barcode, _quantity);
                    if (added == 1) {
                        result = 1;
                    }
                } else {
                    int edited = this.editSaleStock(_barcode,_quantity);
                    if (edited == 1) {
                        result = 1;
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                conn.close();
            } catch (Exception ee) {
            }
        }
        return result;
    }

    /**
     * Refreshes local stock totals for every catalog product from the server's per-device figure.
     * Products not found again by barcode, or a missing local Stock, are skipped, and so are those
     * whose server figure could not be read. Returns 1 when a total was stored, otherwise -1.
     */
    public int synSaleStockToMobile() {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                ProductCatalog productCatalog = Inventory.getInstance().getProductCatalog();
                List<Product> productList = productCatalog.getAllProductAll();
                if (productList != null && productList.size() > 0) {
                    for (Product catalogProduct : productList) {
                        // The product is looked up again by barcode, so the id used for Stock
                        // comes from getProductByBarcode; a null result skips the product.
                        Product product = productCatalog.getProductByBarcode(catalogProduct.getBarcode());
                        Stock stock = Inventory.getInstance().getStock();
                        if (stock != null && product != null) {
                            // getQuantity yields NaN when the call fails or there is no
                            // connection, and the local stock is then left as it is.
                            double _quantity = getQuantity(catalogProduct.getBarcode());
                            if (Double.isNaN(_quantity)) {
                                continue;
                            }
                            // A product with no local total gets one through AddStockSum; one that
                            // already has a total is passed to updateStockAddZero with the server
                            // figure.
                            boolean hasStockSum = stock.hasStockSum(product.getId());

                            if (!hasStockSum) {
                                stock.AddStockSum(product.getId(), _quantity);
                            } else {
                                stock.updateStockAddZero(product.getId(), _quantity);
                            }
                            // One stored total is enough for a return value of 1.
                            result = 1;
                        }
                    }

                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                conn.close();
            } catch (Exception ee) {
            }
        }
        return result;
    }

    /**
     * The prefix is "35" followed by seven digits, each the length of a Build field modulo 10; for
     * example, a BOARD of length 12 contributes 2. The prefix's String hash becomes the UUID's
     * high 64 bits and the serial's hash the low 64 bits, each int sign-extended to long. As long
     * as those fields and the serial do not change, the same device yields the same ID on every
     * call.
     */
    public static String getUniquePsuedoID() {
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        String serial = null;
        try {
            // SERIAL is a static field, so get(null) reads it; on success the UUID is returned at
            // once, and on any failure the literal "serial" is hashed instead below.
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }
        UUID uuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
        return uuid.toString();
    }

    /**
     * Asks the calstock procedure for a barcode's quantity on this device, passing the pseudo ID
     * as pos. Returns NaN when no connection is available or the call throws.
     */
    public double getQuantity(String _barcode) {
        double quantity = Double.NaN;
        String sql = "";
        Connection conn = null;
        CallableStatement callableStatement = null;
        try {
            String pos = getUniquePsuedoID();
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                sql = "{call calstock(?,?,?)}";
                // Parameter 1 is the barcode, 2 the device ID sent as pos, and 3 a DECIMAL output
                // read back as a double. Under JDBC, getDouble returns 0 when that output is SQL
                // NULL, so a missing figure reads as 0 rather than NaN.
                callableStatement = conn.prepareCall(sql);
                callableStatement.setString(1, _barcode);
                callableStatement.setString(2, pos);
                callableStatement.registerOutParameter(3, java.sql.Types.DECIMAL);
                callableStatement.execute();
                quantity = callableStatement.getDouble(3);
            }

        } catch (Exception ex) {
            System.out.println(ex.getMessage());

        } finally {
            try {
                // Each close has its own try, so a failure closing the statement, including a
                // NullPointerException when it was never prepared, does not stop conn from being
                // closed.
                callableStatement.close();
            } catch (Exception ee) {
            }
            try {
                conn.close();
            } catch (Exception ee) {
            }
        }
        return quantity;
    }
}
