/*
 * Runs the basket, checkout and reorder screens end to end against the backend, with fixtures that
 * fill CartSingleton directly or post to the backend before the app opens. basket and customer
 * prepare state, basketTab and checkout walk to the confirm screen, and pick and payWith drive its
 * pickers and CVV dialog. Each test relies on ScreenSupport clearing CartSingleton first. So a
 * test must call basket only after customer: signIn sets up the singleton, and the shop and lines
 * set afterwards would otherwise sit beside a fresh login.
 */
package com.galrodor.androidclient;

import static com.galrodor.androidclient.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.aigestudio.wheelpicker.WheelPicker;
import com.galrodor.androidclient.fragments.account.SinginFragment;
import com.galrodor.androidclient.fragments.cart.AddCardFragment;
import com.galrodor.androidclient.fragments.cart.AddNoteFragment;
import com.galrodor.androidclient.fragments.cart.CartFragment;
import com.galrodor.androidclient.fragments.cart.ConfirmOrderFragment;
import com.galrodor.androidclient.fragments.cart.OrderCompleteFragment;
import com.galrodor.androidclient.fragments.reorder.ReorderFragment;
import com.galrodor.androidclient.fragments.shop.products.ProductListFragment;
import com.galrodor.androidclient.fragments.shop.shopDetails.CategoriesFragment;
import com.galrodor.androidclient.models.CartModel;
import com.galrodor.androidclient.models.LoginModel;
import com.galrodor.androidclient.models.product.GetInCategoryModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The basket, confirming an order and placing a past order again. */
public class OrderTest extends ScreenSupport {

    /**
     * Product JSON in the shape GetInCategoryModel reads; prices 1.1 and 2.5 give the totals
     * asserted below once the 0.5 service charge is added.
     */
    static final String BREAD = "{\"productId\":\"5f2000000000000000000005\",\"catId\":\"c3\",\"categoryName\":\"Bakery\","
            + "\"title\":\"White Bread\",\"price\":1.1,\"quantity\":\"800\",\"unit\":\"g\"}";
    /**
     * Its catId c211 is what the age-restricted test puts into CartSingleton's category list.
     */
    static final String ALE = "{\"productId\":\"5f2000000000000000000004\",\"catId\":\"c211\",\"categoryName\":\"Beer\","
            + "\"title\":\"Pale Ale\",\"price\":2.5,\"quantity\":\"500\",\"unit\":\"ml\"}";

    /** A basket of Corner Market as the product list leaves it: one line a product. */
    static void basket(String... products) {
        // Each call replaces the whole cart list, so lines from an earlier call do not survive.
        List<CartModel> lines = new ArrayList<>();
        for (String product : products) {
            CartModel line = new CartModel();
            // A new Gson per product is harmless here; each line starts at quantity 1, so BREAD
            // alone totals 1.10 + 0.5 = 1.60.
            line.setGetInCategoryModel(new Gson().fromJson(product, GetInCategoryModel.class));
            line.setQuantity(1);
            lines.add(line);
        }
        CartSingleton.Instance().setCartModelList(lines);
        CartSingleton.Instance().setShopId("5f1000000000000000000001");
        CartSingleton.Instance().setShopName("Corner Market");
    }

    /** A signed-in customer, with one address and one card if asked. */
    static void customer(boolean withAddressAndCard) throws Exception {
        // The first sign-in only obtains a token for the direct POSTs that follow.
        signIn(newCustomer());
        String token = CartSingleton.Instance().getLoginModel().getSessionId();
        if (withAddressAndCard) {
            post("customer/addressAdd", "{\"addressBook\":{\"name\":\"Ann Lee\",\"city\":\"Aberdeen\",\"postcode\":\"AB1 1AA\","
                    + "\"address1\":\"High Street\",\"address2\":\"Flat 2\",\"houseNo\":\"12\"}}", token);
            post("customer/creditCardAdd", "{\"cardNumber\":\"4111111111111111\",\"expireDate\":\"09/2030\","
                    + "\"holderName\":\"Ann Lee\",\"type\":\"Visa Card\",\"cvv\":\"123\",\"billingAddress\":{}}", token);
        }
        // Clearing the login model matters because signIn waits for a non-null session id; with
        // the old session still present it would return before the second sign-in finished.
        CartSingleton.Instance().setLoginModel(new LoginModel());
        signIn(AccountTest.prefs("username"));
    }

    /**
     * Always uses post code AB1 2CD; the basket must be filled beforehand for the cart screen to
     * show lines.
     */
    static BottomBarActivity basketTab() throws Exception {
        BottomBarActivity activity = openApp("AB1 2CD");
        tapTab(activity, R.id.tab_basket);
        waitForScreen(activity, CartFragment.class);
        return activity;
    }

