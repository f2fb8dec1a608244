/*
 * Tests the address and card forms reached from the signed-in account tab. Each test signs a new
 * customer in, opens a form from a row of the account list, and checks the form's local validation
 * toasts. It then waits for the backend's answer toast, and for the list or CartSingleton's
 * LoginModel to show the change. The list is read through accountRows, built on
 * CatalogueTest.rows, and AccountTest's accountTab, piece and waitForToast are reused.
 */
package com.galrodor.androidclient;

import static com.galrodor.androidclient.AccountTest.accountTab;
import static com.galrodor.androidclient.AccountTest.piece;
import static com.galrodor.androidclient.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.galrodor.androidclient.fragments.account.AccountFragment;
import com.galrodor.androidclient.fragments.account.accountLogged.AddLocationFragment;
import com.galrodor.androidclient.fragments.cart.AddCardFragment;
import com.galrodor.androidclient.singleton.CartSingleton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Addresses and cards added, edited and deleted from the account tab. */
public class AddressAndCardTest extends ScreenSupport {

    /** The account list's rows: profile header, addresses, add address, cards, add card, footer. */
    static String accountRows(AccountFragment account) {
        // Drops the fixed "Profile | Addresses, " header and everything from ", + Add card, " to
        // the end. For example "[Profile | Addresses, + Add address, 1111, + Add card, …]" gives
        // "[+ Add address, 1111]". Without a row after "+ Add card", nothing is cut.
        return CatalogueTest.rows(account).replace("Profile | Addresses, ", "").replaceAll(", \\+ Add card, .*]$", "]");
    }

