/*
 * Drives a checkout screen where a signed-in user picks a delivery address and a saved card from
 * one shared wheel picker, then submits either the current cart or a previous order being placed
 * again. The "tag" argument chooses the path: "fromReorder" reads the old order from the
 * singleton's cListModel, and anything else reads the cart list and the running total. Confirming
 * asks for a CVV, then sends a placeOrder request whose reply holds an orderId. Only when that
 * succeeds is confirmOrder sent, carrying the orderId, the chosen card number and the CVV.
 * Selections travel through shared state: the Done handler stores the card number in a field and
 * the address in CartSingleton, and the request bodies read both when they are built.
 */
package com.galrodor.androidclient.fragments.cart;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.WheelPicker;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.models.CListModel;
import com.galrodor.androidclient.models.CartModel;
import com.galrodor.androidclient.models.LoginModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderFragment extends Fragment {
    private Button btnConfirmOrder, btnAddCard, btnDone;
    private LinearLayout btnBack, layoutTransperant;
    private WheelPicker wheelPicker;
    /**
     * Both lists are rebuilt each time their picker opens, in the same order as the user's address
     * book or cards, so the wheel's current position indexes the matching model entry directly.
     */
    private List<String> listPostCode, listCards;
    private LoginModel loginModel;
    private TextView tvSpinAddress, tvSpinPayment, tvAddNote, tvTotalPrice;
    private MyUtiles myUtiles;
    private RelativeLayout layoutPickerView;
    private List<CartModel> cartModelList;
    /**
     * tag starts as "" so the equals checks work when no arguments arrive. cardNumber is set by
     * the Done handler and cvv by the CVV dialog, and both are read later when the confirm request
     * body is built.
     */
    private String tag="", cardNumber, cvv;
    /**
     * Filled only on the reorder path; cartModelList is filled only on the other path, so each
     * request builder reads just the model its path loaded.
     */
    private CListModel cListModel;

    public ConfirmOrderFragment() {
        // Required empty public constructor

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_confirm_order, container, false);
        myUtiles = new MyUtiles();
        Bundle bundle = getArguments();
        // With no arguments, getArguments returns null and the resulting exception is swallowed,
        // leaving tag as "", which selects the cart path.
        try {
            tag = bundle.getString("tag");

        }catch (Exception e){

        }

        // Without a stored username the stack is cleared and none of the views below are wired up,
        // so the screen's controls do nothing.
        if (myUtiles.getFromSharedPreference(getContext(), "username") == null) {
            ((BottomBarActivity) getActivity()).clearstack();

        } else {
            // Calls userSignin with the stored username and password, then reads the LoginModel
            // from the singleton. Its user info supplies the addresses, cards and customer
            // details, and its session id becomes the token header of every request here.
            myUtiles.userSignin(getContext(), myUtiles.getFromSharedPreference(getContext(), "username"),
                    myUtiles.getFromSharedPreference(getContext(), "password"));
            loginModel = CartSingleton.Instance().getLoginModel();
            // The reorder path loads the old order, while the cart path loads the current cart
            // lines; the other model stays null.
            if (tag.equals("fromReorder")) {
                cListModel = CartSingleton.Instance().getcListModel();

            } else {
                cartModelList = CartSingleton.Instance().getCartModelList();

            }
            btnConfirmOrder = rootView.findViewById(R.id.btn_confirm_order);
            btnAddCard = rootView.findViewById(R.id.button5);
            btnDone = rootView.findViewById(R.id.button6);

            btnBack = rootView.findViewById(R.id.back);
            layoutTransperant = rootView.findViewById(R.id.linearLayout3);
            layoutPickerView = rootView.findViewById(R.id.layoutPickerView);
            tvAddNote = rootView.findViewById(R.id.tvAddNote);
            tvSpinAddress = rootView.findViewById(R.id.spin_address);
            tvSpinPayment = rootView.findViewById(R.id.spin_payment_method);
            tvTotalPrice = rootView.findViewById(R.id.txt_total);
            wheelPicker = (WheelPicker) rootView.findViewById(R.id.wheelPicker);
            //fill total price
            if (tag.equals("fromReorder")) {
                // Formats to two decimals, so an amount of 12.5 shows as "£ 12.50". The reorder
                // path shows the old order's amount, and the cart path shows the singleton's
                // running total.
                tvTotalPrice.setText("£ " + String.format("%.2f", (cListModel.getAmount())));


            } else {
                tvTotalPrice.setText("£ " + String.format("%.2f", (CartSingleton.Instance().getTotalPrice())));

            }
            // The text of btnAddCard doubles as the picker's mode flag. It reads "Add card" while
            // card numbers are shown and "Cancel" while postcodes are shown, so this button either
            // opens the add-card screen or just hides the picker.
            btnAddCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (btnAddCard.getText().toString().equals("Add card")) {
                        ((BottomBarActivity) getActivity()).pushFragment(new AddCardFragment());

                    } else if (btnAddCard.getText().toString().equals("Cancel")) {
                        layoutPickerView.setVisibility(View.INVISIBLE);

                    }
                }
            });
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Done reads the same flag. In card mode, the placeholder entry means there is
                    // nothing to pick, so nothing happens. Otherwise the wheel position selects
                    // both the stored full card number and the displayed last four digits, and an
                    // exception part-way is swallowed, leaving the picker open.
                    if (btnAddCard.getText().toString().equals("Add card")) {
                        if (!listCards.contains("Please add a card")) {
                            try {
                                cardNumber = loginModel.getUserInfo().getCards().get(wheelPicker.getCurrentItemPosition()).getCardNumber();
                                tvSpinPayment.setText(listCards.get(wheelPicker.getCurrentItemPosition()));
                                layoutPickerView.setVisibility(View.INVISIBLE);

                            } catch (Exception e) {

                            }
                        }
                    } else if (btnAddCard.getText().toString().equals("Cancel") && !listPostCode.isEmpty()) {
                        //save it in model
                        CartSingleton.Instance().setAddressBook(loginModel.getUserInfo().getAddressBook().get(wheelPicker.getCurrentItemPosition()));
                        // The postcode label only changes what is shown. The order bodies take
                        // every delivery field from the address just stored in CartSingleton,
                        // which is why both are set from the same wheel position.
                        tvSpinAddress.setText(listPostCode.get(wheelPicker.getCurrentItemPosition()));
                        layoutPickerView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            tvSpinAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Postcodes are listed in address-book order. An empty address book gives an
                    // empty wheel, and Done then does nothing because of its isEmpty check.
                    listPostCode = new ArrayList<>();
                    for (int i = 0; i < loginModel.getUserInfo().getAddressBook().size(); i++) {
                        listPostCode.add(loginModel.getUserInfo().getAddressBook().get(i).getPostcode());
                    }
                    wheelPicker.setData(listPostCode);
                    btnAddCard.setText("Cancel");
                    layoutPickerView.setVisibility(View.VISIBLE);
                }
            });

            tvSpinPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each card shows only its last four characters, so "1234567812345678" appears
                    // as "5678". With no cards, the single entry "Please add a card" is shown, and
                    // Done treats its presence as meaning there is nothing selectable.
                    listCards = new ArrayList<>();
                    if (loginModel.getUserInfo().getCards().size() > 0) {
                        for (int i = 0; i < loginModel.getUserInfo().getCards().size(); i++) {
                            String cardNumber = loginModel.getUserInfo().getCards().get(i).getCardNumber();
                            String newCardNumber = cardNumber.substring(cardNumber.length() - 4);
                            listCards.add(newCardNumber);

                        }
                    } else {
                        listCards.add("Please add a card");
                    }

                    wheelPicker.setData(listCards);
                    // Setting "Add card" switches the shared buttons into card mode, so the left
                    // button opens AddCardFragment and Done picks a card.
                    btnAddCard.setText("Add card");
                    layoutPickerView.setVisibility(View.VISIBLE);
                }
            });

            // Tapping the see-through area outside the picker hides it without changing any
            // selection.
            layoutTransperant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutPickerView.setVisibility(View.INVISIBLE);

                }
            });
            btnConfirmOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks the labels' placeholder texts rather than stored values, so an
                    // address and a card must both have been picked through Done before the CVV
                    // dialog can open.
                    if (tvSpinAddress.getText().toString().equals("Select Address")) {
                        Toast.makeText(getContext(), "Please select an address", Toast.LENGTH_SHORT).show();

                    } else if (tvSpinPayment.getText().toString().equals("Select Card")) {
                        Toast.makeText(getContext(), "Please select a card", Toast.LENGTH_SHORT).show();

                    } else {
                        createDialog();
                    }

                }
            });
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A reorder returns by popping the back stack, while the cart path pushes a
                    // fresh CartFragment.
                    if (tag.equals("fromReorder")) {
                        ((BottomBarActivity) getActivity()).popFragment();
                    }else {
                        ((BottomBarActivity) getActivity()).pushFragment(new CartFragment());

                    }
                }
            });
            // Notes written there are read back from the singleton as the delivery and order notes
            // when the cart order body is built.
            tvAddNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BottomBarActivity) getActivity()).pushFragment(new AddNoteFragment());

                }
            });
        }


        return rootView;
    }

    /**
     * Places an order from the cart. On success it parses orderId from the JSON reply and chains
     * straight into the confirm request. A reply that is not JSON, or that lacks orderId, shows
     * the error toast and stops, so confirm is never sent without an orderId.
     */
    private void callApiUsingVolley() {
        RequestQueue queue = MyUtiles.getRequestQueue(getContext());
        String url = "https://api.shop.example/order/placeOrder";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return; // the user has left this screen
                        // response
                        Log.d("confirmOrderResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String orderId = (String) jsonObject.get("orderId");
                            callApiUsingVolleyForConfirmOrder(orderId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "error calling api", Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return; // the user has left this screen
                        // error
                        Toast.makeText(getActivity(), "error calling api", Toast.LENGTH_SHORT).show();
                        Log.d("confirmOrderResponse", String.valueOf(error.getMessage()));
                    }
                }
        ) {


            // The sections are attached to wholeObject only at the end. A JSONException while
            // filling them is just printed, and the body then goes out as "{}".
            @Override
            public byte[] getBody() {

                JSONObject wholeObject = new JSONObject();
                JSONObject orderDetailObject = new JSONObject();
                JSONArray basketArray = new JSONArray();
                JSONObject deliveryObject = new JSONObject();
                JSONObject customerObject = new JSONObject();
                JSONObject shopObject = new JSONObject();
                try {
                    orderDetailObject.put("amount", CartSingleton.Instance().getTotalPrice());
                    // A delivery method of 0 is sent as "Delivery" and any other value as
                    // "Collection"; null notes are sent as empty strings.
                    orderDetailObject.put("deliveryType", CartSingleton.Instance().getDeliveryMethod() == 0 ? "Delivery" : "Collection");
                    orderDetailObject.put("deliveryNote", CartSingleton.Instance().getDeliveryNote() == null ? "" : CartSingleton.Instance().getDeliveryNote());
                    orderDetailObject.put("orderNote", CartSingleton.Instance().getOrderNote() == null ? "" : CartSingleton.Instance().getOrderNote());
                    // Each basket line carries the unit price and quantity of its product plus
                    // their product. For example, price 2.5 and quantity 3 give a total of 7.5.
                    // The order amount itself comes from the singleton's total, not from summing
                    // these lines.
                    for (int i = 0; i < cartModelList.size(); i++) {
                        JSONObject itemObject = new JSONObject();
                        itemObject.put("itemId", cartModelList.get(i).getGetInCategoryModel().getProductId());
                        itemObject.put("count", cartModelList.get(i).getQuantity());
                        itemObject.put("price", cartModelList.get(i).getGetInCategoryModel().getPrice());
                        double lTotal = cartModelList.get(i).getGetInCategoryModel().getPrice() * cartModelList.get(i).getQuantity();
                        itemObject.put("total", lTotal);
                        basketArray.put(itemObject);

                    }

                    // Delivery fields come from the address stored by the Done handler; the city
                    // is sent under the key "county".
                    deliveryObject.put("_id", CartSingleton.Instance().getAddressBook().get_id().get$oid());
                    deliveryObject.put("county", CartSingleton.Instance().getAddressBook().getCity());
                    deliveryObject.put("address1", CartSingleton.Instance().getAddressBook().getAddress1());
                    deliveryObject.put("address2", CartSingleton.Instance().getAddressBook().getAddress2());
                    deliveryObject.put("houseNo", CartSingleton.Instance().getAddressBook().getHouseNo());
                    deliveryObject.put("postcode", CartSingleton.Instance().getAddressBook().getPostcode());

                    // Customer identity comes from the signed-in user, using the $oid string of
                    // their id.
                    customerObject.put("_id", loginModel.getUserInfo().get_id().get$oid());
                    customerObject.put("firstName", loginModel.getUserInfo().getFirstName());
                    customerObject.put("lastName", loginModel.getUserInfo().getLastName());
                    customerObject.put("tel", loginModel.getUserInfo().getTel());
                    customerObject.put("email", loginModel.getUserInfo().getEmail());

                    // The shop's id and name come from the singleton on this path; the reorder
                    // path takes them from the old order instead.
                    shopObject.put("_id", CartSingleton.Instance().getShopId());
                    shopObject.put("storeName", CartSingleton.Instance().getShopName());

                    wholeObject.put("orderDetail", orderDetailObject);
                    wholeObject.put("basket", basketArray);
                    wholeObject.put("delivery", deliveryObject);
                    wholeObject.put("customer", customerObject);
                    wholeObject.put("shop", shopObject);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("object", wholeObject.toString());
                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
              params.put("Content-Type","application/json");
                params.put("token", loginModel.getSessionId());

                return params;
            }


        };

        queue.add(stringRequest);
    }

    /**
     * Confirms a placed order with the selected card number and the entered CVV. On success it
     * empties the cart list in the singleton, sets the basket tab badge to 0 and shows
     * OrderCompleteFragment. On failure only a toast appears, and the cart stays as it was.
     */
    private void callApiUsingVolleyForConfirmOrder(String orderId) {
        RequestQueue queue = MyUtiles.getRequestQueue(getContext());
        String url = "https://api.shop.example/order/confirmOrder";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return; // the user has left this screen
                        // response
                        Log.d("confirmOrderResponse", response);
                        CartSingleton.Instance().setCartModelList(new ArrayList<>());
                        ((BottomBarActivity)getActivity()).addBadge(R.id.tab_basket, 0);

                        ((BottomBarActivity) getActivity()).pushFragment(new OrderCompleteFragment());

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return; // the user has left this screen
                        // error
                        Toast.makeText(getActivity(), "error calling api", Toast.LENGTH_SHORT).show();
                        Log.d("confirmOrderResponse", String.valueOf(error.getMessage()));
                    }
                }
        ) {


            @Override
            public byte[] getBody() {

                JSONObject wholeObject = new JSONObject();
                try {
                    // The orderId comes from the placeOrder reply. cardNumber and cvv are the
                    // fields as they stand when Volley asks for the body.
                    wholeObject.put("_id", orderId);
                    wholeObject.put("cardNumber", cardNumber);
                    wholeObject.put("cvv", cvv);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type","application/json");
                params.put("token", loginModel.getSessionId());

                return params;
            }


        };

        queue.add(stringRequest);
    }
    /**
     * Reorder version of the place-order call, with the same endpoint, chaining and error
     * handling. Amount, delivery type, notes, basket and shop come from the old order in
     * cListModel, while the delivery address and customer still come from the current selection
     * and login.
     */
    private void callApiUsingVolleyForReorder() {
        RequestQueue queue = MyUtiles.getRequestQueue(getContext());
        String url = "https://api.shop.example/order/placeOrder";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return; // the user has left this screen
                        // response
                        Log.d("confirmOrderResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String orderId = (String) jsonObject.get("orderId");
                            callApiUsingVolleyForConfirmOrderForReorder(orderId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "error calling api", Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return; // the user has left this screen
                        // error
                        Toast.makeText(getActivity(), "error calling api", Toast.LENGTH_SHORT).show();
                        Log.d("confirmOrderResponse", String.valueOf(error.getMessage()));
                    }
                }
        ) {


            @Override
            public byte[] getBody() {

                JSONObject wholeObject = new JSONObject();
                JSONObject orderDetailObject = new JSONObject();
                JSONArray basketArray = new JSONArray();
                JSONObject deliveryObject = new JSONObject();
                JSONObject customerObject = new JSONObject();
                JSONObject shopObject = new JSONObject();
                try {
                    // These values are copied exactly as the old order stores them, without the
                    // null-to-empty replacement used on the cart path.
                    orderDetailObject.put("amount", cListModel.getAmount());
                    orderDetailObject.put("deliveryType", cListModel.getDeliveryType());
                    orderDetailObject.put("deliveryNote", cListModel.getDeliveryNote());
                    orderDetailObject.put("orderNote", cListModel.getOrderNote());

                    for (int i = 0; i < cListModel.getBasket().size(); i++) {
                        JSONObject itemObject = new JSONObject();
                        // Item ids are the $oid of each old basket line's nested id. The line
                        // total is again price times count, so price 4 with count 2 gives 8.0.
                        itemObject.put("itemId", cListModel.getBasket().get(i).getItemId().get$oid());
                        itemObject.put("count", cListModel.getBasket().get(i).getCount());
                        itemObject.put("price", cListModel.getBasket().get(i).getPrice());
                        double lTotal = cListModel.getBasket().get(i).getPrice() * cListModel.getBasket().get(i).getCount();
                        itemObject.put("total", lTotal);
                        basketArray.put(itemObject);

                    }

                    deliveryObject.put("_id", CartSingleton.Instance().getAddressBook().get_id().get$oid());
                    deliveryObject.put("county", CartSingleton.Instance().getAddressBook().getCity());
                    deliveryObject.put("address1", CartSingleton.Instance().getAddressBook().getAddress1());
                    deliveryObject.put("address2", CartSingleton.Instance().getAddressBook().getAddress2());
                    deliveryObject.put("houseNo", CartSingleton.Instance().getAddressBook().getHouseNo());
                    deliveryObject.put("postcode", CartSingleton.Instance().getAddressBook().getPostcode());

                    customerObject.put("_id", loginModel.getUserInfo().get_id().get$oid());
                    customerObject.put("firstName", loginModel.getUserInfo().getFirstName());
                    customerObject.put("lastName", loginModel.getUserInfo().getLastName());
                    customerObject.put("tel", loginModel.getUserInfo().getTel());
                    customerObject.put("email", loginModel.getUserInfo().getEmail());

                    // The shop comes from the old order's retailer info rather than from the
                    // singleton's shop fields.
                    shopObject.put("_id", cListModel.getRetailerInfo().get_id());
                    shopObject.put("storeName", cListModel.getRetailerInfo().getStoreName());

                    wholeObject.put("orderDetail", orderDetailObject);
                    wholeObject.put("basket", basketArray);
                    wholeObject.put("delivery", deliveryObject);
                    wholeObject.put("customer", customerObject);
                    wholeObject.put("shop", shopObject);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("object", wholeObject.toString());
                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type","application/json");
                params.put("token", loginModel.getSessionId());

                return params;
            }


        };

        queue.add(stringRequest);
    }

    /**
     * Sends the same confirm body as the cart path, but on success it leaves the singleton's cart
     * untouched and hands OrderCompleteFragment the tag "fromReorder".
     */
    private void callApiUsingVolleyForConfirmOrderForReorder(String orderId) {
        RequestQueue queue = MyUtiles.getRequestQueue(getContext());
        String url = "https://api.shop.example/order/confirmOrder";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return; // the user has left this screen
                        // response
                        Log.d("confirmOrderResponse", response);

                            // The tag lets the completion screen know the order came from a
                            // reorder rather than from the cart.
                            Bundle bundle = new Bundle();
                            bundle.putString("tag", "fromReorder");
                            OrderCompleteFragment fragobj = new OrderCompleteFragment();
                            fragobj.setArguments(bundle);
                            ((BottomBarActivity) getActivity()).pushFragment(fragobj);



                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return; // the user has left this screen
                        // error
                        Toast.makeText(getActivity(), "error calling api", Toast.LENGTH_SHORT).show();
                        Log.d("confirmOrderResponse", String.valueOf(error.getMessage()));
                    }
                }
        ) {


            @Override
            public byte[] getBody() {

                JSONObject wholeObject = new JSONObject();
                try {
                    wholeObject.put("_id", orderId);
                    wholeObject.put("cardNumber", cardNumber);
                    wholeObject.put("cvv", cvv);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type","application/json");
                params.put("token", loginModel.getSessionId());

                return params;
            }


        };

        queue.add(stringRequest);
    }
    /**
     * Asks for the CVV in a numeric field that the LengthFilter caps at 4 characters. OK accepts 3
     * or 4 characters: "12" shows "Invalid CVV", while "123" is stored in cvv and starts the
     * place-order call for the current path. The dialog closes on OK either way, so after an
     * invalid entry the user must press Confirm again.
     */
    private void createDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("CVV");
        final EditText input = new EditText(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        input.setLayoutParams(lp);
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4)
        });
        alertDialog.setView(input);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!input.getText().toString().isEmpty() && input.getText().toString().length()>=3) {
                            cvv = input.getText().toString();
                            // The same tag read in onCreateView chooses the request, so the body
                            // built matches the model that was loaded.
                            if (tag.equals("fromReorder")) {
                                callApiUsingVolleyForReorder();

                            }else {
                                callApiUsingVolley();

                            }


                        } else {
                            Toast.makeText(getContext(), "Invalid CVV", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel just closes the dialog; nothing is sent, and cvv keeps whatever
                        // value it held before.
                        dialog.cancel();

                    }
                });

        alertDialog.show();
    }

}
