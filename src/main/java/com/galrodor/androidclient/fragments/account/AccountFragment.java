/*
 * Shows the account tab in one of two panels, chosen by whether a "username" entry exists in
 * shared preferences. The signed-out panel offers sign-in and create-account links. The signed-in
 * panel uses a single ListView whose MergeAdapter chains an editable name and telephone header,
 * the saved addresses, an add-address button, the saved cards, an add-card button and a footer of
 * settings; taps push other fragments through BottomBarActivity. The LoginModel read from
 * CartSingleton in onCreateView is shared by every method. isFieldsChanged and
 * callApiForProfileUpdate read the views and model that onCreateView sets up, so they must run
 * after it.
 */
package com.galrodor.androidclient.fragments.account;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.commonsware.cwac.merge.MergeAdapter;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.fragments.account.accountLogged.AddLocationFragment;
import com.galrodor.androidclient.fragments.cart.AddCardFragment;
import com.galrodor.androidclient.models.LoginModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler casts getActivity() to BottomBarActivity, so this fragment only works when hosted
 * by that activity.
 */
public class AccountFragment extends Fragment {

    /**
     * Only layoutAccount and layoutAccountLogged sit in the fragment's own layout; the others are
     * found inside header, footer and button views that become rows of the list.
     */
    private RelativeLayout layoutAccount,layoutAccountLogged,layoutAddLocation,layoutAddCard,layoutSignout,
            layoutNotification,layoutNotification1,layoutUpdatePass;
    private EditText etFirstName,etLastName,etTelephone;
    private String tag="fromAccount";
    RelativeLayout layoutSignIn,layoutCreateAccount;
    /**
     * Reference taken from CartSingleton in onCreateView; the profile fields, adapters, change
     * check and update request all read from this same object.
     */
    LoginModel loginModel;
    Switch switchNotification;
    ListView listView;
    View viewNotification;

    /**
     * Both adapters stay null when no username is stored, and are then left out of the merged
     * list.
     */
    AddressAdapter addressAdapter;
    CardAdapter cardAdapter;
    /**
     * MergeAdapter numbers its rows in the order views and adapters are added to it, so list
     * positions depend on that order.
     */
    MergeAdapter mergeAdapter;
    private MyUtiles myUtiles;


