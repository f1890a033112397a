/*
 * Declares the storage operations behind the product catalog, the stock and the customer catalog,
 * so domain code works on Product, ProductLot and Customer objects without seeing SQL. The report
 * queries take raw SQL fragments that are pasted into the statement. Callers write those fragments
 * against the p, s and a aliases and begin them with WHERE or AND, as each method expects.
 */
package com.teldetro.pos.techicalservices.inventory;

import com.teldetro.pos.domain.inventory.Customer;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductLot;

import java.util.List;

/**
 * Products, stock and customers. The list queries that take SQL fragments alias the catalog as p,
 * the stock sum as s and the sold quantities as a.
 */
public interface InventoryDao {

    int addProduct(Product product);

    boolean editProduct(Product product);

    /**
     * Returns the storage layer's update-and-queue result; the one-argument form writes the
     * picture too.
     */
    int updateProductAndQueue(Product product) throws Exception;

    int updateProductAndQueue(Product product, boolean includePic) throws Exception;

    void suspendProduct(Product product);

    void clearProductCatalog();

    Product getProductById(int id);

    Product getProductByBarcode(String barcode);

    /** The weighed product whose stored barcode is "code;start,end". */
    Product getProductByBarcode5(String code);

    List<Product> getProductByName(String name);

    List<Product> getAllProduct(String ptype);

    List<Product> getAllProductAll();

    List<Product> getAllProductByStatus(String ptype, String status);

    List<Product> searchProduct(String search, String ptype);

    List<Product> searchProductInv(String search, String ptype);

    List<Product> searchProductInvByStatus(String search, String ptype, String status);

    List<Product> searchProductInvAll(String search);

    /**
     * whereClause follows the joins directly, so it carries its own WHERE; the other report
     * methods take an andClause that must start with AND.
     */
    List<Product> getAllProductSTOCK(String whereClause, String m);

    List<Product> searchProductInvAllSTOCKPLUS(String search, String andClause, String m);

    List<Product> getAllProductSALE(String andClause, String m);

    List<Product> searchProductInvSALEAllPLUS(String search, String andClause, String m);

    List<Product> searchProductInvSALEAllPLUSsearch(String search, String andClause, String m);

    double getStockSumById(int productId);

    boolean hasStockSum(int productId);

    /**
     * Adds quantity to the current sum, while updateStockAddZero replaces the sum with quantity.
     */
    void updateStockAddSum(int productId, double quantity);

    void updateStockAddZero(int productId, double quantity);

    boolean addOutProductLot(String dateAdded, double quantity, Product product, double cost, String pos);

    List<ProductLot> getProductLotAll();

    List<ProductLot> getProductLotoutAll();

    int addCustomer(Customer customer);

    boolean editCustomer(Customer customer);

    boolean delCustomer(int id);

    void suspendCustomer(Customer customer);

    Customer getCustomerById(int id);

    Customer getCustomerByCode(String code);

    List<Customer> getAllCustomer();

    List<Customer> getCustomerByName(String name);

    /**
     * Takes one id as text and matches it by equality; it is not a list.
     */
    List<Customer> getCustomerByIDs(String id);

    List<Customer> searchCustomer(String search);
}
