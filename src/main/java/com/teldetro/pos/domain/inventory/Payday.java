/*
 * Carries a pay period's number, start and end strings, and loads the stored period through a
 * SaleDao that all instances share. The static DAO field starts as null, so it must be assigned
 * before addConfig or getPayday is called.
 */
package com.teldetro.pos.domain.inventory;

import com.teldetro.pos.techicalservices.sale.SaleDao;

public class Payday {
	private static   SaleDao saleDao = null;
	private int id;
	private String payno;
	private String paystart;
    private String payend;


    public String getPayno() {
        return payno;
    }

    public void setPayno(String payno) {
        this.payno = payno;
    }

    public String getPaystart() {
        return paystart;
    }

    public void setPaystart(String paystart) {
        this.paystart = paystart;
    }

    public String getPayend() {
        return payend;
    }

    public void setPayend(String payend) {
        this.payend = payend;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public int addConfig(String camaera, String layout , String sound , String mlayout , String lang) {
		// Writes the same five configuration values that Config.addConfig writes and returns the
		// DAO's int result.
		int x = saleDao.addconfig(camaera,layout,sound,mlayout,lang);
		return x;
	}
	// Always reads the single stored payday row
	public Payday getPayday(int _id){
		Payday payday;
		// The _id argument is not read; id 1 is requested every time.
		payday = saleDao.getPaydayById(1);
		return payday;
	}
}