    public AccountFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_account, container, false);
        ((BottomBarActivity)getActivity()).hideProgressBar();

        loginModel= CartSingleton.Instance().getLoginModel();

        layoutAccount =(RelativeLayout)view.findViewById(R.id.account);
        layoutAccountLogged =(RelativeLayout)view.findViewById(R.id.accountLogged);
        layoutSignIn =(RelativeLayout)view.findViewById(R.id.LayoutSignin);
        layoutCreateAccount =(RelativeLayout)view.findViewById(R.id.LayoutCreateAccount);

        listView=(ListView)view.findViewById(R.id.listView);
        // These four views are inflated with listView as parent only to get its layout params;
        // they are shown as list rows by the MergeAdapter rather than being attached here.
        ViewGroup viewHeader = (ViewGroup) inflater.inflate(R.layout.header_view,listView, false);
        ViewGroup viewFooter = (ViewGroup) inflater.inflate(R.layout.footer_view,listView, false);
        ViewGroup viewAddressButton = (ViewGroup) inflater.inflate(R.layout.add_address_button,listView, false);
        ViewGroup viewCardButton = (ViewGroup) inflater.inflate(R.layout.add_card_button,listView, false);



        myUtiles=new MyUtiles();

        // The add buttons, sign-out, notification and password rows live inside the inflated row
        // views, so they must be looked up there and not on the fragment root.
        layoutAddLocation =(RelativeLayout)viewAddressButton.findViewById(R.id.LayoutAddLocation);
        layoutAddCard =(RelativeLayout)viewCardButton.findViewById(R.id.LayoutAddCard);
        layoutSignout =(RelativeLayout)viewFooter.findViewById(R.id.lay_signout);
        layoutNotification =(RelativeLayout)viewFooter.findViewById(R.id.layoutNotification);
        layoutNotification1 =(RelativeLayout)viewFooter.findViewById(R.id.layoutNotification1);
        viewNotification=viewFooter.findViewById(R.id.viewNotification);


        etFirstName=(EditText)viewHeader.findViewById(R.id.edit_firstname);
        etLastName=(EditText)viewHeader.findViewById(R.id.edit_lastname);
        etTelephone=(EditText)viewHeader.findViewById(R.id.edit_telephone);
        switchNotification=(Switch)viewFooter.findViewById(R.id.switch_notifications);
        layoutUpdatePass =(RelativeLayout)viewFooter.findViewById(R.id.layoutUpdatePass);


        // Below API 22 (LOLLIPOP_MR1) layoutNotification1 and the viewNotification view are set to
        // GONE, so they take no space in the footer.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP_MR1){
            layoutNotification1.setVisibility(View.GONE);
            viewNotification.setVisibility(View.GONE);

        }

        mergeAdapter=new MergeAdapter();

        // Signed-in state is decided only by this preference lookup, which is repeated below and
        // in isFieldsChanged. Concatenating with "" turns a null name or telephone into the text
        // "null".
        if (myUtiles.getFromSharedPreference(getContext(),"username")!=null) {
            etFirstName.setText(""+loginModel.getUserInfo().getFirstName());
            etLastName.setText(""+loginModel.getUserInfo().getLastName());
            etTelephone.setText(""+loginModel.getUserInfo().getTel());

            // Both adapters inflate row_address; the card adapter writes into that layout's
            // tvPostCode view as well.
            addressAdapter=new AddressAdapter(getContext(),R.layout.row_address,loginModel.getUserInfo().getAddressBook());
            cardAdapter =new CardAdapter(getContext(),R.layout.row_address,loginModel.getUserInfo().getCards());
        }

        // The order of these calls fixes list positions: header at 0, then address rows,
        // add-address button, card rows, add-card button, footer. With two addresses and one card,
        // addresses sit at 1–2, the button at 3, the card at 4, the add-card button at 5 and the
        // footer at 6.
        mergeAdapter.addView(viewHeader);

        // When signed out, both adapters are null, so the list holds only the header, the two
        // button views and the footer.
        if (addressAdapter!=null)
        mergeAdapter.addAdapter(addressAdapter);

        mergeAdapter.addView(viewAddressButton);

        if (cardAdapter !=null)
        mergeAdapter.addAdapter(cardAdapter);

        mergeAdapter.addView(viewCardButton);

        mergeAdapter.addView(viewFooter);

        listView.setAdapter(mergeAdapter);

        // INVISIBLE keeps the hidden panel's space in the layout, unlike GONE; view.INVISIBLE
        // reads the static View constant through the instance.
        if (myUtiles.getFromSharedPreference(getContext(),"username")!=null)
        {
            layoutAccount.setVisibility(view.INVISIBLE);
            layoutAccountLogged.setVisibility(view.VISIBLE);
        }
        else {
            layoutAccount.setVisibility(view.VISIBLE);
            layoutAccountLogged.setVisibility(view.INVISIBLE);

        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("position", String.valueOf(position));

                // The header occupies position 0, so address rows start at 1
                if (position<=addressAdapter.getCount()) {
                    // With two addresses, position 2 passes the check and maps to adapter index 1.
                    // The entry is passed as a Serializable under "addressObj", so
                    // AddLocationFragment receives the existing address.
                    LoginModel.UserInfoList.AddressBookList addressBookList = (LoginModel.UserInfoList.AddressBookList) addressAdapter.getItem(position-1);
                    Bundle bUndle=new Bundle();
                    bUndle.putSerializable("addressObj",addressBookList);
                    AddLocationFragment addLocationFragment=new AddLocationFragment();
                    addLocationFragment.setArguments(bUndle);
                    ((BottomBarActivity)getActivity()).pushFragment(addLocationFragment);


                }
                else {
                    // Positions past the address rows are looked up in the merged adapter, not the
                    // card adapter, and cast to a card, which is passed under "cardObj".
                    LoginModel.UserInfoList.CardsList cardsList=(LoginModel.UserInfoList.CardsList) mergeAdapter.getItem(position);

                    Bundle bUndle=new Bundle();
                    bUndle.putSerializable("cardObj",cardsList);
                    AddCardFragment addCardFragment=new AddCardFragment();
                    addCardFragment.setArguments(bUndle);
                    ((BottomBarActivity)getActivity()).pushFragment(addCardFragment);
                }
            }
        });


        // Both sign-in and create-account receive "tag" set to "fromAccount" in their arguments.
        layoutSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("tag","fromAccount");
                SinginFragment singinFragment = new SinginFragment();
                singinFragment.setArguments(bundle);
                ((BottomBarActivity)getActivity()).pushFragment(singinFragment);

            }
        });

        layoutCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("tag","fromAccount");
                CreateAccountFragment createAccountFragment = new CreateAccountFragment();
                createAccountFragment.setArguments(bundle);
                ((BottomBarActivity)getActivity()).pushFragment(createAccountFragment);

            }
        });

        layoutSignout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out clears the stored username and replaces the singleton's model with an
                // empty LoginModel. The fresh AccountFragment pushed next re-reads that preference
                // and so shows the signed-out panel.
                myUtiles.putIntoSharedPreference(getContext(),"username",null);
                CartSingleton.Instance().setLoginModel(new LoginModel());
                ((BottomBarActivity)getActivity()).pushFragment(new AccountFragment());
            }
        });
        // Opened without arguments, unlike a tapped address row, which passes "addressObj".
        layoutAddLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               ((BottomBarActivity)getActivity()).pushFragment(new AddLocationFragment());
            }
        });

        // Only the "tag" is passed here; no "cardObj" is set, unlike a tapped card row.
        layoutAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("tag","fromAccount");
                AddCardFragment addcardFragment = new AddCardFragment();
                addcardFragment.setArguments(bundle);
                ((BottomBarActivity)getActivity()).pushFragment(addcardFragment);
            }
        });

        layoutNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Links to this app's notification settings
                Intent intent = new Intent();
                // The action and the "app_package" and "app_uid" extras are plain strings naming
                // this app's package and uid for the system settings screen.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", getContext().getPackageName());
                intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
                startActivity(intent);
            }
        });

        layoutUpdatePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ((BottomBarActivity)getActivity()).pushFragment(new UpdatePasswordFragment());
            }
        });

    return view;
    }

    /**
     * Re-read on every resume, so the switch follows any change the user made in system settings
     * before returning to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            switchNotification.setChecked(true);
        } else {
            switchNotification.setChecked(false);
        }

    }

    /**
     * Returns false when signed out. Otherwise it returns true if any of the three header fields
     * differs from the model value by exact string equality, so an added trailing space counts as
     * a change.
     */
    public boolean isFieldsChanged()
    {
        if (myUtiles.getFromSharedPreference(getContext(), "username") == null) {
            return false;
        } else if (!etFirstName.getText().toString().equals(loginModel.getUserInfo().getFirstName())
                || !etLastName.getText().toString().equals(loginModel.getUserInfo().getLastName())
                || !etTelephone.getText().toString().equals(loginModel.getUserInfo().getTel())) {
            return true;
        }


        return false;
    }

    /**
     * Queues a POST and returns at once; the outcome arrives later on Volley's response or error
     * listener.
     */
    public void callApiForProfileUpdate()
    {
        // The queue comes from MyUtiles' static getRequestQueue rather than the myUtiles instance.
        RequestQueue requestQueue = MyUtiles.getRequestQueue(getContext());
        String url="https://api.store.example/customer/updateCustomer";

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // the user has left this screen
                Log.d("profileUpdateResponse", response);
                Toast.makeText(getContext(), "Changes update successfully", Toast.LENGTH_SHORT).show();
                // After success, userSignin is called with the username and password stored in
                // shared preferences.
                myUtiles.userSignin(getContext(),myUtiles.getFromSharedPreference(getContext(),"username"),
                        myUtiles.getFromSharedPreference(getContext(),"password"));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return; // the user has left this screen
                Toast.makeText(getActivity(), "Network error", Toast.LENGTH_SHORT).show();

                Log.d("profileUpdateResponse", String.valueOf(error.getMessage()));

            }
        }) {
            // The body holds the whole profile, not only the edited fields. First name, last name
            // and telephone come from the edit texts; the id, email, newsletter flag, birthday,
            // address book and cards come from loginModel.
            @Override
            public byte[] getBody() {
                JSONObject wholeObject = new JSONObject();

                JSONArray addressBookArray = new JSONArray();
                JSONArray cardsArray = new JSONArray();

                // If any put throws JSONException, filling stops at that point and the partly
                // built object is still sent.
                try {
                    wholeObject.put("_id", loginModel.getUserInfo().get_id().get$oid());
                    wholeObject.put("firstName", etFirstName.getText().toString());
                    wholeObject.put("lastName", etLastName.getText().toString());
                    wholeObject.put("tel", etTelephone.getText().toString());
                    wholeObject.put("email", loginModel.getUserInfo().getEmail());
                    wholeObject.put("newsSubscribe", loginModel.getUserInfo().isNewsSubscribe());
                    wholeObject.put("birthday", loginModel.getUserInfo().getBirthday());


                    for (int i=0;i<loginModel.getUserInfo().getAddressBook().size();i++)
                    {
                        JSONObject jsonObjectAddress = new JSONObject();
                        JSONObject jsonObjectIdAddress = new JSONObject();

                        // Ids are nested objects with a "$oid" key, matching how the model's
                        // get_id() exposes them.
                        jsonObjectIdAddress.put("$oid", loginModel.getUserInfo().getAddressBook().get(i).get_id().get$oid());
                        jsonObjectAddress.put("name", loginModel.getUserInfo().getAddressBook().get(i).getName());
                        jsonObjectAddress.put("city", loginModel.getUserInfo().getAddressBook().get(i).getCity());
                        jsonObjectAddress.put("postcode", loginModel.getUserInfo().getAddressBook().get(i).getPostcode());
                        jsonObjectAddress.put("address1", loginModel.getUserInfo().getAddressBook().get(i).getAddress1());
                        jsonObjectAddress.put("address2", loginModel.getUserInfo().getAddressBook().get(i).getAddress2());
                        jsonObjectAddress.put("houseNo", loginModel.getUserInfo().getAddressBook().get(i).getHouseNo());
                        jsonObjectAddress.put("_id", jsonObjectIdAddress);

                        addressBookArray.put(jsonObjectAddress);
                    }

                    wholeObject.put("addressBook",addressBookArray);

                    for (int j=0;j<loginModel.getUserInfo().getCards().size();j++)
                    {
                        JSONObject jsonObjectCards = new JSONObject();
                        JSONObject jsonObjectBillingAdress = new JSONObject();
                        JSONObject jsonObjectIdCards = new JSONObject();

                        jsonObjectIdCards.put("$oid",loginModel.getUserInfo().getCards().get(j).get_id().get$oid());
                        jsonObjectCards.put("type",loginModel.getUserInfo().getCards().get(j).getType());
                        jsonObjectCards.put("cardNumber",loginModel.getUserInfo().getCards().get(j).getCardNumber());
                        jsonObjectCards.put("holderName",loginModel.getUserInfo().getCards().get(j).getHolderName());
                        jsonObjectCards.put("expireDate", loginModel.getUserInfo().getCards().get(j).getExpireDate());

                        // Each card carries its own billing address object, which also includes
                        // "county" but not "name".
                        jsonObjectBillingAdress.put("city",loginModel.getUserInfo().getCards().get(j).getBillingAddress().getCity());
                        jsonObjectBillingAdress.put("postcode",loginModel.getUserInfo().getCards().get(j).getBillingAddress().getPostcode());
                        jsonObjectBillingAdress.put("address1",loginModel.getUserInfo().getCards().get(j).getBillingAddress().getAddress1());
                        jsonObjectBillingAdress.put("address2",loginModel.getUserInfo().getCards().get(j).getBillingAddress().getAddress2());
                        jsonObjectBillingAdress.put("houseNo",loginModel.getUserInfo().getCards().get(j).getBillingAddress().getHouseNo());
                        jsonObjectBillingAdress.put("county",loginModel.getUserInfo().getCards().get(j).getBillingAddress().getCounty());

                        jsonObjectCards.put("_id",jsonObjectIdCards);
                        jsonObjectCards.put("billingAddress",jsonObjectBillingAdress);

                        cardsArray.put(jsonObjectCards);
                    }

                    wholeObject.put("cards",cardsArray);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // getBytes() with no argument encodes using the platform default charset.
                return wholeObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("token", loginModel.getSessionId());
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Keeps its own reference to the address list and overrides getCount from it, so the row count
     * follows that list.
     */
    private class AddressAdapter extends ArrayAdapter {
        private List<LoginModel.UserInfoList.AddressBookList> addressList;
        private int resource;
        private LayoutInflater layoutInflater;

        public AddressAdapter(Context context, int resource, List<LoginModel.UserInfoList.AddressBookList> objects) {
            super(context, resource, objects);
            addressList = objects;
            this.resource = resource;
            layoutInflater = (LayoutInflater) getActivity().getSystemService(context.LAYOUT_INFLATER_SERVICE);

        }

        public AddressAdapter(Context context, int resource) {
            super(context, resource);
            this.resource = resource;
            layoutInflater = (LayoutInflater) getActivity().getSystemService(context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Each position gets its own view type, so ListView hands getView back only a recycled
         * view that was last used for the same position.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getCount() {
             return addressList.size();
        }

        @Override
        public long getItemId(int position) {
             return position;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A null convertView means there is no recycled row for this type, so a new one is
            // inflated from the stored layout resource.
            if (convertView == null) {
                convertView = layoutInflater.inflate(resource, parent, false);
            }

            TextView tvPostCode = (TextView) convertView.findViewById(R.id.tvPostCode);


            // Concatenating with "" converts the postcode to text whatever its type.
            tvPostCode.setText(""+addressList.get(position).getPostcode());
            return convertView;
        }

    }

    /**
     * Same structure as AddressAdapter, but its rows show a shortened card number.
     */
    private class CardAdapter extends ArrayAdapter {
        private List<LoginModel.UserInfoList.CardsList> cardList;
        private int resource;
        private LayoutInflater layoutInflater;

        public CardAdapter(Context context, int resource, List<LoginModel.UserInfoList.CardsList> objects) {
            super(context, resource, objects);
            cardList = objects;
            this.resource = resource;
            layoutInflater = (LayoutInflater) getActivity().getSystemService(context.LAYOUT_INFLATER_SERVICE);

        }

        public CardAdapter(Context context, int resource) {
            super(context, resource);
            this.resource = resource;
            layoutInflater = (LayoutInflater) getActivity().getSystemService(context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getCount() {
             return cardList.size();
        }

        @Override
        public long getItemId(int position) {
             return position;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = layoutInflater.inflate(resource, parent, false);
            }

            TextView tvCard = (TextView) convertView.findViewById(R.id.tvPostCode);


            // Only the last four digits of the card number are shown
            String cardNum = cardList.get(position).getCardNumber();
            // For a sixteen-character number such as "1234567890123456", length minus four is 12,
            // and substring(12) gives "3456".
            String newCardNumber=cardNum.substring(cardNum.length()-4);
            tvCard.setText(""+newCardNumber);
            return convertView;
        }

    }




}
