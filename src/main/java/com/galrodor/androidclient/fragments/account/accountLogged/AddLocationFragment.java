/*
 * Shows an address form that adds a new address-book entry, or edits or deletes an existing one
 * when the fragment is opened with an "addressObj" argument. onCreateView decides the mode from
 * that argument, fills the fields in edit mode and wires the submit, delete and back buttons.
 * Submit checks the fields in a fixed order and then calls the add or the update request; delete
 * asks for confirmation first. Each request posts JSON with the session token, and on success
 * calls myUtiles.userSignin with the stored username and password and the tag "fromAddLocation".
 * The addressBook field is shared state: it selects the mode and supplies the "_id" that update
 * and delete send.
 */
package com.galrodor.androidclient.fragments.account.accountLogged;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.models.LoginModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLocationFragment extends Fragment {

    private EditText etFirstName, etLastname, etTele, etHouseNo, etCity, etPostCode, etAddress1, etAddress2;
    private TextView tvBack, tvSubmit, tvTitle, tvDelete;
    private MyUtiles myUtiles;
    private LoginModel loginModel;
    /**
     * Null means add mode. When set, it holds the entry being edited, and its id is what the
     * update and delete bodies send.
     */
    private LoginModel.UserInfoList.AddressBookList addressBook;
    /**
     * Container of the delete button. This code only makes it visible, and only in edit mode.
     */
    private LinearLayout layoutDelete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_location, container, false);
        myUtiles = new MyUtiles();

        // Taken from the shared cart singleton; in edit mode it supplies the telephone shown in
        // etTele.
        loginModel = CartSingleton.Instance().getLoginModel();
