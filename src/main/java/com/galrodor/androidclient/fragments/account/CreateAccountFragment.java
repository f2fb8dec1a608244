/*
 * Collects a new customer's details, checks them on the device, and posts them as JSON to the
 * register endpoint through the Volley queue that MyUtiles hands out. On success it passes the
 * same email and password, together with the tag and the host activity, to MyUtiles.userSignin, so
 * where the user lands after registering depends on the tag. Any failure only shows a toast. The
 * back link casts the host to BottomBarActivity to pop the fragment, so the fragment must be
 * hosted there.
 */
package com.galrodor.androidclient.fragments.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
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
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account and signs in with it; the "tag" argument names the screen to go back to.
 */
public class CreateAccountFragment extends Fragment {

    private EditText etFirstName, etLastName, etEmail, etTelephone, etPassword, etConfirmPassword;
    /**
     * This default survives only when getArguments() returns null: the read below then throws
     * NullPointerException, and the empty catch swallows it.
     */
    private String tag = "fromAccount";
    private MyUtiles myUtiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);
        myUtiles = new MyUtiles();
        try {
            // A bundle that lacks a "tag" key makes getString return null, and that null replaces
            // the default.
            tag = getArguments().getString("tag");
        } catch (Exception e) {
        }

        etFirstName = (EditText) view.findViewById(R.id.edit_firstname);
        etLastName = (EditText) view.findViewById(R.id.edit_lastname);
        etEmail = (EditText) view.findViewById(R.id.edit_email);
        etTelephone = (EditText) view.findViewById(R.id.edit_telephone);
        etPassword = (EditText) view.findViewById(R.id.edit_password);
        etConfirmPassword = (EditText) view.findViewById(R.id.edit_confirm_password);

        view.findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden on every tap, whether or not the checks below pass.
                myUtiles.hideKeyboard(getActivity(), getView());
                // Input validation
                if (etFirstName.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "First name can not be empty", Toast.LENGTH_SHORT).show();
                } else if (etLastName.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Last name can not be empty", Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString().trim()).matches()) {
                    Toast.makeText(getContext(), "Invalid email", Toast.LENGTH_SHORT).show();
                } else if (etTelephone.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Telephone can not be empty", Toast.LENGTH_SHORT).show();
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

    /**
     * Builds the POST and queues it. The request body is produced later, in getBody, when Volley
     * asks for it.
     */
    private void callApiUsingVolley() {
        String url = "https://api.store.example/customer/register";
        // Email and password are copied now, at send time, so the success listener signs in with
        // exactly what was registered. Names and telephone are read from the fields only when
        // getBody runs.
        final String email = etEmail.getText().toString().trim();
        final String password = etPassword.getText().toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("registerResponse", response);
                Toast.makeText(getContext(), "Account created", Toast.LENGTH_SHORT).show();
                // After registering, the normal sign-in path is reused, and the tag and activity
                // decide where the user goes next.
                myUtiles.userSignin(getContext(), email, password, tag, getActivity());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("registerResponse", String.valueOf(error.getMessage()));
                // networkResponse is null when no HTTP answer came back, such as on a timeout or
                // with no connection, so it is checked first. A 409 status is taken to mean the
                // email is already registered; every other failure shows the generic message.
                if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                    Toast.makeText(getContext(), "This email is already registered", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                // The keys firstName, lastName, email, tel and password are the names the register
                // endpoint receives. A JSONException is only printed, and whatever object was
                // built is still sent.
                JSONObject wholeObject = new JSONObject();
                try {
                    wholeObject.put("firstName", etFirstName.getText().toString());
                    wholeObject.put("lastName", etLastName.getText().toString());
                    wholeObject.put("email", email);
                    wholeObject.put("tel", etTelephone.getText().toString());
                    wholeObject.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // getBody returns raw JSON bytes, so the content type is set here. No token header
                // is added because the customer has no session yet.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // The queue is fetched through a static MyUtiles call with the fragment's context.
        MyUtiles.getRequestQueue(getContext()).add(stringRequest);
    }
}
