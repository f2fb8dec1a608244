/*
 * Starts the app: it signs in again from stored preferences, reads the device position or asks for
 * location permission, and wires the continue button, which sends the trimmed post code to
 * BottomBarActivity as the "postCode" extra. The position reaches storeLastLocation by one of two
 * paths: straight from onCreate when the permission is already held, or later from
 * onRequestPermissionsResult once the user grants it. Both paths write through MyUtiles into
 * shared preferences.
 */
package com.galrodor.androidclient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galrodor.androidclient.utiles.MyUtiles;

/**
 * Launcher: takes the post code that the shop list is for. It also signs in again when a username
 * is stored, and keeps the device's last known position as "lat" and "lng" for the shop distances.
 */
public class WelcomeActivity extends AppCompatActivity {

    private EditText etPostCode;
    private MyUtiles myUtiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        myUtiles = new MyUtiles();

        // Sign-in runs only when a "username" value is stored; the password is read from the same
        // preferences.
        if (myUtiles.getFromSharedPreference(this, "username") != null) {
            myUtiles.userSignin(this, myUtiles.getFromSharedPreference(this, "username"),
                    myUtiles.getFromSharedPreference(this, "password"));
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            storeLastLocation();
        } else {
            // The request is asynchronous, and the user's answer arrives in
            // onRequestPermissionsResult, which does not check this request code 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        etPostCode = (EditText) findViewById(R.id.edit_post_code);
        Button btnContinue = (Button) findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a post code of only spaces count as empty, so it shows the toast
                // instead of opening the next screen.
                String postCode = etPostCode.getText().toString().trim();
                if (postCode.isEmpty()) {
                    Toast.makeText(WelcomeActivity.this, "Please enter your post code", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(WelcomeActivity.this, BottomBarActivity.class);
                    intent.putExtra("postCode", postCode);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is cancelled, hence the length check before
        // reading index 0. A denial leaves any earlier "lat" and "lng" values as they were.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            storeLastLocation();
        }
    }

    /**
     * Both callers reach this method only once ACCESS_FINE_LOCATION is granted, so the lint
     * permission check is turned off here.
     */
    @SuppressWarnings("MissingPermission")
    private void storeLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, in the order the LocationManager lists them. The first
        // one with a non-null last fix is stored and the loop returns, so later providers are
        // never read. If no provider has a fix, nothing is written.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                myUtiles.putIntoSharedPreference(this, "lat", String.valueOf(location.getLatitude()));
                myUtiles.putIntoSharedPreference(this, "lng", String.valueOf(location.getLongitude()));
                return;
            }
        }
    }
}
