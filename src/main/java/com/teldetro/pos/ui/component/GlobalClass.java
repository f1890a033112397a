/*
 * Serves as the process-wide application object; CustomInvAdapter casts getApplicationContext() to
 * it. onCreate gives one AndroidDatabase, through fresh DAO instances, to Inventory, Register,
 * SaleLedger and Config. It then starts a license session, and only an approved session goes on to
 * start background sync and register a connectivity receiver. The rest of the class holds string
 * settings in memory through getters and setters, plus fixed licensing values. Those values are a
 * date string, a machine ID and a list of IDs in the same form as getUniquePsuedoID's output.
 */
package com.teldetro.pos.ui.component;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.domain.sale.SaleLedger;
import com.teldetro.pos.license.LicenseManager;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.PassApp;
import com.teldetro.pos.techicalservices.inventory.InventoryDaoAndroid;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.techicalservices.sync.BackgroundSyncManager;
import com.teldetro.pos.techicalservices.sync.SyncNetworkReceiver;

import java.util.UUID;

public class GlobalClass extends PassApp {

	private String saleless;
	private String salemore;
	private String stockless;
	private String stockmore;
	private String viewsalegood;
	private String viewsale;
	private String viewstock;
	private String viewout;
	private String viewcancel;
	private String bluemac;
	private String bluename;
	private String custid;
	private String ptype;
	/**
	 * Stays null when the license session is not approved.
	 */
	private SyncNetworkReceiver syncNetworkReceiver;




	private String[] regs;
	@Override
	public void onCreate() {
		super.onCreate();
		// The DAOs are handed to the domain singletons before any screen asks for them.
		AndroidDatabase database = new AndroidDatabase(this);
		Inventory.setInventoryDao(new InventoryDaoAndroid(database));
		Register.setSaleDao(new SaleDaoAndroid(database));
		SaleLedger.setSaleDao(new SaleDaoAndroid(database));
		Config.setSaleDao(new SaleDaoAndroid(database));
		LicenseManager.startSession(this);
		// Returning here leaves background sync off and no network receiver registered for the
		// rest of the process.
		if (!LicenseManager.isSessionApproved()) {
			return;
		}
		BackgroundSyncManager syncManager = BackgroundSyncManager.getInstance(this);
		syncManager.startIfEnabled();

		syncNetworkReceiver = new SyncNetworkReceiver();
		// Registered on the application object, so it receives connectivity broadcasts for as long
		// as the process lives.
		registerReceiver(syncNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public String getPtype() {
		return ptype;
	}

	public void setPtype(String ptype) {
		this.ptype = ptype;
	}

	public String getViewsalegood() {
		return viewsalegood;
	}

	public void setViewsalegood(String viewsalegood) {
		this.viewsalegood = viewsalegood;
	}

	public String getStockmore() {
		return stockmore;
	}

	public void setStockmore(String stockmore) {
		this.stockmore = stockmore;
	}

	public String getStockless() {
		return stockless;
	}

	public void setStockless(String stockless) {
		this.stockless = stockless;
	}

	public String getSalemore() {
		return salemore;
	}

	public void setSalemore(String salemore) {
		this.salemore = salemore;
	}

	public String getSaleless() {
		return saleless;
	}

	public void setSaleless(String saleless) {
		this.saleless = saleless;
	}

	public String getViewsale() {
		return viewsale;
	}

	public void setViewsale(String viewsale) {
		this.viewsale = viewsale;
	}

	public String getViewout() {
		return viewout;
	}

	/**
	 * Returns a fixed dd/MM/yyyy string; CustomInvAdapter.getPayday treats it as an exclusive end
	 * date.
	 */
	public String getPayday(){
		return "25/12/2021";
	}
	public String getPaydayFinish(){ return "24/12/2021"; }
	/**
	 * Fixed ID compared with the device's getUniquePsuedoID output in CustomInvAdapter.getPayday.
	 */
	public String getPayMachinID(){return "ffffffff-c95a-d370-ffff-ffffef05ac4a";}

	public void setViewout(String viewout) {
		this.viewout = viewout;
	}

	public String getBluename() {
		return bluename;
	}

	public void setBluename(String bluename) {
		this.bluename = bluename;
	}

	public String getBluemac() {
		return bluemac;
	}

	public void setBluemac(String bluemac) {
		this.bluemac = bluemac;
	}

	public String getViewstock() {
		return viewstock;
	}

	public void setViewstock(String viewstock) {
		this.viewstock = viewstock;
	}

	public String getViewcancel() {
		return viewcancel;
	}

	public void setViewcancel(String viewcancel) {
		this.viewcancel = viewcancel;
	}

	/**
	 * Builds and returns a new array of nine fixed ID strings on each call.
	 */
	public String[] getRegs() {
		String[] arr = { "00000000-5783-93a7-ffff-ffffef05ac4a",
				"ffffffff-c663-a7be-0000-00003772f8d1", "ffffffff-c663-a7be-ffff-ffffaba0ce6c"
				, "ffffffff-c663-a7be-0000-0000436e0a6e", "ffffffff-c663-a7be-ffff-ffff98db82d8"
				, "ffffffff-c663-a7be-ffff-ffff8e9e81fd", "ffffffff-c663-a7be-ffff-ffffc8a32d14"
				, "ffffffff-f635-d10d-ffff-ffffef05ac4a","ffffffff-c95a-d370-ffff-ffffef05ac4a"
		};
		return arr;
	}

	public void setRegs(String[] regs) {
		this.regs = regs;
	}

	/**
	 * Uses the same steps as CustomInvAdapter.getUniquePsuedoID, so both return the same ID on a
	 * given device.
	 */
	public static String getUniquePsuedoID() {
		// Pseudo-unique ID built from the lengths of device build properties
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

		// Combined with the device serial where it can be read
		String serial = null;
		try {
			serial = android.os.Build.class.getField("SERIAL").get(null).toString();

			return new UUID(m_szDevIDShort.hashCode(), serial.hashCode())
					.toString();
		} catch (Exception e) {
			serial = "serial";
		}

		return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

	}

	public String getCustid() {
		return custid;
	}

	public void setCustid(String custid) {
		this.custid = custid;
	}

}
