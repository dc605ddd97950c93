/*
 * Shows a Google map inside a child SupportMapFragment and feeds it fused location updates, as a
 * base for map screens. onActivityCreated finds or adds the child map. onStart asks for location
 * permission or starts updates, then requests the map, whose arrival in onMapReady configures it
 * through setUpMap. Each update is stored in _location and passed to the map's location listener
 * and, while that is active, to an optional listener set by setMyLocationChange. onStop stops
 * updates, clears that listener and the map's camera and marker listeners, and drops _map so the
 * next onStart fetches it again.
 */
package org.talnotia.android.fragment;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.activity.ControllerActivity;

public abstract class MapFragment extends MainFragment implements LocationSource, OnMapReadyCallback {

    public static final String TAG = MapFragment.class.getName();
    /**
     * Shared by every instance: fixes come at most every 5000 ms (both intervals are 5000), only
     * after a move of at least 5 metres, with high accuracy priority.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(5000)
            .setSmallestDisplacement(5f)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Package-private, so code in this package can reach the map; it is null before onMapReady and
     * again after onStop, so users must check it.
     */
    GoogleMap _map;
    private SupportMapFragment _mapFragment;
    /**
     * Stays true until the first setUpMap, so the country camera move happens once per fragment
     * instance even though setUpMap runs again after every stop and start.
     */
    private boolean _firstTime = true;
    private Location _location;
    private LocationSource.OnLocationChangedListener _onLocationChangedListener;
    private LocationListener _onMyLocationChange;
    private LocationCallback _locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // The newest fix is kept even when no listener is attached, so getLocation still
            // returns it.
            _location = locationResult.getLastLocation();
            // The second listener is nested: it only hears fixes while the map has activated this
            // location source, so after deactivate neither listener is called.
            if (_onLocationChangedListener != null) {
                _onLocationChangedListener.onLocationChanged(_location);
                if (_onMyLocationChange != null) {
                    _onMyLocationChange.onLocationChanged(_location);
                }
            }
        }
    };
    private FusedLocationProviderClient _locationClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is made once per fragment and reused by every start and stop.
        _locationClient = LocationServices.getFusedLocationProviderClient(getControllerActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns _main as it stands; that view must hold a container with id R.id.fragment,
        // because onActivityCreated places the map there.
        return _main;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onActivityCreated runs before onStart in the fragment lifecycle, so _mapFragment is
        // already set when setUpMapIfNeeded checks it.
        requestLocationUpdates();
        setUpMapIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The extra listener is cleared here, so it must be set again through setMyLocationChange
        // after each start to keep receiving fixes.
        _onMyLocationChange = null;
        _locationClient.removeLocationUpdates(_locationCallback);
        if (_map != null) {
            _map.setOnCameraMoveStartedListener(null);
            _map.setOnCameraIdleListener(null);
            _map.setOnMarkerClickListener(null);
            // Dropping the map makes setUpMapIfNeeded request it anew on the next onStart, which
            // repeats setUpMap.
            _map = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fragmentManager = getChildFragmentManager();
        // A child map restored by the child fragment manager, as after recreation, is reused, so a
        // second map is not added on top of it.
        _mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.fragment);
        if (_mapFragment == null) {
            _mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment, _mapFragment)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // APP_PERMISSIONS is the request code passed by requestLocationUpdates.
            case ControllerActivity.APP_PERMISSIONS:
                // The current permission state is checked rather than grantResults; either coarse
                // or fine access is enough to start updates.
                if (ContextCompat.checkSelfPermission(getControllerActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getControllerActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdates();
                    // If the map has not arrived yet, setUpMap turns the location layer on itself
                    // when it does.
                    if (_map != null) {
                        _map.setMyLocationEnabled(true);
                        changeMapLocationButtonPos();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        _map = map;
        setUpMap(map);
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The map calls this when its location layer starts using this source; the listener it
        // passes receives every fix from _locationCallback.
        _onLocationChangedListener = listener;
    }

    @Override
    public void deactivate() {
        _onLocationChangedListener = null;
    }

    public Location getLocation() {
        // Null until the first location update arrives.
        return _location;
    }

    private void requestLocationUpdates() {
        // Updates start when at least one of the two permissions is held; the request is made only
        // when both are missing.
        if (ContextCompat.checkSelfPermission(getControllerActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getControllerActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Neither permission is held, so both are asked for. The answer comes back with code
            // APP_PERMISSIONS, and onRequestPermissionsResult retries.
            ActivityCompat.requestPermissions(getControllerActivity(), new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, ControllerActivity.APP_PERMISSIONS);
        } else {
            // Removing first keeps the callback registered once when this runs again, as from
            // onStart and then from the permission result. Updates arrive on the main looper, so
            // the callback can touch the map directly.
            _locationClient.removeLocationUpdates(_locationCallback);
            _locationClient.requestLocationUpdates(REQUEST, _locationCallback, Looper.getMainLooper());
        }
    }

    void setMyLocationChange(LocationListener onMyLocationChangeListener) {
        // Package-private hook for subclasses; onStop resets it to null.
        _onMyLocationChange = onMyLocationChangeListener;
    }

    /**
     * Requests the map asynchronously if it has not already been obtained.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (_map == null) {
            // Try to obtain the map from the SupportMapFragment.
            if (_mapFragment != null) {
                // The map arrives later in onMapReady, which stores it and runs setUpMap.
                _mapFragment.getMapAsync(this);
            }
        }
    }

    private void setUpMap(GoogleMap map) {
        // The map takes fixes from this fragment as its location source, so its location layer
        // follows the same fixes that getLocation returns.
        map.setLocationSource(this);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // setMyLocationEnabled needs a location permission, so without one the layer stays off
        // until onRequestPermissionsResult turns it on.
        if (ContextCompat.checkSelfPermission(getControllerActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getControllerActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);
            changeMapLocationButtonPos();
        }

        // only the first setup moves the camera to the country view
        if (_firstTime) {
            // The target latitude and longitude are read as float dimension resources through
            // Functions, and the zoom comes from an integer resource.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(
                            Functions.getInstance().getResourceFloat(getActivity(), R.dimen.country_lat),
                            Functions.getInstance().getResourceFloat(getActivity(), R.dimen.country_lng)),
                    getResources().getInteger(R.integer.zoom_level_country)));

            _firstTime = false;
        }
    }

    protected void changeButtonPos(View v) {
        // A null view, or one whose layout params are not RelativeLayout params, is left
        // untouched.
        if (v != null && v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) v.getLayoutParams();
            // Passing 0 as the anchor removes each of the four parent alignment rules, so only the
            // top and right alignment added next remain.
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Margins are converted from dp to pixels and truncated by the cast; at a density of
            // 2.0 this gives 20 px on the right and 32 px on top.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            layout.setMargins(0, marginTop, margin, 0);
        }
    }

    private void changeMapLocationButtonPos() {
        View btnLocation = null;
        // The map fragment has no view until its own view is created, so before then nothing is
        // moved.
        if (_mapFragment != null && _mapFragment.getView() != null) {
            // The view is looked up by the fixed id 2 among the map view's descendants; if none is
            // found nothing moves.
            btnLocation = _mapFragment.getView().findViewById(2);
        }

        if (btnLocation != null) {
            changeButtonPos(btnLocation);
        }
    }
}
