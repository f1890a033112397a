package com.teldetro.pos.techicalservices.sale;

import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.DBserver;
import com.teldetro.pos.domain.inventory.LineItem;
import com.teldetro.pos.domain.inventory.Payday;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.sale.Sale;

import java.util.List;

/**
 * Settings rows (config, shop, printer, payday, dbserver) and the committed sales.
 */
public interface SaleDao {

    Config getConfigById(int id);

    boolean updateConfig(String camera, String layout, String sound, String mlayout, String lang);

    int addconfig(String camera, String layout, String sound, String mlayout, String lang);

    Shop getShopById(int id);

    boolean updateShop(String sname, String saddr, String sphone, String taxId, String spasscode, String token,
                       String m1, String m2, String m3, String qrnumber, String qrname);

    boolean updateShopTelegramSettings(String botToken, String chatId);

    Printer getPrinterById(int id);

    boolean updateprinterById(int id, String pname, int ptype, String bluename, String macaddress, String page,
                              int pauto, String charset);

    Payday getPaydayById(int id);

    DBserver getDBserverById(int id);

    boolean updatedbserver(String servername, String dbname, String puser, String ppassword);

    /** Commits the sale and its lines in one transaction and returns the sale's stored id. */
    int completeSale(Sale sale, int custId) throws Exception;

    List<Sale> getAllSale();

    Sale getSaleById(int id);

    List<LineItem> getAllLineItem();

    int getCustIdByOrder(int saleId);

    double getSumSaleByPid(int productId);

    double getSumQtyByPid(int productId);

    double getSumCostByPid(int productId);

    /** Lines whose sale row is missing, one a line; "" when there are none. */
    String getOrphanSaleLineItemReport(int limit);
}
