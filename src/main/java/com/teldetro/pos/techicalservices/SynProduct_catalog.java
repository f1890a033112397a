/*
 * Synchronizes products between the SQL table product_catalog and the in-memory ProductCatalog
 * held by the Inventory singleton, matching products by barcode and using the "sysupdate"
 * timestamp to decide which side wins. Each of the four JDBC helpers opens its own connection from
 * ConnectionManager, runs one statement and closes the connection in finally. Errors are printed
 * rather than thrown. synProductToServer pushes local products into the table through these
 * helpers, and synProductToMobile pulls table rows into the local catalog.
 */
package com.teldetro.pos.techicalservices;

import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SynProduct_catalog {

	/**
	 * Returns null when no row matches, when no connection is obtained or when the query throws;
	 * if several rows share the barcode, the loop keeps the last one read.
	 */
	public Product getProductCatalogByBarcode(String _code) {
		Product product = null;

		Connection conn = null;
		try {
			conn = ConnectionManager.getConnection();
			if (conn != null) {
							
				String sql = "select * from product_catalog where barcode=? ";
				PreparedStatement stmt = ConnectionManager.prepareStatement(conn, sql);
				stmt.setString(1, _code);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					product = new Product(rs.getInt("ID"), rs.getString("name"), rs.getString("barcode"),
							rs.getDouble("unit_price"), rs.getString("pic"), rs.getDouble("cost"),
							rs.getInt("costauto"), rs.getInt("salegood"),
							rs.getString("sysupdate"),rs.getString("ptype"));
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {

				}
			}
		}
		return product;
	}

	/**
	 * Returns an empty list, never null, when there are no rows or nothing could be read; if a
	 * read fails partway, the rows already added are still returned.
	 */
	public  List<Product> getProductAll() {
		List<Product> products = new ArrayList<Product>();

		Connection conn = null;
		try {
			conn = ConnectionManager.getConnection();
			if (conn != null) {
							
				String sql = "select * from product_catalog  ";
				Statement stmt = ConnectionManager.createStatement(conn);
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {
					Product product = new Product(rs.getInt("ID"), rs.getString("name"), rs.getString("barcode"),
							rs.getDouble("unit_price"), rs.getString("pic"), rs.getDouble("cost"),
							rs.getInt("costauto"), rs.getInt("salegood"),rs.getString("sysupdate")
							,rs.getString("ptype"));
					products.add(product);
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {

				}
			}
		}
		return products;
	}

	/**
	 * Returns 1 once executeUpdate completes, or -1 if no connection was obtained or any step
	 * threw; unlike the update method, barcode is bound second here rather than last.
	 */
	public  int addProductCatalog(String _name, String _barcode, double _price, String _status, String _pic,double _cost,int _costauto,int _salegood,String _sysupdate ,String ptype) {

		int result = -1;

		Connection conn = null;
		try {
			conn = ConnectionManager.getConnection();
			if (conn != null) {
				String sql = "";
				
				sql += " insert into product_catalog(name,barcode,unit_price,status,pic,cost,costauto,salegood,sysupdate,ptype) ";
				sql += " values (?,?,?,?,?,?,?,?,?,?) ";
				 PreparedStatement ps = ConnectionManager.prepareStatement(conn,sql);
				ps.setString(1, _name);
				ps.setString(2, _barcode);
				ps.setDouble(3, _price);
				ps.setString(4, _status);
				ps.setString(5, _pic);
				ps.setDouble(6, _cost);
				ps.setInt(7, _costauto);
				ps.setInt(8, _salegood);
				ps.setString(9, _sysupdate);
				ps.setString(10, ptype);
				ps.executeUpdate();
				
				// The affected-row count is ignored, so 1 only means that no exception occurred.
				result = 1;

			}

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {

				}
			}
		}

		return result;

	}

	/**
	 * Rewrites every row with the given barcode but never changes the barcode itself, and returns
	 * 1 even when no row matched.
	 */
	public  int editProductCatalog(String _name, String _barcode, double _price, String _status, String _pic,double _cost,int _costauto,int _salegood,String _sysupdate,String ptype) {

		int result = -1;
		
		Connection conn = null;
		try {
			conn = ConnectionManager.getConnection();
			if (conn != null) {
				

				String sql = "update product_catalog set name=?,unit_price=?,status=?,pic=?,cost=?,costauto=?,salegood=?,sysupdate=?,ptype=?";

				sql += " where barcode=?";
				 PreparedStatement ps = ConnectionManager.prepareStatement(conn,sql);
				ps.setString(1, _name);
				ps.setDouble(2, _price);
				ps.setString(3, _status);
				ps.setString(4, _pic);
				ps.setDouble(5, _cost);
				ps.setInt(6, _costauto);
				ps.setInt(7, _salegood);
				ps.setString(8, _sysupdate);
				ps.setString(9, ptype);
				ps.setString(10, _barcode);
				ps.executeUpdate();
				
				result = 1;				
			}

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {

				}
			}
		}

		return result;
	}

	/**
	 * For each local product, a missing barcode is inserted with status "ACTIVE", and an existing
	 * row is overwritten only when its timestamp is strictly older. For example, a server value of
	 * 10:00:00 and a local value of 10:05:00 on the same day trigger an update, while equal values
	 * are skipped.
	 */
	public  int synProductToServer() {
		int result = -1;
		int count = 0;
		Connection conn = null;
		
		try {
			conn = ConnectionManager.getConnection();
			if (conn != null) {
							
				
				ProductCatalog productCatalog = Inventory.getInstance().getProductCatalog();
				List<Product> productList = productCatalog.getAllProductAll();
				if (productList != null && productList.size() > 0) {
					for (Product localProduct : productList) {
						Product serverProduct = this.getProductCatalogByBarcode(localProduct.getBarcode());
						if (serverProduct == null) {
							int added = this.addProductCatalog(localProduct.getName(), localProduct.getBarcode(), localProduct.getUnitPrice(),
									"ACTIVE", localProduct.getPic(), localProduct.getCostPrice(),localProduct.getCostauto(),localProduct.getSalegood(),localProduct.getSysupdate(),localProduct.getPtype());
							if (added == 1) {
									result = 1;
									count++;
							}
						} else {
							//check sysdate   mobile vs server
							Date dateserver = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(serverProduct.getSysupdate());
							Date datemobile = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(localProduct.getSysupdate());
							
							if(dateserver.compareTo(datemobile) <0){
								int up = this.editProductCatalog(localProduct.getName(), localProduct.getBarcode(), localProduct.getUnitPrice(),
									"ACTIVE", localProduct.getPic(),localProduct.getCostPrice(), localProduct.getCostauto(),localProduct.getSalegood(),localProduct.getSysupdate(),localProduct.getPtype());
								if (up > 0) {
										result = 1;
										count++;
								}		
							}
							
						}
					}
				}

			}
			// This line is reached on every run without an exception, so the method returns 1 even
			// when nothing changed or no connection was obtained.
			result = 1;
			// count is the number of successful inserts plus updates.
			System.out.println("count : " + count);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {

				}
			}
		}
		return result;
	}

	

	/**
	 * This mirrors synProductToServer in the other direction. Each table row is looked up locally
	 * by barcode and added if absent, or replaced with the re-read server row when the server
	 * timestamp is strictly newer.
	 */
	public  int synProductToMobile() {

		int result = -1;
		Connection conn = null;
		
		try {

			conn = ConnectionManager.getConnection();
			if (conn != null) {
							
				List<Product> productList = this.getProductAll();
				if (productList != null && productList.size() > 0) {
					for (Product serverRow : productList) {
						String barcode = serverRow.getBarcode();
						// Re-reads the row by barcode, so serverProduct is the last server row for that
						// barcode.
						Product serverProduct = this.getProductCatalogByBarcode(barcode);
						// The re-read is null if its query failed or the row disappeared after
						// getProductAll ran, and that row is then skipped.
						if (serverProduct != null) {
							//can insert or update
							ProductCatalog productCatalog = Inventory.getInstance().getProductCatalog();
							if (productCatalog != null) {
								
								//check barcode
								Product localProduct = productCatalog.getProductByBarcode(serverRow.getBarcode());
								if(localProduct != null){
									//check sysupdate to edit
									//check sysdate   mobile vs server
									Date dateserver = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(serverProduct.getSysupdate());
									Date datemobile = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(localProduct.getSysupdate());
									
									// When the timestamps are equal, the local product is left
									// unchanged.
									if(dateserver.compareTo(datemobile) >0){	
										
										//edit
										productCatalog.editProduct(serverProduct);
									}
									
								}else {
									//insert
									productCatalog.addProduct(serverRow.getName(), serverRow.getBarcode(), serverRow.getUnitPrice(), serverRow.getPic(), serverRow.getCostPrice(), serverRow.getCostauto(), serverRow.getSalegood(),serverRow.getPtype());
								}

							}
							
							
						}
					}

				}

			}
			// An exception, including a timestamp parse failure, skips this assignment and returns
			// -1, but local adds and edits already made stay in place.
			result = 1;

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {

				}
			}
		}
		return result;
	}
}
