/*
 * Keeps customers in step between the local customer catalog held by the Inventory singleton and
 * the customer table reached through ConnectionManager. Four helpers each run one SQL statement on
 * that table, opening and closing their own connection. The two sync passes build on those
 * helpers: synCustomerToServer pushes local customers up and synCustomerToMobile pulls server rows
 * down. For each customer, matched by code, a pass either adds the missing copy or overwrites the
 * older one by comparing sysupdate timestamps in yyyy-MM-dd HH:mm:ss form. Failures are printed
 * and turned into null, an empty or partial list, or -1, rather than thrown.
 */
package com.teldetro.pos.techicalservices;

import com.teldetro.pos.domain.inventory.Customer;
import com.teldetro.pos.domain.inventory.CustomerCatalog;
import com.teldetro.pos.domain.inventory.Inventory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SynCustomer {
    /**
     * Returns the row whose code matches, or null when there is none, no connection was obtained
     * or the query failed. If several rows share the code, the loop keeps overwriting the result,
     * so the last row read wins.
     */
    public Customer getCustomerByCode(String code) {
        Customer customer = null;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "";
                sql = "select * from customer where code=? ";
                PreparedStatement stmt = ConnectionManager.prepareStatement(conn, sql);
                stmt.setString(1, code);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    // The three-argument constructor takes name before code, the reverse of the
                    // order that addCustomer and editCustomer take them in.
                    customer = new Customer(rs.getString("name"), rs.getString("code"), rs.getString("sysupdate"));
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
        return customer;
    }

    /**
     * Reads every row of the customer table into a new list. Rows read before a failure stay in
     * it, so the result may be empty or partial but is never null.
     */
    public List<Customer> getCustomerAll() {
        List<Customer> customerList = new ArrayList<Customer>();
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "";
                sql = "select * from customer ";
                Statement stmt = ConnectionManager.createStatement(conn);
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    Customer customer = new Customer(rs.getString("name"), rs.getString("code"), rs.getString("sysupdate"));
                    customerList.add(customer);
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
        return customerList;
    }

    /**
     * Returns 1 once executeUpdate finishes without throwing and -1 otherwise; the row count it
     * reports is not checked. The sysupdate string is stored as given, and the sync passes later
     * parse it as yyyy-MM-dd HH:mm:ss, so callers need to keep that form.
     */
    public int addCustomer(String _code, String _name, String _sysupdate) {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "";
                sql = sql + " insert into customer (code,name,sysupdate) ";
                sql = sql + " values (?,?,?) ";
                java.sql.PreparedStatement preparedStatement = ConnectionManager.prepareStatement(conn, sql);
                preparedStatement.setString(1, _code);
                preparedStatement.setString(2, _name);
                preparedStatement.setString(3, _sysupdate);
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
     * Values are bound in the statement's order: name, then sysupdate, then code for the where
     * clause. It returns 1 whenever the update runs, including when no row has that code, so 1
     * does not prove that a row changed.
     */
    public int editCustomer(String _code, String _name, String _sysupdate) {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                String sql = "update customer set name=?,sysupdate=?  where code=?";
                PreparedStatement preparedStatement = ConnectionManager.prepareStatement(conn, sql);
                preparedStatement.setString(1, _name);
                preparedStatement.setString(2, _sysupdate);
                preparedStatement.setString(3, _code);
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
     * Walks the local catalog and looks up the server row for each customer by code. No row means
     * addCustomer, a row with an older timestamp means editCustomer, and an equal or newer server
     * timestamp leaves the row alone. Returns 1 if at least one add or edit succeeded and -1
     * otherwise. So -1 also covers an empty catalog, or a run where every server row was already
     * current.
     */
    public int synCustomerToServer() {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                CustomerCatalog customerCatalog = Inventory.getInstance().getCustomerCatalog();
                List<Customer> customerList = customerCatalog.getAllCustomer();
                Customer customer = null;
                Customer mobile = null;
                if (customerList != null && customerList.size() > 0) {
                    for (Iterator<Customer> i = customerList.iterator(); i.hasNext();) {
                        mobile = i.next();
                        // a customer whose timestamp does not parse is skipped, not the rest
                        try {
                            // Each lookup goes through getCustomerByCode, which opens and closes a
                            // connection of its own for every customer.
                            customer = getCustomerByCode(mobile.getCode());
                            if (customer != null) {
                                Date dateserver = null;
                                // Both timestamps are parsed with the same pattern and
                                // Locale.ENGLISH, and a fresh formatter is built on each pass of
                                // the loop.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                dateserver = sdf.parse(customer.getSysupdate());

                                Date datemobile = null;
                                SimpleDateFormat sdfmobile = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                datemobile = sdfmobile.parse(mobile.getSysupdate());
                                // the server copy is replaced only when the mobile one is newer
                                if (dateserver.compareTo(datemobile) < 0) {
                                    int up = editCustomer(mobile.getCode(), mobile.getName(), mobile.getSysupdate());
                                    if (up > 0) {
                                        result = 1;
                                    }
                                }
                            } else {
                                // A customer with no server row is inserted with its code, name
                                // and timestamp exactly as held locally.
                                int addsuccess = addCustomer(mobile.getCode(), mobile.getName(), mobile.getSysupdate());
                                if (addsuccess == 1) {
                                    result = 1;
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println(ex.getMessage());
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

    /**
     * Walks every server row and finds the local customer with the same code. No local customer
     * means a local add, an older local timestamp means a local edit, and an equal or newer local
     * one is left alone. Returns 1 if at least one local add or edit reported true, otherwise -1.
     */
    public int synCustomerToMobile() {
        int result = -1;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            if (conn != null) {
                List<Customer> customerList = getCustomerAll();
                Customer serverCustomer = null;
                if (customerList != null && customerList.size() > 0) {
                    for (Iterator<Customer> i = customerList.iterator(); i.hasNext();) {
                        Customer serverRow = i.next();
                        // a customer whose timestamp does not parse is skipped, not the rest
                        try {
                            // Each row is fetched again by its code. Where codes repeat, the last
                            // matching row is the one compared and copied.
                            serverCustomer = getCustomerByCode(serverRow.getCode());
                            if (serverCustomer != null) {
                                // If the catalog is null, every server row is passed over and the
                                // result stays -1.
                                CustomerCatalog customerCatalog = Inventory.getInstance().getCustomerCatalog();
                                if (customerCatalog != null) {
                                    Customer customermobile = customerCatalog.getCustomerBycode(serverCustomer.getCode());
                                    if (customermobile != null) {
                                        Date dateserver = null;
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        dateserver = sdf.parse(serverCustomer.getSysupdate());

                                        Date datemobile = null;
                                        SimpleDateFormat sdfmobile = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        datemobile = sdfmobile.parse(customermobile.getSysupdate());
                                        // the mobile copy is replaced only when the server one is newer;
                                        // the server row carries no local id, so the mobile one's is used
                                        if (dateserver.compareTo(datemobile) > 0) {
                                            // The four-argument constructor takes id, name, code
                                            // and sysupdate, in that order.
                                            boolean up = customerCatalog.editCustomer(new Customer(customermobile.getId(),
                                                    serverCustomer.getName(), serverCustomer.getCode(), serverCustomer.getSysupdate()));
                                            if (up) {
                                                result = 1;
                                            }
                                        }
                                    } else {
                                        // Only name and code are passed here, so the server's
                                        // sysupdate is not copied into the new local customer.
                                        boolean addsuccess = customerCatalog.addCustomer(serverCustomer.getName(), serverCustomer.getCode());
                                        if (addsuccess) {
                                            result = 1;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println(ex.getMessage());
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
