/*
 * Walks a shop's category tree in the running app: categories open subcategories, those open
 * sub-subcategories, and a leaf opens either a product list or a no-products screen. The helpers
 * read any screen's list as one string per row, tap rows through the list, and leave before a
 * product request answers. rows is also used by AddressAndCardTest. The last test follows one
 * product through the add, plus and minus buttons, checking CartSingleton's cart and the basket
 * tab label after each click.
 */
package com.galrodor.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.galrodor.androidclient.fragments.shop.ShopDetailsFragment;
import com.galrodor.androidclient.fragments.shop.ShopListFragment;
import com.galrodor.androidclient.fragments.shop.SubCategoriesFragment;
import com.galrodor.androidclient.fragments.shop.SubSubCategoryFragment;
import com.galrodor.androidclient.fragments.shop.products.NoProductFragment;
import com.galrodor.androidclient.fragments.shop.products.ProductListFragment;
import com.galrodor.androidclient.fragments.shop.shopDetails.CategoriesFragment;
import com.galrodor.androidclient.singleton.CartSingleton;

import org.junit.Test;

import java.util.Arrays;

/** A shop's category tree down to its products, and the product list's cart buttons. */
public class CatalogueTest extends ScreenSupport {

    /** The categories tab of the first shop of region AB, loaded. */
    static ShopDetailsFragment categories(BottomBarActivity activity) throws Exception {
        // Waits until the categories list has an adapter, so callers can read or tap rows straight
        // away.
        final ShopDetailsFragment details = ShopBrowsingTest.openShop(activity, 1);
        waitUntil("the categories", () -> {
            ListView list = view(ShopBrowsingTest.child(details, CategoriesFragment.class), R.id.listView);
            return list.getAdapter() != null;
        });
        return details;
    }

    /** Taps the row at that position of the screen's (or tab's) list. */
    static void tapRow(Fragment screen, int position) {
        // Clicking through the ListView runs its item click listener, and idle() lets the next
        // screen open.
        ListView list = view(screen, R.id.listView);
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    static String rows(Fragment screen) {
        ListView list = view(screen, R.id.listView);
        // Each adapter item becomes its row's texts, such as "Red Apples | Apples | 6 pack | £
        // 1.2", and Arrays.toString joins them, so an empty list gives "[]".
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = texts(row(list, i));
        }
        return Arrays.toString(rows);
    }

