/*
 * Holds the shop's settings as one immutable value: the constructor sets all fourteen fields and
 * only getters follow. A changed setting therefore means building a new Shop.
 */
package com.teldetro.pos.domain.inventory;

/**
 * The shop record: receipt header, login passcode, category names, PromptPay and Telegram settings.
 */
public class Shop {
    private int id;
    private String sname;
    private String saddr;
    private String sphone;
    private String taxId;
    private String spasscode;
    private String token;
    private String m1;
    private String m2;
    private String m3;
    /**
     * qrnumber and qrname are kept as plain text; nothing here checks their format.
     */
    private String qrnumber;
    private String qrname;
    private String telegramBotToken;
    private String telegramChatId;

    /**
     * Thirteen of the arguments are Strings in a fixed order that matches the fields. Swapping two
     * of them still compiles and silently stores each value under the other's getter, so pass them
     * in exactly this order.
     */
    public Shop(int id, String sname, String saddr, String sphone, String taxId, String spasscode, String token,
                String m1, String m2, String m3, String qrnumber, String qrname,
                String telegramBotToken, String telegramChatId) {
        this.id = id;
        this.sname = sname;
        this.saddr = saddr;
        this.sphone = sphone;
        this.taxId = taxId;
        this.spasscode = spasscode;
        this.token = token;
        this.m1 = m1;
        this.m2 = m2;
        this.m3 = m3;
        this.qrnumber = qrnumber;
        this.qrname = qrname;
        // Both Telegram values are stored and returned as given, with no check that either is
        // present.
        this.telegramBotToken = telegramBotToken;
        this.telegramChatId = telegramChatId;
    }

    public int getId() {
        return id;
    }

    public String getSname() {
        return sname;
    }

    public String getSaddr() {
        return saddr;
    }

    public String getSphone() {
        return sphone;
    }

    public String getTaxId() {
        return taxId;
    }

    public String getSpasscode() {
        return spasscode;
    }

    public String getToken() {
        return token;
    }

    public String getM1() {
        return m1;
    }

    public String getM2() {
        return m2;
    }

    public String getM3() {
        return m3;
    }

    public String getQrnumber() {
        return qrnumber;
    }

    public String getQrname() {
        return qrname;
    }

    public String getTelegramBotToken() {
        return telegramBotToken;
    }

    public String getTelegramChatId() {
        return telegramChatId;
    }
}
