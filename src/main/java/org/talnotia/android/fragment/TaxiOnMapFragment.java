/*
 * Shows nearby taxis as markers on a map and keeps them refreshed over a socket connection to the
 * server. onResume opens the client, the connection sends an initialize query, and the initialize
 * answer triggers the first taxi query for the current camera centre. Each taxi answer redraws all
 * markers and schedules the next query, while every camera stop triggers an immediate,
 * rate-limited query. Any connection result closes the socket and schedules a reconnect after the
 * connect timeout, and onStop cancels the pending query and reconnect tasks.
 */
package org.talnotia.android.fragment;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Order;
import org.talnotia.android.holder.CarTypesHolder;
import org.talnotia.android.holder.DriverHolder;
import org.talnotia.constants.EnumConstants;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;
import org.talnotia.protocol.TaxiOnMapProtocol;

public class TaxiOnMapFragment extends MapFragment implements GoogleMap.OnCameraIdleListener {

    /**
     * Camera centre recorded when the camera stops moving; queries are skipped while it is still
     * null.
     */
    private LatLng _target;
    private Handler _timeHandler = new Handler();
    //Time of the last taxi query to server
    private long _lastQuery = 0;
    /**
     * Minimum gap in milliseconds between two sent taxi queries; the 1000 default is replaced from
     * resources in onCreateView.
     */
    private int _taxiOnMapQueryDelay = 1000;
    /**
     * Cleared after the first location fix, so the camera is centred on the user only once and
     * later camera moves are left to the user.
     */
    private boolean _firstTime = true;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER_TAXI_ON_MAP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _main = inflater.inflate(R.layout.fragment_taxi_on_map, container, false);
        _main = super.onCreateView(inflater, container, savedInstanceState);

        _taxiOnMapQueryDelay = getResources().getInteger(R.integer.taxi_on_map_query_delay);