    @Test
    public void categoriesLeadThroughSubcategoriesToProductsOrToNoProducts() throws Exception {
        BottomBarActivity activity = openApp("AB1 2CD");
        final ShopDetailsFragment details = categories(activity);
        final CategoriesFragment categories = ShopBrowsingTest.child(details, CategoriesFragment.class);
        assertEquals("[Fruit & Veg, Drinks, Bakery]", rows(categories));
        // Once loaded, CartSingleton's catList must hold exactly these two ids, in this order.
        waitUntil("the age-restricted ids", () -> CartSingleton.Instance().getCatList().equals(Arrays.asList("c21", "c211")));

        // imageView6 opens the search bar. "DR" matches only Drinks, so the filter ignores case,
        // and clearing the text brings all three back.
        click(details, R.id.imageView6);
        assertEquals(View.VISIBLE, view(details, R.id.layoutSearch).getVisibility());
        type(details, R.id.editText2, "DR");
        waitUntil("the search", () -> rows(categories).equals("[Drinks]"));
        type(details, R.id.editText2, "");
        waitUntil("all categories", () -> rows(categories).equals("[Fruit & Veg, Drinks, Bakery]"));

        tapRow(categories, 0);
        SubCategoriesFragment sub = waitForScreen(activity, SubCategoriesFragment.class);
        assertEquals("Fruit & Veg", texts(view(sub, R.id.textView27)));
        assertEquals("[Fruit, Vegetables]", rows(sub));

        tapRow(sub, 0);
        SubSubCategoryFragment subSub = waitForScreen(activity, SubSubCategoryFragment.class);
        assertEquals("Fruit", texts(view(subSub, R.id.textView27)));
        assertEquals("[Apples, Citrus]", rows(subSub));

        tapRow(subSub, 0);
        ProductListFragment products = waitForScreen(activity, ProductListFragment.class);
        assertEquals("Apples", texts(view(products, R.id.textView27)));
        // Rows read name, category, size and price; only Red Apples, the first, shows the offer
        // ribbon.
        assertEquals("[Red Apples | Apples | 6 pack | £ 1.2, Green Apples | Apples | 1 kg | £ 1.0]", rows(products));
        ListView list = view(products, R.id.listView);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.offer_ribbon).getVisibility());
        type(products, R.id.editText2, "green");
        waitUntil("the product search", () -> rows(products).startsWith("[Green Apples"));
        // After filtering, row 0 is Green Apples, and its ribbon is hidden.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.offer_ribbon).getVisibility());

        // textView28 steps back one level; Citrus, row 1, leads to the no-products screen.
        click(products, R.id.textView28);
        tapRow(waitForScreen(activity, SubSubCategoryFragment.class), 1);
        waitForScreen(activity, NoProductFragment.class);

        // Two more steps back reach the subcategories, whose Vegetables row lists a single
        // product.
        click(current(activity), R.id.textView28);
        click(waitForScreen(activity, SubSubCategoryFragment.class), R.id.textView28);
        tapRow(waitForScreen(activity, SubCategoriesFragment.class), 1);
        assertEquals("[Carrots | Vegetables | 1 kg | £ 0.8]", rows(waitForScreen(activity, ProductListFragment.class)));
    }

    @Test
    public void aShopWithNoCategoriesShowsAnEmptyList() throws Exception {
        BottomBarActivity activity = openApp("CD4 1EF");
        CategoriesFragment categories = ShopBrowsingTest.child(ShopBrowsingTest.openShop(activity, 2), CategoriesFragment.class);
        // An empty answer yields no rows to wait for, so the test waits for the progress bar to go
        // instead.
        waitUntil("the empty list", () -> view(categories, R.id.progressBar2).getVisibility() == View.GONE);
        assertEquals("[]", rows(categories));
    }

    /** Taps a row that asks for products, and goes back before they arrive. */
    static void tapRowAndLeave(BottomBarActivity activity, Fragment screen, int position) throws Exception {
        ListView list = view(screen, R.id.listView);
        // The tap starts a product request, and leaving at once means its answer arrives after the
        // screen has changed.
        list.performItemClick(row(list, position), position, position);
        leaveBeforeTheAnswer(activity);
    }

    @Test
    public void goingBackBeforeTheProductsArriveStaysWhereTheUserWent() throws Exception {
        BottomBarActivity activity = openApp("AB1 2CD");
        tapRow(ShopBrowsingTest.child(categories(activity), CategoriesFragment.class), 0);
        tapRow(waitForScreen(activity, SubCategoriesFragment.class), 0);
        // Each leave lands one level up (subcategories, then the shop, then the shop list), so a
        // late answer never pushes the product screen.
        tapRowAndLeave(activity, waitForScreen(activity, SubSubCategoryFragment.class), 0);
        tapRowAndLeave(activity, waitForScreen(activity, SubCategoriesFragment.class), 1);
        ShopDetailsFragment details = waitForScreen(activity, ShopDetailsFragment.class);
        final CategoriesFragment categories = ShopBrowsingTest.child(details, CategoriesFragment.class);
        waitUntil("the categories", () -> ((ListView) view(categories, R.id.listView)).getAdapter() != null);
        tapRowAndLeave(activity, categories, 2);
        assertTrue(current(activity) instanceof ShopListFragment);
    }

    @Test
    public void productsGoIntoTheBasketWithAddPlusAndMinus() throws Exception {
        BottomBarActivity activity = openApp("AB1 2CD");
        // Bakery, row 2, opens a product list directly.
        tapRow(ShopBrowsingTest.child(categories(activity), CategoriesFragment.class), 2);
        ProductListFragment products = waitForScreen(activity, ProductListFragment.class);
        ListView list = view(products, R.id.listView);
        View bread = row(list, 0);
        assertEquals("White Bread | Bakery | 800 g | £ 1.1", texts(bread));

        bread.findViewById(R.id.product_add_btn).performClick();
        // The first add puts one cart line in CartSingleton, the tab reads "Basket (1)", and the
        // row swaps its add button for plus and minus.
        assertEquals("Basket (1)", texts(activity.findViewById(R.id.tab_basket)));
        assertEquals(View.VISIBLE, bread.findViewById(R.id.UpDownBtnLayout).getVisibility());
        assertEquals(View.GONE, bread.findViewById(R.id.product_add_btn).getVisibility());

        // Plus raises that line's quantity to 2; minus lowers it, and at 1 a further minus removes
        // the line, so the tab reads "Basket" and the add button returns.
        bread.findViewById(R.id.product_add_amount).performClick();
        assertEquals("2", texts(bread.findViewById(R.id.product_amount)));
        assertEquals(2, CartSingleton.Instance().getCartModelList().get(0).getQuantity());

        bread.findViewById(R.id.product_remove_amount).performClick();
        assertEquals(1, CartSingleton.Instance().getCartModelList().get(0).getQuantity());
        bread.findViewById(R.id.product_remove_amount).performClick();
        assertTrue(CartSingleton.Instance().getCartModelList().isEmpty());
        assertEquals("Basket", texts(activity.findViewById(R.id.tab_basket)));
        assertEquals(View.VISIBLE, bread.findViewById(R.id.product_add_btn).getVisibility());

        // The product image opens an enlarged view, and tapping that view sets it to INVISIBLE
        // rather than GONE.
        bread.findViewById(R.id.product_image).performClick();
        assertEquals(View.VISIBLE, view(products, R.id.layoutImageView).getVisibility());
        click(products, R.id.layoutImageView);
        assertEquals(View.INVISIBLE, view(products, R.id.layoutImageView).getVisibility());

        click(products, R.id.imageView6);
        type(products, R.id.editText2, "XYZ");
        // "XYZ" matches no product, so the list empties to "[]".
        waitUntil("the product search", () -> rows(products).equals("[]"));
    }
}
