package com.galrodor.androidclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * What the screen tests share: the backend stand-in in its own JVM, pumping the main looper until
 * an answer has arrived, and finding and using views the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenSupport {

    public static final String PASSWORD = "secret1";

    /** Starts the stand-in once for this JVM; it ends when this JVM does. */
    @BeforeClass
    public static void startBackend() throws Exception {
        if (backendListening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        new File("target").mkdirs();
        new ProcessBuilder(java, "-cp", System.getProperty("stub.classes"), "com.galrodor.backend.BackendServer", "443",
                System.getProperty("stub.keystore"), System.getProperty("stub.keystore.password"),
                System.getProperty("stub.seed"), "3600", "--until-stdin-closes")
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        long deadline = System.currentTimeMillis() + 30_000;
        while (!backendListening()) {
            assertTrue("the backend stand-in did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    private static boolean backendListening() {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Every test starts with an empty basket and nobody signed in. */
    @Before
    public void forgetSharedState() throws Exception {
        Field instance = CartSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs what is due on the main looper until the condition holds, for 20 seconds at most. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the answers on their way time to arrive, then runs the main looper that hands them over. */
    public static void letAnswersArrive() throws Exception {
        Thread.sleep(500);
        idle();
    }

    /** Goes back as the back key does, before an answer on its way has arrived, then lets it arrive. */
    public static void leaveBeforeTheAnswer(BottomBarActivity activity) throws Exception {
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        letAnswersArrive();
    }

    /** BottomBarActivity as WelcomeActivity starts it for a post code. */
    public static BottomBarActivity openApp(String postCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BottomBarActivity.class);
        intent.putExtra("postCode", postCode);
        BottomBarActivity activity = Robolectric.buildActivity(BottomBarActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static Fragment current(BottomBarActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForScreen(final BottomBarActivity activity, final Class<T> screen) throws Exception {
        waitUntil(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(current(activity)) && current(activity).getView() != null;
            }
        });
        return (T) current(activity);
    }

    public static void tapTab(BottomBarActivity activity, int tabId) {
        activity.findViewById(tabId).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Fragment fragment, int id) {
        return (T) fragment.getView().findViewById(id);
    }

    public static void click(Fragment fragment, int id) {
        view(fragment, id).performClick();
        idle();
    }

    public static void type(Fragment fragment, int id, String text) {
        ((EditText) view(fragment, id)).setText(text);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first view of that type under root, depth first. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What a row or screen part shows: its visible texts, and ratings, joined by " | ". */
    public static String texts(View view) {
        StringBuilder line = new StringBuilder();
        describe(view, line);
        return line.toString();
    }

    private static void describe(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = null;
        if (view instanceof RatingBar) {
            text = "rating " + ((RatingBar) view).getRating();
        } else if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
            text = ((TextView) view).getText().toString();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), line);
            }
        }
        if (text != null) {
            line.append(line.length() == 0 ? "" : " | ").append(text);
        }
    }

    /** The view that a list shows at that position, laid out as on the screen. */
    public static View row(ListView list, int position) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Registers a new customer with the stand-in and returns the email. */
    public static String newCustomer() throws Exception {
        String email = "c" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        post("customer/register", "{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD
                + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"tel\":\"0123\"}", null);
        return email;
    }

    /** Signs in as the app does, and waits until CartSingleton holds the session. */
    public static void signIn(String email) throws Exception {
        new MyUtiles().userSignin(RuntimeEnvironment.getApplication(), email, PASSWORD);
        waitUntil("sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CartSingleton.Instance().getLoginModel().getSessionId() != null;
            }
        });
    }

    /** A POST to the stand-in straight from the test, for what a test needs beforehand. */
    public static String post(String path, String json, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.store.example/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
