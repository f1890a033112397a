/*
 * Gives the customer screens one entry point to customer storage. Every method forwards to the
 * InventoryDao passed to the constructor and returns its result unchanged, except addCustomer,
 * which builds the Customer itself and turns the DAO's inserted id into a boolean.
 */
package com.teldetro.pos.domain.inventory;

import com.teldetro.pos.domain.DateTimeStrategy;
import com.teldetro.pos.techicalservices.inventory.InventoryDao;

import java.util.List;

public class CustomerCatalog {
    

    private InventoryDao inventoryDao;

    public CustomerCatalog(InventoryDao inventoryDao) {
        this.inventoryDao = inventoryDao;
    }
    
    public boolean addCustomer(String name,String code){
        // Each new customer is stamped with DateTimeStrategy's current time at the moment of the
        // call.
        Customer customer = new Customer(name,code, DateTimeStrategy.getCurrentTime());
        int insertedId = inventoryDao.addCustomer(customer);
        // A returned id of -1 means the insert failed and gives false; any other id, including 0,
        // gives true.
        if (insertedId != -1) {
            return true;
        }else {
            return false;
        }
        
    }
    public boolean editCustomer(Customer customer){
        return inventoryDao.editCustomer(customer);
    }
    public boolean delCustomer(int id){
        return inventoryDao.delCustomer(id);
    }
    public Customer getCustomerBycode(String code){
        return inventoryDao.getCustomerByCode(code);
    }
    public Customer getCustomerById(int id){
        return inventoryDao.getCustomerById(id);
    }
    public List<Customer> getAllCustomer(){
		return inventoryDao.getAllCustomer();
	}
    public List<Customer> getCustomerByName(String name){
		return inventoryDao.getCustomerByName(name);
	}
    public List<Customer> getCustomerByIDs(String id){
        // The ids arrive as one String, and this class leaves parsing it to the DAO.
        return inventoryDao.getCustomerByIDs(id);
    }
    public List<Customer> searchCustomer(String search){
		return inventoryDao.searchCustomer(search);
	}

    public void suspendCustomer(Customer customer) {
		inventoryDao.suspendCustomer(customer);
	}
    
}
