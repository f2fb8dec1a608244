package com.galrodor.androidclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodor.androidclient.fragments.shop.ShopListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Runs the app in Robolectric, its host here, against the backend stand-in: types the post code
 * given as -DpostCode on the welcome screen, continues, and prints what the shop list shows. Not a
 * test: only `mvn -q test -Dtest=RunApp -DpostCode="AB1 2CD"` runs it.
 */
public class RunApp extends ScreenSupport {

    @Test
    public void run() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.edit_post_code)).setText(System.getProperty("postCode", ""));
        welcome.findViewById(R.id.btn_continue).performClick();
        System.out.println("Welcome: " + (toast() == null ? "continue" : toast()));
        Intent started;
        do {
            started = shadowOf(welcome).getNextStartedActivity();
            if (started == null) {
                return;
            }
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(BottomBarActivity.class.getName()));

        BottomBarActivity activity = Robolectric.buildActivity(BottomBarActivity.class, started).setup().get();
        final ShopListFragment shops = waitForScreen(activity, ShopListFragment.class);
        waitUntil("the shop list", () -> view(shops, R.id.progressBar).getVisibility() == View.GONE);
        System.out.println("Post code: " + ((TextView) view(shops, R.id.postcode_text)).getText());
        System.out.println(((TextView) view(shops, R.id.num_takeaways)).getText());
        ListView list = view(shops, R.id.listView);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            System.out.println((row instanceof TextView ? "" : "  ") + texts(row));
        }
        if (toast() != null) {
            System.out.println("Message: " + toast());
        }
    }
}
