/*
 * Holds one customer as read from or written to storage: id, display name, code and sysupdate
 * stamp. All four are fixed at construction, since there are no setters. toMap feeds a list row
 * and leaves sysupdate out.
 */
package com.teldetro.pos.domain.inventory;

import java.util.HashMap;
import java.util.Map;

/**
 * A customer that a sale can be attached to; code is the customer's own key.
 */
public class Customer {
    private int id;
    private String name;
    private String code;
    private String sysupdate;

    public Customer(int id, String name, String code, String sysupdate) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.sysupdate = sysupdate;
    }

    /**
     * -1 marks a customer that is not yet stored; the real id only comes with a newly built
     * object.
     */
    public Customer(String name, String code, String sysupdate) {
        this(-1, name, code, sysupdate);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getSysupdate() {
        return sysupdate;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", "" + id);
        map.put("name", name);
        map.put("code", code);
        return map;
    }
}
