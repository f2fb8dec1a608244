/*
 * Checks the shop list for a post code, its search box and category filter, and the header, info
 * and reviews tabs of one shop. shopList waits for the progress bar to go, shown flattens the list
 * into one comparable string, and child finds a pager page among a fragment's children. Every test
 * opens BottomBarActivity directly for a post code through ScreenSupport.
 */
package com.galrodor.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodor.androidclient.fragments.shop.ShopDetailsFragment;
import com.galrodor.androidclient.fragments.shop.ShopListFragment;
import com.galrodor.androidclient.fragments.shop.shopDetails.InfoFragment;
import com.galrodor.androidclient.fragments.shop.shopDetails.ReviewsFragment;
import com.galrodor.androidclient.singleton.CartSingleton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The shop list, its search and filter, and a shop's details. */
public class ShopBrowsingTest extends ScreenSupport {

    /**
     * Returns only after the progress bar is gone, so the list and count text are final.
     */
    static ShopListFragment shopList(BottomBarActivity activity) throws Exception {
        final ShopListFragment shops = waitForScreen(activity, ShopListFragment.class);
        waitUntil("the shops", () -> view(shops, R.id.progressBar).getVisibility() == View.GONE);
        return shops;
    }

    /**
     * Produces the count text, a space and the non-empty rows, e.g. "0 shop found []"; rows with
     * no visible text are left out.
     */
    static String shown(ShopListFragment shops) {
        ListView list = view(shops, R.id.listView);
        List<String> rows = new ArrayList<>();
        // The adapter must be set, even when empty, or this call fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = texts(row(list, i));
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return texts(view(shops, R.id.num_takeaways)) + " " + rows;
    }

    /** Opens the shop at that list position, as a tap on its row does. */
    static ShopDetailsFragment openShop(BottomBarActivity activity, int position) throws Exception {
        ListView list = view(shopList(activity), R.id.listView);
        // The row's position is also passed as its id.
        list.performItemClick(row(list, position), position, position);
        return waitForScreen(activity, ShopDetailsFragment.class);
    }

    @Test
    public void theShopsOfThePostCodesRegionInTwoSectionsWithDistances() throws Exception {
        // A last known GPS fix is given so rows show distances in miles; tests without it show no
        // distance.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(57.1497);
        here.setLongitude(-2.1943);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        StartTest.welcome();

        // The lower-case post code still finds the region's three shops.
        ShopListFragment shops = shopList(openApp("ab1 2cd"));

        // Open and closed shops come under separate section headers, each with its count.
        assertEquals("3 shop found [Open Now (2), Corner Market | Grocery | rating 4.5 | 3.76 Miles, "
                + "Bottle Shop | Off licence | rating 4.0 | 2.88 Miles, Close Now (1), "
                + "Night Owl Pizza | Pizza | rating 3.5 | 3.61 Miles]", shown(shops));
    }

    @Test
    public void aPostCodeWithNoShopFindsNone() throws Exception {
        assertEquals("0 shop found []", shown(shopList(openApp("ZZ9 9ZZ"))));
    }

    @Test
    public void searchByNameAndCategoryFilterNarrowBothSections() throws Exception {
        final ShopListFragment shops = shopList(openApp("AB1 2CD"));

        click(shops, R.id.search);
        assertEquals(View.VISIBLE, view(shops, R.id.layoutSearch).getVisibility());
        type(shops, R.id.editText2, "Night");
        // Filtering may not finish within one looper pass, so the test waits for the count text.
        waitUntil("the search", () -> texts(view(shops, R.id.num_takeaways)).equals("1 shop found"));
        assertEquals("1 shop found [Close Now (1), Night Owl Pizza | Pizza | rating 3.5]", shown(shops));
        // Open rows are searched by the store name they show.
        type(shops, R.id.editText2, "bottle");
        waitUntil("the store name search", () -> shown(shops).equals("1 shop found [Open Now (1), Bottle Shop | Off licence | rating 4.0]"));
        type(shops, R.id.editText2, "");
        // With the search cleared, textView42 closes the search bar and shows the top bar again.
        click(shops, R.id.textView42);
        assertEquals(View.VISIBLE, view(shops, R.id.top).getVisibility());
        waitUntil("the full list", () -> texts(view(shops, R.id.num_takeaways)).equals("3 shop found"));

        click(shops, R.id.filter);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The filter dialog offers three categories; choosing item 1, Drinks, leaves only the off
        // licence.
        assertEquals(3, picker.getListView().getAdapter().getCount());
        assertEquals("Drinks", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker).clickOnItem(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the filter", () -> texts(view(shops, R.id.num_takeaways)).equals("1 shop found"));
        assertEquals("1 shop found [Open Now (1), Bottle Shop | Off licence | rating 4.0]", shown(shops));
    }

    @Test
    public void shopDetailsShowTheHeaderAndTheInfoAndReviewsTabs() throws Exception {
        BottomBarActivity activity = openApp("AB1 2CD");
        // Opening a shop stores its id in CartSingleton.
        ShopDetailsFragment details = CatalogueTest.categories(activity);

        assertEquals("5f1000000000000000000001", CartSingleton.Instance().getShopId());
        assertEquals("Corner Market | Grocery | 1 High Street | rating 4.5", texts(view(details, R.id.layoutHeader)));

        ViewPager pager = view(details, R.id.viewpager);
        // Pager page 1 holds the info tab and page 2 the reviews; idle lets the page be created
        // before it is read.
        pager.setCurrentItem(1);
        idle();
        assertEquals("Open now | Address | 1 High Street\nAberdeen\nAB1 1AA",
                texts(child(details, InfoFragment.class).getView()));
        assertEquals(View.INVISIBLE, view(details, R.id.imageView6).getVisibility());

        pager.setCurrentItem(2);
        idle();
        ListView reviews = view(child(details, ReviewsFragment.class), R.id.listView);
        // Reviews show their date as day/month/year, newest first.
        assertEquals("Ann Lee | 01/05/2026 | rating 5.0", texts(row(reviews, 0)));
        assertEquals("Tom Hill | 12/04/2026 | rating 4.0", texts(row(reviews, 1)));

        // textView28 leads back to the shop list.
        click(details, R.id.textView28);
        assertTrue(current(activity) instanceof ShopListFragment);
    }

    @Test
    public void backLeavesAShopAndAtTheTabsRootLeavesTheApp() throws Exception {
        BottomBarActivity activity = openApp("AB1 2CD");
        CatalogueTest.categories(activity);
        // The first back leaves the shop for the list; only the second, at the root of the tab,
        // finishes the activity.
        activity.onBackPressed();
        waitForScreen(activity, ShopListFragment.class);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Searches only the parent's direct child fragments and fails with the missing type's name, so
     * a page that was never created shows up clearly.
     */
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
