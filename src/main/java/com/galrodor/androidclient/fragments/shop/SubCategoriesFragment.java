/*
 * Shows the subcategories of one category passed in as a serialized argument, lets the user narrow
 * them by name, and on a tap either opens the next level or asks the server for that subcategory's
 * products. onCreateView reads the model and the shop id, builds the adapter over the model's
 * subcategory list and wires up the list, search and back controls. A tap on a row with
 * sub-subcategories pushes SubSubCategoryFragment; otherwise callApiWithClickedCategory posts the
 * shop and category ids and pushes a product list or a no-product screen depending on the reply.
 * The search box feeds the adapter's filter, which always starts again from the model's full list.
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

public class SubCategoriesFragment extends Fragment {


    /**
     * Read from the arguments in onCreateView; the filter goes back to its subcategory list on
     * every query, so it is the unfiltered source of the rows.
     */
    CategoryGetListModel categoryGetListModel;
    ListView listView;
    SubCategoryAdapter subCategoryAdapter;
    Toolbar toolbar;
    TextView tvTitle, tvBack;
    private TextView tvCancel;
    private LinearLayout layoutSearch;
    private EditText etSearch;
    private ImageView ivSearch;
    private RelativeLayout layoutTop;
    private MyUtiles myUtiles;
    /**
     * Taken once from shared preferences when the view is built, and sent in the body of every
     * product request from this screen.
     */
    private String shopId;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sub_categories, container, false);
        // The caller must set a Bundle holding a CategoryGetListModel under "categoryModel"; with
        // no arguments or a missing entry, this line or the title line below throws.
        categoryGetListModel = (CategoryGetListModel) getArguments().getSerializable("categoryModel");
        myUtiles = new MyUtiles();
        shopId = myUtiles.getFromSharedPreference(getContext(), "shopId");
        listView = (ListView) v.findViewById(R.id.listView);
        tvTitle = (TextView) v.findViewById(R.id.textView27);
        tvBack = (TextView) v.findViewById(R.id.textView28);
        ivSearch = (ImageView) v.findViewById(R.id.imageView6);
        tvCancel = (TextView) v.findViewById(R.id.textView42);
        layoutSearch = (LinearLayout) v.findViewById(R.id.layoutSearch);
        layoutTop = (RelativeLayout) v.findViewById(R.id.layoutTop);
        etSearch = (EditText) v.findViewById(R.id.editText2);
        // The empty-string prefix turns a null name into the text "null" rather than failing.
        tvTitle.setText("" + categoryGetListModel.getName());
        // The adapter starts on the model's own list object, not a copy, and keeps it until a
        // filter result replaces it.
        subCategoryAdapter = new SubCategoryAdapter(getContext(), R.layout.row_category, categoryGetListModel.getSubCat());
        listView.setAdapter(subCategoryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the adapter's current, possibly filtered, list, so the tapped
                // row and the item match.
                CategoryGetListModel.SubCatListXX subCatList = (CategoryGetListModel.SubCatListXX) subCategoryAdapter.getItem(i);
                ((BottomBarActivity) getActivity()).showProgressBar();
                try {
                    // An empty list takes the else branch; a null list throws here and lands in
                    // the catch, so both end in a product request.
                    if (!subCatList.getSubCat().isEmpty()) {
                        Bundle bundle = new Bundle();
                        // SubSubCategoryFragment reads this entry back under the same key, so the
                        // two strings must stay equal.
                        bundle.putSerializable("SubCategoryModel", subCatList);
                        SubSubCategoryFragment sf = new SubSubCategoryFragment();
                        sf.setArguments(bundle);
                        ((BottomBarActivity) getActivity()).hideProgressBar();
                        ((BottomBarActivity) getActivity()).pushFragment(sf);
                    } else {
                        callApiWithClickedCategory(subCatList.getId());
                    }
                } catch (Exception e) {
                    // no sub-subcategories: show the products of this subcategory
                    callApiWithClickedCategory(subCatList.getId());
                }
            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSearch.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the top bar's space in the layout, unlike GONE.
                layoutTop.setVisibility(View.INVISIBLE);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSearch.setVisibility(View.INVISIBLE);
                layoutTop.setVisibility(View.VISIBLE);
                // Only the bars and the keyboard change; the typed text and the list's current
                // filter are left as they are.
                myUtiles.hideKeyboard(getActivity(), getView());
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (subCategoryAdapter != null) {
                    // Lowercasing here is half of a case-insensitive match; the filter lowercases
                    // each name, so typing "Sh" filters with "sh" and keeps a row named "Shoes".
                    subCategoryAdapter.getFilter().filter(charSequence.toString().toLowerCase());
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

        return v;

    }

    private void callApiWithClickedCategory(final String categoryId) {

        String url = "https://api.shop-backend.example/product/getInCategory";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return; // the user has left this screen

                        Log.d("my11", "" + response);

                        // A reply of more than four characters is passed on whole as the product
                        // list; anything shorter, including an empty reply, opens the no-product
                        // screen instead.
                        if (response.length() > 4) {
                            Bundle bundle = new Bundle();
                            // The response text is handed over unparsed under "productList".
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
                // The two ids are serialized as one JSON object holding the keys shopId and
                // categoryId, then encoded with the platform's default charset.
                paramV.put("shopId", shopId);
                paramV.put("categoryId", categoryId);
                return new JSONObject(paramV).toString().getBytes();
            }

        };

        // Every call goes through the app's one request queue.
        RequestQueue requestQueue = MyUtiles.getRequestQueue(getContext());
        // Adding to the queue sends the request off the main thread; the listeners above run
        // later, when a reply or an error comes back.
        requestQueue.add(stringRequest);
    }

    /**
     * Keeps its own list field and overrides getCount and getItem to read it, so what it shows
     * follows that field rather than the list handed to ArrayAdapter's constructor.
     */
    private class SubCategoryAdapter extends ArrayAdapter implements Filterable {

        private List<CategoryGetListModel.SubCatListXX> subcategoryList;
        private int resource;
        private LayoutInflater layoutInflater;

        public SubCategoryAdapter(@NonNull Context context, int resource, List<CategoryGetListModel.SubCatListXX> subCat) {
            super(context, resource, subCat);
            subcategoryList = subCat;
            this.resource = resource;
            // Uses the outer fragment's activity, so the adapter must be built while the fragment
            // is attached.
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as is; only its name text is rewritten.
            if (convertView == null) {
                convertView = layoutInflater.inflate(resource, parent, false);
            }
            TextView tvSubCategoryName = (TextView) convertView.findViewById(R.id.textView10);
            tvSubCategoryName.setText("" + subcategoryList.get(position).getName());
            return convertView;
        }

        @Override
        @NonNull
        public Filter getFilter() {

            // A new Filter is built on each call; performFiltering runs on a background thread and
            // publishResults on the main thread, which is the only place the adapter's list is
            // swapped.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    List<CategoryGetListModel.SubCatListXX> filteredItem = new ArrayList<CategoryGetListModel.SubCatListXX>();
                    // This thread reads its own subcategoryList; the shown one changes only in
                    // publishResults.
                    List<CategoryGetListModel.SubCatListXX> subcategoryList;
                    if (charSequence == null || charSequence.length() == 0) {
                        // An empty query restores the model's full list, undoing any earlier
                        // narrowing.
                        subcategoryList = categoryGetListModel.getSubCat();
                        filterResults.values = subcategoryList;
                        filterResults.count = subcategoryList.size();
                    } else {
                        subcategoryList = categoryGetListModel.getSubCat();
                        // Scans the full model list every time, not the rows currently shown, so
                        // deleting letters widens the result again; the query arrives already
                        // lowercased from the text watcher.
                        for (int index = 0, itemCount = subcategoryList.size(); index < itemCount; index++) {
                            if (subcategoryList.get(index).getName().toLowerCase().contains(charSequence)) {
                                filteredItem.add(subcategoryList.get(index));
                            }
                        }
                        filterResults.values = filteredItem;
                        filterResults.count = filteredItem.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Swapping the field and notifying makes getCount, getItem and getView all
                    // read the new list; with an empty result the list shows no rows.
                    subcategoryList = (List<CategoryGetListModel.SubCatListXX>) filterResults.values;
                    notifyDataSetChanged();
                }
            };

        }

        /**
         * One view type per row: with getItemViewType returning the position, a recycled row is
         * only handed back to the position it was built for.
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
            return subcategoryList.size();
        }

        @Nullable
        @Override
        public Object getItem(int position) {
            return subcategoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the current list, so the same item can get a different id after
            // filtering.
            return position;
        }

        /**
         * Returns the current list itself, filtered or not, not a copy.
         */
        public List<CategoryGetListModel.SubCatListXX> getItem() {
            return subcategoryList;
        }
    }
}
