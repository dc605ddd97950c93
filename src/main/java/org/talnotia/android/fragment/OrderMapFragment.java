/*
 * Lets the user build a ride order on a map and send it to the order status screen. The address at
 * the camera centre is looked up and offered on a marker as the pickup point. Dialogs fill in the
 * destination, passenger count, car type, time and comment, and each address change asks for a
 * driving route whose distance feeds a server price request. Socket handlers registered in onStart
 * and detached in onStop handle the initialize handshake, the prior-order config check, order
 * resume and most-popular address lists. _order is the state every handler reads and changes, and
 * createOrder hands it on and sets _needRefresh so the next onResume rebuilds this screen instead
 * of reconnecting.
 */
package org.talnotia.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.interfaces.DIALOG_MODE;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Order;
import org.talnotia.android.adapter.CustomInfoWindowsAdapter;
import org.talnotia.android.controller.DialogFragmentController;
import org.talnotia.android.helper.GeocodeHelper;
import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.CityHolder;
import org.talnotia.android.holder.DirectionHolder;
import org.talnotia.android.holder.OrderHolder;
import org.talnotia.android.interfaces.OnGetDistance;
import org.talnotia.android.interfaces.OnMostPopularAddress;
import org.talnotia.android.interfaces.OnOrder;
import org.talnotia.android.receiver.ConfigStatusReceiver;
import org.talnotia.android.receiver.MostPopularAddressReceiver;
import org.talnotia.android.task.AsyncTaskExecutionHelper;
import org.talnotia.android.task.DistanceTask;
import org.talnotia.constants.EnumConstants;
import org.talnotia.http.holder.PriceHolder;
import org.talnotia.http.request.CalculatePriceRequest;
import org.talnotia.protocol.ConfigStatusProtocol;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

/**
 * setUpMap registers this instance as the map's camera, marker and info-window listener. Panning
 * the map therefore drives the address lookup, and tapping the info window adopts the shown
 * address.
 */
