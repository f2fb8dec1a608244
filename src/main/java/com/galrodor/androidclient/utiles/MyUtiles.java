package com.galrodor.androidclient.utiles;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.models.LoginModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUtiles {

    private static final String PREFERENCES = "androidclient";
    private static RequestQueue requestQueue;

    /**
     * The app's one request queue, made on first use from the application context, so that every
     * request shares its dispatcher threads.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public void hideKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public String getFromSharedPreference(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * A null value removes the key, so the next get returns null (sign out relies on it).
     */
    public void putIntoSharedPreference(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Signs in again with the stored username and password, so CartSingleton's LoginModel shows
     * what the backend holds now.
     */
    public void userSignin(Context context, String username, String password) {
        userSignin(context, username, password, null, null);
    }

    /**
     * Signs in, keeps the LoginModel in CartSingleton and the username and password in the shared
     * preferences, then takes the user back to the screen the tag names: "fromAddCard" to the
     * confirm screen that opened the card form, every other tag ("fromAccount", "fromCart",
     * "fromReorder", "fromAddLocation") to the root of the tab it was called from.
     */
    public void userSignin(final Context context, final String username, final String password,
                           final String tag, final Activity activity) {
        String url = "https://api.store.example/customer/login";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("signinResponse", response);
                CartSingleton.Instance().setLoginModel(new Gson().fromJson(response, LoginModel.class));
                putIntoSharedPreference(context, "username", username);
                putIntoSharedPreference(context, "password", password);
                if (activity instanceof BottomBarActivity) {
                    if ("fromAddCard".equals(tag)) {
                        ((BottomBarActivity) activity).popFragment();
                    } else {
                        ((BottomBarActivity) activity).clearstack();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("signinResponse", String.valueOf(error.getMessage()));
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    Toast.makeText(context, "Wrong email or password", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject wholeObject = new JSONObject();
                try {
                    wholeObject.put("email", username);
                    wholeObject.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        getRequestQueue(context).add(stringRequest);
    }
}
