/*
 * Plain data holder for one printer's settings, pairing identity values such as the Bluetooth name
 * and MAC address with output options such as page and charset. Every field has a getter and
 * setter with no checks, so values are kept exactly as given, null included.
 */
package com.teldetro.pos.domain.inventory;

public class Printer {
    private String bluename;
    private int id;
    private String macaddress;
    private String page;
    /**
     * Stored as an int with no range check; whatever a caller passes is kept.
     */
    private int pauto;
    private String pcharset;
    private String pname;
    /**
     * An int here, unlike Product's ptype, which is a String.
     */
    private int ptype;

    public String getPcharset() {
        return pcharset;
    }

    public void setPcharset(String pcharset) {
        this.pcharset = pcharset;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public int getPtype() {
        return ptype;
    }

    public void setPtype(int ptype) {
        this.ptype = ptype;
    }

    public String getBluename() {
        return bluename;
    }

    public void setBluename(String bluename) {
        this.bluename = bluename;
    }

    public String getMacaddress() {
        return macaddress;
    }

    public void setMacaddress(String macaddress) {
        this.macaddress = macaddress;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public int getPauto() {
        return pauto;
    }

    public void setPauto(int pauto) {
        this.pauto = pauto;
    }

}