        setTitle(R.string.title_taxi_on_map);
        setUpActivity();
        return _main;
    }

    private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {

        @Override
        public void onConnected() {
            if (_server != null) {
                _server.send(QueryProtocol.getInitializeQuery(getContext()), true, true);
            }
        }

        @Override
        public void onPositiveResult() {
            // A result of either kind ends the current connection and schedules a reconnect
            // through clientServerResult.
            clientServerResult();
        }

        @Override
        public void onNegativeResult(int resultCode) {
            getControllerActivity().stopProgress();
            clientServerResult();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        _socketServerInterfaces.setSocketClientActions(new TaxiOnMapFragment.CustomSocketServerActions());
        // Answer handlers are keyed by the simple name of the protocol class they handle.
        _socketServerInterfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
        _socketServerInterfaces.addOnAnswered(TaxiOnMapProtocol.class.getSimpleName(), _onTaxiOnMapAnswered);
    }

    @Override
    public void onResume() {
        super.onResume();

        startClientServer();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the taxi handler is removed here; both pending tasks are cancelled so no query or
        // reconnect runs while the fragment is stopped.
        _socketServerInterfaces.removeOnAnswered(TaxiOnMapProtocol.class.getSimpleName(), _onTaxiOnMapAnswered);
        _timeHandler.removeCallbacks(_doRestartClientServer);
        _timeHandler.removeCallbacks(_doTaxiOnMapTask);
    }

    @Override
    public void onCameraIdle() {
        // Each time the camera settles its centre becomes the query target, and a query is
        // attempted at once, subject to the rate limit in _doTaxiOnMapTask.
        _target = _map.getCameraPosition().target;
        _doTaxiOnMapTask.run();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        setUpMap(googleMap);
    }

    /**
     * Activity set up
     */
    private void setUpActivity() {
        Order orderActivity = (Order)getActivity();

        if (orderActivity != null) {
            orderActivity.hideBtnAll();
            orderActivity.showBtnBack();
        }
    }

    private void setUpMap(GoogleMap map) {
        //Set listeners
        setMyLocationChange(new TaxiOnMapFragment.OnMyLocationChange());

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setOnCameraIdleListener(this);
    }

    /**
     * Starts the socket client listener if it is not started yet
     */
    private void startClientServer() {
        // A new client is built only when _server is null, so a resume with an existing client
        // reuses it.
        if (_server == null) {
            _server = new TCPClient(getControllerActivity(), _socketServerInterfaces, false, true);
            _server.startListener();
        }
    }

    /**
     * Starts delay task to repeat client connection and query
     */
    private void clientServerResult() {
        // Pending query and restart tasks are cancelled before one restart is posted, so repeated
        // results never queue more than one reconnect.
        if (_server != null && !_server.isTerminated()) {
            closeSocket();
            _timeHandler.removeCallbacks(_doTaxiOnMapTask);
            _timeHandler.removeCallbacks(_doRestartClientServer);
            _timeHandler.postDelayed(_doRestartClientServer, getResources().getInteger(R.integer.client_socket_connect_timeout));
        }
    }

    /**
     * Draws taxi on map
     * @param drivers drivers to show as markers
     */
    private void drawTaxiOnMap(List<DriverHolder> drivers) {
        if (_map == null) {
            return;
        }

        // All map overlays are cleared first, so a null or empty list leaves the map with no taxi
        // markers.
        _map.clear();
        if (drivers != null) {
            for (DriverHolder driverHolder : drivers) {
                //Add marker
                LatLng markerPos = new LatLng(driverHolder.getLat(), driverHolder.getLng());
                // The icon is chosen from the car type id together with the free flag, so free and
                // busy cars of the same type can get different markers.
                MarkerOptions marker = new MarkerOptions()
                        .position(markerPos)
                        .icon(BitmapDescriptorFactory.fromResource(CarTypesHolder
                                .getCarTypeMarkerId(
                                        driverHolder.getCarType().getId(),
                                        driverHolder.isFree()
                                )
                        ));
                _map.addMarker(marker);
            }
        }
    }

    /**
     * Starts delayed task of getting list of taxis geo coordinates
     */
    private void startTaxiOnMapQuery() {
        // Removing before posting keeps at most one pending query; since this runs after every
        // taxi answer, it forms the poll loop of answer, wait the reload delay, query again.
        _timeHandler.removeCallbacks(_doTaxiOnMapTask);
        _timeHandler.postDelayed(_doTaxiOnMapTask, getResources().getInteger(R.integer.reload_taxi_on_map_delay));
    }

    private class OnMyLocationChange implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (_map != null && _firstTime) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()),
                        Functions.getInstance().getResourceFloat(getActivity(), R.dimen.taxi_on_map_zoom_level)
                );
                _map.animateCamera(cameraUpdate);
                _firstTime = false;
            }
        }
    }

    private Runnable _doTaxiOnMapTask = new Runnable() {

        @Override
        public void run() {
            long ts = System.currentTimeMillis();

            //Query taxis
            if (_server != null &&
                    _target != null &&
                    _map != null &&
                    _lastQuery + _taxiOnMapQueryDelay < ts) {
                _lastQuery = ts;
                _server.send(QueryProtocol.getTaxiOnMapQuery(_target.latitude, _target.longitude));
            }
        }
    };

    private Runnable _doRestartClientServer = new Runnable() {

        @Override
        public void run() {
            startClientServer();
        }
    };

    private SocketClientInterfaces.OnSocketClientAnswered _onInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {

        @Override
        public void showResults(SocketClientInterfaces.Answer answer) {
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
            if (_server != null) {
                // Marks the client initialized, then issues the first taxi query for the current
                // target.
                _server.setInitialized();
                _doTaxiOnMapTask.run();
            }
        }
    };

    private SocketClientInterfaces.OnSocketClientAnswered _onTaxiOnMapAnswered = new SocketClientInterfaces.OnSocketClientAnswered<List<DriverHolder>>() {

        @Override
        public void showResults(SocketClientInterfaces.Answer<List<DriverHolder>> answer) {
            // Markers are redrawn from this answer before the next query is scheduled.
            drawTaxiOnMap(answer.getResult());
            startTaxiOnMapQuery();
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<List<DriverHolder>> answer) {
        }
    };
}
