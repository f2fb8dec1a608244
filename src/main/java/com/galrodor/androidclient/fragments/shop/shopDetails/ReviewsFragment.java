/*
 * Lists the reviews of the shop held by the parent ShopDetailsFragment, showing for each the
 * reviewer's full name, a reformatted date and the rating. It must be hosted as a child of
 * ShopDetailsFragment, because the cast in onCreateView depends on it.
 */
package com.galrodor.androidclient.fragments.shop.shopDetails;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galrodor.androidclient.R;
import com.galrodor.androidclient.fragments.shop.ShopDetailsFragment;
import com.galrodor.androidclient.models.shop.ShopListModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReviewsFragment extends Fragment {
    ShopListModel shopListModel;
    ListView listView;
    ReviewAdapter reviewAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup= (ViewGroup) inflater.inflate(R.layout.fragment_reviews,container,false);
        // The shop model is read from the parent at view creation; this fragment makes no request
        // of its own.
        shopListModel = ((ShopDetailsFragment)getParentFragment()).getShopListModel();
        listView=viewGroup.findViewById(R.id.listView);
        reviewAdapter = new ReviewAdapter(getContext(),R.layout.row_review,shopListModel.getReviews());
        listView.setAdapter(reviewAdapter);
        return viewGroup;
    }

    private class ReviewAdapter extends ArrayAdapter{

        private final List<ShopListModel.ReviewsList> reviewsLists;
        private int resource;
        private LayoutInflater layoutInflater;

        public ReviewAdapter(@NonNull Context context, int resource, @NonNull List<ShopListModel.ReviewsList> objects) {
            super(context, resource, objects);
            this.reviewsLists = objects;
            this.resource=resource;
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView=layoutInflater.inflate(resource,parent,false);
            }
            TextView tvReviewerName = convertView.findViewById(R.id.textView25);
            TextView tvDate = convertView.findViewById(R.id.textView26);
            RatingBar ratingbar = convertView.findViewById(R.id.ratingBar);

            // The first and last names are joined with a single space.
            tvReviewerName.setText(reviewsLists.get(position).getVoter().getFirstName()+" "+reviewsLists.get(position).getVoter().getLastName());
            tvDate.setText(""+getFormatedDate(position));
            // The rate goes through its string form to a float, so a value of 4 becomes "4" and
            // then 4.0f.
            ratingbar.setRating(Float.valueOf(String.valueOf(reviewsLists.get(position).getRate())));
            return convertView;
        }

        private String getFormatedDate(int position) {
            // Keeps only the part before "T" of the timestamp string, so a value shaped like
            // yyyy-MM-dd'T'HH:mm:ss leaves just yyyy-MM-dd for the input parser.
            String orginalDate = reviewsLists.get(position).getDate().get$date().split("T")[0];
            SimpleDateFormat inputFormate = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormate = new SimpleDateFormat("dd/MM/yyyy");
            Date date = null;
            try {
                date = inputFormate.parse(orginalDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Writes the parsed date back out as dd/MM/yyyy, which only reorders the day, month
            // and year fields.
            return outputFormate.format(date);
        }

    }
}
