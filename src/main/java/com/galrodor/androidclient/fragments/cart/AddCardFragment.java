/*
 * Shows a form for adding or editing a payment card with its billing address, and posts the result
 * to the store's customer API. onCreateView first checks for a saved username. Without one, it
 * asks the host activity to clear its stack. With one, it calls userSignin, reads the "tag" and
 * "cardObj" arguments and wires the form. When a card object arrives, the fields are prefilled,
 * the delete row is shown and Save calls callApiForUpdate; otherwise Save calls callApiUsingVolley
 * to add a card. Each of the three request methods sends JSON with the shared login model's
 * session id as a "token" header, and after a success calls userSignin with the tag and the
 * activity.
 */
package com.galrodor.androidclient.fragments.cart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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

public class AddCardFragment extends Fragment {

    /**
     * Read from CartSingleton when the view is created. It supplies the user id for an add and the
     * session id for the token header of every request.
     */
    private LoginModel loginModel;
    private EditText etCardNumber, etExpMonth, etHolderName, etCVV, etPostCode, etHouseNumber,
            etAddress1, etAddress2, etCity, etCounty,etExpYear;
    private TextView tvAddcard,tvDelete,tvTitle;
    private MyUtiles myUtiles;
    private ImageView ivMaster, ivVisa, ivAmex;
    /**
     * Holds one of three literal strings: "Master Card", "Visa Card" or "American Express Card".
     * It is set by tapping a brand image or copied from a card being edited. While it is null,
     * Save is refused, and the Amex value lowers the required card number length from 16 to 15.
     */
    private String cardType;
 private LinearLayout layoutBack,layoutDelete;
   /**
    * Defaults to "fromAddCard", is replaced by the "tag" argument, and is forced to "fromAccount"
    * in edit mode. It is handed to userSignin after each successful request. A bundle without a
    * "tag" key makes getString return null, which then replaces the default.
    */
   private String tag="fromAddCard";


