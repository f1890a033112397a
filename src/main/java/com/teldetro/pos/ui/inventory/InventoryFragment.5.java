package com.teldetro.pos.ui.inventory;

import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.sale.SaleLedger;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.GlobalClass;
import com.teldetro.pos.ui.component.UpdatableFragment;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Fragment that lists products with their stock value or sales figures, filtered by the product
 * type and view options kept in GlobalClass.
 */
public class InventoryFragment extends UpdatableFragment {
    /**
     * Its text is read on every search2 call, so it must be bound before the first search.
     */
    private EditText searchBox;
    private ProductCatalog productCatalog;
    /**
     * Its title receives the stock value text in the stock views.
     */
    private MainActivity main;
    private SaleLedger saleLedger;
    /**
     * Only the plain listings, used when no view flag is "1", filter by this status; it starts as
     * "ACTIVE".
     */
    private String selectedProductStatus = "ACTIVE";

    /**
     * Rebuilds the inventory list from the searchBox text and the view settings held in
     * GlobalClass. An empty search lists products by ptype. A non-empty search first strips a
     * leading "#", "##" or "*...*" prefix and passes the rest to the catalog search methods. Each
     * branch ends in showList or clearProductResults, except where an error handler returns first
     * after logging and, in most cases, a toast.
     */
    public void search2(){
        try {
            String search=searchBox.getText().toString();
            // These defaults apply when getActivity() is null or reading the settings fails;
            // values read before a failure are kept. With empty view flags none equals "1" and the
            // plain list is built. The "#" bounds mean no quantity limit.
            String viewstock="",viewsale="",viewsalegood="",stockmore="#",stockless="#",salemore="#",saleless="#";
            try {
                // The application context is cast to GlobalClass. A failure here is only logged,
                // and the search continues with the defaults above.
                if (getActivity() != null) {

                    GlobalClass globalClass = (GlobalClass) getActivity().getApplicationContext();

                    viewstock = globalClass.getViewstock();
                    viewsale = globalClass.getViewsale();
                    viewsalegood=globalClass.getViewsalegood();
                    stockmore = globalClass.getStockmore();
                    stockless = globalClass.getStockless();
                    salemore = globalClass.getSalemore();
                    saleless = globalClass.getSaleless();
                }
            } catch (Exception ex) {
                Date yourDate = Calendar.getInstance().getTime();
                String datePattern = "yyyy-MM-dd hh:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                String dateString = sdf.format(yourDate);
                // getStackTrace()[0] is this method at the line where the Throwable is created, so
                // the logged line points into the catch block, not at the statement that threw.
                // ex.getMessage() may be null, and it is then logged as "null".
                int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                String myclass = this.toString() + ", Line :" + classLine;
                appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
            }

            // Collects the rows for whichever branch runs. Each branch returns before any other
            // branch can add to it.
            List<Product> newresult = new ArrayList<Product>();
            if (search.equals("")) {
                if (viewstock != null) {
                    if (viewstock.equals("1")) {
                        String _mm = "";
                        GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                        // ptype is placed inside an SQL string literal
                        if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                            _mm = globalClass.getPtype().replace("'", "''");
                        String mainshow = "";
                        double myvalue = 0.00;
                        DecimalFormat dform = new DecimalFormat("#,##0.00");
                        try {
                            // "#" means a bound is not set. With both unset, every product of the
                            // ptype is listed. With one set, a quantity filter is added. With both
                            // set, no branch runs, newresult stays empty and clearProductResults
                            // is called.
                            if (stockmore == "#" && stockless == "#") {
                                // getAllProductSTOCK receives a clause that starts with its own
                                // where, and the 1=1 lets the ptype test follow with and. The
                                // STOCKPLUS and SALE calls below receive clauses that start with
                                // and instead.
                                List<Product> allproduct = productCatalog.getAllProductSTOCK(" where 1=1 and p.ptype='" + _mm + "' ", "m1");

                                for (Product p : allproduct) {
                                    double _stock = 0.00;
                                    try {
                                        // A failed stock lookup leaves _stock at 0, so the product
                                        // is still listed and adds nothing to the value.
                                        _stock = productCatalog.getStockSumById(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    // The catalog object's name is overwritten in place with the
                                    // unit price and stock appended, and the list shows this text.
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                    // The value is the sum of cost price times summed stock. Cost
                                    // 12.5 with stock 4 adds 50. The total uses "#,##0.00", so
                                    // 1234.5 shows as "1,234.50".
                                    myvalue = myvalue + (p.getCostPrice() * _stock);
                                    newresult.add(p);
                                }
                                mainshow = "มูลค่า :" + dform.format(myvalue);
                            } else {
                                double _stockmore = 0.00;
                                double _stockless = 0.00;
                                List<Product> allproduct = null;
                                if(!stockmore.equals("#") && stockless.equals("#")) {//ป้อนแต่สต๊อกมาก
                                    // An empty bound counts as 0, so stockmore "" means quantity >
                                    // 0.0. A bound that is not a number makes parseDouble throw.
                                    // The catch below then logs it, shows a toast and returns
                                    // without calling showList or clearProductResults.
                                    if (!stockmore.equals(""))
                                        _stockmore = Double.parseDouble(stockmore);

                                    // The double is concatenated as Java prints it. For stockmore
                                    // "5" and ptype Kid's the clause is " where  s.quantity > 5.0
                                    // and p.ptype='Kid''s' order by s.quantity desc". The ptype
                                    // test sits before order by, which stays at the end of the
                                    // clause.
                                    allproduct = productCatalog.getAllProductSTOCK(" where  s.quantity > " + _stockmore + "  and p.ptype='" + _mm + "' order by s.quantity desc", "");

                                    for (Product p : allproduct) {
                                        double _stock = 0.00;
                                        try {
                                            _stock = productCatalog.getStockSumById(p.getId());
                                        } catch (Exception ex) {
                                        }
                                        p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                        myvalue = myvalue + (p.getCostPrice() * _stock);
                                        newresult.add(p);
                                    }
                                    mainshow = "มูลค่า :" + dform.format(myvalue);
                                }else if(stockmore.equals("#") && !stockless.equals("#")) {//ป้อนแต่สต๊อกน้อย
                                    if (!stockless.equals(""))
                                        _stockless = Double.parseDouble(stockless);
                                    allproduct = productCatalog.getAllProductSTOCK(" where  s.quantity < " + _stockless + " and p.ptype='" + _mm + "'  order by s.quantity desc", "");
                                    for (Product p : allproduct) {
                                        double _stock = 0.00;
                                        try {
                                            _stock = productCatalog.getStockSumById(p.getId());
                                        } catch (Exception ex) {
                                        }
                                        p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                        myvalue = myvalue + (p.getCostPrice() * _stock);
                                        newresult.add(p);
                                    }
                                    mainshow = "มูลค่า :" + dform.format(myvalue);
                                }
                            }
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd hh:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 1461", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                final String finalmainshow = mainshow;
                                // Posting to the main looper runs setTitle on the UI thread, after
                                // showList has received the list. The title is only set when
                                // something was found; with no results the previous title stays.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        main.setTitle(finalmainshow);
                                    }
                                });
                                return;
                            }
                            // With no matches clearProductResults is called instead of showList.
                            // Exceptions from either are swallowed, and the title is left
                            // unchanged.
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                if (viewsale != null) {
                    if (viewsale.equals("1")) {
                        String _mm = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            SaleDao saleDaoxx;
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                _mm = globalClass.getPtype().replace("'", "''");

                            //สวนยอดขาย
                            List<Product> allproduct = null;

                            // As in the stock view, "#" marks an unset bound and setting both
                            // bounds gives an empty list. The quantity filters here compare
                            // a.quantity, not s.quantity.
                            if (salemore == "#" && saleless == "#") {
                                allproduct = productCatalog.getAllProductSALE(" and p.ptype='" + _mm + "'", "");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database databasexx = new AndroidDatabase(this.getContext());
                                    saleDaoxx = new SaleDaoAndroid(databasexx);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    // The three lookups share one try. If one throws, values read
                                    // before it are kept and the later ones stay 0. If only the
                                    // cost lookup fails, profit equals the sale total.
                                    try {
                                        _sale = saleDaoxx.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDaoxx.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    // Profit is the sale total minus the cost total, so 150 sold
                                    // against 90 cost shows 60.00. sumqty is stored on the product
                                    // because the best-seller view sorts by it.
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }else if(!salemore.equals("#") && saleless.equals("#")) {//ป้อนแต่มากกว่า
                                double _salemoreint = 0.00;
                                if (!salemore.equals(""))
                                    _salemoreint = Double.parseDouble(salemore);
                                allproduct = productCatalog.getAllProductSALE("and  a.quantity > " + _salemoreint + "  and p.ptype='" + _mm + "'  order by a.quantity desc", "");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database databasexx = new AndroidDatabase(this.getContext());
                                    saleDaoxx = new SaleDaoAndroid(databasexx);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDaoxx.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDaoxx.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }else if(salemore.equals("#") && !saleless.equals("#")) {//ป้อนแต่น้อยกว่า
                                double _saleless = 0.00;
                                if (!saleless.equals(""))
                                    _saleless = Double.parseDouble(saleless);
                                allproduct = productCatalog.getAllProductSALE("and  a.quantity < " + _saleless + "  and p.ptype='" + _mm + "'  order by a.quantity desc", "");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database databasexx = new AndroidDatabase(this.getContext());
                                    saleDaoxx = new SaleDaoAndroid(databasexx);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDaoxx.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDaoxx.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd hh:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 1621", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                // This view ignores salemore and saleless. It always lists every product of the
                // ptype from getAllProductSALE and then orders them by quantity sold.
                if (viewsalegood != null) {
                    if (viewsalegood.equals("1")) {
                        String _mm = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            SaleDao saleDaoxx;
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                _mm = globalClass.getPtype().replace("'", "''");

                            //สวนยอดขาย
                            List<Product> allproduct = null;

                            //สินค้าดี เรียงจากมากไปน้อย
                            allproduct = productCatalog.getAllProductSALE(" and p.ptype='" + _mm + "'", "");
                            for (Product p : allproduct) {
                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                Database databasexx = new AndroidDatabase(this.getContext());
                                saleDaoxx = new SaleDaoAndroid(databasexx);
                                double _sale = 0.00;
                                double _cost=0.00;
                                double _qty = 0.00;
                                try {
                                    _sale = saleDaoxx.getSumSaleByPid(p.getId());
                                    _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                    _qty = saleDaoxx.getSumQtyByPid(p.getId());
                                } catch (Exception ex) {
                                }
                                double dif=_sale-_cost;
                                p.setSumqty(_qty);
                                p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                p.setSumsale(_sale);
                                newresult.add(p);
                            }
                            // Sorts by sumqty, highest first. The difference is cast to int, so
                            // quantities less than 1 apart compare as equal: 3.5 and 3.2 give
                            // (int)0.3 = 0. Collections.sort is stable, so such products keep
                            // their query order.
                            Collections.sort(newresult, new Comparator<Product>() {
                                @Override
                                public int compare(Product p1, Product p2) {
                                    return (int)(p2.getSumqty() - p1.getSumqty());
                                }
                            });
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd hh:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 1662", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                // Reached when no view flag is "1", which includes the case where getActivity()
                // was null and the flags kept "". ptype is passed here as its own argument without
                // quote doubling, together with selectedProductStatus.
                String _mm = "";
                try {
                    GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                    if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                        _mm = globalClass.getPtype();
                    List<Product> allproduct = productCatalog.getAllProductByStatus(_mm,selectedProductStatus);

                    for (Product p : allproduct) {
                        try {
                            // A failure on one product is printed and that product skipped; the
                            // others are still listed.
                            p.setName(p.getName() + "(" + p.getUnitPrice() + ")");
                            newresult.add(p);
                        } catch (Exception ex) {
                            System.out.println(ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Date yourDate = Calendar.getInstance().getTime();
                    String datePattern = "yyyy-MM-dd hh:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                    String dateString = sdf.format(yourDate);
                    int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = this.toString() + ", Line :" + classLine;
                    appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                    Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 1685", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    if (newresult.size() > 0) {
                        this.showList(newresult);
                        return;
                    }
                    this.clearProductResults();
                } catch (Exception ex) {
                }
                return;

            } else {
                // Both characters default to a space, so a one-character search never matches the
                // "##" test. "#cola" and "##cola" both become "cola". The prefix only shortens the
                // text; it does not choose a different query below.
                char _one = ' ', _two = ' ';
                try {
                    if (search.length() > 0)
                        _one = search.charAt(0);
                    if (search.length() > 1)
                        _two = search.charAt(1);

                    if (search.length() > 2)
                        search.charAt(2);

                    if (search.length() > 3)
                        search.charAt(3);

                    // strip the search prefix: one '#', two '#', or everything up to the last '*'
                    if (_one == '#' && _two != '#')
                        search=search.toString().substring(1,search.length());
                    else if(_one=='#' && _two=='#')
                        search=search.toString().substring(2,search.length());
                    else if(_one=='*'){
                        // Keeps the index of the last '*', so "*2*cola" becomes "cola" and a lone
                        // "*" becomes "". The empty-search branch has already been passed, so an
                        // empty string still goes to the search queries below.
                        int myindex=0;
                        for(int i=0;i<search.length();i++){
                            if(search.charAt(i)=='*') {
                                myindex = i;

                            }
                        }
                        search=search.toString().substring(myindex+1,search.length());
                    }
                } catch (Exception ex) {
                    // This handler logs and shows a toast but does not return, so the search
                    // continues with search as it was when the exception happened.
                    Date yourDate = Calendar.getInstance().getTime();
                    String datePattern = "yyyy-MM-dd hh:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                    String dateString = sdf.format(yourDate);
                    int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = this.toString() + ", Line :" + classLine;
                    appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                    Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 1738", Toast.LENGTH_SHORT).show();
                }
                // Views are tried in a fixed order: viewstock "1" wins over viewsale "1", which
                // wins over viewsalegood "1". Each view returns, so at most one list is shown per
                // call.
                if (viewstock != null) {
                    if (viewstock.equals("1")) {
                        String _mm = "";
                        String mainshow = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                _mm = globalClass.getPtype().replace("'", "''");
                            double myvalue = 0.00;
                            DecimalFormat dform = new DecimalFormat("#,##0.00");
                            double _stockmore = 0.00;
                            double _stockless = 0.00;
                            List<Product> allproduct = null;

                            // Same bound rules as the empty-search stock view. The search text
                            // goes to getAllProductSTOCKPLUS as a separate first argument, and the
                            // clause starts with and.
                            if (stockmore == "#" && stockless == "#") {
                                allproduct = productCatalog.getAllProductSTOCKPLUS(search," and p.ptype='" + _mm + "'","");
                                for (Product p : allproduct) {
                                    double _stock = 0.00;
                                    try {
                                        _stock = productCatalog.getStockSumById(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                    myvalue = myvalue + (p.getCostPrice() * _stock);
                                    newresult.add(p);
                                }
                                mainshow = "มูลค่า :" + dform.format(myvalue);
                            }else if(!stockmore.equals("#") && stockless.equals("#")) {//ป้อนแต่เท่ามากกว่า

                                if (!stockmore.equals(""))
                                    _stockmore = Double.parseDouble(stockmore);
                                allproduct = productCatalog.getAllProductSTOCKPLUS(search,"and  s.quantity > " + _stockmore + "  and p.ptype='" + _mm + "' order by s.quantity desc","");
                                for (Product p : allproduct) {
                                    double _stock = 0.00;
                                    try {
                                        _stock = productCatalog.getStockSumById(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                    myvalue = myvalue + (p.getCostPrice() * _stock);
                                    newresult.add(p);
                                }
                                mainshow = "มูลค่า :" + dform.format(myvalue);
                            }else if(stockmore.equals("#") && !stockless.equals("#")) {//ป้อนแต่น้อยกว่า
                                if (!stockless.equals(""))
                                    _stockless = Double.parseDouble(stockless);
                                allproduct = productCatalog.getAllProductSTOCKPLUS(search,"and  s.quantity < " + _stockless + "  and p.ptype='" + _mm + "' order by s.quantity desc","");
                                for (Product p : allproduct) {
                                    double _stock = 0.00;
                                    try {
                                        _stock = productCatalog.getStockSumById(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | สต๊อก =" + _stock);
                                    myvalue = myvalue + (p.getCostPrice() * _stock);
                                    newresult.add(p);
                                }
                                mainshow = "มูลค่า :" + dform.format(myvalue);
                            }
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd hh:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 1848", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                final String finalmainshow = mainshow;
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        main.setTitle(finalmainshow);
                                    }
                                });
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                if (viewsale != null) {
                    if (viewsale.equals("1")) {
                        String _mm = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            SaleDao saleDaoxx;
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                _mm = globalClass.getPtype().replace("'", "''");
                            //สวนยอดขาย
                            List<Product> allproduct = null;

                            // This sales view calls searchProductInvSALEAllPLUSsearch, while the
                            // best-seller view further down calls searchProductInvSALEAllPLUS.
                            if (salemore == "#" && saleless == "#") {
                                allproduct = productCatalog.searchProductInvSALEAllPLUSsearch(search," and p.ptype='" + _mm + "'","");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database databasexx = new AndroidDatabase(this.getContext());
                                    saleDaoxx = new SaleDaoAndroid(databasexx);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDaoxx.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDaoxx.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }else if(!salemore.equals("#") && saleless.equals("#")) {//ป้อนแต่มากกว่า
                                double _salemoreint = 0.00;
                                if (!salemore.equals(""))
                                    _salemoreint = Double.parseDouble(salemore);
                                allproduct = productCatalog.searchProductInvSALEAllPLUSsearch(search,"and  a.quantity > " + _salemoreint + " and p.ptype='" + _mm + "' order by a.quantity desc","");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database databasexx = new AndroidDatabase(this.getContext());
                                    saleDaoxx = new SaleDaoAndroid(databasexx);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDaoxx.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDaoxx.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }else if(salemore.equals("#") && !saleless.equals("#")) {//ป้อนแต่น้อยกว่า
                                double _saleless = 0.00;
                                if (!saleless.equals(""))
                                    _saleless = Double.parseDouble(saleless);
                                allproduct = productCatalog.searchProductInvSALEAllPLUSsearch(search,"and  a.quantity < " + _saleless + " and p.ptype='" + _mm + "'  order by a.quantity desc","");
                                for (Product p : allproduct) {
                                    DecimalFormat dform = new DecimalFormat("#,##0.00");
                                    Database databasexx = new AndroidDatabase(this.getContext());
                                    saleDaoxx = new SaleDaoAndroid(databasexx);
                                    double _sale = 0.00;
                                    double _cost=0.00;
                                    double _qty = 0.00;
                                    try {
                                        _sale = saleDaoxx.getSumSaleByPid(p.getId());
                                        _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                        _qty = saleDaoxx.getSumQtyByPid(p.getId());
                                    } catch (Exception ex) {
                                    }
                                    double dif=_sale-_cost;
                                    p.setSumqty(_qty);
                                    p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                    p.setSumsale(_sale);
                                    newresult.add(p);
                                }
                            }
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd hh:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 2007", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                if (viewsalegood != null) {
                    if (viewsalegood.equals("1")) {
                        String _mm = "";
                        try {
                            GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                            SaleDao saleDaoxx;
                            // ptype is placed inside an SQL string literal
                            if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                                _mm = globalClass.getPtype().replace("'", "''");
                            //สวนยอดขาย
                            List<Product> allproduct = null;

                            //สินค้าดี
                            allproduct = productCatalog.searchProductInvSALEAllPLUS(search," and p.ptype='" + _mm + "'","");
                            for (Product p : allproduct) {
                                DecimalFormat dform = new DecimalFormat("#,##0.00");
                                Database databasexx = new AndroidDatabase(this.getContext());
                                saleDaoxx = new SaleDaoAndroid(databasexx);
                                double _sale = 0.00;
                                double _cost=0.00;
                                double _qty = 0.00;
                                try {
                                    _sale = saleDaoxx.getSumSaleByPid(p.getId());
                                    _cost=saleLedger.getsumLineItemByProductid(p.getId());
                                    _qty = saleDaoxx.getSumQtyByPid(p.getId());
                                } catch (Exception ex) {
                                }
                                double dif=_sale-_cost;
                                p.setSumqty(_qty);
                                p.setName(p.getName() + "(" + p.getUnitPrice() + ") | ขาย =" + dform.format(_sale) + " (" + _qty + ") ทุน =" + dform.format(_cost) + " กำไร =" + dform.format(dif));
                                p.setSumsale(_sale);
                                newresult.add(p);
                            }
                            // Same ordering as the empty-search best-seller view, highest sumqty
                            // first, with the same int truncation of the difference.
                            Collections.sort(newresult, new Comparator<Product>() {
                                @Override
                                public int compare(Product p1, Product p2) {
                                    return (int)(p2.getSumqty() - p1.getSumqty());
                                }
                            });
                        } catch (Exception ex) {
                            Date yourDate = Calendar.getInstance().getTime();
                            String datePattern = "yyyy-MM-dd hh:mm:ss";
                            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                            String dateString = sdf.format(yourDate);
                            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + classLine;
                            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                            Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 2049", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            if (newresult.size() > 0) {
                                this.showList(newresult);
                                newresult.isEmpty();
                                return;
                            }
                            this.clearProductResults();
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }
                // Plain search when no view flag is "1". The text, the unescaped ptype and
                // selectedProductStatus go to searchProductInvByStatus as separate arguments.
                String _mm = "";
                try {
                    GlobalClass globalClass = (GlobalClass) this.getContext().getApplicationContext();
                    if (globalClass.getPtype() != null && !globalClass.getPtype().equals(""))
                        _mm = globalClass.getPtype();
                    List<Product> result = productCatalog.searchProductInvByStatus(search,_mm,selectedProductStatus);

                    for (Product p : result) {
                        p.setName(p.getName() + "(" + p.getUnitPrice() + ")");
                        newresult.add(p);
                    }
                } catch (Exception ex) {
                    Date yourDate = Calendar.getInstance().getTime();
                    String datePattern = "yyyy-MM-dd hh:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                    String dateString = sdf.format(yourDate);
                    int classLine = new Throwable().getStackTrace()[0].getLineNumber();
                    String myclass = this.toString() + ", Line :" + classLine;
                    appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
                    Toast.makeText(getActivity().getBaseContext(), ex.getMessage() + "line : 2069", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    if (newresult.size() > 0) {
                        this.showList(newresult);
                        newresult.isEmpty();
                        return;
                    }
                    this.clearProductResults();
                } catch (Exception ex) {
                }
                return;
            }
        } catch (Exception ex) {
            // Catches whatever the inner handlers let through, including failures raised inside
            // them. It only logs; no toast is shown.
            Date yourDate = Calendar.getInstance().getTime();
            String datePattern = "yyyy-MM-dd hh:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            String dateString = sdf.format(yourDate);
            int classLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + classLine;
            appendLog(myclass + ":" + dateString + ":" + ex.getMessage());
        }
    }
}
