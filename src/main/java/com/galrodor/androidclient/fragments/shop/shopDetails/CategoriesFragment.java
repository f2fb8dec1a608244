/*
 * Shows a shop's top-level categories in a searchable list and sends the user on to subcategories
 * or products. When the view is created it posts the shop id to the category endpoint. The reply
 * is cached in shared preferences, parsed into categoryListModelList and shown through
 * CategoryAdapter, while a background task gathers age-restricted category ids for CartSingleton.
 * Search uses the header, icon and text field owned by the parent fragment's view, so that view
 * must exist before this one is created. The adapter is null until the first reply arrives, so
 * search and filtering do nothing before then.
 */
package com.galrodor.androidclient.fragments.shop.shopDetails;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.fragments.shop.SubCategoriesFragment;
import com.galrodor.androidclient.fragments.shop.products.NoProductFragment;
import com.galrodor.androidclient.fragments.shop.products.ProductListFragment;
import com.galrodor.androidclient.models.product.CategoryGetListModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends Fragment {
    EditText etSearch;
    MyUtiles myUtiles;
    String shopId;
    CategoryAdapter categoryAdapter;
    ListView listView;
    /**
     * Full, unfiltered category list. The adapter's filter, the age scan and the adapter's initial
     * contents all read this one list; useResponse replaces it.
     */
    List<CategoryGetListModel> categoryListModelList;
    ProgressBar progressBar;
    ImageView ivSearch;
    LinearLayout layoutheader,layoutSearch;
    TextView tvCancel;
    RelativeLayout layoutTop;

    private String categoryResponse;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_categories, container, false);
        myUtiles = new MyUtiles();
        // The shop id read here goes into the body of both requests, so it has to be stored before
        // this fragment opens.
        shopId = myUtiles.getFromSharedPreference(getContext(), "shopId");
        listView = viewGroup.findViewById(R.id.listView);
        progressBar = viewGroup.findViewById(R.id.progressBar2);

        // These views belong to the parent fragment, not to this layout;
        // getParentFragment().getView() must already be non-null here.
        ivSearch = getParentFragment().getView().findViewById(R.id.imageView6);
        tvCancel = getParentFragment().getView().findViewById(R.id.textView42);
        layoutSearch = getParentFragment().getView().findViewById(R.id.layoutSearch);
        layoutTop = getParentFragment().getView().findViewById(R.id.layoutTop);
        layoutheader = getParentFragment().getView().findViewById(R.id.layoutHeader);
        etSearch=getParentFragment().getView().findViewById(R.id.editText2);

        // The request starts before the listeners below are attached; categoryAdapter stays null
        // until its reply is handled.
        callApiUsingVolleyForCategory();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the adapter's current (possibly filtered) list, so this
                // is the row the user actually sees.
                CategoryGetListModel categoryGetListModel = (CategoryGetListModel) categoryAdapter.getItem(position);
                // A category without subcategories is a leaf, so its products are fetched;
                // otherwise the whole model is passed on to SubCategoriesFragment.
                if (categoryGetListModel.getSubCat().isEmpty()) {
                    ((BottomBarActivity) getActivity()).showProgressBar();
                    callApiWithClickedCategory(categoryGetListModel.getId());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("categoryModel", categoryGetListModel);
                    SubCategoriesFragment subCategoriesFragment = new SubCategoriesFragment();
                    subCategoriesFragment.setArguments(bundle);
                    ((BottomBarActivity) getActivity()).pushFragment(subCategoriesFragment);
                }
            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening search before any categories have loaded would show a field that filters
                // nothing, so the icon is ignored until then.
                if(categoryAdapter!=null) {
                    layoutSearch.setVisibility(View.VISIBLE);
                    layoutTop.setVisibility(View.INVISIBLE);
                    layoutheader.setVisibility(View.GONE);
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutSearch.setVisibility(View.INVISIBLE);
                layoutTop.setVisibility(View.VISIBLE);
                layoutheader.setVisibility(View.VISIBLE);
                // The query text and the current filter stay as they are; only the layout swaps
                // back and the keyboard closes.
                myUtiles.hideKeyboard(getActivity(), getView());
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (categoryAdapter != null) {
                    // The query is lowercased here because performFiltering compares it against
                    // lowercased names without lowercasing it again.
                    categoryAdapter.getFilter().filter(s.toString().toLowerCase());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return viewGroup;
    }

    private void callApiWithClickedCategory(String id) {
        String url = "https://api.market.example/product/getInCategory";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // the user has left this screen
                Log.d("my11",String.valueOf(response));
                // The raw reply string decides the screen: a short body such as an empty JSON
                // array "[]" (length 2) goes to NoProductFragment, and a longer one is handed
                // unparsed to ProductListFragment.
                if(response.length()>4) {
                    Bundle bundle = new Bundle();
                    bundle.putString("productList",response);
                    ProductListFragment productListFragment = new ProductListFragment();
                    productListFragment.setArguments(bundle);
                    ((BottomBarActivity) getActivity()).pushFragment(productListFragment);
                }
                else{
                    ((BottomBarActivity)getActivity()).hideProgressBar();
                    ((BottomBarActivity)getActivity()).pushFragment(new NoProductFragment());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return; // the user has left this screen
                ((BottomBarActivity)getActivity()).hideProgressBar();
                Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                Log.d("my1",String.valueOf(error));
                try {
                    progressBar.setVisibility(View.GONE);
                }catch(Exception e){

                }
            }
        }){
            @Override
            public byte[] getBody() {
                // The POST body is a JSON object with the stored shopId and the clicked
                // categoryId; the id parameter is captured by this anonymous class.
                Map<String,String> params = new HashMap<String, String>();
                params.put("shopId", shopId);
                params.put("categoryId",id);
                JSONObject jsonObject = new JSONObject(params);
                return jsonObject.toString().getBytes();
            }
        };
        // Both requests go through the queue returned by MyUtiles.getRequestQueue.
        RequestQueue queue = MyUtiles.getRequestQueue(getContext());
        queue.add(stringRequest);
    }


    private void callApiUsingVolleyForCategory() {
        String url = "https://api.market.example/category/getList";

        // The empty JSONArray passed here is not what gets sent, because getBody below replaces
        // the request body.
        final JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.POST, url, new JSONArray(), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (getActivity() == null) return; // the user has left this screen
                Log.d("my1",String.valueOf(response));
                // The raw array is saved under "categoryResponse" before it is parsed.
                myUtiles.putIntoSharedPreference(getContext(),"categoryResponse",response.toString());
                useResponse(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only logged; no toast is shown and the progress bar is not hidden
                // here.
                Log.d("my1",String.valueOf(error));
            }
        }){
            @Override
            public byte[] getBody() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("shopId", shopId);
                JSONObject jsonObject = new JSONObject(params);
                return jsonObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // A 60000 ms timeout, one retry and a backoff multiplier of 1, so the retry also waits up
        // to 60000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

        RequestQueue queue = MyUtiles.getRequestQueue(getContext());
        queue.add(jsonObjectRequest);
    }

    private void useResponse(String s) {
        Gson gson = new Gson();
        // Cleared first so that if the reply cannot be parsed as an array the list stays null
        // instead of holding stale data.
        categoryListModelList = null;
            try {
                JSONArray jsonArray = new JSONArray(s);
                // The list exists before the loop, so a JSONException part-way through keeps the
                // elements parsed so far.
                categoryListModelList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length() ; i++) {
                    CategoryGetListModel categoryGetListModel = gson.fromJson(String.valueOf(jsonArray.get(i)), CategoryGetListModel.class);
                    categoryListModelList.add(categoryGetListModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Any exception from building the adapter or touching the views is swallowed, so
                // the list simply stays empty on screen.
                categoryAdapter = new CategoryAdapter(getContext(), R.layout.row_category, categoryListModelList);
                listView.setAdapter(categoryAdapter);
                progressBar.setVisibility(View.GONE);
            }catch(Exception e){

            }
        // Collect the ids of age-restricted categories on all three levels
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread through AsyncTask's shared executor. It walks up to
                // three levels (category, subcategory, sub-subcategory) and skips a level whose
                // getSubCat() is null.
                List<String> catId=new ArrayList<>();
                for(int i=0;i<categoryListModelList.size();i++){
                    Log.d("catAgeTrue", String.valueOf(categoryListModelList.size()));
                    if(categoryListModelList.get(i).isAgeRestricted()){
                        catId.add(categoryListModelList.get(i).getId());
                    }
                    if(categoryListModelList.get(i).getSubCat()!=null) {
                        for (int j = 0; j < categoryListModelList.get(i).getSubCat().size(); j++) {

                            if (categoryListModelList.get(i).getSubCat().get(j).isAgeRestricted()) {
                                catId.add(categoryListModelList.get(i).getSubCat().get(j).getId());
                            }
                            if (categoryListModelList.get(i).getSubCat().get(j).getSubCat() != null) {
                            for(int k=0;k<categoryListModelList.get(i).getSubCat().get(j).getSubCat().size();k++) {
                                if(categoryListModelList.get(i).getSubCat().get(j).getSubCat().get(k).isAgeRestricted()){
                                    catId.add(categoryListModelList.get(i).getSubCat().get(j).getSubCat().get(k).getId());
                                }
                            }
                            }
                        }
                    }
                }
                // Replaces the cart's age-restricted list with the ids from this reply.
                CartSingleton.Instance().setCatList(catId);
                Log.d("catAgeTrue", String.valueOf(catId.size()));
            }
        });
    }
    /**
     * Serves rows from its own categoryListModel field rather than from ArrayAdapter's internal
     * list, because getCount, getItem and getFilter are overridden to use that field.
     */
    private class CategoryAdapter extends ArrayAdapter implements Filterable {

        /**
         * Starts as the same list object as categoryListModelList and is swapped for a filtered
         * copy in publishResults.
         */
        private List<CategoryGetListModel> categoryListModel;
        private int resource;
        private LayoutInflater layoutInflater;

        public CategoryAdapter(@NonNull Context context, int resource, @NonNull List objects) {
            super(context, resource, objects);
            this.categoryListModel = objects;
            this.resource = resource;
            // Uses the hosting activity, so the adapter must be built while the fragment is
            // attached.
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is passed in and only rewrites its label.
            if (convertView == null) {
                convertView = layoutInflater.inflate(resource, parent, false);
            }
            TextView tvCategory = convertView.findViewById(R.id.textView10);
            tvCategory.setText("" + categoryListModel.get(position).getName());
            return convertView;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    final List<CategoryGetListModel> filteredItem = new ArrayList<>();
                    // This thread reads its own categoryListModel; the shown one changes only in
                    // publishResults.
                    List<CategoryGetListModel> categoryListModel;
                    // A null or empty query means no filter, handled in the else branch.
                    if (charSequence != null && charSequence.length() != 0) {
                        categoryListModel = categoryListModelList;
                        int count = categoryListModel.size();
                        for (int i = 0; i < count; i++) {
                            if (categoryListModel.get(i).getName().toLowerCase().contains(charSequence)) {
                                filteredItem.add(categoryListModel.get(i));
                            }
                        }
                        filterResults.values = filteredItem;
                        filterResults.count = filteredItem.size();
                    } else {
                        // Clearing the query publishes the full list itself rather than a copy.
                        categoryListModel = categoryListModelList;
                        filterResults.values = categoryListModel;
                        filterResults.count = categoryListModel.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Swapping this field is what changes getCount and getItem;
                    // notifyDataSetChanged then redraws the rows.
                    categoryListModel = (List<CategoryGetListModel>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }


        @Override
        public int getViewTypeCount() {
            // Together with getItemViewType this gives every position its own view type, so a
            // recycled row is reused only for the same position. An empty list still has the one
            // view type that ListView needs.
            return Math.max(1, getCount());
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // The count of the current, possibly filtered, list.
            return categoryListModel.size();
        }

        @Nullable
        @Override
        public Object getItem(int position) {
            return categoryListModel.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position in the current list, so it changes when the filter
            // changes.
            return position;
        }

        /**
         * Returns the list currently shown, filtered or not.
         */
        public List<CategoryGetListModel> getItem() {
            return categoryListModel;
        }
    }
}