    static void tapAccountRow(AccountFragment account, int position) {
        ListView list = view(account, R.id.listView);
        // Clicking through the ListView runs its item click listener with position and id both set
        // to the position; idle() then lets the screen change run.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** Fills the whole address form. */
    static void fillAddress(AddLocationFragment form) {
        // Values and field ids are paired by index, so both arrays must keep the same length and
        // order.
        String[] values = {"Ann", "Lee", "0123", "12", "Aberdeen", "AB1 1AA", "High Street", "Flat 2"};
        int[] fields = {R.id.etName, R.id.etNameLast, R.id.etTele, R.id.etHouseNo, R.id.etCity, R.id.etPostCode,
                R.id.etAddress1, R.id.etAddress2};
        for (int i = 0; i < fields.length; i++) {
            type(form, fields[i], values[i]);
        }
    }

    @Test
    public void anAddressIsCheckedAddedEditedAndDeleted() throws Exception {
        signIn(newCustomer());
        BottomBarActivity activity = openApp("AB1 2CD");
        piece(accountTab(activity), R.id.LayoutAddLocation).performClick();
        idle();
        AddLocationFragment form = waitForScreen(activity, AddLocationFragment.class);
        // textView64 is the form's save control; with every field empty, the first field, first
        // name, is reported.
        click(form, R.id.textView64);
        assertEquals("First name can not be empty", toast());
        fillAddress(form);
        // Clearing only the last field shows that Address 2 is checked as well.
        type(form, R.id.etAddress2, "");
        click(form, R.id.textView64);
        assertEquals("Address 2 can not be empty", toast());
        type(form, R.id.etAddress2, "Flat 2");
        click(form, R.id.textView64);
        waitForToast("Address add successfully");
        AccountFragment account = waitForScreen(activity, AccountFragment.class);
        // The saved address shows by its postcode at position 1, after the header row that
        // accountRows drops.
        assertEquals("[AB1 1AA, + Add address]", accountRows(account));

        // Tapping the address row reopens the same form in update mode, filled from the stored
        // address.
        tapAccountRow(account, 1);
        form = waitForScreen(activity, AddLocationFragment.class);
        assertEquals("Update Location", texts(view(form, R.id.textView65)));
        assertEquals("Lee", ((EditText) view(form, R.id.etNameLast)).getText().toString());
        type(form, R.id.etPostCode, "AB2 2BB");
        click(form, R.id.textView64);
        waitForToast("Address Update successfully");
        account = waitForScreen(activity, AccountFragment.class);
        // The postcode is read from CartSingleton's LoginModel, which changes only after the
        // backend answers, so it is polled.
        waitUntil("the edited address", () -> "AB2 2BB".equals(CartSingleton.Instance().getLoginModel().getUserInfo()
                .getAddressBook().get(0).getPostcode()));

        tapAccountRow(account, 1);
        // textView66 asks for confirmation, and only the positive button deletes.
        click(waitForScreen(activity, AddLocationFragment.class), R.id.textView66);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Address delete successfully");
        waitUntil("no address", () -> CartSingleton.Instance().getLoginModel().getUserInfo().getAddressBook().isEmpty());
        assertEquals("[+ Add address]", accountRows(waitForScreen(activity, AccountFragment.class)));
    }

    /** Fills the card form with a whole Visa card. */
    static void fillCard(AddCardFragment form, String number) {
        // Eleven values are paired by index with eleven field ids, and imageView11 is clicked
        // after them, so every caller fills the same complete card.
        String[] values = {number, "09", "2030", "Ann Lee", "123", "AB1 1AA", "12", "High Street", "Flat 2",
                "Aberdeen", "Aberdeenshire"};
        int[] fields = {R.id.editText3, R.id.editText4, R.id.editText8, R.id.editText5, R.id.editText7, R.id.editText9,
                R.id.editText10, R.id.editText11, R.id.editText12, R.id.editText13, R.id.editText14};
        for (int i = 0; i < fields.length; i++) {
            type(form, fields[i], values[i]);
        }
        click(form, R.id.imageView11);
    }

    @Test
    public void aCardIsCheckedAddedEditedAndDeleted() throws Exception {
        signIn(newCustomer());
        BottomBarActivity activity = openApp("AB1 2CD");
        piece(accountTab(activity), R.id.LayoutAddCard).performClick();
        idle();
        AddCardFragment form = waitForScreen(activity, AddCardFragment.class);
        // A four-digit number is refused before any request is made.
        type(form, R.id.editText3, "4111");
        click(form, R.id.textView70);
        assertEquals("Invalid card number", toast());
        fillCard(form, "4111111111111111");
        // A two-digit CVV is refused; three digits then let the card save.
        type(form, R.id.editText7, "12");
        click(form, R.id.textView70);
        assertEquals("Invalid CVV", toast());
        type(form, R.id.editText7, "123");
        click(form, R.id.textView70);
        waitForToast("Card add successfully");
        AccountFragment account = waitForScreen(activity, AccountFragment.class);
        // Cards are listed after "+ Add address" by their last four digits, so 4111111111111111
        // shows as 1111; the current screen is read again on every poll.
        waitUntil("the new card", () -> accountRows((AccountFragment) current(activity)).equals("[+ Add address, 1111]"));

        // With no address, position 1 is "+ Add address" and position 2 is the card.
        tapAccountRow(account, 2);
        form = waitForScreen(activity, AddCardFragment.class);
        assertEquals("Update Card", texts(view(form, R.id.tvTitle)));
        assertEquals("2030", ((EditText) view(form, R.id.editText8)).getText().toString());
        // The 15-digit number and four-digit CVV are refused at first. Once imageView12 is clicked
        // they pass, and the saved card's type is then American Express Card.
        type(form, R.id.editText3, "378282246310005");
        type(form, R.id.editText7, "4567");
        click(form, R.id.textView70);
        assertEquals("Invalid card number", toast());
        click(form, R.id.imageView12);
        click(form, R.id.textView70);
        waitForToast("Card update successfully");
        waitForScreen(activity, AccountFragment.class);
        waitUntil("the edited card", () -> accountRows((AccountFragment) current(activity)).equals("[+ Add address, 0005]"));
        assertEquals("American Express Card", CartSingleton.Instance().getLoginModel().getUserInfo().getCards().get(0).getType());

        tapAccountRow((AccountFragment) current(activity), 2);
        click(waitForScreen(activity, AddCardFragment.class), R.id.textView66);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Card delete successfully");
        waitForScreen(activity, AccountFragment.class);
        waitUntil("no card", () -> accountRows((AccountFragment) current(activity)).equals("[+ Add address]"));
    }

    /**
     * Pressing save and leaving before the backend answers must still end on the account tab,
     * first from the address form and then from the card form.
     */
    @Test
    public void leavingAFormBeforeItsAnswerStaysOnTheAccountTab() throws Exception {
        signIn(newCustomer());
        BottomBarActivity activity = openApp("AB1 2CD");
        piece(accountTab(activity), R.id.LayoutAddLocation).performClick();
        idle();
        AddLocationFragment address = waitForScreen(activity, AddLocationFragment.class);
        fillAddress(address);
        view(address, R.id.textView64).performClick();
        leaveBeforeTheAnswer(activity);

        piece(waitForScreen(activity, AccountFragment.class), R.id.LayoutAddCard).performClick();
        idle();
        AddCardFragment card = waitForScreen(activity, AddCardFragment.class);
        fillCard(card, "4111111111111111");
        view(card, R.id.textView70).performClick();
        leaveBeforeTheAnswer(activity);
        waitForScreen(activity, AccountFragment.class);
    }
}
