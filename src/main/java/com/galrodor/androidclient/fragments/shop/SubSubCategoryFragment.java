/*
 * Shows the third level of the category tree, the children of one subcategory passed in as an
 * argument, with the same name search and back control as the level above. Any tap shows the
 * progress bar and posts the shop id and the tapped item's id to the product endpoint, then pushes
 * a product list or a no-product screen depending on the length of the reply. The adapter's filter
 * rebuilds its rows from the subcategory's full child list, and only publishResults changes what
 * the list shows.
 */
package com.galrodor.androidclient.fragments.shop;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.fragments.shop.products.NoProductFragment;
import com.galrodor.androidclient.fragments.shop.products.ProductListFragment;
import com.galrodor.androidclient.models.product.CategoryGetListModel;
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubSubCategoryFragment extends Fragment {


    ListView listView;
    SubSubCategoryAdapter subSubCategoryAdapter;
    Toolbar toolbar;
    TextView tvBack, tvTitle;
    /**
     * Deserialized from the "SubCategoryModel" argument set by SubCategoriesFragment; its child
     * list is both the first adapter contents and the source for every filter pass.
     */
    private CategoryGetListModel.SubCatListXX subCategory;
    private String shopId;
    private MyUtiles myUtiles;
    private TextView tvCancel;
    private LinearLayout layoutSearch;
    private EditText etSearch;
    private ImageView ivSearch;
    private RelativeLayout layoutTop;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sub_sub_category, container, false);
        // With no arguments or no entry under this key, this line or the title line below throws.
        subCategory = (CategoryGetListModel.SubCatListXX) getArguments().getSerializable("SubCategoryModel");
        myUtiles = new MyUtiles();
        // Read at view creation, so a shop id changed later in preferences is not seen by requests
        // from this instance.
        shopId = myUtiles.getFromSharedPreference(getContext(), "shopId");
        listView = (ListView) view.findViewById(R.id.listView);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar2);
        tvBack = (TextView) view.findViewById(R.id.textView28);
        tvTitle = (TextView) view.findViewById(R.id.textView27);
        ivSearch = (ImageView) view.findViewById(R.id.imageView6);
        tvCancel = (TextView) view.findViewById(R.id.textView42);
        layoutSearch = (LinearLayout) view.findViewById(R.id.layoutSearch);
        layoutTop = (RelativeLayout) view.findViewById(R.id.layoutTop);
        etSearch = (EditText) view.findViewById(R.id.editText2);
        tvTitle.setText("" + subCategory.getName());
        // The adapter holds the subcategory's own child list until a filter result replaces it.
        subSubCategoryAdapter = new SubSubCategoryAdapter(getContext(), R.layout.row_category, subCategory.getSubCat());
        listView.setAdapter(subSubCategoryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row at i is taken from the adapter's current list, so after a search it is
                // the i-th visible match, not the i-th child.
                CategoryGetListModel.SubCatListXX.SubCatListX subSubCategory = (CategoryGetListModel.SubCatListXX.SubCatListX) subSubCategoryAdapter.getItem(i);
                ((BottomBarActivity) getActivity()).showProgressBar();
                // Unlike the level above, there is no check for deeper children; every tap goes
                // straight to the product request.
                callApiWithClickedCategory(subSubCategory.getId());

            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSearch.setVisibility(View.VISIBLE);
                // The search bar and the top bar take turns: one visible, the other INVISIBLE,
                // which keeps its space.
                layoutTop.setVisibility(View.INVISIBLE);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSearch.setVisibility(View.INVISIBLE);
                layoutTop.setVisibility(View.VISIBLE);
                // Closes the keyboard but keeps the search text and the filtered rows.
                myUtiles.hideKeyboard(getActivity(), getView());
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (subSubCategoryAdapter != null) {
                    // The text is lowercased before filtering so that, for example, "TO" and "to"
                    // both match a child named "Tools".
                    subSubCategoryAdapter.getFilter().filter(charSequence.toString().toLowerCase());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BottomBarActivity) getActivity()).popFragment();
            }
        });
        return view;
    }

    private void callApiWithClickedCategory(final String categoryId) {

        String url = "https://api.shop-backend.example/product/getInCategory";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return; // the user has left this screen

                        Log.d("my11", "" + response);

                        // Length is the only test applied to the reply: above four characters it
                        // counts as a product list, otherwise the no-product screen is pushed; a
                        // reply of exactly four characters takes the second branch.
                        if (response.length() > 4) {
                            Bundle bundle = new Bundle();
                            // The unparsed reply is passed on under "productList".
                            bundle.putString("productList", response);

                            ProductListFragment productListFragment = new ProductListFragment();
                            productListFragment.setArguments(bundle);
                            ((BottomBarActivity) getActivity()).pushFragment(productListFragment);
                        } else {
                            ((BottomBarActivity) getActivity()).hideProgressBar();
                            ((BottomBarActivity) getActivity()).pushFragment(new NoProductFragment());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return; // the user has left this screen
                // On failure the progress bar goes and a message is shown; no screen is pushed.
                Log.d("my1", "" + error);
                ((BottomBarActivity) getActivity()).hideProgressBar();
                Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public byte[] getBody() {
                Map<String, String> paramV = new HashMap<>();
                // Sent as a JSON object with the two keys shopId and categoryId, turned into bytes
                // with the platform's default charset.
                paramV.put("shopId", shopId);
                paramV.put("categoryId", categoryId);
                return new JSONObject(paramV).toString().getBytes();
            }

        };

        // Every call goes through the app's one request queue.
        RequestQueue requestQueue = MyUtiles.getRequestQueue(getContext());
        // The queue runs the request in the background and calls one of the two listeners
        // afterwards.
        requestQueue.add(stringRequest);
    }

    /**
     * Overrides count and item lookup to read subCatLists, so the displayed rows follow that
     * field, which the filter swaps, rather than ArrayAdapter's internal list.
     */
    private class SubSubCategoryAdapter extends ArrayAdapter implements Filterable {

        private List<CategoryGetListModel.SubCatListXX.SubCatListX> subCatLists;
        private int resource;
        private LayoutInflater layoutInflater;

        public SubSubCategoryAdapter(@NonNull Context context, int resource, List<CategoryGetListModel.SubCatListXX.SubCatListX> objects) {
            super(context, resource, objects);
            subCatLists = objects;
            this.resource = resource;
            // Needs the fragment attached, since the inflater comes from the outer fragment's
            // activity.
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when given one and only rewrites the name text.
            if (convertView == null) {
                convertView = layoutInflater.inflate(resource, parent, false);
            }
            TextView tvSubCategoryName = (TextView) convertView.findViewById(R.id.textView10);
            tvSubCategoryName.setText("" + subCatLists.get(position).getName());
            return convertView;
        }

        @Override
        @NonNull
        public Filter getFilter() {

            // Each getFilter call builds a new Filter; filtering runs off the main thread, and the
            // result is applied on the main thread in publishResults.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    List<CategoryGetListModel.SubCatListXX.SubCatListX> filteredItem = new ArrayList<CategoryGetListModel.SubCatListXX.SubCatListX>();
                    // This thread reads its own subCatLists; the shown one changes only in
                    // publishResults.
                    List<CategoryGetListModel.SubCatListXX.SubCatListX> subCatLists;
                    if (charSequence == null || charSequence.length() == 0) {
                        // An empty query brings back the whole child list.
                        subCatLists = subCategory.getSubCat();
                        filterResults.values = subCatLists;
                        filterResults.count = subCatLists.size();
                    } else {
                        subCatLists = subCategory.getSubCat();
                        // Every pass filters the full child list rather than the rows now shown,
                        // so a shorter query can bring rows back.
                        for (int index = 0, itemCount = subCatLists.size(); index < itemCount; index++) {
                            if (subCatLists.get(index).getName().toLowerCase().contains(charSequence)) {
                                filteredItem.add(subCatLists.get(index));
                            }
                        }
                        filterResults.values = filteredItem;
                        filterResults.count = filteredItem.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Replacing the field and notifying is enough for getCount, getItem and
                    // getView to follow the new result.
                    subCatLists = (List<CategoryGetListModel.SubCatListXX.SubCatListX>) filterResults.values;
                    notifyDataSetChanged();
                }
            };

        }

        /**
         * Each row position is its own view type, matching getItemViewType below, so a recycled
         * row only returns to its own position.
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
            return subCatLists.size();
        }

        @Nullable
        @Override
        public Object getItem(int position) {
            return subCatLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position in the current list and changes as the filter changes.
            return position;
        }

        /**
         * Gives the live list object, filtered or not.
         */
        public List<CategoryGetListModel.SubCatListXX.SubCatListX> getItem() {
            return subCatLists;
        }
    }
}
