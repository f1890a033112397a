/*
 * Copies sale line items held in the local SaleLedger to the server's sale_lineitem table,
 * skipping any already there. synLineItemToServer drives the work: for each ledger item it looks
 * up the sale's pos and asks getSaleLineItembyIdAndPos whether a row with that order id, pos and
 * barcode exists. When none is found, it calls addSaleLineItem. Each method opens and closes its
 * own ConnectionManager connection, and errors are printed and turned into a null or -1 result.
 */
package com.teldetro.pos.techicalservices;

import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.sale.Sale;
import com.teldetro.pos.domain.sale.SaleLedger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class SynSaleLineItem {
    /**
     * Returns a LineItem built from the last matching row, or null when no row matches, no
     * connection is available or the query throws. The product comes from the local catalog by the
     * given barcode, not from the row; only quantity and sale_id are read from the result set.
     */
    public LineItem getSaleLineItembyIdAndPos(int _orderid, String pos, String barcode) {
        LineItem lineItem = null;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "select * from sale_lineitem where order_id=? and pos=? and barcode=?";
                PreparedStatement stmt = ConnectionManager.prepareStatement(conn, sql);
                stmt.setInt(1, _orderid);
                stmt.setNString(2, pos);
                stmt.setString(3, barcode);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    ProductCatalog productCatalog = Inventory.getInstance().getProductCatalog();
                    Product product = productCatalog.getProductByBarcode(barcode);
                    lineItem = new LineItem(product, rs.getDouble("quantity"), rs.getInt("sale_id"));
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } finally {
            try {
                // When getConnection gave null, close throws a NullPointerException that the empty
                // catch absorbs, so the null or -1 result still reaches the caller.
                conn.close();
            } catch (Exception ee) {
            }
        }
        return lineItem;
    }

    /**
     * Returns 1 once executeUpdate completes, without checking the affected row count, and -1 when
     * there is no connection or the insert throws.
     */
    public int addSaleLineItem(int sale_id, int product_id, double quantity, double unit_price, double unit_cost, int order_id, String pos, String barcode) {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "insert into sale_lineitem (sale_id,product_id,quantity,unit_price,unit_cost,order_id,pos,barcode) values (?,?,?,?,?,?,?,?)";
                PreparedStatement preparedStatement = ConnectionManager.prepareStatement(conn, sql);
                preparedStatement.setInt(1, sale_id);
                preparedStatement.setInt(2, product_id);
                preparedStatement.setDouble(3, quantity);
                preparedStatement.setDouble(4, unit_price);
                preparedStatement.setDouble(5, unit_cost);
                preparedStatement.setInt(6, order_id);
                preparedStatement.setNString(7, pos);
                preparedStatement.setString(8, barcode);

                preparedStatement.executeUpdate();
                preparedStatement.close();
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

    public int synLineItemToServer() {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                SaleLedger saleLedger = SaleLedger.getInstance();
                List<LineItem> lineItemList = saleLedger.getLineItemAll();
                if (lineItemList != null && lineItemList.size() > 0) {
                    for (LineItem item : lineItemList) {
                        // When the ledger has no sale for this id, _pos stays empty and both the
                        // lookup and the insert below use it.
                        String _pos = "";
                        Sale _sale = saleLedger.getSaleById(item.getSaleid());
                        if (_sale != null) {
                            _pos=_sale.getPos();
                        }
                        // getSaleLineItembyIdAndPos also returns null when its query fails, so a
                        // failed lookup still leads to an insert attempt.
                        LineItem serverItem = this.getSaleLineItembyIdAndPos(item.getSaleid(), _pos ,item.getProduct().getBarcode());
                        if (serverItem == null) {
                            // The sale id fills both sale_id and order_id, which is why the lookup
                            // above matches order_id against getSaleid().
                            int resultItem = addSaleLineItem(item.getSaleid(),
                                    item.getProduct().getId(),
                                    item.getQuantity(),
                                    item.getPriceAtSale(),
                                    item.getUnitCost(),
                                    item.getSaleid(),
                                     _pos,
                                    item.getProduct().getBarcode()
                            );
                            // result becomes 1 if at least one insert succeeded; it stays -1 when
                            // every item was already on the server or the ledger is empty.
                            if (resultItem > 0) {
                                result = 1;
                            }
                        }
                    }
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
        return result;
    }
}
