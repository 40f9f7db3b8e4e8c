/*
 * Shows the contact details held in activity.cacheData.shulInfo, hiding each text line whose value
 * is empty, plus a map centred on the stored coordinates. createView inflates the layout and
 * starts the MapView. bindData fills the text views and wires taps to phone, email, browser and
 * directions intents only on a fresh view, but requests the map callback on every call. The
 * lifecycle overrides forward resume, destroy and low-memory events to the MapView, which needs
 * them to run correctly.
 */
package com.lorlazo.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrirex.app.BaseContentFragment;
import com.zenrirex.util.IntentUtil;
import com.zenrirex.util.Utils;
import com.lorlazo.app1389.R;

public class ContactUsFragment extends BaseFragment {
    private MapView mapView;

    private TextView nameView;
    private TextView addressView;
    private TextView phoneView;
    private TextView emailView;
    private TextView websiteView;
    private TextView directionsView;

    /**
     * bindData calls this only when the view was not already created, and before any of these
     * fields are used.
     */
    private void bindViews() {
        nameView = (TextView) findView(R.id.tvName);
        addressView = (TextView) findView(R.id.tvAddress);
        phoneView = (TextView) findView(R.id.tvPhone);
        emailView = (TextView) findView(R.id.tvEmail);
        websiteView = (TextView) findView(R.id.tvWebSite);
        directionsView = (TextView) findView(R.id.tvDirections);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.contact_us);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

        mapView = (MapView) view.findViewById(R.id.mapView);
        // The MapView must get onCreate before use; null means no saved map state is restored.
        // MapsInitializer prepares factories such as CameraUpdateFactory before the async callback
        // calls them.
        mapView.onCreate(null);
        MapsInitializer.initialize(getActivity());

        return view;
    }

    @Override
    protected void bindData(Bundle savedInstanceState, BaseContentFragment.ViewState result) {
        super.bindData(savedInstanceState, result);

        // Text and listeners are set only on a fresh view; on a reused view the earlier values and
        // listeners stay in place.
        if (!result.alreadyCreated) {
            bindViews();

            // One listener serves all four views and dispatches on the view id.
            ContactClickListener clickListener = new ContactClickListener();

            phoneView.setOnClickListener(clickListener);
            emailView.setOnClickListener(clickListener);
            websiteView.setOnClickListener(clickListener);
            directionsView.setOnClickListener(clickListener);

            if (TextUtils.isEmpty(activity.cacheData.shulInfo.name)) {
                nameView.setVisibility(View.GONE);
            } else {
                nameView.setText(activity.cacheData.shulInfo.name);
            }

            // Builds up to three lines: address1, address2, then a city line. For example address1
            // "A", no address2, city "C", state "S", zip "Z" and country "GBR" give "A\nC, S Z
            // UK".
            String address = "";

            if (!TextUtils.isEmpty(activity.cacheData.shulInfo.address1)) {
                address += activity.cacheData.shulInfo.address1;
            }

            if (!TextUtils.isEmpty(activity.cacheData.shulInfo.address2)) {
                address += ('\n' + activity.cacheData.shulInfo.address2);
            }

            // These are null checks, not emptiness checks, so an empty city, state or zip still
            // prints. If address1 is empty, the text starts with a newline.
            if (activity.cacheData.shulInfo.city != null
                    && activity.cacheData.shulInfo.state != null
                    && activity.cacheData.shulInfo.zip != null
                    && activity.cacheData.shulInfo.country != null) {
                String country = Utils.safeEquals(activity.cacheData.shulInfo.country, "GBR")
                        ? "UK" : activity.cacheData.shulInfo.country;

                address += ('\n' + activity.cacheData.shulInfo.city + ", "
                        + activity.cacheData.shulInfo.state + ' '
                        + activity.cacheData.shulInfo.zip + ' '
                        + country);
            } else if (activity.cacheData.shulInfo.city != null
                    && activity.cacheData.shulInfo.state != null
                    && activity.cacheData.shulInfo.zip != null) {
                address += ('\n' + activity.cacheData.shulInfo.city + ", "
                        + activity.cacheData.shulInfo.state + ' '
                        + activity.cacheData.shulInfo.zip);
            }

            // Empty only when none of the parts above was added.
            if (TextUtils.isEmpty(address)) {
                addressView.setVisibility(View.GONE);
            } else {
                addressView.setText(address);
            }

            if (TextUtils.isEmpty(activity.cacheData.shulInfo.phone)) {
                phoneView.setVisibility(View.GONE);
            } else {
                phoneView.setText(activity.cacheData.shulInfo.phone);
            }

            if (TextUtils.isEmpty(activity.cacheData.shulInfo.email)) {
                emailView.setVisibility(View.GONE);
            } else {
                emailView.setText(activity.cacheData.shulInfo.email);
            }

            if (TextUtils.isEmpty(activity.cacheData.shulInfo.website)) {
                websiteView.setVisibility(View.GONE);
            } else {
                websiteView.setText(activity.cacheData.shulInfo.website);
            }
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The my-location layer is switched on only when both fine and coarse location
                // permissions are already granted; nothing here requests them.
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }

                // Coordinates are stored as strings and parsed here. Without both, no marker is shown.
                double latitude, longitude;
                try {
                    latitude = Double.valueOf(activity.cacheData.shulInfo.latitude);
                    longitude = Double.valueOf(activity.cacheData.shulInfo.longitude);
                } catch (NumberFormatException | NullPointerException e) {
                    // Returning leaves the map at its default camera with no marker. A null
                    // coordinate string makes Double.valueOf throw NullPointerException, which is
                    // why that exception is caught too.
                    return;
                }

                LatLng latLng = new LatLng(latitude, longitude);
                // Animates to the point at zoom level 12 and drops a marker titled with the cached
                // name.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
                googleMap.addMarker(new MarkerOptions().position(latLng).title(activity.cacheData.shulInfo.name));
            }
        });
    }

    @Override
    public void onResume() {
        // The MapView is resumed before the fragment's own resume runs.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @NonNull
    @Override
    public String getFragmentName() {
        return "FragmentContactUs";
    }

    /**
     * Each case reads cacheData at tap time, so it uses the values current then. Views hidden for
     * empty values receive no taps.
     */
    private class ContactClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvDirections:
                    // Directions get the raw coordinate strings rather than the parsed doubles,
                    // with null as the last argument.
                    IntentUtil.openDirections(activity, activity.cacheData.shulInfo.latitude,
                            activity.cacheData.shulInfo.longitude, activity.cacheData.shulInfo.name, null);
                    break;

                case R.id.tvEmail:
                    IntentUtil.sendEmail(activity, new String[]{activity.cacheData.shulInfo.email},
                            activity.cacheData.shulInfo.name, "");
                    break;

                case R.id.tvPhone:
                    IntentUtil.dialPhone(activity, activity.cacheData.shulInfo.phone);
                    break;

                case R.id.tvWebSite:
                    IntentUtil.openUrl(activity, activity.cacheData.shulInfo.website);
                    break;
            }
        }
    }
}
