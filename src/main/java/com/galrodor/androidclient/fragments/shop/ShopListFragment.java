/*
 * Fetches the shops for the host activity's post code, splits them into open and closed lists, and
 * shows both as titled sections of one list, with a search box and a category picker to narrow
 * them. onCreateView builds header views, binds widgets and starts the request; useResponse runs
 * when the reply arrives, fills openShopList and closeShopList, builds the two adapters and the
 * merge adapter, and fills the category list. The click, search and filter listeners do nothing
 * until mergeAdapter exists. Each adapter's filter swaps the list it shows and calls
 * refreshHeaders, so section titles and the total count track the filtered lists. Tapping a shop
 * resets the cart in CartSingleton and pushes a details fragment.
 */
package com.galrodor.androidclient.fragments.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.commonsware.cwac.merge.MergeAdapter;
import com.google.gson.Gson;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.WelcomeActivity;
import com.galrodor.androidclient.models.shop.ShopListModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListFragment extends Fragment {

    ImageView imageFilter, imageSearch;

    EditText etSearch;

    TextView tvOpenShopHeader, tvCloseShopHeader, tvNumTakeway, tvPostCode, tvSearchCancel;

    ListView listView;

    CloseShopAdapter closeShopAdapter;

    OpenShopAdapter openShopAdapter;

    /**
     * Filled once from the server reply, split by isOpen; each adapter keeps its list as the
     * unfiltered source its filter restores on an empty search.
     */
    List<ShopListModel> openShopList, closeShopList;

    /**
     * Stays null until useResponse has built both section adapters, so the listeners below read a
     * non-null value as "data is ready".
     */
    MergeAdapter mergeAdapter;
    /**
     * Distinct shop categories in order of first appearance, shown as the options of the filter
     * picker.
     */
    List<String> listPickerView;

    ProgressBar progressBar;

    ShopListModel shopListModel;

    MyUtiles myUtiles;

    LinearLayout layoutSearch;

    RelativeLayout layoutTop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header TextViews must exist before the reply arrives, because useResponse adds them
        // to the merge adapter and refreshHeaders sets their text.
        initializeHeaderForListview();
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_shop_list, container, false);
        myUtiles = new MyUtiles();

        listView = (ListView) viewGroup.findViewById(R.id.listView);
        imageFilter = (ImageView) viewGroup.findViewById(R.id.filter);
        imageSearch = (ImageView) viewGroup.findViewById(R.id.search);
        progressBar = (ProgressBar) viewGroup.findViewById(R.id.progressBar);
        tvSearchCancel = (TextView) viewGroup.findViewById(R.id.textView42);
        tvNumTakeway = (TextView) viewGroup.findViewById(R.id.num_takeaways);
        tvPostCode = (TextView) viewGroup.findViewById(R.id.postcode_text);
        layoutSearch = (LinearLayout) viewGroup.findViewById(R.id.layoutSearch);
        layoutTop = (RelativeLayout) viewGroup.findViewById(R.id.top);
        etSearch = (EditText) viewGroup.findViewById(R.id.editText2);
        listPickerView = new ArrayList<>();
        openShopList = new ArrayList<>();
        closeShopList = new ArrayList<>();
        // The host must be a BottomBarActivity or this cast throws; the "" + prefix turns a null
        // post code into the text "null".
        tvPostCode.setText("" + ((BottomBarActivity) getActivity()).getPostCode());

        // Only queues the request and returns at once; the list is built later in useResponse.
        callApiUsingVolley();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // clear old value
                CartSingleton.Instance().setCartModelList(new ArrayList<>());
                // The position counts header rows too: with two open shops and one closed shop, 0
                // is the open header, 1 and 2 are open shops, 3 is the closed header and 4 is the
                // closed shop.
                ShopListModel shopListModel = (ShopListModel) mergeAdapter.getItem(position);

                // The cart remembers which shop it belongs to by the shop's id and a display name
                // made of first and last name.
                CartSingleton.Instance().setShopId(shopListModel.get_id().get$oid());
                CartSingleton.Instance().setShopName(shopListModel.getFirstName() + " " + shopListModel.getLastName());
                ((BottomBarActivity) getActivity()).addBadge(R.id.tab_basket, 0);

                // The whole model goes to the details screen under the key "shopObj", so
                // ShopListModel must stay Serializable.
                Bundle bundle = new Bundle();
                bundle.putSerializable("shopObj", shopListModel);
                Fragment fragment = new ShopDetailsFragment();
                fragment.setArguments(bundle);
                ((BottomBarActivity) getActivity()).pushFragment(fragment);

            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // mergeAdapter is set after both section adapters in useResponse, so this check
                // also guarantees they exist.
                if (mergeAdapter != null) {
                    // Both sections get the same lowercased, trimmed text: typing "  Pizza "
                    // filters with "pizza".
                    openShopAdapter.getFilter().filter(s.toString().toLowerCase().trim());
                    closeShopAdapter.getFilter().filter(s.toString().toLowerCase().trim());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        imageFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mergeAdapter != null) {
                    // Opens the picker over the categories gathered by loadPickerViewItem.
                    initializePickerViewForFilter(listPickerView);
                }
            }
        });

        imageSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mergeAdapter != null) {
                    // INVISIBLE keeps the top bar's space in the layout while the search bar is
                    // shown in its place.
                    layoutTop.setVisibility(View.INVISIBLE);
                    layoutSearch.setVisibility(View.VISIBLE);
                }
            }
        });

        tvSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only swaps the bars back and hides the keyboard; the search text and the current
                // filter stay as they are.
                layoutSearch.setVisibility(View.INVISIBLE);
                layoutTop.setVisibility(View.VISIBLE);
                myUtiles.hideKeyboard(getActivity(), getView());
            }
        });


        tvPostCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), WelcomeActivity.class));
            }
        });

        return viewGroup;
    }

    // Request the shops in the region of the current post code
    private void callApiUsingVolley() {
        RequestQueue queue = MyUtiles.getRequestQueue(getContext()); // this = context

        // The post code is read once here and captured as final, so getBody sends the value
        // current when the request was built.
        String url = "https://api.storefront.example/shop/listInRegion";
        final String postCode = ((BottomBarActivity) getActivity()).getPostCode();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("my", response);
                        useResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error can arrive after the fragment has left its activity; without this
                // check the toast would have no context.
                if (getActivity() == null) return; // the user has left this screen
                Toast.makeText(getActivity(), "No shop found in this area", Toast.LENGTH_SHORT).show();
                Log.d("my", String.valueOf(error.getMessage()));
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            public byte[] getBody() {
                // Produces a JSON body of the form {"postcode":"<value>"}.
                Map<String, String> params = new HashMap<String, String>();
                params.put("postcode", postCode);
                return new JSONObject(params).toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Declares the body as JSON so the server parses what getBody sends.
                Map<String, String> params = new HashMap();
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        // Volley runs the request off the main thread and delivers onResponse or onErrorResponse
        // on the main thread.
        queue.add(stringRequest);
    }

    private void useResponse(String response) {
        Gson gson = new Gson();
        List<ShopListModel> shopListModelList = null;
        try {
            // The reply must be a top-level JSON array; anything else throws here and leaves the
            // list null.
            JSONArray jsonArray = new JSONArray(response);
            shopListModelList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is turned back into text and mapped field by field onto
                // ShopListModel by Gson.
                ShopListModel shopListModel = gson.fromJson(String.valueOf(jsonArray.get(i)), ShopListModel.class);
                shopListModelList.add(shopListModel);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // response was not a JSON array
        if (shopListModelList == null) {
            // With no parsed list the spinner is hidden and mergeAdapter stays null, so search,
            // filter and shop clicks stay inactive.
            progressBar.setVisibility(View.GONE);
            return;
        }

        int length = shopListModelList.size();
        // Each shop lands in exactly one of the two lists, keeping the reply's order within each.
        for (int i = 0; i < length; i++) {
            if (shopListModelList.get(i).isOpen()) {
                openShopList.add(shopListModelList.get(i));

            }
            if (!shopListModelList.get(i).isOpen()) {
                closeShopList.add(shopListModelList.get(i));

            }
        }
        try {
            // Categories are gathered from all shops, open and closed, so the picker offers every
            // category in the reply.
            loadPickerViewItem(shopListModelList);

            openShopAdapter = new OpenShopAdapter(getContext(), R.layout.row_shop_list, openShopList);
            closeShopAdapter = new CloseShopAdapter(getContext(), R.layout.row_shop_list, closeShopList);
            mergeAdapter = new MergeAdapter();
            // A section and its title are added only when it has shops: with 3 open and 0 closed
            // the list is the open header plus 3 rows.
            if (openShopAdapter.getCount() > 0) {
                mergeAdapter.addView(tvOpenShopHeader);
                mergeAdapter.addAdapter(openShopAdapter);
            }
            if (closeShopAdapter.getCount() > 0) {
                mergeAdapter.addView(tvCloseShopHeader);
                mergeAdapter.addAdapter(closeShopAdapter);
            }
            listView.setAdapter(mergeAdapter);

            // Sets the section titles and the total count from the adapters' current counts.
            refreshHeaders();
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
        }



    }

    /**
     * Returns the straight-line distance in miles from the user to the shop at this position of
     * the given list, as text with two decimals. User coordinates come from shared preferences as
     * strings; a missing or malformed value makes parseDouble throw, which both getView callers
     * catch.
     */
    private String getDistance(int position, List<ShopListModel> shopList) {

        Log.d("latLng", myUtiles.getFromSharedPreference(getContext(), "lat") + " " + myUtiles.getFromSharedPreference(getContext(), "lng"));

        Location userLocation = new Location("");
        userLocation.setLatitude(Double.parseDouble(myUtiles.getFromSharedPreference(getContext(), "lat")));
        userLocation.setLongitude(Double.parseDouble(myUtiles.getFromSharedPreference(getContext(), "lng")));

        Location shopLocaction = new Location("");
        shopLocaction.setLatitude(shopList.get(position).getGeoLocation().getLatitude());
        shopLocaction.setLongitude(shopList.get(position).getGeoLocation().getLongitude());
        // distanceTo returns metres and 0.000621371 converts metres to miles: 1609 m gives about
        // 1.00, formatted as "1.00".
        double distanceInMiles = userLocation.distanceTo(shopLocaction) * 0.000621371;
        // Formatting follows the device locale, so some locales show a comma as the decimal mark.
        return String.format("%.2f", distanceInMiles);
    }

    /**
     * Called after the first load and after every filter result from either adapter, so titles
     * always show the counts of the lists now displayed. A title whose count is zero is hidden.
     */
    private void refreshHeaders() {

        // Open now listview;
        if (openShopAdapter.getCount() > 0) {
            tvOpenShopHeader.setVisibility(View.VISIBLE);
            tvOpenShopHeader.setText("Open Now (" + openShopAdapter.getCount() + ")");
        } else {
            tvOpenShopHeader.setVisibility(View.GONE);
        }

        // Close Now Listview
        if (closeShopAdapter.getCount() > 0) {
            tvCloseShopHeader.setVisibility(View.VISIBLE);
            tvCloseShopHeader.setText("Close Now (" + closeShopAdapter.getCount() + ")");
        } else {
            tvCloseShopHeader.setVisibility(View.GONE);
        }
        // With 2 open and 1 closed shops after filtering this shows "3 shop found".
        tvNumTakeway.setText((openShopAdapter.getCount() + closeShopAdapter.getCount()) + " shop found");
    }

    /**
     * initialize header for listview
     */
    private void initializeHeaderForListview() {

        // Built in code rather than inflated; the count in the text is replaced by refreshHeaders.
        tvOpenShopHeader = new TextView(getContext());
        tvOpenShopHeader.setText("Open Now (4)");
        tvOpenShopHeader.setTextSize(18f);
        tvOpenShopHeader.setGravity(Gravity.CENTER);
        tvOpenShopHeader.setTypeface(null, Typeface.BOLD);
        tvOpenShopHeader.setBackgroundResource(R.color.colorListviewHeader);
        tvOpenShopHeader.setTextColor(Color.parseColor("#FF878E9F"));

        tvCloseShopHeader = new TextView(getContext());
        tvCloseShopHeader.setText("Close Now (3)");
        tvCloseShopHeader.setTextSize(18f);
        tvCloseShopHeader.setGravity(Gravity.CENTER);
        tvCloseShopHeader.setTypeface(null, Typeface.BOLD);
        tvCloseShopHeader.setBackgroundResource(R.color.colorListviewHeader);
        tvCloseShopHeader.setTextColor(Color.parseColor("#FF878E9F"));
    }

    /**
     * Adds each category once, keeping first-seen order: shop categories Pizza, Indian, Pizza give
     * the list [Pizza, Indian].
     */
    private void loadPickerViewItem(List<ShopListModel> shopListModelList) {
        for (int i = 0; i < shopListModelList.size(); i++) {
            if (!listPickerView.contains(shopListModelList.get(i).getCategory())) {
                listPickerView.add(shopListModelList.get(i).getCategory());
            }
        }


    }

    /**
     * Shows a one-level wheel picker over the given categories; picking one narrows both sections
     * to that category.
     */
    private void initializePickerViewForFilter(final List<String> list) {

        /**
         * @description：条件选择器的使用
         */
        OptionsPickerView pvOptions = new OptionsPickerView.Builder(getContext(), new OptionsPickerView.OnOptionsSelectListener() {
            // Only the first-level index is used: picking "Indian" sends "FromFilter-Indian" to
            // both adapters, whose filters recognise the "FromFilter-" marker.
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置

                openShopAdapter.getFilter().filter("FromFilter-" + list.get(options1));
                closeShopAdapter.getFilter().filter("FromFilter-" + list.get(options1));
            }
        }).setSubmitText("Done")//确定按钮文字
                .setCancelText("Cancel")//取消按钮文字
                .setSubCalSize(20)//确定和取消文字大小
                .setTitleSize(20)//标题文字大小
                .setTitleColor(Color.BLACK)//标题文字颜色
                .setSubmitColor(Color.BLACK)//确定按钮文字颜色
                .setCancelColor(Color.BLACK)//取消按钮文字颜色

                .setContentTextSize(20)//滚轮文字大小

                .setLinkage(false)//设置是否联动，默认true
                .setCyclic(false, false, false)

                .setSelectOptions(0, 0, 0)  //设置默认选中项

                .setOutSideCancelable(true)//点击外部dismiss default true

                .build();

        // Fills the single wheel with the category names; the selected index maps back into the
        // same list.
        pvOptions.setPicker(list);//一级选择器
        pvOptions.show();
    }

    /**
     * Shows open shops, each row with store name, type, rating, distance and image. shopList is
     * what the rows show and may be a filtered list; mainListForSearch is the list that name
     * searches run over.
     */
    public class OpenShopAdapter extends ArrayAdapter implements Filterable {

        List<ShopListModel> shopList, mainListForSearch;
        private int resource;
        private LayoutInflater inflater;

        /**
         * Both shopList and mainListForSearch start as the very list passed in, which is the
         * fragment's openShopList.
         */
        public OpenShopAdapter(Context context, int resource, List<ShopListModel> objects) {
            super(context, resource, objects);
            mainListForSearch = new ArrayList<>();
            shopList = objects;
            this.resource = resource;
            inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mainListForSearch = shopList;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated once and its child views cached in a ViewHolder kept as the
            // view's tag; a reused row reads them back.
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
                holder = new ViewHolder();
                holder.tvShopName = (TextView) convertView.findViewById(R.id.textView4);
                holder.ratingbar = (RatingBar) convertView.findViewById(R.id.ratingBar);
                holder.tvCategory = (TextView) convertView.findViewById(R.id.textView5);
                holder.tvDistance = (TextView) convertView.findViewById(R.id.textView6);
                holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.parentLayout);
                holder.ivShopImage = (ImageView) convertView.findViewById(R.id.imageView3);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // Setting and retrieving image from bytecode
            if (shopList.get(position).getProfileImage() != null) {
                // Drops the first 23 characters, the length of the JPEG data-URI prefix, and
                // decodes the rest as Base64.
                String base64Image = shopList.get(position).getProfileImage().substring("data:image/jpeg;base64,".length());
                byte[] storeImageBytes = Base64.decode(base64Image, Base64.DEFAULT);

                // Glide decodes the raw bytes into a bitmap and loads it into the row's image view
                // asynchronously.
                Glide.with(getContext()).load(storeImageBytes).asBitmap().into(holder.ivShopImage);
            }


            // Setting the values
            holder.tvShopName.setText("" + shopList.get(position).getStoreName());
            holder.tvCategory.setText("" + shopList.get(position).getType());

            // The rate is turned into text and parsed back, so whatever numeric type getRate
            // returns ends up as a float.
            holder.ratingbar.setRating(Float.valueOf(String.valueOf(shopList.get(position).getRate())));
            try {
                // If the distance cannot be worked out the exception is dropped and the distance
                // text is left as it was.
                holder.tvDistance.setText(getDistance(position, shopList) + " Miles");
            } catch (Exception e) {
            }

            return convertView;
        }

        class ViewHolder {
            TextView tvShopName, tvCategory, tvDistance;
            ImageView ivShopImage;
            RatingBar ratingbar;
            LinearLayout linearLayout;

        }

        /**
         * Together with getItemViewType returning the position, every row has its own view type,
         * so a recycled view is only reused for the same position.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // A new Filter is made on every call, so no state is kept between filtering runs
            // except the adapter fields.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults filterResults = new FilterResults();
                    final List<ShopListModel> filteredItem = new ArrayList<ShopListModel>();
                    // This thread reads its own shopList; the shown one changes only in
                    // publishResults.
                    List<ShopListModel> shopList;
                    // An empty or null constraint shows the full open list again;
                    // mainListForSearch is left as the last category filter set it.
                    if (constraint != null && constraint.length() != 0) {

                        // Typed search text is lowercased in onTextChanged, so it can never
                        // contain the mixed-case marker; only the picker reaches this branch.
                        if (constraint.toString().contains("FromFilter-")) {
                            // Everything after the first hyphen is the category, so a category
                            // "Fast-Food" stays "Fast-Food".
                            String selectedCategory = constraint.toString().split("-", 2)[1];
                            shopList = openShopList;
                            int length = shopList.size();
                            for (int i = 0; i < length; i++) {
                                // Matching is a case-sensitive substring test: picking "Pizza"
                                // also keeps a shop whose category is "Pizza & Kebab".
                                if (shopList.get(i).getCategory().contains(selectedCategory)) {
                                    filteredItem.add(shopList.get(i));
                                }
                            }
                            filterResults.values = filteredItem;
                            filterResults.count = filteredItem.size();
                            // Later name searches run only within the chosen category until
                            // another category is picked.
                            mainListForSearch = filteredItem;

                        } else {
                            // Searches the list left by the last category choice, or the whole
                            // open list if none was picked.
                            shopList = mainListForSearch;
                            int length = shopList.size();
                            for (int i = 0; i < length; i++) {
                                String fullShopName = shopList.get(i).getStoreName().toLowerCase().trim();
                                // Both sides are lowercased and trimmed. The search uses the store
                                // name that open rows display: "Corner Market " matches the
                                // search "corner market".
                                if (fullShopName.contains(constraint)) {
                                    filteredItem.add(shopList.get(i));
                                }
                            }
                            filterResults.values = filteredItem;
                            filterResults.count = filteredItem.size();
                        }
                    } else {
                        filterResults.values = openShopList;
                        filterResults.count = openShopList.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swaps in the result list; getCount, getItem and getView all read shopList,
                    // so the rows change with it.
                    shopList = (List<ShopListModel>) results.values;
                    notifyDataSetChanged();
                    // Refreshes both section titles and the total, since this section's count may
                    // have changed.
                    refreshHeaders();
                }
            };
        }

        @Override
        public int getCount() {
            // Counts the list currently shown, not the list given to the ArrayAdapter base class.
            return shopList.size();
        }

        @Nullable
        @Override
        public Object getItem(int position) {
            return shopList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the list currently shown, filtered or not.
         */
        public List<ShopListModel> getItem() {
            return shopList;
        }
    }

    /**
     * Shows closed shops with the same row layout and filtering scheme as the open adapter, but
     * rows show first and last name with the category, and name searches run over first plus last
     * name. Its filters read closeShopList instead of openShopList.
     */
    public class CloseShopAdapter extends ArrayAdapter implements Filterable {

        List<ShopListModel> shopList, mainListForSearch = new ArrayList<>();

        private int resource;
        private LayoutInflater inflater;

        /**
         * shopList and mainListForSearch both start as the list passed in, the fragment's
         * closeShopList.
         */
        public CloseShopAdapter(Context context, int resource, List<ShopListModel> objects) {
            super(context, resource, objects);
            shopList = objects;
            this.resource = resource;
            inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mainListForSearch = shopList;
        }

        class ViewHolder {
            TextView tvShopName, tvCategory, tvDistance;
            ImageView ivShopImage;
            RatingBar ratingbar;
            LinearLayout linearLayout;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
                holder = new ViewHolder();
                holder.tvShopName = (TextView) convertView.findViewById(R.id.textView4);
                holder.ratingbar = (RatingBar) convertView.findViewById(R.id.ratingBar);
                holder.tvCategory = (TextView) convertView.findViewById(R.id.textView5);
                holder.tvDistance = (TextView) convertView.findViewById(R.id.textView6);
                holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.parentLayout);
                holder.ivShopImage = (ImageView) convertView.findViewById(R.id.imageView3);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Setting and retrieving image from bytecode
            if (shopList.get(position).getProfileImage() != null) {
                String base64Image = shopList.get(position).getProfileImage().substring("data:image/jpeg;base64,".length());
                byte[] storeImageBytes = Base64.decode(base64Image, Base64.DEFAULT);

                Glide.with(getContext()).load(storeImageBytes).asBitmap().into(holder.ivShopImage);
            }


            // Setting the values
            holder.tvShopName.setText(shopList.get(position).getFirstName() + " " + shopList.get(position).getLastName());

            // The "" + prefix turns a null category into the text "null".
            holder.tvCategory.setText("" + shopList.get(position).getCategory());
            holder.ratingbar.setRating(Float.valueOf(String.valueOf(shopList.get(position).getRate())));
            try {
                holder.tvDistance.setText(getDistance(position, shopList) + " Miles");
            } catch (Exception e) {
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults filterResults = new FilterResults();
                    final List<ShopListModel> filteredItem = new ArrayList<ShopListModel>();
                    // This thread reads its own shopList; the shown one changes only in
                    // publishResults.
                    List<ShopListModel> shopList;
                    if (constraint != null && constraint.length() != 0) {

                        if (constraint.toString().contains("FromFilter-")) {
                            // Splits at the first hyphen only: "FromFilter-Pizza" gives "Pizza",
                            // and a category containing hyphens stays whole.
                            String selectedCategory = constraint.toString().split("-", 2)[1];
                            shopList = closeShopList;
                            int length = shopList.size();
                            for (int i = 0; i < length; i++) {
                                if (shopList.get(i).getCategory().contains(selectedCategory)) {
                                    filteredItem.add(shopList.get(i));
                                }
                            }
                            filterResults.values = filteredItem;
                            filterResults.count = filteredItem.size();
                            // As in the open adapter, later name searches stay within this
                            // category until another one is picked.
                            mainListForSearch = filteredItem;
                        } else {
                            shopList = mainListForSearch;
                            int length = shopList.size();
                            for (int i = 0; i < length; i++) {
                                // The search key is both names lowercased, trimmed and joined by a
                                // space: "Ann" and "Lee " give "ann lee", which the search "n l"
                                // matches.
                                String fullShopName = shopList.get(i).getFirstName().toLowerCase().trim() + " " + shopList.get(i).getLastName().toLowerCase().trim();
                                if (fullShopName.contains(constraint)) {
                                    filteredItem.add(shopList.get(i));
                                }
                            }
                            filterResults.values = filteredItem;
                            filterResults.count = filteredItem.size();
                        }
                    } else {
                        // An empty search restores every closed shop.
                        filterResults.values = closeShopList;
                        filterResults.count = closeShopList.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    shopList = (List<ShopListModel>) results.values;
                    notifyDataSetChanged();
                    refreshHeaders();
                }
            };
        }

        // Count and items follow the filtered list
        @Override
        public int getCount() {
            return shopList.size();
        }

        @Nullable
        @Override
        public Object getItem(int position) {
            return shopList.get(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Tells the list that not every row need be enabled, so each position is checked with
            // isEnabled, which this adapter leaves to the base class.
            return false;
        }
    }
}
