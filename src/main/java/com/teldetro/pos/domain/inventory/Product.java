/*
 * Represents one sellable item with sale and cost prices, barcode, picture reference and type,
 * plus three summary totals that only setters fill, never the constructors. Construction funnels
 * through the eleven-argument constructor: the ten-argument form defaults status to ACTIVE, and
 * the nine-argument form also supplies UNDEFINED_ID, so a new product has id -1 until storage
 * assigns one. toMap turns the record into string pairs.
 */
package com.teldetro.pos.domain.inventory;

import java.util.HashMap;
import java.util.Map;

public class Product {

	/**
	 * Marks a product that has not been stored yet; ProductCatalog.addProduct builds its products
	 * with this id through the nine-argument constructor.
	 */
	public static final int UNDEFINED_ID = -1;
    private int id;
    private String name ;
    private String barcode;
    private double unitPrice;
    private String pic ;
    private String sysupdate;
    private String ptype;
    private double costPrice;
	private int costauto;
	private int salegood;
	private String status;

	public String getStatus() {
		return status;
	}

	// Anything other than "INACTIVE" (case-insensitive) is stored as "ACTIVE"
	public void setStatus(String status) {
		this.status = "INACTIVE".equalsIgnoreCase(status) ? "INACTIVE" : "ACTIVE";
	}

	public String getPtype() {
		return ptype;
	}
    public void setPtype(String ptype) {
		this.ptype = ptype;
	}
	public String getSysupdate() {
		return sysupdate;
	}
	public void setSysupdate(String sysupdate) {
		this.sysupdate = sysupdate;
	}

	public double getSumqty() {
		return sumqty;
	}

	public void setSumqty(double sumqty) {
		this.sumqty = sumqty;
	}

	/**
	 * Declared among the summary accessors; like sumsale and sumstock it defaults to 0.0 and no
	 * constructor sets it.
	 */
	private double sumqty;


	private double sumsale;
	private double sumstock;

	public double getSumsale() {
		return sumsale;
	}

	public void setSumsale(double sumsale) {
		this.sumsale = sumsale;
	}

	public double getSumstock() {
		return sumstock;
	}

	public void setSumstock(double sumstock) {
		this.sumstock = sumstock;
	}

	public int getSalegood() {
		return salegood;
	}

	public void setSalegood(int salegood) {
		this.salegood = salegood;
	}

	public int getCostauto() {
		return costauto;
	}

	public void setCostauto(int costauto) {
		this.costauto = costauto;
	}

	public double getCostPrice() {
		return costPrice;
	}

	public void setCostPrice(double costPrice) {
		this.costPrice = costPrice;
	}

	public Product(int id, String name, String barcode, double salePrice, String pic, double cost, int costauto, int salegood, String sysupdate, String ptype){
		this(id, name, barcode, salePrice, pic, cost, costauto, salegood, sysupdate, ptype, "ACTIVE");
	}
	public Product(int id, String name, String barcode, double salePrice, String pic, double cost, int costauto, int salegood, String sysupdate, String ptype, String status) {
		this.id = id;
		this.name = name;
		this.barcode = barcode;
		this.unitPrice = salePrice;
		this.pic = pic;
		this.costPrice = cost;
		this.costauto = costauto;
		this.salegood = salegood;
		this.sysupdate = sysupdate;
		this.ptype = ptype;
		// Routed through setStatus so the value is normalised: "inactive" becomes INACTIVE, while
		// null or "paused" becomes ACTIVE.
		setStatus(status);
	}
	public Product(String name, String barcode, double salePrice, String pic, double cost, int costauto, int salegood, String sysupdate, String ptype) {
		this(UNDEFINED_ID, name, barcode, salePrice, pic, cost, costauto, salegood, sysupdate, ptype);
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}
	
	/**
	 * There is no setter for id, so a product's id changes only by building a new Product.
	 */
	public int getId(){
		return id;
	}
	
	public String getBarcode() {
		return barcode;
	}

	public double getUnitPrice() {
		return unitPrice;
	}
	public Map<String, String> toMap(){
		// Numbers become strings by concatenation, e.g. unitPrice 12.5 gives "12.5" and id -1
		// gives "-1". pic and sysupdate also pass through "" +, so a null becomes "null", while
		// name and barcode are put as they are and may stay null. costPrice, ptype and the sum
		// totals are left out.
		Map<String, String> map = new HashMap<String,String>();
		map.put("id", "" + id);
		map.put("name", name);
		map.put("barcode", barcode);
		map.put("unitPrice", "" + unitPrice);
		map.put("pic", "" + pic);
		map.put("costauto", "" + costauto);
		map.put("salegood", "" + salegood);
		map.put("sysupdate", "" + sysupdate);
		map.put("status", status);
		return map;
	}
}