    /**
     * The customer must be signed in with no restricted line in the basket; otherwise sign-in or
     * the over-18 dialog appears, and waitForScreen fails after its 20-second limit.
     */
    static ConfirmOrderFragment checkout(BottomBarActivity activity) throws Exception {
        click(current(activity), R.id.btn_checkout);
        return waitForScreen(activity, ConfirmOrderFragment.class);
    }

    /** Opens a picker of the confirm screen, turns the wheel to that position and taps Done. */
    static void pick(ConfirmOrderFragment confirm, int field, int position) {
        // The assertion makes a picker that did not open fail here, rather than on a later text
        // check.
        click(confirm, field);
        assertEquals(View.VISIBLE, view(confirm, R.id.layoutPickerView).getVisibility());
        ((WheelPicker) view(confirm, R.id.wheelPicker)).setValue(position);
        // button6 is the picker's Done button; the chosen value shows on the tapped field
        // afterwards.
        click(confirm, R.id.button6);
    }

    /** Places the order with that CVV in the dialog that asks for it. */
    static void payWith(ConfirmOrderFragment confirm, String cvv) {
        click(confirm, R.id.btn_confirm_order);
        // Takes the newest dialog, which is the CVV prompt opened by the confirm tap just above.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(cvv);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theBasketListsWhatTheProductListAddedAndKeepsItsTotals() throws Exception {
        BottomBarActivity activity = openApp("AB1 2CD");
        // Category row 2 of the first shop leads to a list whose first product is White Bread.
        CatalogueTest.tapRow(ShopBrowsingTest.child(CatalogueTest.categories(activity), CategoriesFragment.class), 2);
        ListView products = view(waitForScreen(activity, ProductListFragment.class), R.id.listView);
        row(products, 0).findViewById(R.id.product_add_btn).performClick();
        // The second tap on the amount control raises the quantity to 2: 2 × 1.10 = 2.20, plus 0.5
        // service gives 2.70.
        row(products, 0).findViewById(R.id.product_add_amount).performClick();

        tapTab(activity, R.id.tab_basket);
        Fragment cart = waitForScreen(activity, CartFragment.class);
        ListView lines = view(cart, R.id.listView);
        assertEquals("White Bread | Bakery | QTY: 2 | 2.20", texts(row(lines, 0)));
        // The regex cuts off everything up to and including "Add note | ", so only the totals part
        // is compared.
        assertEquals("Sub total (1 item) | £ 2.20 | Service charge | £ 0.5 | Total | £ 2.70 | Checkout",
                texts(view(cart, R.id.layoutTotals)).replaceAll("^.*Add note \\| ", ""));

        // Quantity 3 gives 3.30 + 0.5 = 3.80.
        row(lines, 0).findViewById(R.id.plus_btn).performClick();
        assertEquals("£ 3.80", texts(view(cart, R.id.cart_total)));
        // Three minus taps from 3 leave the quantity at 1, not 0, showing that minus stops at one.
        for (int i = 0; i < 3; i++) {
            row(lines, 0).findViewById(R.id.minus_btn).performClick();
        }
        assertEquals("White Bread | Bakery | QTY: 1 | 1.10", texts(row(lines, 0)));
        assertEquals("£ 1.60", texts(view(cart, R.id.cart_total)));

        // Collection is chosen before going to the note screen, so the radio check below shows the
        // choice survives the round trip.
        click(cart, R.id.layoutCollection);
        click(cart, R.id.textView29);
        AddNoteFragment note = waitForScreen(activity, AddNoteFragment.class);
        type(note, R.id.edit_note_driver, "Ring twice");
        type(note, R.id.edit_note_driver1, "No plastic bags");
        // Saving hands the two texts to CartSingleton as delivery note and order note, then goes
        // back to the cart.
        click(note, R.id.textView29);
        cart = waitForScreen(activity, CartFragment.class);
        assertTrue(((RadioButton) view(cart, R.id.radioButton2)).isChecked());
        assertEquals("Ring twice", CartSingleton.Instance().getDeliveryNote());
        assertEquals("No plastic bags", CartSingleton.Instance().getOrderNote());

        // Removing the last line leaves only the 0.50 service charge, hides the cart layout and
        // drops the count from the tab label.
        row(view(cart, R.id.listView), 0).findViewById(R.id.button2).performClick();
        assertEquals("£ 0.50", texts(view(cart, R.id.cart_total)));
        assertEquals(View.GONE, view(cart, R.id.layoutCart).getVisibility());
        assertEquals("Basket", texts(activity.findViewById(R.id.tab_basket)));
    }

