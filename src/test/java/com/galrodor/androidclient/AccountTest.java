/*
 * Drives the account tab through the running app: each test opens the app for a postcode, taps
 * tabs and list rows, types into forms, then waits for the screen, toast or stored value that the
 * backend's answer brings. The static helpers are shared with the other test classes. accountTab
 * reaches the account screen. piece and text dig views out of the signed-in list's adapter items.
 * prefs reads the same shared preferences that MyUtiles.userSignin writes on a successful sign-in
 * and that sign-out empties. Toasts raised before any request are read at once with toast(), and
 * those that follow a backend answer are read through waitForToast.
 */
package com.galrodor.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.galrodor.androidclient.fragments.account.AccountFragment;
import com.galrodor.androidclient.fragments.account.CreateAccountFragment;
import com.galrodor.androidclient.fragments.account.SinginFragment;
import com.galrodor.androidclient.fragments.account.UpdatePasswordFragment;
import com.galrodor.androidclient.fragments.reorder.ReorderFragment;
import com.galrodor.androidclient.fragments.shop.ShopListFragment;
import com.galrodor.androidclient.models.LoginModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account tab, sign in, create account, update password, sign out. */
public class AccountTest extends ScreenSupport {

    /**
     * Taps the account tab and returns once an AccountFragment is the current screen;
     * AddressAndCardTest imports it statically.
     */
    static AccountFragment accountTab(BottomBarActivity activity) throws Exception {
        tapTab(activity, R.id.tab_account);
        return waitForScreen(activity, AccountFragment.class);
    }

    /** A view of the signed-in account list's header, buttons or footer. */
    static View piece(AccountFragment account, int id) {
        // The signed-in header, button rows and footer are View items of the list's adapter, so
        // each item is searched in turn and the first holding the id wins; adapter items that are
        // not Views are skipped.
        ListAdapter adapter = ((ListView) view(account, R.id.listView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof View && ((View) adapter.getItem(i)).findViewById(id) != null) {
                return ((View) adapter.getItem(i)).findViewById(id);
            }
        }
        // Failing here names the missing view at the lookup, rather than leaving a null to break a
        // later call.
        throw new AssertionError("no such view in the account list");
    }

    static String text(AccountFragment account, int id) {
        // The cast means only EditText ids may be passed; any other view type throws
        // ClassCastException.
        return ((EditText) piece(account, id)).getText().toString();
    }

    static String prefs(String key) {
        // Goes through MyUtiles with the application context, so it reads the file sign-in writes;
        // a key never stored, or removed by a null put, reads as null.
        return new MyUtiles().getFromSharedPreference(RuntimeEnvironment.getApplication(), key);
    }

