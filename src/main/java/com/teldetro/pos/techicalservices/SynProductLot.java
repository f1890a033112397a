/*
 * Sends the product lots held in the local Stock to the server's stock table, inserting only the
 * ones the server lacks. synProductLotToServer takes every lot from getProductLotAll and checks
 * for a server row with getProductlotByidandpos. It calls addProductLot for each lot that is not
 * found. The flow mirrors the outgoing-lot sync in SynOutLot, differing only in the table and in
 * the Stock list it reads. Each helper opens and closes its own connection and prints failures
 * instead of throwing. Lots already present are never updated.
 */
package com.teldetro.pos.techicalservices;

import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.inventory.ProductLot;
import com.teldetro.pos.domain.inventory.Stock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

public class SynProductLot {
    /**
     * Looks up the barcode of the local product with this id and matches stock rows by barcode,
     * pos and date_added, so server ids play no part. Returns the last matching row, or null when
     * there is none; a lookup that fails also gives null.
     */
    public ProductLot getProductlotByidandpos(int _id, String _pos, String _date_added) {
        ProductLot productLot = null;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "";
                ProductCatalog productCatalog = Inventory.getInstance().getProductCatalog();
                Product product = productCatalog.getProductById(_id);
                sql = "select * from stock where  barcode=? and  pos=? and  date_added=? ";
                PreparedStatement stmt = ConnectionManager.prepareStatement(conn, sql);
                stmt.setString(1, product.getBarcode());
                stmt.setString(2, _pos);
                stmt.setString(3, _date_added);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    // The lot wraps the local Product object, while quantity, cost and id come
                    // from the server row.
                    productLot = new ProductLot(rs.getInt("id"), rs.getString("date_added"), rs.getDouble("quantity"), product, rs.getDouble("cost"), rs.getString("pos"));
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        return productLot;
    }

    /**
     * Writes the product id and the barcode together, because the lookup above finds rows by
     * barcode. Returns 1 once the insert runs without throwing, and -1 otherwise.
     */
    public int addProductLot(int product_id, double quantity, double cost, String date_added, String pos, String barcode) {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "";
                sql = sql + " insert into stock (product_id,quantity,cost,date_added,pos,barcode) ";
                sql = sql + " values (?,?,?,?,?,?) ";
                java.sql.PreparedStatement preparedStatement = ConnectionManager.prepareStatement(conn, sql);
                preparedStatement.setInt(1, product_id);
                preparedStatement.setDouble(2, quantity);
                preparedStatement.setDouble(3, cost);
                preparedStatement.setString(4, date_added);
                preparedStatement.setString(5, pos);
                preparedStatement.setString(6, barcode);
                preparedStatement.executeUpdate();
                result = 1;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Returns 1 if any insert succeeded and -1 otherwise, including when the list is empty or the
     * server already has every lot. An exception thrown inside the loop reaches only the outer
     * catch, so the lots after it are not sent in that run.
     */
    public int synProductLotToServer() {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                Stock stock = Inventory.getInstance().getStock();
                List<ProductLot> productLotList = stock.getProductLotAll();
                if (productLotList != null && productLotList.size() > 0) {
                    for (Iterator<ProductLot> i = productLotList.iterator(); i.hasNext(); ) {
                        ProductLot productLot = i.next();
                        ProductLot productLotserver = getProductlotByidandpos(productLot.getProduct().getId(), productLot.getPos(), productLot.getDateAdded());
                        // only lots the server does not have yet are sent; a lot is known by its
                        // product, point of sale and date added
                        if (productLotserver == null) {
                            // The cost column receives the lot's unitCost.
                            int addsuccess = addProductLot(productLot.getProduct().getId(), productLot.getQuantity(), productLot.unitCost(), productLot.getDateAdded(), productLot.getPos(), productLot.getProduct().getBarcode());
                            if (addsuccess == 1) {
                                result = 1;
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

}