    @Test
    public void checkoutSignedOutSignsInFirstAndSignedInOpensTheConfirmScreen() throws Exception {
        // The customer exists on the backend but is not signed in, so checkout must go through the
        // sign-in screen first.
        String email = newCustomer();
        basket(BREAD);
        BottomBarActivity activity = basketTab();
        click(current(activity), R.id.btn_checkout);
        SinginFragment signin = waitForScreen(activity, SinginFragment.class);
        type(signin, R.id.edit_email, email);
        type(signin, R.id.edit_password, PASSWORD);
        click(signin, R.id.btn_login);

        // After sign-in the app returns to the basket, not straight to confirmation.
        waitForScreen(activity, CartFragment.class);
        ConfirmOrderFragment confirm = checkout(activity);
        assertEquals("£ 1.60", texts(view(confirm, R.id.txt_total)));
    }

    @Test
    public void anAgeRestrictedLineAsksForOver18AndCancelStaysOnTheBasket() throws Exception {
        // Sign-in comes before basket so the basket survives.
        customer(false);
        basket(BREAD, ALE);
        List<String> restricted = new ArrayList<>();
        // Listing ALE's catId marks it as restricted; the check matches on category id.
        restricted.add("c211");
        CartSingleton.Instance().setCatList(restricted);
        BottomBarActivity activity = basketTab();

        click(current(activity), R.id.btn_checkout);
        AlertDialog over18 = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please confirm you are over 18.", org.robolectric.Shadows.shadowOf(over18).getMessage());
        // Cancel leaves the user on the basket, with no confirm screen opened.
        over18.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(current(activity) instanceof CartFragment);

        click(current(activity), R.id.btn_checkout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting goes on to confirmation; 1.10 + 2.50 + 0.50 = 4.10.
        assertEquals("£ 4.10", texts(view(waitForScreen(activity, ConfirmOrderFragment.class), R.id.txt_total)));
    }

    @Test
    public void confirmRefusesNoAddressNoCardAndAShortCvv() throws Exception {
        // The saved address and card exist but nothing is preselected; the checks run in order
        // address, card, CVV.
        customer(true);
        basket(BREAD);
        ConfirmOrderFragment confirm = checkout(basketTab());

        click(confirm, R.id.btn_confirm_order);
        assertEquals("Please select an address", toast());
        pick(confirm, R.id.spin_address, 0);
        // The address field shows the chosen address's postcode, and the card field shows the last
        // four digits.
        assertEquals("AB1 1AA", texts(view(confirm, R.id.spin_address)));
        click(confirm, R.id.btn_confirm_order);
        assertEquals("Please select a card", toast());
        pick(confirm, R.id.spin_payment_method, 0);
        assertEquals("1111", texts(view(confirm, R.id.spin_payment_method)));
        // A two-digit CVV is refused before any order is placed.
        payWith(confirm, "12");
        assertEquals("Invalid CVV", toast());
    }

    @Test
    public void confirmingPlacesTheOrderEmptiesTheBasketAndMyOrdersShowsIt() throws Exception {
        customer(true);
        basket(BREAD);
        BottomBarActivity activity = basketTab();
        // A badge is set by hand so that its removal after payment can be seen on the tab label.
        activity.addBadge(R.id.tab_basket, 1);
        ConfirmOrderFragment confirm = checkout(activity);
        pick(confirm, R.id.spin_address, 0);
        pick(confirm, R.id.spin_payment_method, 0);
        payWith(confirm, "123");

        OrderCompleteFragment complete = waitForScreen(activity, OrderCompleteFragment.class);
        // A placed order empties the basket in CartSingleton.
        assertTrue(CartSingleton.Instance().getCartModelList().isEmpty());
        assertEquals("Basket", texts(activity.findViewById(R.id.tab_basket)));
        click(complete, R.id.btn_my_order);
        ReorderFragment reorder = waitForScreen(activity, ReorderFragment.class);
        ListView orders = view(reorder, R.id.listView);
        // My orders loads its list asynchronously, so this waits for the adapter to hold exactly
        // the new order.
        waitUntil("my orders", () -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
        // The row starts with the order's UTC timestamp, counts basket lines rather than units,
        // and shows the 1.60 total.
        assertTrue(texts(row(orders, 0)).matches("20\\d\\d-\\d\\d-\\d\\dT.*Z \\| QTY: 1 item \\| £ 1.60 \\| Reorder"));

        tapTab(activity, R.id.tab_basket);
        assertEquals(View.GONE, view(waitForScreen(activity, CartFragment.class), R.id.layoutCart).getVisibility());
    }

    @Test
    public void emptyPickersChooseNothingAndAddCardComesBackWithTheNewCard() throws Exception {
        // Without saved address or card the wheels are empty, and picking position 0 leaves the
        // placeholder text.
        customer(false);
        basket(BREAD);
        BottomBarActivity activity = basketTab();
        ConfirmOrderFragment confirm = checkout(activity);
        pick(confirm, R.id.spin_address, 0);
        assertEquals("Select Address", texts(view(confirm, R.id.spin_address)));
        pick(confirm, R.id.spin_payment_method, 0);
        assertEquals("Select Card", texts(view(confirm, R.id.spin_payment_method)));

        // button5 opens the add-card form; saving it returns to the confirm screen, where the new
        // card is offered.
        click(confirm, R.id.button5);
        AddCardFragment form = waitForScreen(activity, AddCardFragment.class);
        AddressAndCardTest.fillCard(form, "4000000000000002");
        click(form, R.id.textView70);
        waitForToast("Card add successfully");
        confirm = waitForScreen(activity, ConfirmOrderFragment.class);
        pick(confirm, R.id.spin_payment_method, 0);
        // 0002 is the last four digits of the card just added.
        assertEquals("0002", texts(view(confirm, R.id.spin_payment_method)));
    }

    @Test
    public void reorderPlacesAPastOrderAgain() throws Exception {
        customer(true);
        String token = CartSingleton.Instance().getLoginModel().getSessionId();
        // Places an order directly for two loaves: 2 × 1.1 = 2.2, plus 0.5 service gives amount
        // 2.7.
        String placed = post("order/placeOrder", "{\"orderDetail\":{\"amount\":2.7,\"deliveryType\":\"Delivery\",\"deliveryNote\":\"\","
                + "\"orderNote\":\"\"},\"basket\":[{\"itemId\":\"5f2000000000000000000005\",\"count\":2,\"price\":1.1,\"total\":2.2}],"
                + "\"shop\":{\"_id\":\"5f1000000000000000000001\",\"storeName\":\"Corner Market\"}}", token);
        // The regex extracts the orderId value from the placeOrder reply to confirm that order
        // with the saved card.
        post("order/confirmOrder", "{\"_id\":\"" + placed.replaceAll(".*\"orderId\":\"([^\"]+)\".*", "$1")
                + "\",\"cardNumber\":\"4111111111111111\",\"cvv\":\"123\"}", token);
        // A separate current basket lets the test show that reordering does not replace it.
        basket(BREAD);
        BottomBarActivity activity = openApp("AB1 2CD");
        tapTab(activity, R.id.tab_reorder);
        ReorderFragment reorder = waitForScreen(activity, ReorderFragment.class);
        final ListView orders = view(reorder, R.id.listView);
        waitUntil("the past order", () -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
        // "1 item" counts basket lines; the expanded child row below shows the unit count 2.
        assertTrue(texts(row(orders, 0)).endsWith("QTY: 1 item | £ 2.70 | Reorder"));
        ((android.widget.ExpandableListView) orders).expandGroup(0);
        assertEquals("White Bread | QTY: 2", texts(row(orders, 1)));

        // Reorder goes straight to confirmation with the past order's total, not the current
        // basket's 1.60.
        row(orders, 0).findViewById(R.id.ivReorder).performClick();
        ConfirmOrderFragment confirm = waitForScreen(activity, ConfirmOrderFragment.class);
        assertEquals("£ 2.70", texts(view(confirm, R.id.txt_total)));
        pick(confirm, R.id.spin_address, 0);
        pick(confirm, R.id.spin_payment_method, 0);
        payWith(confirm, "123");

        OrderCompleteFragment complete = waitForScreen(activity, OrderCompleteFragment.class);
        // The reorder leaves the basket as it was.
        assertEquals(1, CartSingleton.Instance().getCartModelList().size());
        // The tab still counts the one line of the current basket.
        assertEquals("Basket (1)", texts(activity.findViewById(R.id.tab_basket)));
        click(complete, R.id.btn_my_order);
        reorder = waitForScreen(activity, ReorderFragment.class);
        final ListView again = view(reorder, R.id.listView);
        // The list now holds the original and the repeated order.
        waitUntil("both orders", () -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
    }

    @Test
    public void leavingTheAppBeforeThePastOrdersArriveEndsQuietly() throws Exception {
        customer(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BottomBarActivity.class).putExtra("postCode", "AB1 2CD");
        // An ActivityController is kept so the activity can be paused, stopped and destroyed
        // below.
        ActivityController<BottomBarActivity> app = Robolectric.buildActivity(BottomBarActivity.class, intent).setup();
        ShopBrowsingTest.shopList(app.get());
        app.get().findViewById(R.id.tab_reorder).performClick();
        // The reorder screen must be attached before back is pressed, so its request is already
        // under way.
        app.get().getSupportFragmentManager().executePendingTransactions();
        app.get().onBackPressed();
        app.pause().stop().destroy();
        // The answer is delivered only after destroy, when the screens that asked for it are gone.
        letAnswersArrive();
    }
}
