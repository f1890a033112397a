/*
 * Exercises the inventory tab of MainActivity together with the sale tab: it adds and edits
 * products and filters them, takes stock out and counts it, adds to the sale by barcode, tap or
 * camera, saves categories, and shows reports. openTab writes config row 1, builds the activity,
 * takes the two page fragments from the pager adapter by reflection and attaches them directly, so
 * their views exist. Each user action is followed by settle, which drains the main looper and the
 * serial AsyncTask executor the searches use. rows reads names from the grid or the list,
 * whichever the layout produced, and tile binds one grid item on demand.
 */
package com.teldetro.pos.ui.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Product;
import com.teldetro.pos.domain.inventory.ProductCatalog;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** The inventory tab on the main screen, as its page shows it once the licence gate lets it. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTabTest {

    /**
     * Set by openTab; each call replaces these with a new activity and its pages.
     */
    MainActivity main;
    InventoryFragment tab;
    UpdatableFragment sale;
    ProductCatalog catalog;
    final SaleDao saleDao = new SaleDaoAndroid(new AndroidDatabase(RuntimeEnvironment.getApplication()));

    @Before
    public void data() throws Exception {
        catalog = Inventory.getInstance().getProductCatalog();
    }

    /**
     * Config row 1 with the camera on and the given layout, then the main screen with its
     * inventory and sale pages shown, as the pager shows them once the licence gate lets them.
     */
    void openTab(int layout) throws Exception {
        // The second argument picks the layout: 1 gives the tile grid and 0 the list, as rows
        // tells them apart.
        saleDao.updateConfig("1", "" + layout, "0", "0", "th");
        // Robolectric installs no manifest providers; the device installs Picasso's.
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object pages = main.getViewPager().getAdapter();
        // The pager adapter's superclass keeps the page fragments in a private array named
        // "fragments".
        Field fragments = pages.getClass().getSuperclass().getDeclaredField("fragments");
        fragments.setAccessible(true);
        UpdatableFragment[] tabs = (UpdatableFragment[]) fragments.get(pages);
        // Page 0 is the inventory tab and page 1 the sale tab.
        tab = (InventoryFragment) tabs[0];
        sale = tabs[1];
        // Both are added to the activity content so their views are created; commitNow attaches
        // them before settle.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sale)
                .add(android.R.id.content, tab).commitNow();
        settle();
    }

    /** Runs the posted work and waits for the search tasks, which run on a worker thread. */
    static void settle() throws Exception {
        // A latch queued on SERIAL_EXECUTOR fires only after every task queued before it; three
        // rounds cover work posted back to the main thread that queues further tasks, and each
        // wait stops after 10 s at most.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        }
        // Runs whatever the last tasks posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Product product(String name, String barcode, double price, double cost, String ptype) {
        // The last argument is the category code, such as m1 or m2.
        catalog.addProduct(name, barcode, price, "", cost, 0, 1, ptype);
        return catalog.getProductByBarcode(barcode);
    }

    void type(String text) throws Exception {
        ((EditText) tab.getView().findViewById(R.id.searchBox)).setText(text);
        settle();
    }

    void enter(String text) throws Exception {
        type(text);
        ((EditText) tab.getView().findViewById(R.id.searchBox)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** The names the list or the grid shows. */
    List<String> rows() {
        List<String> names = new ArrayList<String>();
        // Only the grid layout has recycler_view, so a null here means the list layout is showing.
        RecyclerView grid = tab.getView().findViewById(R.id.recycler_view);
        if (grid != null) {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getItemCount(); i++) {
                names.add(((TextView) tile(i).findViewById(R.id.icon_name)).getText().toString());
            }
            return names;
        }
        ListView list = tab.getView().findViewById(R.id.productListView);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each list item is a map whose "name" value is the shown text.
            names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name").toString());
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    View tile(int position) {
        RecyclerView grid = tab.getView().findViewById(R.id.recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        // A new holder of view type 0, bound outside layout, so a tile can be read or clicked even
        // if the grid was never laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** From here on each beep's player is recorded; each plays for 120 ms. */
    static List<MediaPlayer> recordBeeps() {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every source reports a 120 ms duration, so each player can reach completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120, 0));
        // Records every MediaPlayer created from here on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /** Lets the beeps play out: there were as many as expected, and each player was released. */
    static void assertBeepsReleased(List<MediaPlayer> players, int expected) {
        // One second covers the 120 ms beeps; END means each player was released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(expected, players.size());
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    void status(int position) throws Exception {
        Spinner spinner = tab.getView().findViewById(R.id.productStatusFilter);
        // Calls the listener directly, as a selection would: 0 shows all products, 1 active ones
        // and 2 inactive ones, judged by the results in productsAreAddedEditedDeactivatedAndFound.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        settle();
    }

    <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Fails the test when no fragment of the type is attached.
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** The stock dialog showing last (the search shows progress dialogs too). */
    static Dialog stockDialog() {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps the last showing dialog that has a quantity box, or null when there is none.
            shown = dialog.isShowing() && dialog.findViewById(R.id.quantityBox) != null ? dialog : shown;
        }
        return shown;
    }

    /** Fills the stock dialog that is showing and confirms it. */
    Dialog confirmDialog(String quantity) throws Exception {
        Dialog dialog = stockDialog();
        ((EditText) dialog.findViewById(R.id.quantityBox)).setText(quantity);
        dialog.findViewById(R.id.confirmButton).performClick();
        settle();
        return dialog;
    }

    @Test
    public void productsAreAddedEditedDeactivatedAndFound() throws Exception {
        // The grid layout.
        openTab(1);
        for (String[] entry : new String[][]{{"Rice", "885001", "0"}, {"Soap", "885002", "1"}}) {
            // Rice gets status 0 (ACTIVE) and Soap status 1 (INACTIVE), both in category index 1,
            // which saves as m2.
            tab.getView().findViewById(R.id.addProductButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View form = shown(AddProductDialogFragment.class).getView();
            ((EditText) form.findViewById(R.id.nameBox)).setText(entry[0]);
            ((EditText) form.findViewById(R.id.barcodeBox)).setText(entry[1]);
            ((EditText) form.findViewById(R.id.priceBox)).setText("30");
            ((EditText) form.findViewById(R.id.costBox)).setText("20");
            ((Spinner) form.findViewById(R.id.categorySpinner)).setSelection(1);
            ((Spinner) form.findViewById(R.id.statusSpinner)).setSelection(Integer.parseInt(entry[2]));
            form.findViewById(R.id.saveButton).performClick();
            settle();
            assertEquals(main.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        }
        Product rice = catalog.getProductByBarcode("885001");
        assertEquals(Arrays.asList("m2", "ACTIVE", 30.0, 20.0, 1), Arrays.asList(rice.getPtype(), rice.getStatus(),
                rice.getUnitPrice(), rice.getCostPrice(), rice.getSalegood()));
        assertEquals("INACTIVE", catalog.getProductByBarcode("885002").getStatus());

        // No tiles show until a category is chosen.
        assertEquals(new ArrayList<String>(), rows());
        // Category m2 with the default status filter shows only the active Rice.
        tab.getView().findViewById(R.id.btnmm2).performClick();
        settle();
        assertEquals(Arrays.asList("Rice(30.0)"), rows());
        status(2);
        assertEquals(Arrays.asList("Soap(30.0)"), rows());
        status(0);
        assertEquals(Arrays.asList("Rice(30.0)", "Soap(30.0)"), rows());
        // The search matches "oa" inside Soap only.
        type("oa");
        assertEquals(Arrays.asList("Soap(30.0)"), rows());

        // The tile's option button opens the product, which is edited and deactivated.
        type("");
        // With the search cleared and all statuses shown, tile 0 is Rice.
        tile(0).findViewById(R.id.optionView).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(String.valueOf(rice.getId()), detail.getStringExtra("id"));
        ProductDetailActivity editor = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
        assertEquals("Rice", ((EditText) editor.findViewById(R.id.nameBox)).getText().toString());
        ((EditText) editor.findViewById(R.id.priceBox)).setText("35");
        ((Spinner) editor.findViewById(R.id.statusSpinner)).setSelection(1);
        editor.findViewById(R.id.saveButton).performClick();
        assertTrue(editor.isFinishing());
        rice = catalog.getProductById(rice.getId());
        assertEquals(Arrays.asList("m2", "INACTIVE", 35.0), Arrays.asList(rice.getPtype(), rice.getStatus(), rice.getUnitPrice()));
        // The active filter now finds nothing in m2.
        status(1);
        assertEquals(new ArrayList<String>(), rows());
    }

    @Test
    public void stockIsTakenOutAndCounted() throws Exception {
        Product rice = product("Rice", "885001", 30, 20, "m1");
        catalog.countStockAddSum(rice.getId(), 10);
        // With the grid layout and a stock of 10.
        openTab(1);

        // A leading "#" opens the take-out dialog for that barcode.
        enter("#885001");
        // "." is refused with the toast the test expects, and the dialog stays open.
        confirmDialog(".");
        assertEquals("กรุณากรอกจำนวนเบิกก่อน !!!", ShadowToast.getTextOfLatestToast());
        Dialog out = confirmDialog("3");
        // stockBox shows the stock before the take-out, 10.0.
        assertEquals("10.0", ((TextView) out.findViewById(R.id.stockBox)).getText().toString());
        assertEquals(main.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        // 10 − 3 = 7, and the take-out is kept as an out lot of 3.
        assertEquals(7.0, catalog.getStockSumById(rice.getId()), 0.001);
        assertEquals(3.0, Inventory.getInstance().getStock().getProductLotoutAll().get(0).getQuantity(), 0.001);

        // "##" opens the count dialog, which shows the price in priceBox3.
        enter("##885001");
        Dialog count = stockDialog();
        assertEquals("30.0", ((TextView) count.findViewById(R.id.priceBox3)).getText().toString());
        confirmDialog("-");
        assertEquals("กรุณากรอกนับได้ก่อน !!!", ShadowToast.getTextOfLatestToast());
        // A count replaces the stock rather than adding to it: 7 becomes 12.
        confirmDialog("12");
        assertEquals(12.0, catalog.getStockSumById(rice.getId()), 0.001);

        // A tile tapped with "##" typed, and a camera scan with "#" typed.
        type("##");
        // With "##" typed, a tile tap opens the count dialog, and 9 replaces 12.
        tile(0).performClick();
        confirmDialog("9");
        assertEquals(9.0, catalog.getStockSumById(rice.getId()), 0.001);
        type("#");
        // The scanner opens only with the camera permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tab.getView().findViewById(R.id.scanButton).performClick();
        settle();
        // An unknown code only shows the toast; the scanner still reads the next one.
        assertTrue(ZBarScannerView.scan("885009", BarcodeFormat.EAN13));
        assertEquals("ไม่พบข้อมูล", ShadowToast.getTextOfLatestToast());
        assertTrue(ZBarScannerView.scan("885001", BarcodeFormat.EAN13));
        // 9 − 4 = 5.
        confirmDialog("4");
        assertEquals(5.0, catalog.getStockSumById(rice.getId()), 0.001);
        // Stock actions never add to the sale.
        assertEquals(0, Register.getInstance().getCurrentSale().size());
    }

    @Test
    public void barcodesAndTapsAddToTheSale() throws Exception {
        Product rice = product("Rice", "885001", 30, 20, "m1");
        // A weighed product: its code 1234 sits at [2,6) of the label, the weight at [7,13).
        Product pork = product("Pork", "1234;7,13", 100, 80, "m1");
        // The list layout.
        openTab(0);
        // Sound on: every beep's player is released once it has played.
        saleDao.updateConfig("1", "0", "1", "0", "th");
        List<MediaPlayer> players = recordBeeps();
        Register register = Register.getInstance();

        // A plain barcode adds one unit, updates the title and the sale total, and clears the box.
        enter("885001");
        assertEquals("Total : 30.00 (1.00 ชิ้น)", main.getTitle().toString());
        assertEquals("30.00", ((TextView) sale.getView().findViewById(R.id.totalPrice)).getText().toString());
        assertEquals("", ((EditText) tab.getView().findViewById(R.id.searchBox)).getText().toString());
        // "*3*" adds 3 units, making 4 Rice.
        enter("*3*885001");
        // Characters [2,6) of the label are 1234, which picks Pork, and [7,13) are 012505, read as
        // a weight of 12.505.
        enter("2812340012505");
        assertEquals(4.0, register.getCurrentSale().getLineItemAt(0).getQuantity(), 0.001);
        assertEquals(pork.getId(), register.getCurrentSale().getLineItemAt(1).getProduct().getId());
        assertEquals(12.505, register.getCurrentSale().getLineItemAt(1).getQuantity(), 0.0001);
        // An unknown code only shows the toast.
        enter("99999999");
        assertEquals("ไม่พบข้อมูล", ShadowToast.getTextOfLatestToast());

        // A list tap adds the product, "*n" times when the box holds "*n".
        type("*2*");
        ListView list = tab.getView().findViewById(R.id.productListView);
        int position = rows().indexOf("Rice(30.0)");
        // The tap adds 2 Rice, making 6.
        list.performItemClick(null, position, position);
        assertEquals(6.0, register.getCurrentSale().getLineItemAt(0).getQuantity(), 0.001);
        assertEquals(rice.getId(), register.getCurrentSale().getLineItemAt(0).getProduct().getId());
        // The camera scan adds "*n" times too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tab.getView().findViewById(R.id.scanButton).performClick();
        settle();
        // The scan adds 2 more, making 8.
        assertTrue(ZBarScannerView.scan("885001", BarcodeFormat.EAN13));
        assertEquals(8.0, register.getCurrentSale().getLineItemAt(0).getQuantity(), 0.001);

        // Eight beeps in all, each player released.
        assertBeepsReleased(players, 8);
    }

    @Test
    public void aTappedTileAddsToTheSaleWithBeepsThatAreReleased() throws Exception {
        Product rice = product("Rice", "885001", 30, 20, "m1");
        // The grid layout, with sound turned on below.
        openTab(1);
        saleDao.updateConfig("1", "1", "1", "0", "th");
        List<MediaPlayer> players = recordBeeps();
        // Each tap adds one Rice, so two taps give a quantity of 2.
        tile(0).performClick();
        tile(0).performClick();
        assertEquals(rice.getId(), Register.getInstance().getCurrentSale().getLineItemAt(0).getProduct().getId());
        assertEquals(2.0, Register.getInstance().getCurrentSale().getLineItemAt(0).getQuantity(), 0.001);
        // One beep for the first tap, two for the repeat, each released once it has played.
        assertBeepsReleased(players, 3);
    }

    @Test
    public void categoriesAreSavedAndNameTheTiles() throws Exception {
        openTab(0);
        // Opens the category screen from the options menu.
        shadowOf(main).clickMenuItem(R.id.action_category);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = shown(CategoryFragment.class).getView();
        ((EditText) screen.findViewById(R.id.txtM1)).setText("Drinks");
        ((EditText) screen.findViewById(R.id.txtpasscode)).setText("1357");
        screen.findViewById(R.id.buttonsave).performClick();
        assertEquals(main.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("1357", saleDao.getShopById(1).getSpasscode());
        // A new activity reloads the names, so the first tile button shows the saved name.
        openTab(0);
        assertEquals("Drinks", ((TextView) tab.getView().findViewById(R.id.btnmm1)).getText().toString());
        // An unnamed category shows the default label formatted with its number.
        assertEquals(main.getString(R.string.category_format, 2), ((TextView) tab.getView().findViewById(R.id.btnmm2)).getText().toString());
    }

    /** Chooses a report as MyReportFragment offers it, once the gate lets the menu open it. */
    void report(int button, int bound, String value) throws Exception {
        // Shows the report chooser the way the menu would, then fills an optional bound field and
        // presses a report button.
        MyReportFragment options = new MyReportFragment(main);
        options.show(main.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        // A bound of 0 means the report takes no input.
        if (bound != 0) {
            ((EditText) options.getView().findViewById(bound)).setText(value);
        }
        options.getView().findViewById(button).performClick();
        settle();
    }

    @Test
    public void reportsShowTheirRowsAndTheValueInTheTitle() throws Exception {
        Product tea = product("Tea", "885001", 10, 2, "m1");
        Product cake = product("Cake", "885002", 20, 5, "m1");
        // Stock 10 at cost 2 for Tea, and stock 1 at cost 5 for Cake; the sale below leaves these
        // shown stocks unchanged.
        catalog.countStockAddSum(tea.getId(), 10);
        catalog.countStockAddSum(cake.getId(), 1);
        Register.getInstance().addItem(tea, 3);
        Register.getInstance().addItem(cake, 3.5);
        Register.getInstance().endSale("2026-12-17 10:00:00");
        openTab(0);

        report(R.id.buttstockview1, 0, "");
        assertEquals(Arrays.asList("Tea(10.0) | สต๊อก =10.0", "Cake(20.0) | สต๊อก =1.0"), rows());
        // Stock value = 10 × 2 + 1 × 5 = 25.
        assertEquals("มูลค่า :25.00", main.getTitle().toString());
        // Stock below 5 leaves only Cake, worth 1 × 5 = 5.
        report(R.id.buttstockview1, R.id.editTextStockLess, "5");
        assertEquals(Arrays.asList("Cake(20.0) | สต๊อก =1.0"), rows());
        assertEquals("มูลค่า :5.00", main.getTitle().toString());
        // Sales above 3 leave only Cake at 3.5: sale 20 × 3.5 = 70, cost 5 × 3.5 = 17.5, profit
        // 52.5; Tea's 3 is not above 3.
        report(R.id.buttsaleview2, R.id.editTextSaleMore, "3");
        assertEquals(Arrays.asList("Cake(20.0) | ขาย =70.00 (3.5) ทุน =17.50 กำไร =52.50"), rows());
        // All sold products, with Cake listed first, then Tea at 30 − 6 = 24 profit.
        report(R.id.buttonviewsalegood, 0, "");
        assertEquals(Arrays.asList("Cake(20.0) | ขาย =70.00 (3.5) ทุน =17.50 กำไร =52.50",
                "Tea(10.0) | ขาย =30.00 (3.0) ทุน =6.00 กำไร =24.00"), rows());
        // Cancelling the report leaves plain names, in the same order.
        report(R.id.buttoncancelview, 0, "");
        assertEquals(Arrays.asList("Cake(20.0)", "Tea(10.0)"), rows());
    }
}
