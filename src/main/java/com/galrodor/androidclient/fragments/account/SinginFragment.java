/*
 * Checks only that the email and password fields are filled. It then hands them, with the tag and
 * the host activity, to MyUtiles.userSignin, which does the sign-in and whatever follows; this
 * fragment makes no request of its own. The back link pops through BottomBarActivity, so the
 * fragment must be hosted there.
 */
package com.galrodor.androidclient.fragments.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.galrodor.androidclient.BottomBarActivity;
import com.galrodor.androidclient.R;
import com.galrodor.androidclient.utiles.MyUtiles;

/**
 * Sign in with email and password. The "tag" argument names the screen to go back to afterwards.
 */
public class SinginFragment extends Fragment {

    private EditText etEmail, etPassword;
    /**
     * This default survives only when getArguments() returns null. A bundle without a "tag" key
     * sets the field to null instead.
     */
    private String tag = "fromAccount";
    private MyUtiles myUtiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin, container, false);
        myUtiles = new MyUtiles();
        try {
            tag = getArguments().getString("tag");
        } catch (Exception e) {
        }

        etEmail = (EditText) view.findViewById(R.id.edit_email);
        etPassword = (EditText) view.findViewById(R.id.edit_password);

        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myUtiles.hideKeyboard(getActivity(), getView());
                // The email is trimmed but the password is not, so spaces typed in the password
                // are sent as part of it.
                String email = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString();
                if (email.isEmpty()) {
                    Toast.makeText(getContext(), "Email can not be empty", Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(getContext(), "Password can not be empty", Toast.LENGTH_SHORT).show();
                } else {
                    myUtiles.userSignin(getContext(), email, password, tag, getActivity());
                }
            }
        });

        view.findViewById(R.id.textView28).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BottomBarActivity) getActivity()).popFragment();
            }
        });
        return view;
    }
}
