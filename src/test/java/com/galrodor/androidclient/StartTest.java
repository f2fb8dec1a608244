/*
 * Robolectric tests of how the app starts: the welcome screen's post-code entry, the tab screens
 * it opens, and a sign-in at start from stored credentials. Each test builds its WelcomeActivity
 * through welcome(), which grants the location permission first.
 */
package com.galrodor.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.galrodor.androidclient.fragments.account.AccountFragment;
import com.galrodor.androidclient.fragments.cart.CartFragment;
import com.galrodor.androidclient.fragments.reorder.ReorderFragment;
import com.galrodor.androidclient.fragments.shop.ShopListFragment;
import com.galrodor.androidclient.singleton.CartSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends ScreenSupport {

    @Test
    public void postCodeOpensTheShopListAndTheFourTabs() throws Exception {
        WelcomeActivity welcome = welcome();
        ((EditText) welcome.findViewById(R.id.edit_post_code)).setText(" AB1 2CD ");
        welcome.findViewById(R.id.btn_continue).performClick();

        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BottomBarActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("AB1 2CD", started.getStringExtra("postCode"));

        // Building from the captured Intent gives the activity the same postCode extra; setup()
        // takes it through its lifecycle up to resumed.
        BottomBarActivity activity = Robolectric.buildActivity(BottomBarActivity.class, started).setup().get();
        // Each tab tap is followed by waitForScreen, so every step checks that the tap actually
        // changed the shown fragment.
        waitForScreen(activity, ShopListFragment.class);
        tapTab(activity, R.id.tab_basket);
        waitForScreen(activity, CartFragment.class);
        tapTab(activity, R.id.tab_reorder);
        waitForScreen(activity, ReorderFragment.class);
        tapTab(activity, R.id.tab_account);
        waitForScreen(activity, AccountFragment.class);
        tapTab(activity, R.id.tab_list);
        ShopListFragment shops = waitForScreen(activity, ShopListFragment.class);

        // Tapping the post code goes back to the welcome screen to change it.
        click(shops, R.id.postcode_text);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyPostCodeIsRefused() {
        WelcomeActivity welcome = welcome();
        ((EditText) welcome.findViewById(R.id.edit_post_code)).setText("  ");
        welcome.findViewById(R.id.btn_continue).performClick();

        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertEquals("Please enter your post code", toast());
    }

    @Test
    public void aStoredUsernameSignsInAgainAtStart() throws Exception {
        String email = newCustomer();
        // commit() writes synchronously, so the stored username and password are in place before
        // welcome() builds the activity that reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("androidclient", 0).edit()
                .putString("username", email).putString("password", PASSWORD).commit();

        welcome();
        // The sign-in completes after welcome() returns, so the test polls for a session id.
        waitUntil("sign-in at start", () -> CartSingleton.Instance().getLoginModel().getSessionId() != null);
        assertEquals(email, CartSingleton.Instance().getLoginModel().getUserInfo().getEmail());
    }

    /** The welcome screen of a device whose user has allowed the location. */
    static WelcomeActivity welcome() {
        // Granted before the activity is built, so the permission is already allowed when setup
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }
}
