/*
 * Shows a fixed placeholder layout for the reorder screen; it holds no state and loads no data.
 */
package com.galrodor.androidclient.fragments.reorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrodor.androidclient.R;

///////////////////////////
// Fragment to display when there is no order in reorder option.
///////////////////////////
public class EmptyReorderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_empty_reorder,container,false);
    }
}
