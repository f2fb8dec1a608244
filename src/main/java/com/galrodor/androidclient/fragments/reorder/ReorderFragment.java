/*
 * Lists a signed-in customer's past orders and lets one of them be sent to order confirmation
 * again. onCreateView checks for a saved username: if there is one, it posts the customer id and
 * session token to the order list endpoint; if not, it shows a panel with sign-in and
 * create-account buttons. The JSON array reply is parsed into order models, and each order is
 * keyed in a map to its basket lines. That data goes to an inner expandable list adapter whose
 * groups are orders and whose children are basket items. Tapping an order's reorder icon puts that
 * order into the CartSingleton and pushes the confirmation screen.
 */
package com.galrodor.androidclient.fragments.reorder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.fragments.account.CreateAccountFragment;
import com.galrodor.androidclient.fragments.account.SinginFragment;
import com.galrodor.androidclient.fragments.cart.ConfirmOrderFragment;
import com.galrodor.androidclient.models.CListModel;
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

///////////////////////////
// Fragment to show a previous order in another order again.
// Call api to show a list of previous orders.
///////////////////////////
public class ReorderFragment extends Fragment {

    ExpandableListView listView;
    /**
     * Maps each order to its basket lines; useResponse rebuilds it and shares it with the adapter,
     * which looks up each group's children through it.
     */
    HashMap<CListModel, List<CListModel.BasketList>> listChild;
    List<String> listDataHeader;
    ReorderAdapter reorderAdapter;
    /**
     * Position of the one group left open, or -1 before any group has been expanded; the expand
     * listener uses it to close the previous group.
     */
    int lastExpandedPosition = -1;
    /**
     * Panel holding the sign-in and create-account buttons, made visible only when no username is
     * saved.
     */
    RelativeLayout layoutEmptyReorder;
    Button btnSignin,btnCreateAccount;
    MyUtiles myUtiles;
    LoginModel loginModel;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reorder,container,false);
        myUtiles = new MyUtiles();
        loginModel = CartSingleton.Instance().getLoginModel();
        listView = (ExpandableListView)view.findViewById(R.id.listView);
        layoutEmptyReorder = (RelativeLayout)view.findViewById(R.id.layoutEmptyReorder);
        btnSignin = (Button)view.findViewById(R.id.btn_signin);
        btnCreateAccount = (Button)view.findViewById(R.id.btn_create_account);

        // A saved username is the sign-in test here, but the request itself reads the customer id
        // and session token from the CartSingleton login model.
        if(myUtiles.getFromSharedPreference(getContext(),"username")!=null) {

            // Hides the sign-in panel and starts the order fetch; with no username no request is
            // made and the list gets no adapter.
            layoutEmptyReorder.setVisibility(View.INVISIBLE);
            callApiWithVolley();
        }else {
            layoutEmptyReorder.setVisibility(View.VISIBLE);
        }

        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons put the same fromReorder tag in the arguments of the screen they
                // push with BottomBarActivity.pushFragment.
                Bundle args = new Bundle();
                args.putString("tag","fromReorder");
                CreateAccountFragment fragment = new CreateAccountFragment();
                fragment.setArguments(args);
                ((BottomBarActivity)getActivity()).pushFragment(fragment);
            }
        });

        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("tag","fromReorder");
                SinginFragment fragment = new SinginFragment();
                fragment.setArguments(args);
                ((BottomBarActivity)getActivity()).pushFragment(fragment);
            }
        });

        return view;
    }

    /**
     * Call an Api with volley
     * */
    private void callApiWithVolley() {
        ((BottomBarActivity)getActivity()).showProgressBar();
        // POSTs to the order list endpoint; the progress bar shown just above is hidden in both
        // the success listener and the error listener.
        String url = "https://api.store-backend.example/order/cList";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // the user has left this screen
                Log.d("reorderresponse",String.valueOf(response));
                ((BottomBarActivity)getActivity()).hideProgressBar();
                // Volley delivers responses on the main thread, so parsing the reply and setting
                // the adapter can touch views directly.
                useResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return; // the user has left this screen
                ((BottomBarActivity)getActivity()).hideProgressBar();
                // Failures are only logged; the list keeps whatever adapter it had, which on a
                // first load means none.
                Log.d("reorderresponse",String.valueOf(error));
            }
        }) {
            @Override
            public byte[] getBody() {
                // Volley calls getBody when it sends the request; the body is a one-field JSON
                // object such as {"customerId":"abc"}, built from the id of the user held in
                // CartSingleton.
                Map<String,String> params = new HashMap<>();
                params.put("customerId",CartSingleton.Instance().getLoginModel().getUserInfo().get_id().get$oid());
                return new JSONObject(params).toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends a JSON content type plus the session id in a custom token header, both
                // read from CartSingleton when the request is sent.
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type","application/json");
                params.put("token",CartSingleton.Instance().getLoginModel().getSessionId());
                return params;
            }
        };
        // Every call goes through the app's one request queue.
        MyUtiles.getRequestQueue(getContext()).add(stringRequest);
    }

    /**
     * process the response and display previous orders.
     * @param response response from API
     */
    private void useResponse(String response) {
        Gson gson = new Gson();
        // Stays null only if the reply cannot be parsed as a JSON array, and the early return
        // below handles that case.
        List<CListModel> cListModelList = null;
        try {
            JSONArray jsonArray = new JSONArray(response);
            cListModelList = new ArrayList<>();
            for(int i=0;i<jsonArray.length();i++) {
                // Each array element is turned back into text and mapped onto CListModel by Gson;
                // an empty array gives an empty list and therefore no groups.
                CListModel cListModel = gson.fromJson(String.valueOf(jsonArray.get(i)),CListModel.class);
                cListModelList.add(cListModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // response was not a JSON array
        if (cListModelList == null) {
            return;
        }

        // A new map and a new adapter are built for each reply, so the list shows only the orders
        // from the latest reply.
        listChild = new HashMap<>();
        for (int i = 0; i < cListModelList.size(); i++){
            // Each order is the key to its own basket, so the adapter can fetch an order's
            // children starting from the order itself.
            listChild.put(cListModelList.get(i),cListModelList.get(i).getBasket());
        }
        reorderAdapter = new ReorderAdapter(getContext(),cListModelList,listChild);
        listView.setAdapter(reorderAdapter);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps only the latest expanded order open: if group 2 is open and group 5 is
                // expanded, group 2 is collapsed and lastExpandedPosition becomes 5; re-expanding
                // the same group collapses nothing.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    listView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });
    }

    ////////////////////////
    // Adapter to set a reorder list
    ////////////////////////
    private class ReorderAdapter extends BaseExpandableListAdapter {

        private Context _context;
        private List<CListModel> _listDataHeader; // header titles
        /**
         * The adapter keeps the fragment's list and map by reference, so both must stay unchanged
         * while the adapter is in use.
         */
        private HashMap<CListModel, List<CListModel.BasketList>> _listDataChild;
        public LayoutInflater minflater;
        public Activity activity;


        public ReorderAdapter(Context context, List<CListModel> listDataHeader,
                              HashMap<CListModel, List<CListModel.BasketList>>listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        public void setInflater(LayoutInflater mInflater, Activity act) {

            this.minflater = mInflater;
            activity = act;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Finds the order at groupPosition, then that order's basket in the map, then the line
            // at childPosition.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

         final CListModel.BasketList child = (CListModel.BasketList) getChild(groupPosition, childPosition);

            // A row is inflated only when no recycled view is passed in; the image and both texts
            // are set below on every call, so a reused row never keeps an old item.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_reorder_child, null);

            }

            TextView tvItemName = (TextView) convertView.findViewById(R.id.textView57);
            TextView tvQTY = (TextView)convertView.findViewById(R.id.textView58);
            ImageView ivImage = (ImageView)convertView.findViewById(R.id.imageView5);

            // The image URL is built from the item's id (id abc gives a URL ending
            // product/abc/large), and Glide loads it as a bitmap into the row's image view.
            String imageUrl = "https://img.store-backend.example/product/"+child.getItemId().get$oid()+"/large";
            Glide.with(getContext())
                    .load(imageUrl)
                    .asBitmap()
                    .into(ivImage);

            // Concatenating with an empty string shows a null title as the text null instead of
            // throwing.
            tvItemName.setText(""+child.getTitle());
            // Shows this line's own unit count, e.g. a count of 2 gives QTY: 2.
            tvQTY.setText("QTY: "+child.getCount());

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Number of lines in the order's basket, found through the same order-to-basket lookup
            // as getChild.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this._listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this._listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            // Only delegates to the base adapter, as does onGroupExpanded below.
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            final CListModel cListModel = (CListModel) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.row_reorder_header,
                        null);
            }

            ImageView img_selection = (ImageView) convertView.findViewById(R.id.imageView99);
            // The arrow points up while the group is expanded and down while it is collapsed.
            img_selection
                    .setImageDrawable(isExpanded ? getResources().getDrawable(R.drawable.arrow_grey_up_3x) : getResources()
                            .getDrawable(R.drawable.arrow_grey_down_3x));
            ImageView ivReorder = (ImageView)convertView.findViewById(R.id.ivReorder);
            TextView tvDate = (TextView)convertView.findViewById(R.id.txt_date);
            TextView tvQTY = (TextView)convertView.findViewById(R.id.txt_quantity);
            TextView tvTotalPrice = (TextView)convertView.findViewById(R.id.txt_total);

            tvDate.setText(""+cListModel.getOrderDate().get$date());
            // Counts basket lines, not units: a basket of three lines with counts 2, 1 and 1 shows
            // QTY: 3 item.
            tvQTY.setText("QTY: "+cListModel.getBasket().size()+" item");
            // Pound sign plus the amount to two decimals, e.g. 12.5 becomes £ 12.50.
            tvTotalPrice.setText("\u00A3 "+String.format("%.2f",cListModel.getAmount()));

            // The listener is set again on every call because a recycled header view may belong to
            // a different order; each new listener captures this call's cListModel.
            ivReorder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen order is stored in the CartSingleton before the confirmation
                    // screen is pushed with the fromReorder tag.
                    CartSingleton.Instance().setcListModel(cListModel);

                    Bundle args = new Bundle();
                    args.putString("tag","fromReorder");
                    ConfirmOrderFragment fragment = new ConfirmOrderFragment();
                    fragment.setArguments(args);
                    ((BottomBarActivity)getActivity()).pushFragment(fragment);
                }
            });
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are only positions, so they are not stable when the order list changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
