/*
 * Checks the old and new password fields, then posts the customer id, the old password and the new
 * password as JSON, with the session id in a "token" header. The id and the token are read from
 * the LoginModel held by CartSingleton, so a sign-in must have filled it before the request is
 * sent. On success the app signs in again with the new password; a 403 status is shown as a wrong
 * old password.
 */
package com.galrodor.androidclient.fragments.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the signed-in customer's password; the backend checks the old one. Afterwards it signs
 * in with the new one and goes back to the account tab.
 */
public class UpdatePasswordFragment extends Fragment {

    private EditText etOldPassword, etPassword, etConfirmPassword;
    private MyUtiles myUtiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_password, container, false);
        myUtiles = new MyUtiles();

        etOldPassword = (EditText) view.findViewById(R.id.edit_old_password);
        etPassword = (EditText) view.findViewById(R.id.edit_password);
        etConfirmPassword = (EditText) view.findViewById(R.id.edit_confirm_password);

        view.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myUtiles.hideKeyboard(getActivity(), getView());
                // The checks run in this order and stop at the first failure: the old password
                // must not be empty, the new one needs at least 6 characters, and the confirmation
                // must match. Nothing checks that the new password differs from the old one.
                if (etOldPassword.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Old password can not be empty", Toast.LENGTH_SHORT).show();
                } else if (etPassword.getText().toString().length() < 6) {
                    Toast.makeText(getContext(), "Password must have at least 6 characters", Toast.LENGTH_SHORT).show();
                } else if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                    Toast.makeText(getContext(), "Passwords do not match", Toast.LENGTH_SHORT).show();
                } else {
                    callApiUsingVolley();
                }
            }
        });

        view.findViewById(R.id.textView28).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BottomBarActivity) getActivity()).popFragment();
            }
        });
        return view;
    }

    private void callApiUsingVolley() {
        String url = "https://api.store.example/customer/updatePassword";
        // The new password is copied at send time, so the second sign-in uses exactly the value
        // that was submitted.
        final String newPassword = etPassword.getText().toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("updatePasswordResponse", response);
                Toast.makeText(getContext(), "Password updated", Toast.LENGTH_SHORT).show();
                // The username comes from shared preferences, not from the LoginModel's email. If
                // no "username" is stored, null is passed on to userSignin.
                myUtiles.userSignin(getContext(), myUtiles.getFromSharedPreference(getContext(), "username"),
                        newPassword, "fromAccount", getActivity());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("updatePasswordResponse", String.valueOf(error.getMessage()));
                // networkResponse is null when no HTTP answer arrived, so it is checked before the
                // status. A 403 status is read as a wrong old password; everything else shows the
                // generic message.
                if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    Toast.makeText(getContext(), "Old password is wrong", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject wholeObject = new JSONObject();
                try {
                    // This needs a LoginModel filled by sign-in. The default LoginModel in
                    // CartSingleton has a null userInfo, and the NullPointerException that results
                    // is not caught by the JSONException handler.
                    wholeObject.put("_id", CartSingleton.Instance().getLoginModel().getUserInfo().get_id().get$oid());
                    wholeObject.put("oldPassword", etOldPassword.getText().toString());
                    wholeObject.put("newPassword", newPassword);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                // The session id from the login answer is sent as the "token" header on this
                // request.
                params.put("token", CartSingleton.Instance().getLoginModel().getSessionId());
                return params;
            }
        };
        // The request goes onto the queue that MyUtiles hands out for the fragment's context.
        MyUtiles.getRequestQueue(getContext()).add(stringRequest);
    }
}
