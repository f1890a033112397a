/*
 * A mutable bean for the connection settings of one SQL Server: id, server name, database name,
 * user and password. Each is set and read through plain accessors with no checks, so any field
 * stays null until its setter runs.
 */
package com.teldetro.pos.domain.inventory;

/**
 * The SQL Server that background sync talks to.
 */
public class DBserver {
    /**
     * 0 until setId runs.
     */
    private int id;
    private String servername;
    private String dbname;
    private String puser;
    private String ppassword;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getDbname() {
        return dbname;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public String getPuser() {
        return puser;
    }

    public void setPuser(String puser) {
        this.puser = puser;
    }

    public String getPpassword() {
        return ppassword;
    }

    public void setPpassword(String ppassword) {
        this.ppassword = ppassword;
    }
}
