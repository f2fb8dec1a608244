/*
 * Shows products parsed from a JSON array string passed under the argument "productList", with
 * title search, an image zoom overlay and per-row cart controls. onCreateView takes the cart list
 * from CartSingleton, parses the products in useResponse and attaches a ProductAdapter. Row
 * buttons change cartModelList, write it back to the singleton and update the basket badge on the
 * host BottomBarActivity. Search text goes through the adapter's Filter, which swaps the list the
 * adapter shows. getInCategoryModelList stays the full list and is the source for every filter
 * pass.
 */
package com.galrodor.androidclient.fragments.shop.products;

import android.content.Context;
import android.graphics.Rect;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.models.CartModel;
import com.galrodor.androidclient.models.product.GetInCategoryModel;
import com.galrodor.androidclient.singleton.CartSingleton;
import com.galrodor.androidclient.utiles.MyUtiles;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductListFragment extends Fragment {
    /**
     * Raw JSON array text from the fragment arguments, kept as received.
     */
    String productResponse;
    ListView listView;
    /**
     * Full parsed product list; the filter always starts from this list, so clearing the search
     * restores every product.
     */
    List<GetInCategoryModel> getInCategoryModelList;
    /**
     * Cart shared with CartSingleton. When the singleton already holds a list, this is that same
     * object, so row handlers change it in place before writing it back.
     */
    List<CartModel> cartModelList;
    TextView tvBack, tvProductNameHeader;
    ProductAdapter productAdapter;
    MyUtiles myUtiles;
    LinearLayout layoutSearch;
    RelativeLayout layoutTop,layoutImageView;
    private TextView tvCancel;
    EditText etSearch;
    ImageView ivSearch,ivImageZoom;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_product_list, container, false);

        myUtiles = new MyUtiles();

        // With no stored cart a fresh list is used; it reaches the singleton only on the first
        // add, plus or minus click.
        cartModelList = CartSingleton.Instance().getCartModelList();
        if (cartModelList == null) {
            cartModelList = new ArrayList<>();
        }

        productResponse = getArguments().getString("productList");
        Log.d("productResponse", productResponse);

        listView = (ListView) rootView.findViewById(R.id.listView);
        tvBack = (TextView) rootView.findViewById(R.id.textView28);
        tvProductNameHeader = (TextView) rootView.findViewById(R.id.textView27);
        ivSearch = (ImageView) rootView.findViewById(R.id.imageView6);
        ivImageZoom = (ImageView) rootView.findViewById(R.id.imageView9);
        layoutSearch = (LinearLayout) rootView.findViewById(R.id.layoutSearch);
        layoutTop = (RelativeLayout) rootView.findViewById(R.id.layoutTop);
        layoutImageView = (RelativeLayout) rootView.findViewById(R.id.layoutImageView);

        tvCancel = (TextView) rootView.findViewById(R.id.textView42);
        etSearch = (EditText) rootView.findViewById(R.id.editText2);

        // Must run before the listeners below can fire, because the search watcher calls
        // productAdapter, which useResponse creates.
        useResponse(productResponse);

        // Tapping the zoom overlay hides it again; a row image click is what shows it.
        layoutImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutImageView.setVisibility(View.INVISIBLE);
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is lowercased here and the filter lowercases each title, so matching
                // ignores case. For example, "APP" becomes "app" and matches "Apple Juice".
                productAdapter.getFilter().filter(s.toString().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The search icon swaps the top bar for the search bar. Cancel swaps them back and hides
        // the keyboard, but it leaves the typed text and the current filter in place.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSearch.setVisibility(View.VISIBLE);
                layoutTop.setVisibility(View.INVISIBLE);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSearch.setVisibility(View.INVISIBLE);
                layoutTop.setVisibility(View.VISIBLE);
                myUtiles.hideKeyboard(getActivity(), getView());
            }
        });


        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BottomBarActivity) getActivity()).popFragment();
            }
        });
        return rootView;
    }


    /**
     * Turns each array element into a GetInCategoryModel with Gson. It then hides the host's
     * progress bar, sets the header, and builds the adapter over the parsed list.
     */
    private void useResponse(String response){
        Gson gson = new Gson();
        getInCategoryModelList = null;
        try {
            JSONArray jsonArray = new JSONArray(response);
            getInCategoryModelList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // String.valueOf gives the element's JSON text, which Gson then maps onto the
                // model fields.
                GetInCategoryModel getInCategoryModel = gson.fromJson(String.valueOf(jsonArray.get(i)), GetInCategoryModel.class);
                getInCategoryModelList.add(getInCategoryModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((BottomBarActivity) getActivity()).hideProgressBar();

        // The header shows the first product's category; with no products it stays as it is.
        if (!getInCategoryModelList.isEmpty()) {
            tvProductNameHeader.setText("" + getInCategoryModelList.get(0).getCategoryName());
        }

        // The adapter receives the same list object as getInCategoryModelList, so its productList
        // starts out pointing at the full list.
        productAdapter = new ProductAdapter(getContext(), R.layout.row_product, getInCategoryModelList);

        listView.setAdapter(productAdapter);

    }

    /**
     * Builds each view's on-screen rectangle from getLocationOnScreen plus its measured size, and
     * reports whether the two rectangles intersect. For example, a view at (0,0) sized 100x50 and
     * one at (90,40) sized 20x20 overlap, giving true.
     */
    private boolean isViewOverlapping(View firstView, View secondView) {
        int[] firstPosition = new int[2];
        int[] secondPosition = new int[2];

        firstView.getLocationOnScreen(firstPosition);
        secondView.getLocationOnScreen(secondPosition);

        Rect rectFirstView = new Rect(firstPosition[0], firstPosition[1],
                firstPosition[0] + firstView.getMeasuredWidth(),
                firstPosition[1] + firstView.getMeasuredHeight());

        Rect rectSecondView = new Rect(secondPosition[0], secondPosition[1],
                secondPosition[0] + secondView.getMeasuredWidth(),
                secondPosition[1] + secondView.getMeasuredHeight());

        // Rect.intersect also shrinks rectFirstView to the overlap; that only touches this local
        // copy.
        return rectFirstView.intersect(rectSecondView);
    }


    /**
     * Answers getCount and getItem from its own productList field instead of ArrayAdapter's
     * storage. Replacing that field in publishResults is therefore what changes the rows on
     * screen.
     */
    private class ProductAdapter extends ArrayAdapter {

        private List<GetInCategoryModel> productList;
        private int resource;
        private LayoutInflater layoutInflater;


        public ProductAdapter(Context context, int resource, List<GetInCategoryModel> objects) {
            super(context, resource, objects);
            productList = objects;
            this.resource = resource;
            // The inflater comes from the host activity, so the fragment must be attached when the
            // adapter is built.
            layoutInflater = (LayoutInflater) ProductListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Because getItemViewType returns the position, a non-null convertView was built for
            // this same row.
            if (convertView == null) {
                convertView = layoutInflater.inflate(resource, parent, false);
            }

            ImageView ivProductImage = convertView.findViewById(R.id.product_image);
            ImageView ivofferRibbon = convertView.findViewById(R.id.offer_ribbon);
            TextView tvProductName = convertView.findViewById(R.id.product_title);
            TextView tvProductCategory = convertView.findViewById(R.id.product_category);
            TextView tvAmount = convertView.findViewById(R.id.product_unit);
            TextView tvPrice = convertView.findViewById(R.id.product_price);

            // The image address is built from the product id. The same string feeds both the row
            // thumbnail and the zoom overlay.
            final String imageUrl = "https://img.shop-images.example/product/" + productList.get(position).getProductId() + "/large";

            Glide
                    .with(getContext())
                    .load(imageUrl)
                    .into(ivProductImage);

            // The ribbon is shown only when offer equals 1, and hidden again for a recycled row.
            if (productList.get(position).getOffer() == 1) {
                ivofferRibbon.setVisibility(View.VISIBLE);
            } else {
                ivofferRibbon.setVisibility(View.GONE);
            }

            // Concatenating with "" shows a null title or category as the text "null" instead of
            // throwing.
            tvProductName.setText("" + productList.get(position).getTitle());
            tvProductCategory.setText("" + productList.get(position).getCategoryName());
            tvAmount.setText(productList.get(position).getQuantity() + " " + productList.get(position).getUnit());
            tvPrice.setText("£ " + productList.get(position).getPrice());


            // Loads the row's image into the shared zoom view and reveals the overlay that
            // layoutImageView's click handler hides.
            ivProductImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Glide
                            .with(getContext())
                            .load(imageUrl)
                            .into(ivImageZoom);

                    layoutImageView.setVisibility(View.VISIBLE);
                }
            });



            //%%%%%% Product Count %%%%%%%%
            final ImageButton btnAddProduct = convertView.findViewById(R.id.product_add_btn);
            final ImageView btnProductAddAmount = convertView.findViewById(R.id.product_add_amount);
            final ImageView btnProductRemoveAmount = convertView.findViewById(R.id.product_remove_amount);
            final LinearLayout upDownBtnLayout = convertView.findViewById(R.id.UpDownBtnLayout);
            final TextView tvProductAmount = convertView.findViewById(R.id.product_amount);

            // Starts the row count at "1", then looks for a cart entry with an equal product id.
            // If one is found, its quantity goes up by one and the count shows it. Otherwise a new
            // CartModel is added with quantity 1. For example, a cart holding A×2: clicking add on
            // A gives A×3 and the text "3"; clicking add on B adds B×1.
            btnAddProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isItemPreviouslyAdded = false;
                    tvProductAmount.setText("1");

                    //check item is already added or not and increase item quantity for preventing duplication
                    if (cartModelList != null) {
                        for (int i = 0; i < cartModelList.size(); i++) {
                            if (productList.get(position).getProductId().equals(cartModelList.get(i).getGetInCategoryModel().getProductId())) {
                                cartModelList.get(i).setQuantity(cartModelList.get(i).getQuantity() + 1);
                                tvProductAmount.setText("" + cartModelList.get(i).getQuantity());
                                isItemPreviouslyAdded = true;
                                break;
                            }
                        }
                    }
                    //set added item details to product model
                    if (!isItemPreviouslyAdded) {
                        CartModel cartModel = new CartModel();
                        // productAdapter.getItem reads the adapter's current, possibly filtered,
                        // list at this row's position.
                        cartModel.setGetInCategoryModel((GetInCategoryModel) productAdapter.getItem(position));
                        cartModel.setQuantity(Integer.parseInt(tvProductAmount.getText().toString()));
                        cartModelList.add(cartModel);
                    }
                    //adding product number to badge
                    ((BottomBarActivity) getActivity()).addBadge(R.id.tab_basket, cartModelList.size());

                    Log.d("product", String.valueOf(cartModelList));
                    //showing upDown Button and hiding add button
                    btnAddProduct.setVisibility(View.GONE);
                    upDownBtnLayout.setVisibility(View.VISIBLE);

                    // Stores the list so other screens reading CartSingleton see the change.
                    CartSingleton.Instance().setCartModelList(cartModelList);


                }
            });

            // Reads the count from the row text, adds one, and copies it into the matching cart
            // entry. For example, "2" becomes "3" and the entry's quantity becomes 3. When no
            // entry matches, only the label changes.
            btnProductAddAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int amountInt = Integer.parseInt(tvProductAmount.getText().toString());
                    amountInt++;

                    tvProductAmount.setText(String.valueOf(amountInt));

                    //check item is already added or not and increase item quantity for preventing duplication
                    for (int i = 0; i < cartModelList.size(); i++) {
                        if (productList.get(position).getProductId().equals(cartModelList.get(i).getGetInCategoryModel().getProductId())) {
                            cartModelList.get(i).setQuantity(Integer.parseInt(tvProductAmount.getText().toString()));
                            break;
                        }
                    }

                    Log.d("product", String.valueOf(cartModelList));
                    CartSingleton.Instance().setCartModelList(cartModelList);

                }
            });

            // Subtracts one from the row text. At "0" the matching entry is removed and the badge
            // is refreshed with the new entry count; otherwise the entry takes the new quantity.
            // For example, going from 1 to 0 removes the product, and the row returns to its add
            // button.
            btnProductRemoveAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int amountInt = Integer.parseInt(tvProductAmount.getText().toString());
                    amountInt--;

                    tvProductAmount.setText(String.valueOf(amountInt));

                    //Decrease item quntityAnd remove item if quantity reaches to zero
                    for (int i = 0; i < cartModelList.size(); i++) {
                        if (productList.get(position).getProductId().equals(cartModelList.get(i).getGetInCategoryModel().getProductId())) {
                            if (!tvProductAmount.getText().toString().equals("0")) {
                                cartModelList.get(i).setQuantity(Integer.parseInt(tvProductAmount.getText().toString()));
                            } else {
                                cartModelList.remove(i);
                                ((BottomBarActivity) getActivity()).addBadge(R.id.tab_basket, cartModelList.size());
                            }
                            break;
                        }
                    }
                    //if amount reaches to zero, hide UpDown layout and show Add button

                    if (tvProductAmount.getText().toString().equals("0")) {
                        btnAddProduct.setVisibility(View.VISIBLE);
                        upDownBtnLayout.setVisibility(View.GONE);
                    }

                    Log.d("product", String.valueOf(cartModelList));

                    CartSingleton.Instance().setCartModelList(cartModelList);

                }
            });


            return convertView;
        }

        @NonNull
        @Override
        public Filter getFilter() {

            // Each call returns a new Filter. Android runs performFiltering on a worker thread and
            // publishResults on the UI thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {

                    FilterResults filterResults = new FilterResults();
                    List<GetInCategoryModel> filteredItem = new ArrayList<>();
                    // This thread reads its own productList; the shown one changes only in
                    // publishResults.
                    List<GetInCategoryModel> productList;

                    // A null or empty query yields the full list. Otherwise only products whose
                    // lowercased title contains the query are kept, in their original order.
                    if (charSequence != null && charSequence.length() != 0) {
                        productList = getInCategoryModelList;

                        final int count = productList.size();
                        for (int i = 0; i < count; i++) {
                            if(productList.get(i).getTitle().toLowerCase().contains(charSequence))
                                filteredItem.add(productList.get(i));
                        }

                        filterResults.values = filteredItem;
                        filterResults.count = filteredItem.size();
                    }
                    else {
                        productList = getInCategoryModelList;

                        filterResults.values = productList;
                        filterResults.count = productList.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the list that getCount and getItem read. Row positions, including those
                // captured by the cart listeners, then refer to the filtered list.
                productList = (List<GetInCategoryModel>) filterResults.values;
                notifyDataSetChanged();
                }
            };
        }

        /**
         * With one view type per position, a recycled row is only ever one built earlier for the
         * same position. An empty list still has the one view type that ListView needs.
         */
        @Override
        public int getViewTypeCount() {
            return Math.max(1, getCount());
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return productList.size();
        }

        @Nullable
        @Override
        public Object getItem(int i) {
            return productList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position in the current list.
            return i;
        }

        /**
         * Returns whichever list is shown now, either filtered or full.
         */
        public List<GetInCategoryModel> getItem() {
            return productList;
        }
    }

}
