/*
 * Shows one shop's header details above a three-tab pager of categories, info and reviews. The
 * shop arrives as a serialized ShopListModel in the arguments. Its id is saved to shared
 * preferences under shopId, then the pager is built, the header views are filled from the model,
 * and the back label pops this fragment through BottomBarActivity. Switching tabs toggles the
 * search icon and header views, and closes the keyboard on any tab but the first.
 */
package com.galrodor.androidclient.fragments.shop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.fragments.shop.shopDetails.CategoriesFragment;
import com.galrodor.androidclient.fragments.shop.shopDetails.InfoFragment;
import com.galrodor.androidclient.fragments.shop.shopDetails.ReviewsFragment;
import com.galrodor.androidclient.models.shop.ShopListModel;
import com.galrodor.androidclient.utiles.MyUtiles;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class ShopDetailsFragment extends Fragment {

    ShopListModel shopListModel;
    TextView tvShopName,tvCategory,tvAddress;
    ImageView ivShopImage;
    RatingBar ratingBar;
    private ImageView ivSearchIcon;
    LinearLayout layoutSearch,layoutHeader;
    RelativeLayout layoutTop;
    MyUtiles myUtiles;
    TextView tvBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_shop_details,container,false);
        // Requires arguments holding a ShopListModel under shopObj; the shop id is written to
        // preferences before the tab pages are created below.
        shopListModel = (ShopListModel)getArguments().getSerializable("shopObj");
        myUtiles = new MyUtiles();
        myUtiles.putIntoSharedPreference(getContext(),"shopId",shopListModel.get_id().get$oid());

        initializeSmartTabLayout(view);

        tvBack = (TextView) view.findViewById(R.id.textView28);
        tvShopName = (TextView) view.findViewById(R.id.textView7);
        tvCategory = (TextView) view.findViewById(R.id.textView8);
        tvAddress = (TextView) view.findViewById(R.id.textView9);
        ivShopImage = (ImageView) view.findViewById(R.id.imageView2);
        ivSearchIcon = (ImageView) view.findViewById(R.id.imageView6);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        layoutSearch = (LinearLayout) view.findViewById(R.id.layoutSearch);
        layoutHeader = (LinearLayout) view.findViewById(R.id.layoutHeader);
        layoutTop = (RelativeLayout) view.findViewById(R.id.layoutTop);

        if(shopListModel.getProfileImage()!=null) {
            // Drops the data-URL prefix by its length of 23 characters, so the rest is clean
            // Base64 only when the image starts with exactly that prefix; the decoded bytes go
            // straight to Glide.
            String base64Image = shopListModel.getProfileImage().substring("data:image/jpeg;base64,".length());
            byte[] storeImageBytes = android.util.Base64.decode(base64Image, android.util.Base64.DEFAULT);
            Glide.with(getContext())
                    .load(storeImageBytes)
                    .asBitmap()
                    .into(ivShopImage);
        }

        // Concatenating with an empty string shows null fields as the text null.
        tvShopName.setText(""+shopListModel.getStoreName());
        tvCategory.setText(""+shopListModel.getType());
        tvAddress.setText(""+shopListModel.getAddress().getAddress1());
        // The rate is turned into text first so an integer or a double both parse, e.g. 4 becomes
        // 4.0; text that is not a number throws NumberFormatException.
        ratingBar.setRating(Float.valueOf(String.valueOf(shopListModel.getRate())));

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BottomBarActivity)getActivity()).popFragment();
            }
        });

        return view;
    }

    public ShopListModel getShopListModel() {
        return shopListModel;
    }

    /*
    Setting viewpager and smart tabs
     */
    private void initializeSmartTabLayout(ViewGroup view) {

        // Using the child fragment manager nests the pages inside this fragment; the page order is
        // Categories 0, Info 1, Reviews 2, and onPageSelected depends on that order.
        FragmentPagerItemAdapter myAdapterPages = new FragmentPagerItemAdapter(getChildFragmentManager()
                , FragmentPagerItems.with(getContext())
                .add("Categories", CategoriesFragment.class)
                .add("Info", InfoFragment.class)
                .add("Reviews", ReviewsFragment.class)
                .create());

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(myAdapterPages);

        SmartTabLayout viewPagerTab = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);
        // Registered on the tab layout, which passes on the pager's page events; the listener uses
        // view fields that are assigned only after this method returns, so it relies on events
        // arriving after onCreateView finishes.
        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // The Categories tab shows the search icon; on every tab the search bar stays
                // hidden and the top layout stays visible.
                if(position==0) {

                    ivSearchIcon.setVisibility(View.VISIBLE);
                    layoutSearch.setVisibility(View.INVISIBLE);
                    layoutTop.setVisibility(View.VISIBLE);
                } else {
                    // Any other tab hides the search icon, shows the header and closes the soft
                    // keyboard.
                    ivSearchIcon.setVisibility(View.INVISIBLE);
                    layoutSearch.setVisibility(View.INVISIBLE);
                    layoutHeader.setVisibility(View.VISIBLE);
                    layoutTop.setVisibility(View.VISIBLE);

                    myUtiles.hideKeyboard(getActivity(), getView());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