public class OrderMapFragment extends MapFragment implements
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {
    /**
     * Only the first location fix moves the camera and sets the default city. Later fixes are
     * ignored, so they never pull the camera away from where the user has panned.
     */
    private boolean _firstTime = true;
    /**
     * Set by createOrder and read once in onResume, which clears it and swaps in a fresh ORDER_MAP
     * fragment instead of opening a new socket client.
     */
    private boolean _needRefresh = false;

    /**
     * Replaced from resources in onCreateView. With a threshold of 5, an order for 5 passengers
     * counts as a group and an order for 4 does not.
     */
    private int _minMemberCount = 5;

    /**
     * Sits at the camera centre and is recreated on every lookup. Its title holds either the found
     * address or the no-address text.
     */
    private Marker _myLocationMarker;
    /**
     * Every dialog result and server answer writes into this order. A resumed order from the
     * server replaces it whole.
     */
    private OrderHolder _order;
    private View _layoutPrice;
    /**
     * The last valid looked-up address. It is kept even after a pickup is chosen, so an
     * info-window tap can still switch the pickup to it.
     */
    private AddressFromMapHolder _address;
    /**
     * The listener handed to the latest distance request; cleared in onStop.
     */
    private CustomOnGetDistance _customOnGetDistance;
    /**
     * At most one route request is kept. calculateDistance cancels the previous task before
     * starting a new one.
     */
    private DistanceTask _distanceTask;
    /**
     * Both receivers are closed in onStop if they were ever started.
     */
    private ConfigStatusReceiver _configStatusReceiver;
    private MostPopularAddressReceiver _mostPopularAddressReceiver;

    private TextView _textAddressFrom;
    private TextView _textAddressTo;
    private TextView _textDistance;
    private TextView _textPrice;
    private TextView _textPassengersCount;
    private ImageView _imageSelectTimeChecked;
    private ImageView _imageCommentChecked;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER_MAP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _main = inflater.inflate(R.layout.fragment_map, container, false);
        _main = super.onCreateView(inflater, container, savedInstanceState);
        // Read before any passenger change, so isGroup compares against the configured threshold
        // rather than the field's default.
        _minMemberCount = getResources().getInteger(R.integer.group_min_members_count);
        // Each view creation starts from an empty order. A pending order survives only through the
        // resume answer from the server.
        _order = new OrderHolder();
        setTitle("");
        setUpActivity();

        // Gaunam reikiamus resursus
        _textAddressFrom = _main.findViewById(R.id.textAddressFrom);
        _textAddressTo = _main.findViewById(R.id.textAddressTo);
        _textDistance = _main.findViewById(R.id.textDistance);
        _textPrice = _main.findViewById(R.id.textPrice);
        _textPassengersCount = _main.findViewById(R.id.textPassengersCount);
        _imageSelectTimeChecked = _main.findViewById(R.id.imageSelectTimeChecked);
        _imageCommentChecked = _main.findViewById(R.id.imageCommentChecked);
        _layoutPrice = _main.findViewById(R.id.layoutPrice);

        // nustatom mygtukų event'us
        BtnClick btnClick = new BtnClick();
        _main.findViewById(R.id.btnCarType).setOnClickListener(btnClick);
        _main.findViewById(R.id.btnPassengersCount).setOnClickListener(btnClick);
        _main.findViewById(R.id.btnSelectTime).setOnClickListener(btnClick);
        _main.findViewById(R.id.btnComment).setOnClickListener(btnClick);
        _main.findViewById(R.id.layoutAddressFrom).setOnClickListener(btnClick);
        _main.findViewById(R.id.layoutAddressTo).setOnClickListener(btnClick);
        _main.findViewById(R.id.btnSubmit).setOnClickListener(btnClick);
        _main.findViewById(R.id.btnMostPopularAddressFrom).setOnClickListener(btnClick);
        _main.findViewById(R.id.btnMostPopularAddressTo).setOnClickListener(btnClick);

        // kurso, kainos nustatymas
        showDistanceAndPrice(true);

        return _main;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The socket interfaces object is shared. These handlers route connect, initialize,
        // config-status, order and most-popular-address answers into this fragment.
        _socketServerInterfaces.setSocketClientActions(new CustomSocketServerActions());
        _socketServerInterfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
        _socketServerInterfaces.addOnAnswered(ConfigStatusProtocol.class.getSimpleName(), _onConfigStatus);
        _socketServerInterfaces.setOnOrder(new CustomOnOrder());
        _socketServerInterfaces.setOnMostPopularAddress(new CustomOnMostPopularAddress());
    }

    @Override
    public void onResume() {
        super.onResume();
        // After createOrder the screen is replaced by a new instance, which opens its own
        // connection. Otherwise a new TCPClient connects, and its onConnected sends the initialize
        // query, whose answer asks for order resume.
        if (_needRefresh) {
            _needRefresh = false;
            _fragmentController.changeFragment(getControllerActivity(), _fragmentController.getFragment(getActivity(), EnumConstants.FRAGMENT.ORDER_MAP, true, false), EnumConstants.FRAGMENT.ORDER_MAP, false, false);
        } else {
            _server = new TCPClient(getControllerActivity(), _socketServerInterfaces, true);
            _server.startListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the receivers and cancels any pending info-window hide. It also detaches the
        // order and popular-address listeners from the shared socket interfaces and drops any
        // running route request.
        if (_configStatusReceiver != null) {
            _configStatusReceiver.close();
        }
        if (_mostPopularAddressReceiver != null) {
            _mostPopularAddressReceiver.close();
        }
        _timeHandler.removeCallbacks(_doCloseInfoWindow);
        _customOnGetDistance = null;
        _socketServerInterfaces.removeOnAnswered(ConfigStatusProtocol.class.getSimpleName(), _onConfigStatus);
        _socketServerInterfaces.setOnOrder(null);
        _socketServerInterfaces.setOnMostPopularAddress(null);
        cancelGeocodeTask();
        cancelDistanceTask();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        // Listeners are set first, so the lookup for the starting camera centre below can already
        // use the marker click and info-window setup.
        setUpMap(map);
        getAddress();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        showAddress(marker);
        // Returning true consumes the click, so the map's default handling does not run.
        // showAddress opens the window and schedules its automatic hide instead.
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Adopts the last looked-up address as pickup even when one is already set. A failed
        // lookup leaves _address null here, so the tap does nothing.
        if (_address != null) {
            _order.setAddressFrom(_address);
            _textAddressFrom.setText(_address.getAddressFull());
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Any camera move closes the window. onCameraIdle then looks up the new centre and reopens
        // it with fresh text.
        if (_myLocationMarker != null) {
            _myLocationMarker.hideInfoWindow();
        }
    }

    @Override
    public void onCameraIdle() {
        getAddress();
    }

    @Override
    protected void changeButtonPos(View v) {
        // Clears all four parent-align rules before pinning the view to the top-right corner, so
        // earlier rules cannot conflict. dp values become pixels through the display density; at
        // density 2.0, 92dp gives a top margin of 184px and 16dp a right margin of 32px.
        if (v != null && v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            p.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, getResources().getDisplayMetrics()), marginRight, 0);
        }
    }

    private void showAddress(Marker marker) {
        // Removing the pending hide first restarts the timer on every show, so an older timer
        // cannot close a freshly opened window early.
        _timeHandler.removeCallbacks(_doCloseInfoWindow);
        // getResources needs the fragment to be attached, so a detached fragment neither shows the
        // window nor schedules the hide.
        if (isAdded()) {
            marker.showInfoWindow();
            _timeHandler.postDelayed(_doCloseInfoWindow,
                    getResources().getInteger(R.integer.show_info_window_delay));
        }
    }

    private void setUpActivity() {
        // Hiding then showing all buttons resets the activity's toolbar state. The prior-order
        // button is added only when the controller activity already holds a prior order.
        Order activity = ((Order) getActivity());
        if (activity != null) {
            activity.hideBtnAll();
            activity.showBtnAll();
            if (getControllerActivity().getOrderPrior() != null) {
                activity.showBtnPriorOrder();
            }
        }
    }

    private void setUpMap(GoogleMap gMap) {
        // Location updates reach OnMyLocationChange, which only acts on the first fix.
        setMyLocationChange(new OnMyLocationChange());
        gMap.setOnCameraMoveStartedListener(this);
        gMap.setOnCameraIdleListener(this);
        gMap.setOnMarkerClickListener(this);
        gMap.setOnInfoWindowClickListener(this);
        gMap.setInfoWindowAdapter(new CustomInfoWindowsAdapter(getActivity()));
    }

    private void setMyLocationMarker(LatLng latLng) {
        if (_map == null) {
            return;
        }
        // The old marker is removed first, so only one location marker exists at a time.
        if (_myLocationMarker != null) {
            _myLocationMarker.remove();
        }
        _myLocationMarker = _map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_location_my)));
    }

    private void showDistanceAndPrice(boolean forceShow) {
        // Price answers pass false, so they update the labels only while the fragment is active.
        if (isActive() || forceShow) {
            _textDistance.setText(getString(R.string.template_distance, _order.getDistance()));
            _textPrice.setText(getString(R.string.template_price, _order.getPrice()));
        }
    }

    private void cancelGeocodeTask() {
        // Cancels nothing running. When no pickup is chosen yet, it forgets the last address and
        // shows the searching text until the next result arrives.
        if (_order.getAddressFrom() == null) {
            _address = null;
            _textAddressFrom.setText(getString(R.string.searching_address));
        }
    }

    private void cancelDistanceTask() {
        if (_distanceTask != null) {
            // cancel(true) may interrupt the running request, and clearing the field lets a later
            // call start cleanly.
            _distanceTask.cancel(true);
            _distanceTask = null;
        }
    }

    private void getAddress() {
        if (_map == null) {
            return;
        }

        // The target is read once and captured, both for the marker placed now and for the
        // staleness check when the result comes back.
        LatLng centerLatLng = _map.getCameraPosition().target;
        setMyLocationMarker(centerLatLng);
        cancelGeocodeTask();
        GeocodeHelper geocodeHelper = new GeocodeHelper();
        Context context = requireContext();
        // The lookup runs off the main thread. Its result is shown only while the camera centre is
        // still the one looked up, so the address shown always matches the current camera centre.
        new Thread(() -> {
            // The blocking lookup runs on the worker thread. The result is posted through
            // _timeHandler, so the map and views are only touched on that handler's thread.
            AddressFromMapHolder address = geocodeHelper.getAddress(context, centerLatLng);
            _timeHandler.post(() -> {
                if (_map != null && centerLatLng.equals(_map.getCameraPosition().target)) {
                    showAddressResult(address);
                }
            });
        }).start();
    }

    private void showAddressResult(AddressFromMapHolder address) {
        if (isActive()) {
            // The title starts as the no-address text and is replaced only by a valid address.
            String title = getString(R.string.error_no_searched_address);
            if (address != null && address.isValid()) {
                // Only the first valid address becomes the pickup automatically. Later lookups
                // just update the marker and _address, so panning never overwrites a chosen
                // pickup.
                if (_order.getAddressFrom() == null) {
                    _order.setAddressFrom(address);
                    _textAddressFrom.setText(address.getAddressFull());
                    CityHolder cityHolder = Functions.getInstance().getCity(getActivity(), address.getCity().getTitle(), true);
                    // An id above zero means the title matched a known city. Only then does it
                    // become the default city.
                    if (cityHolder.getId() > 0) {
                        Functions.getInstance().setDefaultCityId(getControllerActivity(), cityHolder.getId());
                    }
                    // Once the pickup is set, a route is requested if a destination is already
                    // chosen.
                    calculateDistance();
                }
                _address = address;
                title = address.getAddressFull();
                _myLocationMarker.setTitle(title);
            } else {
                // A failed lookup overwrites the pickup label only while no pickup exists, so a
                // chosen address stays displayed.
                if (_order.getAddressFrom() == null) {
                    _textAddressFrom.setText(title);
                }
                _myLocationMarker.setTitle(title);
            }
            showAddress(_myLocationMarker);
        }
    }

    private void getDefaultCityId(Location location) {
        Geocoder geoCoder = new Geocoder(getActivity(), Locale.ENGLISH);
        try {
            // Asks for at most one result. If the geocoder throws IOException, the catch leaves
            // the default city unchanged.
            List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                String cityTitle = addresses.get(0).getLocality();
                // The locality can be null for a place outside any named city, and then nothing is
                // changed.
                if (cityTitle != null) {
                    CityHolder cityHolder = Functions.getInstance().getCity(getActivity(), cityTitle, true);
                    if (cityHolder.getId() > 0) {
                        Functions.getInstance().setDefaultCityId(getControllerActivity(), cityHolder.getId());
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Builds "province street" and appends the house only when it is non-empty. For example,
     * province "P", street "S" and house "" give "P S". Returns null when there is no destination.
     */
    private String getAddressTo(OrderHolder order) {
        String addressTo = null;
        if (order.getAddressTo() != null) {
            addressTo = order.getAddressTo().getProvince() + " " + order.getAddressTo().getStreet();
            addressTo += order.getAddressTo().getHouse().length() > 0 ? " " + order.getAddressTo().getHouse() : "";
        }
        return addressTo;
    }

    private boolean calculateDistance(OnGetDistance onGetDistance) {
        // The route is cleared before anything else, so calculatePrice cannot price a stale route
        // if this call bails out or the new request has not answered yet.
        _order.setDirection(null);
        if (_order.getAddressFrom() == null || _order.getAddressTo() == null) {
            // A false return tells the resume path that no route is coming, so it creates the
            // order directly.
            return false;
        }
        cancelDistanceTask();
        StringBuilder uri = new StringBuilder("https://maps.googleapis.com/maps/api/directions/json");
        try {
            // Unlike getAddressTo, the house is always appended here, even when empty.
            String addressFrom = _order.getAddressFrom().getProvince() + " " + _order.getAddressFrom().getStreet() + " " + _order.getAddressFrom().getHouse();
            String addressTo = getAddressTo(_order);
            // Both addresses are URL-encoded in UTF-8, so a space becomes "+" and non-ASCII
            // letters become percent escapes.
            uri.append("?origin=" + URLEncoder.encode(addressFrom, "utf8"));
            uri.append("&destination=" + URLEncoder.encode(addressTo, "utf8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Asks for driving routes in metric units with alternatives. The listener receives the
        // distance in metres.
        uri.append("&sensor=false&units=metric&mode=driving&alternatives=true&language=lt&key=YOUR_API_KEY");
        _distanceTask = new DistanceTask(uri.toString(), onGetDistance);
        AsyncTaskExecutionHelper.executeParallel(_distanceTask, new String[0]);
        return true;
    }

    private void calculateDistance() {
        // The same listener is stored in the field and passed on, so the field always names the
        // newest request's callback.
        calculateDistance(_customOnGetDistance = new CustomOnGetDistance());
    }

    private boolean isGroup() {
        // Group status changes the price request, so the passenger and car-type dialogs both
        // trigger a new price.
        return _order.getPassengersCount() >= _minMemberCount;
    }

    private void calculatePrice() {
        // No request is made without a positive distance and a non-empty route, and the previously
        // shown price then stays on screen.
        if (_order.getDistance() > 0 && _order.getDirection() != null && _order.getDirection().size() > 0) {
            HttpHelper.getInstance().call(requireContext(), new CalculatePriceRequest(_order.getDirection(), isGroup()), new CalculatePriceAnswer(requireContext()));
        }
    }

    private void createOrder() {
        // Only a new order (null id) takes the currently selected car types. A resumed order keeps
        // its own.
        if (_order.getId() == null) {
            _order.setCarTypes(StaticVariables.getCarTypes().getSelectedCarTypesIds());
        }
        Bundle args = new Bundle();
        args.putParcelable("order", _order);
        _fragmentController.changeFragment(getControllerActivity(), _fragmentController.getFragment(getControllerActivity(), EnumConstants.FRAGMENT.ORDER_STATUS, args, true, true), EnumConstants.FRAGMENT.ORDER_STATUS, true);
        // Set after the switch, so when this fragment is shown again onResume rebuilds it instead
        // of reusing the old order state.
        _needRefresh = true;
    }

    /**
     * Created with the looper of the thread that builds the fragment. It carries both the
     * info-window hide timer and the posted lookup results.
     */
    private Handler _timeHandler = new Handler();
    private Runnable _doCloseInfoWindow = new Runnable() {
        @Override
        public void run() {
            if (_myLocationMarker != null) {
                _myLocationMarker.hideInfoWindow();
            }
        }
    };

    /**
     * Dispatches on view id. Every dialog reports back through a fresh CustomOnDialogResult, which
     * updates _order and the labels.
     */
    private class BtnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnCarType) {
                DialogFragmentController.make(new DialogParamsHolder()
                                .setMode(EnumConstants.DIALOG_MODE.SELECT_CAR_TYPE)
                                .setTitle(getString(R.string.title_car_type))
                                .setOnDialogResult(new CustomOnDialogResult())
                                .setInitValue(isGroup()),
                        getFragmentManager())
                        .show();
            } else if (id == R.id.btnPassengersCount) {
                DialogFragmentController.make(new DialogParamsHolder()
                                .setMode(EnumConstants.DIALOG_MODE.PASSENGERS_COUNT)
                                .setTitle(getString(R.string.title_passengers_count))
                                .setOnDialogResult(new CustomOnDialogResult())
                                .setInitValue(_order.getPassengersCount()),
                        getFragmentManager())
                        .show();
            } else if (id == R.id.btnSelectTime) {
                // Patikrinam ar yra aktyvus CONFIG_ALLOW_PRIOR_ORDER
                if (getControllerActivity().getOrderPrior() == null) {
                    // The answer arrives asynchronously in _onConfigStatus, which decides whether
                    // the time picker opens.
                    _configStatusReceiver = new ConfigStatusReceiver(getControllerActivity(), "allow_prior_order", _socketServerInterfaces);
                    _configStatusReceiver.start();
                } else {
                    // jau yra užsakytas užsakymas, prioritetinį dar papildyti negalima
                    DialogFragmentController.make(new DialogParamsHolder()
                                    .setMode(EnumConstants.DIALOG_MODE.SIMPLE_WARNING)
                                    .setTitle(getString(R.string.title_notify))
                                    .setMessage(getString(R.string.error_prior_order_exists))
                                    .setOnClickListener(new DialogBtnClickListener()),
                            getFragmentManager())
                            .show();
                }
            } else if (id == R.id.btnComment) {
                // The comment dialog gets a two-element array of comments and attributes and
                // returns the same shape, which the COMMENT case unpacks.
                Object[] value = new Object[2];
                value[0] = _order.getComments();
                value[1] = _order.getAttributes();
                DialogFragmentController.make(new DialogParamsHolder()
                                .setMode(EnumConstants.DIALOG_MODE.COMMENT)
                                .setTitle(getString(R.string.title_comment))
                                .setOnDialogResult(new CustomOnDialogResult())
                                .setInitValue(value)
                                .setTag(getLocation()),
                        getFragmentManager())
                        .show();
            } else if (id == R.id.layoutAddressFrom) {
                DialogFragmentController.make(new DialogParamsHolder()
                                .setMode(EnumConstants.DIALOG_MODE.SELECT_ADDRESS_FROM)
                                .setTitle(getString(R.string.title_select_address))
                                .setOnDialogResult(new CustomOnDialogResult())
                                .setInitValue(_order.getAddressFrom())
                                .setTag(getLocation()),
                        getFragmentManager())
                        .show();
            } else if (id == R.id.layoutAddressTo) {
                DialogFragmentController.make(new DialogParamsHolder()
                                .setMode(EnumConstants.DIALOG_MODE.SELECT_ADDRESS_TO)
                                .setTitle(getString(R.string.title_select_address))
                                .setOnDialogResult(new CustomOnDialogResult())
                                .setInitValue(_order.getAddressTo())
                                .setTag(getLocation()),
                        getFragmentManager())
                        .show();
            } else if (id == R.id.btnSubmit) {
                // Checks run in order: a pickup is set, its city resolves to an active id, then a
                // destination is set. Each failure shows its own toast.
                AddressFromMapHolder fromHolder = _order.getAddressFrom();
                if (fromHolder != null) {
                    CityHolder cityHolder = Functions.getInstance().getCity(getActivity(), fromHolder.getCity().getTitle(), true);
                    if (cityHolder.getId() > 0) {
                        fromHolder.setCity(cityHolder);
                        // An empty province is filled with the city title before the order is
                        // sent.
                        if (fromHolder.getProvince().length() == 0) {
                            fromHolder.setProvince(cityHolder.getTitle());
                        }
                        if (_order.getAddressTo() != null) {
                            createOrder();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_must_select_arrival_address, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.msg_city_inactive, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.msg_must_select_address, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.btnMostPopularAddressFrom) {
                // The flag selects pickup (true) or destination (false) lists. The answer comes
                // back through CustomOnMostPopularAddress, which opens the matching dialog.
                _mostPopularAddressReceiver = new MostPopularAddressReceiver(getControllerActivity(), true, _socketServerInterfaces);
                _mostPopularAddressReceiver.start();
            } else if (id == R.id.btnMostPopularAddressTo) {
                _mostPopularAddressReceiver = new MostPopularAddressReceiver(getControllerActivity(), false, _socketServerInterfaces);
                _mostPopularAddressReceiver.start();
            }
        }
    }

    private class CustomOnDialogResult implements DialogParamsHolder.OnDialogResult {
        @Override
        public void showResult(DIALOG_MODE dialogMode, Object o) {
            // The cast to the app's enum makes this call pick the private overload below rather
            // than recurse into itself.
            showResult((EnumConstants.DIALOG_MODE) dialogMode, o);
        }

        private void showResult(EnumConstants.DIALOG_MODE dialogType, Object o) {
            switch (dialogType) {
                case PASSENGERS_COUNT:
                    // Changing the count can cross the group threshold, for example from 4 to 5
                    // with a threshold of 5, so the price is requested again.
                    _order.setPassengersCount((int) o);
                    _textPassengersCount.setText(String.valueOf(_order.getPassengersCount()));
                    calculatePrice();
                    break;
                case DATE_TIME_PICKER:
                    _order.setArrivalTime((long) o);
                    // The checkmark reflects whether the chosen time makes the order a prior
                    // order.
                    _imageSelectTimeChecked.setSelected(_order.isPrior());
                    _imageSelectTimeChecked.requestLayout();
                    break;
                case COMMENT:
                    Object[] value = (Object[]) o;
                    _order.setComments((String) value[0]);
                    _order.setAttributes((int) value[1]);
                    // The checkmark is on when there is any comment text or any attribute value
                    // above zero.
                    _imageCommentChecked.setSelected(_order.getComments().length() > 0 || _order.getAttributes() > 0);
                    _imageCommentChecked.requestLayout();
                    break;
                case SELECT_ADDRESS_FROM:
                case SELECT_MOST_POPULAR_ADDRESS_FROM:
                    AddressFromMapHolder addressFrom = (AddressFromMapHolder) o;
                    _order.setAddressFrom(addressFrom);
                    // A saved address's non-empty comment becomes the order comment, replacing
                    // whatever was typed before.
                    if (addressFrom.getComment() != null && addressFrom.getComment().length() > 0) {
                        _order.setComments(addressFrom.getComment());
                        _imageCommentChecked.setSelected(true);
                    }
                    _textAddressFrom.setText(addressFrom.getAddressFull());
                    if (_map != null) {
                        // The camera move ends in onCameraIdle and a new lookup. Since the pickup
                        // is now set, that lookup only refreshes the marker title and _address.
                        _map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(addressFrom.getLat(), addressFrom.getLng()), getResources().getInteger(R.integer.zoom_level_default)));
                    }
                    calculateDistance();
                    break;
                case SELECT_ADDRESS_TO:
                case SELECT_MOST_POPULAR_ADDRESS_TO:
                    AddressFromMapHolder addressTo = (AddressFromMapHolder) o;
                    _order.setAddressTo(addressTo);
                    // A null result clears the destination label and requests no route.
                    if (_order.getAddressTo() != null) {
                        // A destination with a comment is labelled by that comment instead of its
                        // full address.
                        _textAddressTo.setText(TextUtils.isEmpty(addressTo.getComment()) ? addressTo.getAddressFull() : addressTo.getComment());
                        calculateDistance();
                    } else {
                        _textAddressTo.setText("");
                    }
                    break;
                case SELECT_CAR_TYPE:
                    // The price layout is hidden whenever more than one car type is selected and
                    // shown otherwise. The price is then requested again.
                    if (StaticVariables.getCarTypes().getSelectedCarTypesCount() > 1) {
                        _layoutPrice.setVisibility(View.INVISIBLE);
                    } else {
                        _layoutPrice.setVisibility(View.VISIBLE);
                    }
                    calculatePrice();
                    break;
            }
        }

        @Override
        public void cancel(DIALOG_MODE dialogMode) {
            // atmesta operacija
        }
    }

    private static class DialogBtnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Only closes the warning; no order state changes.
            dialogInterface.dismiss();
        }
    }

    private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {
        @Override
        public void onPositiveResult() {
        }

        @Override
        public void onNegativeResult(int ConnectionState) {
        }

        @Override
        public void onConnected() {
            if (_server != null) {
                _server.send(QueryProtocol.getInitializeQuery(getContext()), true, true);
            }
        }
    }

    private SocketClientInterfaces.OnSocketClientAnswered _onInitialize = new SocketClientInterfaces.OnSocketClientAnswered() {
        @Override
        public void showResults(SocketClientInterfaces.Answer response) {

        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer response) {
            if (_server != null) {
                // Marked initialized before the resume query is sent. The answer reaches
                // CustomOnOrder.onResume.
                _server.setInitialized();
                _server.send(QueryProtocol.getOrderResumeQuery(), false);
            }
        }
    };

    private SocketClientInterfaces.OnSocketClientAnswered _onConfigStatus = new SocketClientInterfaces.OnSocketClientAnswered<Boolean>() {
        @Override
        public void showResults(SocketClientInterfaces.Answer<Boolean> response) {
            // There are three outcomes. If allowed and no prior order exists, the picker opens at
            // the order's arrival time if it is already prior, otherwise at now. If disallowed, a
            // toast says prior orders are off. If a prior order exists, a toast says another
            // cannot be added.
            if (response.getResult() && getControllerActivity().getOrderPrior() == null) {
                // leisti sukurti prioritetinį užsakymą
                DialogFragmentController.make(new DialogParamsHolder()
                                .setMode(EnumConstants.DIALOG_MODE.DATE_TIME_PICKER)
                                .setOnDialogResult(new CustomOnDialogResult())
                                .setInitValue(_order.isPrior() ? _order.getArrivalTime() : System.currentTimeMillis()),
                        getFragmentManager())
                        .show();
            } else if (getControllerActivity().getOrderPrior() == null) {
                // prioritetiniai užsakymai išjungti
                Toast.makeText(getActivity(), R.string.msg_prior_order_disabled, Toast.LENGTH_LONG).show();
            } else {
                // jau yra užsakytas užsakymas, prioritetinį dar papildyti negalima
                Toast.makeText(getActivity(), R.string.error_prior_order_exists, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void showResultsInBackground(SocketClientInterfaces.Answer<Boolean> response) {

        }
    };

    /**
     * Only the first fix counts. It zooms to the fix and derives the default city from the first
     * locality the geocoder returns.
     */
    private class OnMyLocationChange implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (_map == null) {
                return;
            }
            if (_firstTime) {
                _map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), getResources().getInteger(R.integer.zoom_level_default)));
                // The geocoder runs synchronously on the thread delivering the location update.
                getDefaultCityId(location);
                _firstTime = false;
            }
        }
    }

    /**
     * Used for a resumed order: once the route is known and the price request is started, the
     * order is handed straight to the status screen.
     */
    private class CustomOnGetDistanceFull extends CustomOnGetDistance {
        @Override
        public void showResult(int distance, DirectionHolder direction) {
            super.showResult(distance, direction);
            createOrder();
        }
    }

    private class CustomOnGetDistance implements OnGetDistance {
        @Override
        public void showResult(int distance, DirectionHolder direction) {
            // Converts metres to kilometres, for example 12345 gives 12.345. The route is stored
            // before calculatePrice, which requires both.
            getControllerActivity().stopProgress();
            _order.setDirection(direction);
            _order.setDistance((double) distance / 1000);
            calculatePrice();
        }
    }

    /**
     * On success the price is stored in _order and the labels are refreshed only if the fragment
     * is still active.
     */
    private class CalculatePriceAnswer extends org.talnotia.http.answer.CalculatePriceAnswer {

        CalculatePriceAnswer(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(PriceHolder resultObject) {
            _order.setPrice(resultObject.getPrice());
            showDistanceAndPrice(false);
        }
    }

    /**
     * Only onResume acts. The other order events are ignored on this screen.
     */
    private class CustomOnOrder implements OnOrder {

        @Override
        public void onCreate(String orderId, long status) {

        }

        @Override
        public void onRepeat(String orderId, long status) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onStatus(OrderHolder orderHolder) {

        }

        @Override
        public void onResume(OrderHolder orderCurrent, OrderHolder orderPrior) {
            Order activity = ((Order) getControllerActivity());
            // All activity and view changes run through runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A prior order is treated as present only when it has an id, and the
                    // activity's button and stored prior order are kept in step with that.
                    if (orderPrior.getId() != null) {
                        activity.showBtnPriorOrder();
                        activity.setOrderPrior(orderPrior);
                    } else {
                        activity.hideBtnPriorOrder();
                        activity.setOrderPrior(null);
                    }
                    // A current order with an id replaces _order. If both addresses exist,
                    // createOrder runs after the route answer. Otherwise calculateDistance returns
                    // false and the order is created at once.
                    if (orderCurrent.getId() != null) {
                        _order = orderCurrent;
                        _customOnGetDistance = new CustomOnGetDistanceFull();
                        if (!calculateDistance(_customOnGetDistance)) {
                            createOrder();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the list the server returned in a pickup or destination picker, depending on which
     * button asked.
     */
    private class CustomOnMostPopularAddress implements OnMostPopularAddress {

        @Override
        public void showResult(ArrayList<AddressFromMapHolder> addresses, boolean addressFrom) {
            OrderMapFragment.this.getControllerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty list opens no dialog and shows a toast instead.
                    if (addresses.size() > 0) {
                        EnumConstants.DIALOG_MODE mode = addressFrom ? EnumConstants.DIALOG_MODE.SELECT_MOST_POPULAR_ADDRESS_FROM : EnumConstants.DIALOG_MODE.SELECT_MOST_POPULAR_ADDRESS_TO;
                        DialogFragmentController.make(new DialogParamsHolder()
                                        .setMode(mode)
                                        .setTitle(getString(R.string.title_most_popular_address))
                                        .setOnDialogResult(new CustomOnDialogResult())
                                        .setInitValue(addresses),
                                getFragmentManager())
                                .show();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_no_most_popular_address, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