// Get location details if have
        Bundle addressObj = getArguments();
        // getArguments() returns null when the fragment was created without arguments, and the
        // cast can also fail; both exceptions are swallowed here, which leaves addressBook null
        // and the screen in add mode.
        try {
            addressBook = (LoginModel.UserInfoList.AddressBookList) addressObj.getSerializable("addressObj");

        } catch (Exception e) {
        }

        layoutDelete = (LinearLayout) view.findViewById(R.id.layoutDelete);
        tvBack = (TextView) view.findViewById(R.id.textView41);
        tvSubmit = (TextView) view.findViewById(R.id.textView64);
        tvTitle = (TextView) view.findViewById(R.id.textView65);
        tvDelete = (TextView) view.findViewById(R.id.textView66);
        etFirstName = (EditText) view.findViewById(R.id.etName);
        etLastname = (EditText) view.findViewById(R.id.etNameLast);
        etTele = (EditText) view.findViewById(R.id.etTele);
        etHouseNo = (EditText) view.findViewById(R.id.etHouseNo);
        etCity = (EditText) view.findViewById(R.id.etCity);
        etPostCode = (EditText) view.findViewById(R.id.etPostCode);
        etAddress1 = (EditText) view.findViewById(R.id.etAddress1);
        etAddress2 = (EditText) view.findViewById(R.id.etAddress2);
        // Edit mode: reveal delete, retitle the screen and prefill every field from the stored
        // entry.
        if (addressBook != null) {
            layoutDelete.setVisibility(View.VISIBLE);
            tvTitle.setText("Update Location");
            String name = addressBook.getName();

            try {
                // Splits on the first space only, so "Ann Marie Lee" gives "Ann" and "Marie Lee".
                // A one-word name such as "Ann" gives a one-element array, so index 1 throws and
                // the catch puts the whole name into the first-name field.
                String[] separatedNmae = name.split(" ", 2);
                etFirstName.setText("" + separatedNmae[0]);
                etLastname.setText("" + separatedNmae[1]);
            } catch (Exception e) {
                etFirstName.setText("" + addressBook.getName());
            }
            // The telephone comes from the user's profile, not from the address entry, and none of
            // the request bodies below reads etTele.
            etTele.setText("" + loginModel.getUserInfo().getTel());
            etHouseNo.setText("" + addressBook.getHouseNo());
            etCity.setText("" + addressBook.getCity());
            etPostCode.setText("" + addressBook.getPostcode());
            etAddress1.setText("" + addressBook.getAddress1());
            etAddress2.setText("" + addressBook.getAddress2());
        }


        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myUtiles.hideKeyboard(getActivity(), getView());


                // Input validetion
                if (etFirstName.getText().toString().isEmpty()) {
                    // Only the first empty field produces a toast, because the chain stops there.
                    // isEmpty() does not trim, so a field holding only spaces passes. The
                    // telephone is not checked.
                    Toast.makeText(getContext(), "First name can not be empty", Toast.LENGTH_SHORT).show();
                } else if (etLastname.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Last name can not be empty", Toast.LENGTH_SHORT).show();
                } else if (etHouseNo.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "House No can not be empty", Toast.LENGTH_SHORT).show();
                } else if (etCity.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "City can not be empty", Toast.LENGTH_SHORT).show();
                } else if (etPostCode.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Post code can not be empty", Toast.LENGTH_SHORT).show();
                } else if (etAddress1.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Address 1 can not be empty", Toast.LENGTH_SHORT).show();
                } else if (etAddress2.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), "Address 2 can not be empty", Toast.LENGTH_SHORT).show();
                } else {
                    // The same submit button updates when an entry was passed in and adds
                    // otherwise.
                    if (addressBook != null)
                        callApiForUpdate();
                    else
                        callApiUsingVolley();
                }
            }
        });


        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "Yes" sends the delete request; "No" does nothing except let the dialog
                // close.
                new AlertDialog.Builder(getContext())
                        .setTitle("Alert")
                        .setMessage("Do you want to delete the address?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callApiForDeleteAddress();

                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Cancel dialog
                            }
                        }).show();

            }
        });
        // The cast assumes the host activity is a BottomBarActivity; any other host would throw
        // ClassCastException here.
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BottomBarActivity) getActivity()).popFragment();
            }
        });
        return view;
    }


    /**
     * Posts a new address for the logged-in user. The body nests the address under "addressBook"
     * beside the user's own id.
     */
    private void callApiUsingVolley() {
        RequestQueue queue = MyUtiles.getRequestQueue(getContext());
        String url = "https://api.storefront.example/customer/addressAdd";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // the user has left this screen
                Log.d("address add", response);
                Toast.makeText(getContext(), "Address add successfully", Toast.LENGTH_SHORT).show();
                // After a successful change, the stored credentials and the "fromAddLocation" tag
                // are passed to userSignin. The update and delete success handlers make the same
                // call.
                myUtiles.userSignin(getContext(), myUtiles.getFromSharedPreference(getContext(), "username"),
                        myUtiles.getFromSharedPreference(getContext(), "password"), "fromAddLocation", getActivity());
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return; // the user has left this screen
                Toast.makeText(getActivity(), "error calling api", Toast.LENGTH_SHORT).show();
                Log.d("address add", "" + error.getMessage());
            }

        }) {
            @Override
            public byte[] getBody() {
                JSONObject wholeObject = new JSONObject();
                JSONObject addressObject = new JSONObject();


                try {
                    // This "_id" is the user's id from the login model, not an address id.
                    wholeObject.put("_id", CartSingleton.Instance().getLoginModel().getUserInfo().get_id().get$oid());

                    // The name is rebuilt with a single space, matching the split in onCreateView:
                    // "Ann" and "Marie Lee" become "Ann Marie Lee" again.
                    addressObject.put("name", etFirstName.getText().toString() + " " + etLastname.getText().toString());
                    addressObject.put("city", etCity.getText().toString());
                    addressObject.put("postcode", etPostCode.getText().toString());
                    addressObject.put("address1", etAddress1.getText().toString());
                    addressObject.put("address2", etAddress2.getText().toString());
                    addressObject.put("houseNo", etHouseNo.getText().toString());
                    wholeObject.put("addressBook", addressObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", CartSingleton.Instance().getLoginModel().getSessionId());
                return params;
            }
        };
        // The request runs asynchronously. Volley delivers the callbacks on the main thread, which
        // is why they check getActivity() before touching the UI.
        queue.add(strReq);
    }

    // Volley to update address book
    private void callApiForUpdate() {
        RequestQueue queue = MyUtiles.getRequestQueue(getContext());
        String url = "https://api.storefront.example/customer/editAddress";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // the user has left this screen
                Log.d("address add", response);
                Toast.makeText(getContext(), "Address Update successfully", Toast.LENGTH_SHORT).show();
                myUtiles.userSignin(getContext(), myUtiles.getFromSharedPreference(getContext(), "username"),
                        myUtiles.getFromSharedPreference(getContext(), "password"), "fromAddLocation", getActivity());
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return; // the user has left this screen
                Toast.makeText(getActivity(), "error calling api", Toast.LENGTH_SHORT).show();
                Log.d("address add", "" + error.getMessage());
            }

        }) {
            @Override
            public byte[] getBody() {

                JSONObject addressObject = new JSONObject();
                try {
                    // Unlike the add body, this one is flat and identified by the address's own
                    // id, so it depends on addressBook being non-null. The submit handler calls
                    // this method only in that case.
                    addressObject.put("_id", addressBook.get_id().get$oid());
                    addressObject.put("name", etFirstName.getText().toString() + " " + etLastname.getText().toString());
                    addressObject.put("city", etCity.getText().toString());
                    addressObject.put("postcode", etPostCode.getText().toString());
                    addressObject.put("address1", etAddress1.getText().toString());
                    addressObject.put("address2", etAddress2.getText().toString());
                    addressObject.put("houseNo", etHouseNo.getText().toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // As in the add request, JSON errors are only printed and the partial object is
                // still sent.
                return addressObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", CartSingleton.Instance().getLoginModel().getSessionId());
                return params;
            }
        };
        queue.add(strReq);
    }

    // Volley to delete address from address book
    private void callApiForDeleteAddress() {
        RequestQueue queue = MyUtiles.getRequestQueue(getContext());
        String url = "https://api.storefront.example/customer/removeAddress";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // the user has left this screen
                Log.d("address add", response);
                Toast.makeText(getContext(), "Address delete successfully", Toast.LENGTH_SHORT).show();
                myUtiles.userSignin(getContext(), myUtiles.getFromSharedPreference(getContext(), "username"),
                        myUtiles.getFromSharedPreference(getContext(), "password"), "fromAddLocation", getActivity());
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return; // the user has left this screen
                // The delete error handler shows "Network error", while the add and update
                // handlers show "error calling api"; all three log under the tag "address add".
                Toast.makeText(getActivity(), "Network error", Toast.LENGTH_SHORT).show();
                Log.d("address add", "" + error.getMessage());
            }

        }) {
            @Override
            public byte[] getBody() {
                JSONObject wholeObject = new JSONObject();
                try {
                    // The delete body carries nothing but the address id. The delete button is
                    // made visible only in edit mode, when addressBook is set.
                    wholeObject.put("_id", addressBook.get_id().get$oid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                // The token is read from the singleton when Volley builds the headers, so it is
                // whatever session the login model holds at send time.
                params.put("token", CartSingleton.Instance().getLoginModel().getSessionId());
                return params;
            }
        };
        queue.add(strReq);
    }
}  // End of class
