/*
 * Robolectric tests that drive MainActivity through its options menu and the login activity, then
 * check what the screens show and what reaches the customer catalog, the register and the shop
 * table. Each test starts from the MainActivity that openMain builds. open clicks a menu item,
 * drains the main looper so the fragment transaction runs, and keeps the newest fragment's view in
 * screen, which row, rowName and set then read. The UI steps and the checks share state, because
 * customers and the sale's customer are read back through the Inventory and Register singletons
 * and the shop through a SaleDaoAndroid on the activity's database. The Telegram test points the
 * notifier at a local bot API through a system property and clears that property in finally.
 */
package com.teldetro.pos.ui.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Customer;
import com.teldetro.pos.domain.inventory.CustomerCatalog;
import com.teldetro.pos.domain.inventory.Inventory;
import com.teldetro.pos.domain.inventory.Shop;
import com.teldetro.pos.domain.sale.Register;
import com.teldetro.pos.license.FeatureGate;
import com.teldetro.pos.license.LicenseFeatures;
import com.teldetro.pos.stubs.TelegramBotApi;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.MainLogin;
import com.teldetro.pos.ui.component.TelegramNotifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The main screen: its tabs behind the licence gate, and the customer and shop screens of its menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The activity under test; openMain builds it, and some tests replace it with one built from
     * another intent or recreated.
     */
    private MainActivity main;
    /**
     * Root view of the screen last opened, or the CustActivity decor view; row, rowName and the
     * customer tests look up the list and buttons in it.
     */
    private View screen;

    @Before
    public void openMain() {
        // setup() drives the activity through create, start, resume and visible, so its menu and
        // view pager exist before any click.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void open(int item) {
        shadowOf(main).clickMenuItem(item);
        // The menu click only commits a fragment transaction; idling the main looper runs it so
        // the new fragment and its view exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = main.getSupportFragmentManager().getFragments();
        // Takes the last fragment the manager lists as the one just opened; an empty list would
        // throw here, so this relies on the click having added a fragment.
        screen = shown.get(shown.size() - 1).getView();
    }

    /**
     * Fills an EditText found under view; dialogs pass their window's decor view because their
     * fields live there, not in screen.
     */
    private void set(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private Shop shop() {
        // Reads shop row 1 through a new DAO on the activity's database, so it sees what the shop
        // screen saved; the tax id test expects null before the first valid save.
        return new SaleDaoAndroid(new AndroidDatabase(main)).getShopById(1);
    }

    /** Taps a customer row and returns its form. */
    private AlertDialog row(int position) {
        ((ListView) screen.findViewById(R.id.custListView)).performItemClick(null, position, position);
        // The tap opens the customer form as an AlertDialog, which is the latest dialog
        // Robolectric recorded.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The add form has no id yet: its delete and attach buttons close it and change nothing. */
    private void deleteAndAttachOnTheAddForm(View add) throws Exception {
        // Opens the add form; its delete button asks for confirmation in a second dialog.
        add.performClick();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.clearButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isShowing());
        add.performClick();
        form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Attach on a form with no customer is expected to close it and leave the register's
        // customer id at 0.
        form.findViewById(R.id.selectButton).performClick();
        assertFalse(form.isShowing());
        assertEquals(0, Register.getInstance().getCusId());
    }

    private String rowName(int position) {
        // Each adapter item is a map whose "name" entry is the customer name shown in that row.
        return ((Map<?, ?>) ((ListView) screen.findViewById(R.id.custListView)).getAdapter().getItem(position)).get("name").toString();
    }

    /**
     * Logs in with passcode 12345 and builds MainActivity from the intent the login started; with
     * no licence stored, each of the three tabs shows the gate's denied text for the stock
     * feature.
     */
    @Test
    public void fromTheLoginTheThreeTabsShowTheDeniedView() {
        MainLogin login = Robolectric.buildActivity(MainLogin.class).setup().get();
        // press searches the passcode view tree and clicks the button whose text is the digit.
        for (char digit : "12345".toCharArray()) {
            press(login.findViewById(R.id.passcodeview), String.valueOf(digit));
        }
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ViewPager pager = main.getViewPager();
        // The expected text is taken from FeatureGate itself, so the check follows the gate's
        // wording.
        String denied = ((TextView) FeatureGate.deniedView(main, LicenseFeatures.STOCK)).getText().toString();
        int[] titles = {R.string.inventory, R.string.sale, R.string.report};
        for (int i = 0; i < titles.length; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(main.getString(titles[i]), pager.getAdapter().getPageTitle(i));
            // instantiateItem returns the fragment the pager already holds for that page, and its
            // root view is expected to be the denied TextView.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            assertEquals(denied, ((TextView) page).getText().toString());
        }
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void customerIsAddedEditedAttachedToTheSaleAndDeleted() throws Exception {
        CustomerCatalog customers = Inventory.getInstance().getCustomerCatalog();
        // A customer added first makes the new one land at row 1 and lets the add-form checks
        // count exactly one customer.
        customers.addCustomer("Anan", "C00");
        open(R.id.action_customer);
        deleteAndAttachOnTheAddForm(screen.findViewById(R.id.addCustomerButton));
        assertEquals(1, customers.getAllCustomer().size());
        screen.findViewById(R.id.addCustomerButton).performClick();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        set(form.getWindow().getDecorView(), R.id.barcodeBox, "C01");
        set(form.getWindow().getDecorView(), R.id.nameBox, "Somchai");
        // Confirm saves barcode C01 and name Somchai; the list is expected to show it at row 1,
        // after Anan.
        form.findViewById(R.id.confirmButton).performClick();
        assertEquals("Somchai", rowName(1));

        form = row(1);
        // Tapping an existing row opens the same form filled with that customer's data.
        assertEquals("C01", ((EditText) form.findViewById(R.id.barcodeBox)).getText().toString());
        set(form.getWindow().getDecorView(), R.id.nameBox, "Somchai J.");
        form.findViewById(R.id.confirmButton).performClick();
        Customer somchai = customers.getCustomerBycode("C01");
        assertEquals("Somchai J.", somchai.getName());

        form = row(1);
        // For a customer not attached to the sale the select button shows the inorder string.
        assertEquals(main.getString(R.string.inorder), ((Button) form.findViewById(R.id.selectButton)).getText().toString());
        form.findViewById(R.id.selectButton).performClick();
        // Attaching stores the customer's id in the Register singleton as the sale's customer.
        assertEquals(somchai.getId(), Register.getInstance().getCusId());
        // Once a customer is attached the list is expected to hold only that customer, so row 0
        // below is Somchai.
        assertEquals(1, ((ListView) screen.findViewById(R.id.custListView)).getAdapter().getCount());

        form = row(0);
        // Now that Somchai is attached, the same button shows the outorder string.
        assertEquals(main.getString(R.string.outorder), ((Button) form.findViewById(R.id.selectButton)).getText().toString());
        form.findViewById(R.id.clearButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirmation and a looper idle the customer is gone from the catalog.
        assertNull(customers.getCustomerBycode("C01"));
    }

    /**
     * Opens settings and then recreates the activity; the pager still has three pages, and every
     * fragment the manager holds is a DeniedPage, so no settings fragment survives the recreation.
     */
    @Test
    public void aRecreatedMainScreenOpensAfreshWithoutItsSettingsDialog() {
        // The controller is kept because recreate() is called on it, not on the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, main.getViewPager().getAdapter().getCount());
        for (Fragment shown : main.getSupportFragmentManager().getFragments()) {
            assertTrue(shown instanceof MainActivity.DeniedPage);
        }
    }

    @Test
    public void customerInfoScreenOpensFromTheMenuWithTheCustomers() throws Exception {
        // Anan is added before the menu click, so the list that CustActivity builds is expected to
        // show it in row 0.
        Inventory.getInstance().getCustomerCatalog().addCustomer("Anan", "C00");
        shadowOf(main).clickMenuItem(R.id.action_customer_info);
        // The menu item starts a separate CustActivity, built here from the started intent so it
        // gets the same extras.
        CustActivity info = Robolectric.buildActivity(CustActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The decor view lets the shared helpers find the list and the add button in this
        // activity.
        screen = info.getWindow().getDecorView();
        assertEquals("Anan", rowName(0));
        deleteAndAttachOnTheAddForm(screen.findViewById(R.id.addCustomerButton));
        // The add form's delete and attach changed nothing, so the list still holds only Anan.
        assertEquals(1, ((ListView) screen.findViewById(R.id.custListView)).getAdapter().getCount());
    }

    /**
     * A 12 digit tax id is refused with an error on the field and no shop row. A 13 digit id with
     * spaces around it is saved trimmed, and an empty id is saved as empty. The login then accepts
     * the shop passcode 2468 and starts MainActivity.
     */
    @Test
    public void shopIsSavedWithA13DigitTaxIdAndItsPasscodeOpensTheApp() {
        open(R.id.action_shop);
        set(screen, R.id.txtsname, "Teldetro Shop");
        set(screen, R.id.txtpasscode, "2468");
        set(screen, R.id.txttaxid, "123456789012");
        screen.findViewById(R.id.buttonsave).performClick();
        assertEquals(main.getString(R.string.tax_id_invalid), ((EditText) screen.findViewById(R.id.txttaxid)).getError());
        // shop() returns null, so the refused save wrote nothing.
        assertNull(shop());
        set(screen, R.id.txttaxid, " 1234567890123 ");
        screen.findViewById(R.id.buttonsave).performClick();
        assertEquals(main.getString(R.string.shop_save_success), ShadowToast.getTextOfLatestToast());
        // The spaces are dropped before saving: " 1234567890123 " is stored as "1234567890123".
        assertEquals("1234567890123", shop().getTaxId());
        set(screen, R.id.txttaxid, "");
        screen.findViewById(R.id.buttonsave).performClick();
        // An empty tax id passes the check and replaces the saved one.
        assertEquals("", shop().getTaxId());

        MainLogin login = Robolectric.buildActivity(MainLogin.class).setup().get();
        for (char digit : "2468".toCharArray()) {
            press(login.findViewById(R.id.passcodeview), String.valueOf(digit));
        }
        // The started activity's class shows that the passcode was accepted.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches depth first from view for a Button whose text equals text, clicks it and returns
     * performClick's result; it returns false when no button matches. For example, with text "2"
     * the children of each ViewGroup are tried in order, and the search stops at the first match
     * whose click returns true.
     */
    private static boolean press(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        // The guard ends the loop at once for a view that is not a ViewGroup, which stops the
        // recursion at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (press(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void telegramTestMessageReachesTheBotApi() throws Exception {
        // The local API knows token 123456:test-token; its URL goes into the property that
        // TelegramNotifier reads, and finally clears the property so later tests use the default
        // address.
        try (TelegramBotApi api = new TelegramBotApi("123456:test-token", 0)) {
            System.setProperty(TelegramNotifier.API_PROPERTY, api.url());
            open(R.id.action_shop);
            set(screen, R.id.txttoken, " 123456:test-token ");
            screen.findViewById(R.id.buttontelegramtest).performClick();
            // Without a chat id, the test button only shows a toast and sends nothing.
            assertEquals(main.getString(R.string.telegram_chat_id_required), ShadowToast.getTextOfLatestToast());
            set(screen, R.id.txttelegramchatid, "-1001234");
            screen.findViewById(R.id.buttontelegramtest).performClick();
            String success = main.getString(R.string.telegram_send_success);
            // The send finishes off the UI thread. The loop checks up to 100 times, 50 ms apart,
            // about five seconds in all, and idles the looper each time so the posted toast can
            // show.
            for (int i = 0; i < 100 && !success.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(success, ShadowToast.getTextOfLatestToast());
            assertEquals("-1001234", api.messages().get(0).chatId);
            assertEquals(main.getString(R.string.telegram_test_message), api.messages().get(0).text);
            // Once the test message succeeds, the token is saved trimmed in the shop row.
            assertEquals("123456:test-token", shop().getTelegramBotToken());

            // The server refuses a different token with "Unauthorized", which comes back in the
            // Result rather than as an exception, and the server still holds only one message.
            TelegramNotifier.Result refused = new TelegramNotifier().sendMessage("999:other", "-1001234", "x");
            assertFalse(refused.isSuccess());
            assertEquals("Unauthorized", refused.getMessage());
            assertEquals(1, api.messages().size());
        } finally {
            System.clearProperty(TelegramNotifier.API_PROPERTY);
        }
    }
}
