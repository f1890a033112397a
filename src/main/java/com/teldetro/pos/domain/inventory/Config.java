/*
 * Holds one configuration record's language, layout, camera and sound values, and reaches storage
 * through a SaleDao that every instance shares. The static DAO starts as null, so setSaleDao must
 * run before addConfig or getConfig is called.
 */
package com.teldetro.pos.domain.inventory;

import com.teldetro.pos.techicalservices.sale.SaleDao;

public class Config {
	/**
	 * Static, so a single DAO serves all Config objects; within this class only setSaleDao assigns
	 * it.
	 */
	private static   SaleDao saleDao = null;
	private int id;
	private String lang;
    private int mlayout;
    private int pcamera;
    private int playout;
    private int psound;

    public static void setSaleDao(SaleDao dao) {
        saleDao = dao;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

	public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getMlayout() {
        return mlayout;
    }

    public void setMlayout(int mlayout) {
        this.mlayout = mlayout;
    }

    public int getPsound() {
        return psound;
    }

    public void setPsound(int psound) {
        this.psound = psound;
    }

    public int getPcamera() {
        return pcamera;
    }

    public void setPcamera(int pcamera) {
        this.pcamera = pcamera;
    }

    public int getPlayout() {
        return playout;
    }

    public void setPlayout(int playout) {
        this.playout = playout;
    }

    public int addConfig(String camera, String layout , String sound , String mlayout , String lang) {
		// Passes the five strings to the DAO in the same order and returns its int result
		// unchanged.
		return saleDao.addconfig(camera,layout,sound,mlayout,lang);
	}
	// Always reads the single stored configuration row
	public Config getConfig(int _id){
		// The _id argument is not read; id 1 is passed regardless of what the caller gives.
		return saleDao.getConfigById(1);
	}
}