    static void waitForToast(String text) throws Exception {
        // Polls rather than asserting once, because the toast only appears when the request's
        // answer arrives.
        waitUntil("the message " + text, () -> text.equals(toast()));
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsInAndOut() throws Exception {
        String email = newCustomer();
        BottomBarActivity activity = openApp("AB1 2CD");
        AccountFragment account = accountTab(activity);
        // Signed out, the account screen shows the R.id.account layout; signed in it shows
        // accountLogged instead.
        assertEquals(View.VISIBLE, view(account, R.id.account).getVisibility());

        click(account, R.id.LayoutSignin);
        SinginFragment signin = waitForScreen(activity, SinginFragment.class);
        // An empty form is refused locally, so this toast is there at once without waiting.
        click(signin, R.id.btn_login);
        assertEquals("Email can not be empty", toast());
        type(signin, R.id.edit_email, email);
        type(signin, R.id.edit_password, "wrong-one");
        click(signin, R.id.btn_login);
        // This is the text MyUtiles.userSignin shows for a 401 answer, and it stores the
        // credentials only on success, so username stays null.
        waitForToast("Wrong email or password");
        assertNull(prefs("username"));

        type(signin, R.id.edit_password, PASSWORD);
        click(signin, R.id.btn_login);
        // After a successful sign-in a new account screen is shown, so the fragment reference is
        // taken again before checking the signed-in layout.
        account = waitForScreen(activity, AccountFragment.class);
        assertEquals(View.VISIBLE, view(account, R.id.accountLogged).getVisibility());
        assertEquals("Ann Lee 0123", text(account, R.id.edit_firstname) + " " + text(account, R.id.edit_lastname)
                + " " + text(account, R.id.edit_telephone));
        assertEquals(email, prefs("username"));

        // The sign-out row is an adapter item, so it is clicked directly, and idle() runs the
        // posted work before the stored username is checked.
        piece(account, R.id.lay_signout).performClick();
        idle();
        assertNull(prefs("username"));
        assertEquals(View.VISIBLE, view(waitForScreen(activity, AccountFragment.class), R.id.account).getVisibility());
    }

    @Test
    public void createAccountChecksItsFormThenSignsInWithTheNewAccount() throws Exception {
        BottomBarActivity activity = openApp("AB1 2CD");
        click(accountTab(activity), R.id.LayoutCreateAccount);
        CreateAccountFragment form = waitForScreen(activity, CreateAccountFragment.class);
        // nanoTime makes the email new on each run, so the first create can't collide with an
        // account from an earlier run.
        String email = "new" + System.nanoTime() + "@example.com";
        type(form, R.id.edit_firstname, "Bea");
        type(form, R.id.edit_lastname, "Fox");
        // With both a bad email and mismatched passwords, only "Invalid email" shows; the mismatch
        // is reported once the email is fixed, so the checks run in field order.
        type(form, R.id.edit_email, "not an email");
        type(form, R.id.edit_telephone, "0777");
        type(form, R.id.edit_password, "secret2");
        type(form, R.id.edit_confirm_password, "secret3");
        click(form, R.id.btn_create);
        assertEquals("Invalid email", toast());
        type(form, R.id.edit_email, email);
        click(form, R.id.btn_create);
        assertEquals("Passwords do not match", toast());
        type(form, R.id.edit_confirm_password, "secret2");
        click(form, R.id.btn_create);

        // Creating the account also signs in, so the tab shows the signed-in layout with the new
        // name and the stored username.
        AccountFragment account = waitForScreen(activity, AccountFragment.class);
        assertEquals(View.VISIBLE, view(account, R.id.accountLogged).getVisibility());
        assertEquals("Bea", text(account, R.id.edit_firstname));
        assertEquals(email, prefs("username"));

        // The same email again is refused by the backend.
        piece(account, R.id.lay_signout).performClick();
        idle();
        click(waitForScreen(activity, AccountFragment.class), R.id.LayoutCreateAccount);
        form = waitForScreen(activity, CreateAccountFragment.class);
        // The fields not under test get a placeholder so the local checks pass and the request
        // reaches the backend, which refuses the repeated email.
        for (int id : new int[]{R.id.edit_firstname, R.id.edit_lastname, R.id.edit_telephone}) {
            type(form, id, "x");
        }
        type(form, R.id.edit_email, email);
        type(form, R.id.edit_password, "secret2");
        type(form, R.id.edit_confirm_password, "secret2");
        click(form, R.id.btn_create);
        waitForToast("This email is already registered");
    }

    @Test
    public void leavingTheTabWithAChangedProfileAsksAndYesSavesIt() throws Exception {
        String email = newCustomer();
        signIn(email);
        // The profile, birthday included, is set on the backend with the session id. The local
        // LoginModel is then emptied and sign-in repeated, so the app starts from what the backend
        // holds.
        String profile = "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"tel\":\"0123\",\"birthday\":\"01/02/1990\"}";
        post("customer/updateCustomer", profile, CartSingleton.Instance().getLoginModel().getSessionId());
        CartSingleton.Instance().setLoginModel(new LoginModel());
        signIn(email);
        BottomBarActivity activity = openApp("AB1 2CD");
        AccountFragment account = accountTab(activity);

        ((EditText) piece(account, R.id.edit_firstname)).setText("Annie");
        tapTab(activity, R.id.tab_list);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to change the changes?", shadowOf(ask).getMessage());
        // While the question is open, the tab change has not happened yet.
        assertTrue(current(activity) instanceof AccountFragment);
        // Closing the question without an answer stays on the account tab, which asks again.
        ask.cancel();
        idle();
        assertTrue(activity.findViewById(R.id.tab_account).isSelected());
        tapTab(activity, R.id.tab_list);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // assertNotSame shows the second leave built a new dialog rather than showing the
        // cancelled one again.
        assertNotSame(ask, again);
        assertTrue(current(activity) instanceof AccountFragment);
        // The negative answer drops the edit: the list screen opens, and back on the account tab
        // the stored "Ann" shows again.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForScreen(activity, ShopListFragment.class);
        assertEquals("Ann", text(accountTab(activity), R.id.edit_firstname));

        // accountTab has just made the account screen current, so current() returns it.
        account = (AccountFragment) current(activity);
        ((EditText) piece(account, R.id.edit_telephone)).setText("0999");
        tapTab(activity, R.id.tab_list);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(activity, ShopListFragment.class);
        waitForToast("Changes update successfully");
        // CartSingleton's tel changes only after the save and the sign-in that follows it, so it
        // is polled.
        waitUntil("the next sign-in", () -> "0999".equals(CartSingleton.Instance().getLoginModel().getUserInfo().getTel()));
        assertEquals("0999", text(accountTab(activity), R.id.edit_telephone));
        // A direct backend login confirms that the birthday set at the start survived the app's
        // save.
        assertTrue(post("customer/login", "{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}", null)
                .contains("\"birthday\":\"01/02/1990\""));
    }

    @Test
    public void updatePasswordChecksTheOldOneAndSignsInWithTheNewOne() throws Exception {
        signIn(newCustomer());
        BottomBarActivity activity = openApp("AB1 2CD");
        piece(accountTab(activity), R.id.layoutUpdatePass).performClick();
        UpdatePasswordFragment form = waitForScreen(activity, UpdatePasswordFragment.class);
        // The new passwords are compared before the old one is sent, so "Old password is wrong"
        // can only come once they match.
        type(form, R.id.edit_old_password, "not-it");
        type(form, R.id.edit_password, "newpass1");
        type(form, R.id.edit_confirm_password, "newpass2");
        click(form, R.id.btn_update);
        assertEquals("Passwords do not match", toast());
        type(form, R.id.edit_confirm_password, "newpass1");
        click(form, R.id.btn_update);
        waitForToast("Old password is wrong");

        type(form, R.id.edit_old_password, PASSWORD);
        click(form, R.id.btn_update);
        waitForScreen(activity, AccountFragment.class);
        assertEquals("Password updated", toast());
        // The stored password changes only when a sign-in with the new one succeeds, hence the
        // wait after the toast.
        waitUntil("the new password stored", () -> "newpass1".equals(prefs("password")));
    }

    @Test
    public void theNotificationSwitchShowsTheSettingAndItsRowOpensTheSettings() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are turned off through Robolectric's shadow before the tab opens, so the
        // switch must start unchecked.
        shadowOf(notifications).setNotificationsEnabled(false);
        signIn(newCustomer());
        BottomBarActivity activity = openApp("AB1 2CD");
        AccountFragment account = accountTab(activity);
        assertFalse(((Switch) piece(account, R.id.switch_notifications)).isChecked());

        piece(account, R.id.layoutNotification).performClick();
        // The row starts the system's app-notification settings for this package; the started
        // intent is checked, since no real settings screen opens.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("app_package"));
    }

    @Test
    public void signingInFromTheReorderTabLeadsBackThere() throws Exception {
        String email = newCustomer();
        BottomBarActivity activity = openApp("AB1 2CD");
        tapTab(activity, R.id.tab_reorder);
        ReorderFragment reorder = waitForScreen(activity, ReorderFragment.class);
        // Signed out, the reorder tab shows its empty layout with a sign-in button.
        assertEquals(View.VISIBLE, view(reorder, R.id.layoutEmptyReorder).getVisibility());
        click(reorder, R.id.btn_signin);
        SinginFragment signin = waitForScreen(activity, SinginFragment.class);
        type(signin, R.id.edit_email, email);
        type(signin, R.id.edit_password, PASSWORD);
        click(signin, R.id.btn_login);

        // Sign-in from here returns to the reorder screen, as userSignin documents a return to the
        // tab's root for "fromReorder"; signed in, the empty layout is hidden.
        reorder = waitForScreen(activity, ReorderFragment.class);
        assertEquals(View.INVISIBLE, view(reorder, R.id.layoutEmptyReorder).getVisibility());
    }
}
