/*
 * Forwards product storage work from the rest of the app to the InventoryDao given at
 * construction. Apart from addProduct, each method passes its arguments through and returns the
 * DAO's result unchanged. addProduct builds the Product itself, stamping it with the current time
 * and UNDEFINED_ID so that storage assigns the id. Both updateProductAndQueue forms pass on any
 * exception the DAO throws.
 */
package com.teldetro.pos.domain.inventory;

import com.teldetro.pos.domain.DateTimeStrategy;
import com.teldetro.pos.techicalservices.inventory.InventoryDao;

import java.util.List;

public class ProductCatalog {
			

	private InventoryDao inventoryDao;
	
	public ProductCatalog(InventoryDao inventoryDao) {
		this.inventoryDao = inventoryDao;
	}

	public boolean addProduct(String name, String barcode, double salePrice, String pic, double cost, int costauto, int salegood, String ptype) {
		Product product = new Product(name, barcode, salePrice, pic, cost, costauto, salegood, DateTimeStrategy.getCurrentTime(), ptype);
        int insertedId = inventoryDao.addProduct(product);
        // A returned id of -1 means the insert failed and gives false; any other id gives true.
        if (insertedId != -1) {
            return true;
        }else {
            return false;
        }
	}
	public boolean editProduct(Product product) {
		return inventoryDao.editProduct(product);
	}

	public int updateProductAndQueue(Product product) throws Exception {
		return inventoryDao.updateProductAndQueue(product);
	}

	public int updateProductAndQueue(Product product, boolean includePic) throws Exception {
		// includePic is passed along to a separate DAO overload; the one-argument form calls the
		// DAO without it.
		return inventoryDao.updateProductAndQueue(product, includePic);
	}
	
	public void returnStockAddSum(int productId, double quantity) {
		inventoryDao.updateStockAddSum(productId, quantity);
	}

	/**
	 * Delegates to updateStockAddZero, unlike returnStockAddSum, which uses updateStockAddSum.
	 */
	public void countStockAddSum(int productId, double quantity) {
		inventoryDao.updateStockAddZero(productId, quantity);
	}
	
	public Product getProductByBarcode(String barcode) {		
		return inventoryDao.getProductByBarcode(barcode);
	}
	public Product getProductByBarcode5(String barcode) {
		// Takes the same barcode argument as getProductByBarcode but runs a separate DAO query,
		// getProductByBarcode5.
		return inventoryDao.getProductByBarcode5(barcode);
	}

	public double getStockSumById(int id) {
		return inventoryDao.getStockSumById(id);
	}

	public Product getProductById(int id){
		return inventoryDao.getProductById(id);
	}
	
	public List<Product> getAllProduct(String _m){
		// _m is not read here and goes to the DAO as is, as in every other list query that takes
		// _m.
		return inventoryDao.getAllProduct(_m);
	}

    public List<Product> getAllProductAll() {
        return inventoryDao.getAllProductAll();
    }

	public List<Product> getAllProductByStatus(String ptype, String status) {
		// ptype and status go to the DAO as given, although Product itself only ever stores ACTIVE
		// or INACTIVE as a status.
		return inventoryDao.getAllProductByStatus(ptype, status);
	}

	public List<Product> getAllProductSTOCK(String condition, String _m){
		return inventoryDao.getAllProductSTOCK(condition,  _m);
	}
	public List<Product> getAllProductSTOCKPLUS(String condition, String _plus , String _m){
		// Delegates to searchProductInvAllSTOCKPLUS, whose name differs from this method's;
		// condition, _plus and _m are passed in the same order.
		return inventoryDao.searchProductInvAllSTOCKPLUS(condition,_plus,  _m);
	}

	public List<Product> getAllProductSALE(String condition, String _m){
		return inventoryDao.getAllProductSALE(condition,  _m);
	}

	public List<Product> searchProductInvSALEAllPLUS(String condition, String _plus , String _m){
		return inventoryDao.searchProductInvSALEAllPLUS(condition,_plus,  _m);
	}

	public List<Product> searchProductInvSALEAllPLUSsearch(String condition, String _plus , String _m){
		return inventoryDao.searchProductInvSALEAllPLUSsearch(condition,_plus,  _m);
	}

	public List<Product> getProductByName(String name){	
		return inventoryDao.getProductByName(name);
	}
	public List<Product> searchProduct(String search, String _m) {
		return inventoryDao.searchProduct(search,  _m);
	}

	public List<Product> searchProductInv(String search, String _m) {
		return inventoryDao.searchProductInv(search,  _m);
	}

	public List<Product> searchProductInvByStatus(String search, String ptype, String status) {
		return inventoryDao.searchProductInvByStatus(search, ptype, status);
	}

	public List<Product> searchProductInvAll(String search) {
		return inventoryDao.searchProductInvAll(search);
	}
	
	public void clearProductCatalog(){
		// Nothing is cached in this class, so after the DAO clears the catalogue there is no local
		// state to reset.
		inventoryDao.clearProductCatalog();
	}

	public void suspendProduct(Product product) {
		// Returns nothing, so callers get no signal from this layer about whether the suspend took
		// effect.
		inventoryDao.suspendProduct(product);
	}

}