    /**
     * The card being edited, taken from the "cardObj" argument. When it is non-null, the screen is
     * in update mode, and its id is what the update and delete requests send.
     */
    private LoginModel.UserInfoList.CardsList card;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_add_card, container, false);

     loginModel=CartSingleton.Instance().getLoginModel();
        myUtiles = new MyUtiles();

         // With no saved username, the view is returned without any listeners wired and without
         // reading the arguments.
         if(myUtiles.getFromSharedPreference(getContext(),"username")==null){

                 ((BottomBarActivity)getActivity()).clearstack();


         }else {

                 // This userSignin overload gets only the stored username and password; the calls
                 // after a successful request also pass the tag and the activity.
                 myUtiles.userSignin(getContext(), myUtiles.getFromSharedPreference(getContext(), "username"),
                         myUtiles.getFromSharedPreference(getContext(), "password"));


                 Bundle bundle=getArguments();

                 // Each read sits in its own try so that a null bundle or a value of the wrong
                 // type is ignored. In that case tag keeps its previous value and card stays null,
                 // which means add mode.
                 try{ tag=bundle.getString("tag"); }catch (Exception e){}

                 try{ card= (LoginModel.UserInfoList.CardsList) bundle.getSerializable("cardObj");}
                 catch (Exception e){}

                 // The layout ids are generic, so the field names are the only guide to which
                 // input each view is.
                 etCardNumber = (EditText) parentView.findViewById(R.id.editText3);
                 etExpMonth = (EditText) parentView.findViewById(R.id.editText4);
                 etExpYear= (EditText) parentView.findViewById(R.id.editText8);
                 etHolderName = (EditText) parentView.findViewById(R.id.editText5);
                 etCVV = (EditText) parentView.findViewById(R.id.editText7);
                 etPostCode = (EditText) parentView.findViewById(R.id.editText9);
                 etHouseNumber = (EditText) parentView.findViewById(R.id.editText10);
                 etAddress1 = (EditText) parentView.findViewById(R.id.editText11);
                 etAddress2 = (EditText) parentView.findViewById(R.id.editText12);
                 etCity = (EditText) parentView.findViewById(R.id.editText13);
                 etCounty = (EditText) parentView.findViewById(R.id.editText14);

                 ivMaster = (ImageView) parentView.findViewById(R.id.imageView10);
                 ivVisa = (ImageView) parentView.findViewById(R.id.imageView11);
                 ivAmex = (ImageView) parentView.findViewById(R.id.imageView12);

                 tvAddcard = (TextView) parentView.findViewById(R.id.textView70);
                 tvTitle=(TextView) parentView.findViewById(R.id.tvTitle);
                 tvDelete = (TextView) parentView.findViewById(R.id.textView66);
                 layoutBack = (LinearLayout) parentView.findViewById(R.id.back);
            layoutDelete=(LinearLayout)parentView.findViewById(R.id.layoutDelete);




                 // Edit mode copies the card's type into cardType, so Save passes the type check
                 // without a brand tap. The CVV field is not prefilled and must be typed again
                 // before Save is accepted.
                 if (card != null) {
                     // This overrides any "tag" argument, so every request made from edit mode
                     // reports "fromAccount".
                     tag="fromAccount";
                     cardType = card.getType();
                     layoutDelete.setVisibility(View.VISIBLE);
                     tvAddcard.setText("Update");
                     tvTitle.setText("Update Card");
                     // The empty-string concatenation turns each value into text; a null value
                     // would show as the word "null".
                     etCardNumber.setText("" + card.getCardNumber());
                     etHolderName.setText("" + card.getHolderName());
                     // The expiry is expected as month and year joined by a slash, the same form
                     // getBody builds. For example, "04/2027" splits into "04" and "2027". A value
                     // without a slash gives a single part, and part[1] then throws.
                     String[] part = card.getExpireDate().split("/");
                     etExpMonth.setText("" + part[0]);
                     etExpYear.setText("" + part[1]);
                     etPostCode.setText("" + card.getBillingAddress().getPostcode());
                     etHouseNumber.setText("" + card.getBillingAddress().getHouseNo());
                     etAddress1.setText("" + card.getBillingAddress().getAddress1());
                     etAddress2.setText("" + card.getBillingAddress().getAddress2());
                     etCity.setText("" + card.getBillingAddress().getCity());
                     etCounty.setText("" + card.getBillingAddress().getCounty());

                 }


             // The checks run in a fixed order, and only the first failure is reported with a
             // toast. The request is sent only when every check passes. Length checks are minimums
             // only: a Visa number of 15 digits fails with "Invalid card number", while an Amex
             // number of 15 passes. A month of "4" fails, "04" passes, and the year needs at least
             // 4 characters.
             tvAddcard.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {


                     if (etCardNumber.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "Card number can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (etCardNumber.getText().toString().length() < ("American Express Card".equals(cardType) ? 15 : 16)) {
                         Toast.makeText(getContext(), "Invalid card number", Toast.LENGTH_SHORT).show();
                     } else if (etExpMonth.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "Exp. date can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (etExpMonth.getText().toString().length() < 2) {
                         Toast.makeText(getContext(), "Invalid month", Toast.LENGTH_SHORT).show();
                     } else if (etExpYear.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "Exp. date can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (etExpYear.getText().toString().length() < 4) {
                         Toast.makeText(getContext(), "Invalid year", Toast.LENGTH_SHORT).show();
                     } else if (etHolderName.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "Holder name can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (etCVV.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "CVV can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (etCVV.getText().toString().length() < 3) {
                         Toast.makeText(getContext(), "Invalid CVV", Toast.LENGTH_SHORT).show();
                     } else if (etPostCode.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "Post code can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (cardType == null) {
                         Toast.makeText(getContext(), "Please select your card type", Toast.LENGTH_SHORT).show();
                     } else if (etHouseNumber.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "Hose number can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (etAddress1.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "Address 1 can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (etAddress2.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "Address 2 can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (etCity.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "City can not be empty", Toast.LENGTH_SHORT).show();
                     } else if (etCounty.getText().toString().isEmpty()) {
                         Toast.makeText(getContext(), "County can not be empty", Toast.LENGTH_SHORT).show();
                     } else {
                         // The same card field that switched on edit mode in onCreateView decides
                         // here between update and add.
                         if (card != null) {

                             callApiForUpdate();

                         } else {

                             callApiUsingVolley();

                         }
                     }

                 }
             });

             // Delete asks for confirmation first. Only "Yes" sends the removal request; the row
             // holding this button is made visible only in edit mode.
             tvDelete.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {


                     new AlertDialog.Builder(getContext())
                             .setTitle("Alert")
                             .setMessage("Do you want to delete the card?")

                             // Specifying a listener allows you to take an action before dismissing the dialog.
                             // The dialog is automatically dismissed when a dialog button is clicked.
                             .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     callApiForDelete();
                                 }
                             })

                             .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                 // The "No" handler is empty because the dialog closes itself when
                                 // either button is clicked.
                                 public void onClick(DialogInterface dialog, int which) {

                                 }
                             })
                             .show();


                 }
             });

                 // Each brand image sets cardType and redraws all three images, so only the chosen
                 // brand shows its active drawable. The strings stored here must match the
                 // literals compared in validation and sent as "type".
                 ivMaster.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         cardType = ("Master Card");
                         ivMaster.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mastercard));
                         ivVisa.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.visa_inactive));
                         ivAmex.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.amex_inactive));
                     }
                 });
                 ivVisa.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         cardType = ("Visa Card");
                         ivMaster.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mastercard_inactive));
                         ivVisa.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.visa));
                         ivAmex.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.amex_inactive));
                     }
                 });
                 ivAmex.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         cardType = ("American Express Card");
                         ivMaster.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mastercard_inactive));
                         ivVisa.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.visa_inactive));
                         ivAmex.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.amex));
                     }
                 });


                 // Back leaves the screen without saving; any typed values are discarded.
                 layoutBack.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         ((BottomBarActivity) getActivity()).popFragment();
                     }
                 });
         }


        // The view is returned in both branches, including the signed-out case where nothing was
        // wired.
        return parentView;
    }




    /**
     * Adds a new card by POSTing to creditCardAdd. Volley calls getBody and getHeaders when it
     * sends the request, so the form fields and the session id are read at that moment rather than
     * when this method runs.
     */
    private void callApiUsingVolley() {

        // MyUtiles supplies the request queue, which is built from this fragment's context.
        RequestQueue queue = MyUtiles.getRequestQueue(getContext());

        String url = "https://api.store.example/customer/creditCardAdd";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Responses can arrive after the fragment is detached. At that point getContext
                // and getActivity return null, so the handler stops before using them.
                if (getActivity() == null) return; // the user has left this screen
                Log.d("cardAddResponse",response);

                Toast.makeText(getContext(),"Card add successfully",Toast.LENGTH_SHORT).show();

                // After a successful add, this calls userSignin with the stored credentials plus
                // the tag and the activity.
                myUtiles.userSignin(getContext(),myUtiles.getFromSharedPreference(getContext(),"username"),
                        myUtiles.getFromSharedPreference(getContext(),"password"),tag,getActivity());

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The same detached-fragment guard applies to errors. The error message is logged
                // with String.valueOf, so a null message becomes the text "null" instead of
                // failing.
                if (getActivity() == null) return; // the user has left this screen
                Toast.makeText(getActivity(),"error calling api",Toast.LENGTH_SHORT).show();
                Log.d("cardAddResponse", String.valueOf(error.getMessage()) );

            }
        }){

            // The body is a JSON object holding the user's id, card number, expiry, holder name,
            // type, CVV and a nested billingAddress. A typical shape is {"_id":...,
            // "cardNumber":"4111...", "expireDate":"04/2027", ...,
            // "billingAddress":{"postcode":...}}.
            @Override
            public byte[] getBody() {

                JSONObject wholeObject=new JSONObject();

                JSONObject addressObject=new JSONObject();

                try {


                    // For an add, "_id" is the signed-in user's object id, taken from the login
                    // model.
                    wholeObject.put("_id",loginModel.getUserInfo().get_id().get$oid());

                    wholeObject.put("cardNumber", etCardNumber.getText().toString());

                    // The month and year are joined with a slash: "04" and "2027" become
                    // "04/2027", the form that onCreateView splits when editing.
                    String expDate = etExpMonth.getText().toString() +"/"+ etExpYear.getText().toString();

                    wholeObject.put("expireDate",expDate );



                    wholeObject.put("holderName", etHolderName.getText().toString());

                    // The card type is sent as the literal brand string chosen on screen.
                    wholeObject.put("type",cardType);

                    wholeObject.put("cvv",etCVV.getText().toString());





                    addressObject.put("postcode", etPostCode.getText().toString());


                    addressObject.put("houseNo", etHouseNumber.getText().toString());

                    addressObject.put("address1",etAddress1.getText().toString());

                    addressObject.put("address2",etAddress2.getText().toString());

                    addressObject.put("city",etCity.getText().toString());

                    addressObject.put("county",etCounty.getText().toString());

                    // The address object is nested under "billingAddress" after all its keys are
                    // set.
                    wholeObject.put("billingAddress",addressObject);


                } catch (JSONException e) {
                    // If a put throws, the stack trace is printed and the body still sends
                    // whatever keys were added before the failure.
                    e.printStackTrace();
                }

                // The JSON text is encoded with the platform default charset.
                return wholeObject.toString().getBytes();

            }

            // Every request carries a JSON content type and the session id from the login model as
            // a "token" header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token",loginModel.getSessionId());
                return params;
            }


        };
        queue.add(stringRequest);

    }







    /**
     * Updates the card being edited by POSTing to updateCreditCard. The body has the same shape as
     * the add body, but "_id" holds the card's id instead of the user's. It is reached only from
     * Save when card is non-null.
     */
    private void callApiForUpdate() {

        RequestQueue queue = MyUtiles.getRequestQueue(getContext());

        String url = "https://api.store.example/customer/updateCreditCard";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // the user has left this screen
                Log.d("cardAddResponse",response);

                Toast.makeText(getContext(),"Card update successfully",Toast.LENGTH_SHORT).show();

                // On success, this calls userSignin exactly as the add path does, with the tag
                // forced to "fromAccount" in edit mode.
                myUtiles.userSignin(getContext(),myUtiles.getFromSharedPreference(getContext(),"username"),
                        myUtiles.getFromSharedPreference(getContext(),"password"),tag,getActivity());

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return; // the user has left this screen
                Toast.makeText(getActivity(),"Network error",Toast.LENGTH_SHORT).show();
                Log.d("cardAddResponse", String.valueOf(error.getMessage()) );

            }
        }){

            @Override
            public byte[] getBody() {

                JSONObject wholeObject=new JSONObject();

                JSONObject addressObject=new JSONObject();

                try {

                    // The card's own object id identifies the record to update.
                    wholeObject.put("_id",card.get_id().get$oid());

                    wholeObject.put("cardNumber", etCardNumber.getText().toString());

                    // The expiry is rebuilt from the two fields, so edits to either the month or
                    // the year are sent.
                    String expDate = etExpMonth.getText().toString() +"/"+ etExpYear.getText().toString();

                    wholeObject.put("expireDate",expDate );



                    wholeObject.put("holderName", etHolderName.getText().toString());

                    wholeObject.put("type",cardType);

                    wholeObject.put("cvv",etCVV.getText().toString());



                    addressObject.put("postcode", etPostCode.getText().toString());


                    addressObject.put("houseNo", etHouseNumber.getText().toString());

                    addressObject.put("address1",etAddress1.getText().toString());

                    addressObject.put("address2",etAddress2.getText().toString());

                    addressObject.put("city",etCity.getText().toString());

                    addressObject.put("county",etCounty.getText().toString());

                    wholeObject.put("billingAddress",addressObject);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The body is encoded the same way as in the add request.
                return wholeObject.toString().getBytes();

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token",loginModel.getSessionId());
                return params;
            }


        };
        queue.add(stringRequest);

    }



    /**
     * Removes the edited card by POSTing to removeCreditCard with a body holding only the card id.
     * It is triggered only from the confirmation dialog.
     */
    private void callApiForDelete() {

        RequestQueue queue = MyUtiles.getRequestQueue(getContext());

        String url = "https://api.store.example/customer/removeCreditCard";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // the user has left this screen
                Log.d("cardAddResponse",response);

                Toast.makeText(getContext(),"Card delete successfully",Toast.LENGTH_SHORT).show();

                // On success, this calls userSignin with the stored credentials plus the tag and
                // the activity, like the other two requests.
                myUtiles.userSignin(getContext(),myUtiles.getFromSharedPreference(getContext(),"username"),
                        myUtiles.getFromSharedPreference(getContext(),"password"),tag,getActivity());

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return; // the user has left this screen
                Toast.makeText(getActivity(),"Network error",Toast.LENGTH_SHORT).show();
                Log.d("cardAddResponse", String.valueOf(error.getMessage()) );

            }
        }){

            @Override
            public byte[] getBody() {

                JSONObject wholeObject=new JSONObject();


                try {

                    // The key here is "cardId", not the "_id" used by the add and update bodies.
                    wholeObject.put("cardId",card.get_id().get$oid());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return wholeObject.toString().getBytes();

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token",loginModel.getSessionId());
                return params;
            }


        };
        // Like the other two requests, this is only queued; the result arrives later through the
        // listeners above.
        queue.add(stringRequest);

    }


}
