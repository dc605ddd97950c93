/*
 * Shows the live state of one taxi order on a map and keeps it current by polling a socket server.
 * The order comes as the parcelable "order" from saved state or arguments. onStart registers
 * socket and order callbacks, and onResume schedules the first connection after 5000 ms. Each
 * connection sends an initialize query; its answer sends a create, repeat or status query, and
 * replies are merged into the shared _order and rendered by showOrderStatus. After each answer the
 * socket is closed and, for a non-prior order with an id, a new connection is scheduled, until
 * close leaves the screen.
 */
package org.talnotia.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilevel.androidtools.Answers;
import com.prilevel.androidtools.dialog.MainDialog;
import com.prilevel.androidtools.holder.DialogParamsHolder;
import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.talnotia.Configs;
import org.talnotia.R;
import org.talnotia.android.Functions;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.TCPClient;
import org.talnotia.android.activity.Order;
import org.talnotia.android.controller.DialogFragmentController;
import org.talnotia.android.holder.CancelReasonHolder;
import org.talnotia.android.holder.CarTypesHolder;
import org.talnotia.android.holder.DriverHolder;
import org.talnotia.android.holder.OrderHolder;
import org.talnotia.android.interfaces.OnOrder;
import org.talnotia.constants.EnumConstants.DIALOG_MODE;
import org.talnotia.constants.EnumConstants.FRAGMENT;
import org.talnotia.db.MainDBAdapter;
import org.talnotia.protocol.ConstantsProtocol;
import org.talnotia.protocol.ConstantsProtocol.ORDER_STATUS;
import org.talnotia.protocol.InitializeProtocol;
import org.talnotia.protocol.QueryProtocol;

/**
 * The order, the cancel reasons and the socket client are shared by the view code, the map
 * callbacks, the socket callbacks and the dialog listeners below.
 */
public class OrderStatusFragment extends MapFragment {
  private OrderHolder _order;
  /**
   * Cancel reasons are loaded once from the local database in onCreateView. The cancel dialog
   * shows their titles, and the chosen title is mapped back to an id through this array.
   */
  private CancelReasonHolder[] _cancelReason;
  /**
   * Runs the delayed tasks: route drawing, the info and price panels, and the next server
   * connection. onStop removes all four, and close removes the pending connection.
   */
  private Handler _timeHandler = new Handler();
  /**
   * At most one driver marker is kept, because setDriverMarker removes the previous marker before
   * adding a new one.
   */
  private Marker _driverMarker;
  /**
   * Last encourage value already shown. showEncourage passes it to getCurrentEncourage and reacts
   * only when the result changes, so each encourage stage gives one message.
   */
  private long _lastEncourage = 256L;
  /**
   * Id of a canceled order that the user chose to repeat. While it is set and the order has no id,
   * the initialize answer sends a repeat query instead of a create query; onRepeat clears it.
   */
  private String _oldOrderId = null;

  private RelativeLayout _mainLayout;
  private LinearLayout _layoutDriverInfo;
  private LinearLayout _layoutDriverInfoTime;
  private LinearLayout _layoutPriceCalculator;
  private LinearLayout _layoutMenuBottom;

  private TextView _textModel;
  private TextView _textColor;
  private TextView _textNumber;
  private TextView _textPhone;
  private TextView _textTime;

  private TextView _textDistance;
  private TextView _textStillTime;
  private TextView _textPrice;
  private TextView _textStillTimeLabel;

  private CheckBox _cbTrackDriver;
  private CheckBox _cbTrackMe;
  private Button _btnCancel;

  /**
   * Stays true until the first location fix, which zooms to the default level; later fixes keep
   * the user's zoom.
   */
  private boolean _firstTime = true;
  /**
   * Set when a cancel query is sent and cleared only by a negative answer. While it is true,
   * showOrderNewDialog does not open the searching dialog.
   */
  private boolean _isCanceling = false;

  /**
   * Titles shown in the current cancel dialog, in dialog order. Item clicks index into this list,
   * not into _cancelReason, because reasons of type NoDriver may be left out.
   */
  private ArrayList<String> _cancelReasonDialogItems;

  @Override
  public FRAGMENT get() {
    return FRAGMENT.ORDER_STATUS;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    _main = inflater.inflate(R.layout.fragment_order_status, container, false);
    getData(savedInstanceState);
    setTitle("");
    setUpActivity();
    setCancelReasons();

    // views
    _textModel = _main.findViewById(R.id.textModel);
    _textColor = _main.findViewById(R.id.textColor);
    _textNumber = _main.findViewById(R.id.textNumber);
    _textPhone = _main.findViewById(R.id.textPhone);
    _textTime = _main.findViewById(R.id.textTime);
    _textDistance = _main.findViewById(R.id.textDistance);
    _textStillTime = _main.findViewById(R.id.textStillTime);
    _textPrice = _main.findViewById(R.id.textPrice);
    _textStillTimeLabel = _main.findViewById(R.id.textStillTimeLabel);
    _cbTrackDriver = _main.findViewById(R.id.cbTrackDriver);
    _cbTrackMe = _main.findViewById(R.id.cbTrackMe);
    _mainLayout = _main.findViewById(R.id.mainContent);
    _layoutDriverInfo = _main.findViewById(R.id.layoutDriverInfo);
    _layoutDriverInfoTime = _main.findViewById(R.id.layoutDriverInfoTime);
    _layoutPriceCalculator = _main.findViewById(R.id.layoutPriceCalculator);
    _layoutMenuBottom = _main.findViewById(R.id.layoutMenuBottom);
    _btnCancel = _main.findViewById(R.id.btnCancel);

    // The initial check states are set before the listeners are attached, so these setChecked
    // calls do not trigger the listeners' zoom logic.
    setUpFragment();

    // controls actions
    CustomOnCheckedChangeListener cbClickListener = new CustomOnCheckedChangeListener();
    _cbTrackDriver.setOnCheckedChangeListener(cbClickListener);
    _cbTrackMe.setOnCheckedChangeListener(cbClickListener);
    _btnCancel.setOnClickListener(new BtnClick());

    return _main;
  }

  @Override
  public void onStart() {
    super.onStart();
    _socketServerInterfaces.setSocketClientActions(new CustomSocketServerActions());
    _socketServerInterfaces.addOnAnsweredFront(InitializeProtocol.class.getSimpleName(), _onInitialize);
    _socketServerInterfaces.setOnOrder(new CustomOnOrder());
    // On every start the current status is shown with animation. Without an order onResume
    // closes the screen.
    if (_order != null) {
      showOrderStatus(_order.getStatus().getCurrent(), true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (_order != null) {
      if (_order.getStatus().isOrderNew()) {
        getControllerActivity().startProgress();
      }

      if (! _order.getStatus().isClientReleased() && ! _order.getStatus().isOrderCanceled()) {
        // Polling restarts 5 seconds after each resume unless the order is released or canceled.
        // onStop removes this task if it has not run yet.
        _timeHandler.postDelayed(_doStartClientServer, 5000);
      }
    } else {
      // Posted, as the screen cannot be popped while the fragment manager is still resuming it.
      _timeHandler.post(() -> close(true));
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    _socketServerInterfaces.setOnOrder(null);
    _timeHandler.removeCallbacks(_doDrawRouteTask);
    _timeHandler.removeCallbacks(_doShowDriverInfoTask);
    _timeHandler.removeCallbacks(_doShowPriceCalculatorTask);
    _timeHandler.removeCallbacks(_doStartClientServer);

    if (_order != null && _order.getStatus().isClientBoarded()) {
      showBtnCancel();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The order is saved together with any id and status received from the server, so getData
    // restores the current state after recreation.
    outState.putParcelable("order", _order);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    super.onMapReady(googleMap);
    setUpMap(googleMap);
    // Without an order onResume closes the screen.
    if (_order == null) {
      return;
    }
    DriverHolder driver = _order.getDriver();

    if (driver != null && ! _order.getStatus().isClientBoarded()) {
      LatLng latLng = new LatLng(driver.getLat(), driver.getLng());
      setDriverMarker(latLng);
      zoomDriverLocation(latLng, getResources().getInteger(R.integer.zoom_level_default));
    }

    if (_order.getDirection() != null) {
      _timeHandler.removeCallbacks(_doDrawRouteTask);
      _timeHandler.postDelayed(_doDrawRouteTask, 2000);
    }
  }

  /**
   * Saved state takes precedence over the arguments, so a recreated screen keeps the server
   * updates. With neither source, _order stays null and onResume closes the screen.
   */
  private void getData(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      _order = savedInstanceState.getParcelable("order");
    } else if (getArguments() != null) {
      _order = getArguments().getParcelable("order");
    }
  }

  private void setUpActivity() {
    Order activity = (Order)getActivity();
    if (activity != null) {
      activity.hideBtnAll();
    }
  }

  /**
   * Chooses the initial tracking. Without a route, the driver is tracked if one is known,
   * otherwise the client. A boarded order always tracks the client. A known driver's card is shown
   * with the delayed reveal.
   */
  private void setUpFragment() {
    if (_order == null) {
      return;
    }

    if (_order.getDirection() == null) {
      if (_order.getDriver() == null) {
        _cbTrackMe.setChecked(true);
      } else {
        _cbTrackDriver.setChecked(true);
      }
    }

    if (_order.getStatus().isClientBoarded()) {
      _cbTrackMe.setChecked(true);
    }

    if (_order.getDriver() != null) {
      showDriverInfo(_order.getDriver(), true);
    }

    if (_order.getCarType() != null && _order.getCarType().isNonTaxi()) {
      _textStillTimeLabel.setText(R.string.label_still_time_non_taxi);
    } else {
      _textStillTimeLabel.setText(R.string.label_still_time);
    }

    setUpPriceCalculator();
  }

  private void setUpMap(GoogleMap googleMap) {
    setMyLocationChange(new OnMyLocationChange());
    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
  }

  /**
   * Posted to the UI thread because onStatus also calls it when a reply arrives. The distance is
   * divided by 1000 and shown with one decimal, so 2340 shows as 2.3. The still time is cast to
   * int before formatMinutes formats it.
   */
  private void setUpPriceCalculator() {
    getControllerActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        _textDistance.setText(String.format(Locale.ENGLISH, "%.1f", _order.getDistance() / 1000));
        _textStillTime.setText(Functions.getInstance().formatMinutes((int) _order.getStillTime()));
        _textPrice.setText(Functions.getInstance().formatPrice(_order.getPrice()));
      }
    });
  }

  /**
   * The layout height serves as the visibility flag: a height of 0 means collapsed, so the slide
   * runs only from the collapsed state. isBtnCancelVisible uses the same rule.
   */
  private void showBtnCancel() {
    if (_layoutMenuBottom.getHeight() == 0) {
      Functions.getInstance().slideDown(_layoutMenuBottom, _mainLayout);
    }
  }

  private void hideBtnCancel() {
    Functions.getInstance().slideUp(_layoutMenuBottom);
  }

  private boolean isBtnCancelVisible() {
    return _layoutMenuBottom.getHeight() > 0;
  }

  private void setCancelReasons() {
    _cancelReason = MainDBAdapter.getInstance(getContext()).getCancelReason();
  }

  /**
   * Does nothing until the map is ready. The icon comes from the car type of the order's driver,
   * so that driver and its car type must be set before this is called.
   */
  private void setDriverMarker(LatLng latLng) {
    if (_map == null) {
      return;
    }

    if (_driverMarker != null) {
      _driverMarker.remove();
    }
    _driverMarker = _map.addMarker(new MarkerOptions()
        .position(latLng)
        .icon(BitmapDescriptorFactory.fromResource(CarTypesHolder.getCarTypeMarkerId(_order.getDriver().getCarType().getId(), false)))
    );
  }

  /**
   * Route points carry their coordinates as strings under "lat" and "lng". A missing or
   * non-numeric value makes parseDouble throw.
   */
  private LatLng getLatLng(Map<String, String> point) {
    double lat = Double.parseDouble(point.get("lat"));
    double lng = Double.parseDouble(point.get("lng"));
    return new LatLng(lat, lng);
  }

  /**
   * Draws the whole route as one red polyline, puts a destination marker on the last point and
   * fits the camera to all points with padding. A null or empty direction list draws nothing. The
   * order's direction must not be null, which onMapReady checks before posting.
   */
  private void drawRoute() {
    List<Map<String, String>> directions = _order.getDirection().getDirections();

    if (directions == null) {
      return;
    }

    if (directions.size() > 0) {
      List<LatLng> points = new ArrayList<>();
      PolylineOptions options = new PolylineOptions();
      LatLngBounds.Builder builder = new LatLngBounds.Builder();

      for (Map<String, String> point : directions) {
        LatLng latLng = getLatLng(point);
        points.add(latLng);
        builder.include(latLng);
      }

      options.addAll(points);
      options.width(getResources().getDimension(R.dimen.map_route_width));
      options.color(Color.RED);
      _map.addPolyline(options);

      // to marker
      LatLng to = getLatLng(directions.get(directions.size() - 1));
      _map.addMarker(new MarkerOptions()
              .position(to)
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_location_to))
      );

      LatLngBounds bounds = builder.build();
      _map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.map_route_padding)));
    }
  }

  /**
   * Fills the driver card and picks the panel to reveal: the driver info before boarding, the
   * price calculator after it. With isAnimate the panel appears through the 2-second task,
   * otherwise at once; a panel already shown is left alone.
   */
  private void showDriverInfo(DriverHolder driver, boolean isAnimate) {
    if (driver != null) {
      _textModel.setText(driver.getCarModel());
      _textColor.setText(driver.getCarColor());
      _textNumber.setText(driver.getCarNumber());
      _textPhone.setText(driver.getPhone());

      // Once an encourage stage is reached, the arrival countdown is replaced by the arrived
      // message.
      if (! _order.getStatus().isEncourage()) {
        _textTime.setText(getString(R.string.template_driver_arrive, driver.getTimeToArrive()));
      } else {
        _textTime.setText(R.string.msg_taxi_arrived);
      }

      if (_order.getStatus().isClientBoarded()) {
        _cbTrackDriver.setChecked(true);
        _cbTrackDriver.setText(R.string.text_track_driver_boarded);

        if (_layoutPriceCalculator.getHeight() == 0) {
          if (isAnimate) {
            startShowPriceCalculator();
          } else {
            showPriceCalculator();
          }
        }
      } else {
        _cbTrackDriver.setText(R.string.text_track_driver);

        if (_layoutDriverInfo.getVisibility() != View.VISIBLE) {
          if (isAnimate) {
            startShowDriverInfo();
          } else {
            showDriverInfo();
          }
        }
      }

      // The arrival toast appears only while the driver is still on the way with a positive time.
      // A prior order gets the generic message without minutes.
      if (_order.getStatus().isOrderInProgress() && ! _order.getStatus().isEncourage()) {
        if (driver.getTimeToArrive() > 0) {
          if (_order.isPrior()) {
            Toast.makeText(getActivity(), getString(R.string.msg_taxi_arrive), Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(getActivity(), getString(R.string.msg_taxi_arrive_after, driver.getTimeToArrive()), Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Any pending reveal is removed before posting, so repeated calls show the panel once, 2000 ms
   * after the last call. startShowPriceCalculator follows the same rule.
   */
  private void startShowDriverInfo() {
    _timeHandler.removeCallbacks(_doShowDriverInfoTask);
    _timeHandler.postDelayed(_doShowDriverInfoTask, 2000);
  }

  private void showDriverInfo() {
    if (_layoutDriverInfo.getVisibility() != View.VISIBLE) {
      _layoutDriverInfo.setVisibility(View.VISIBLE);
    }
  }

  private void startShowPriceCalculator() {
    _timeHandler.removeCallbacks(_doShowPriceCalculatorTask);
    _timeHandler.postDelayed(_doShowPriceCalculatorTask, 2000);
  }

  private void showPriceCalculator() {
    if (_layoutPriceCalculator.getVisibility() != View.VISIBLE) {
      _layoutPriceCalculator.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Creates a client only when none is held. Its connection leads to onConnected, which sends the
   * initialize query.
   */
  private void startClientServer() {
    if (_server == null) {
      _server = new TCPClient(getActivity(), _socketServerInterfaces, true, true);
      _server.startListener();
    }
  }

  /**
   * Moves the camera only while the client is tracking their own location; a null location is
   * ignored.
   */
  private void zoomMyLocation(Location myLocation, float zoom) {
    if (myLocation != null && _cbTrackMe.isChecked()) {
      LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
      _map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }
  }

  private void zoomDriverLocation(LatLng latLng, float zoom) {
    if (_cbTrackDriver.isChecked()) {
      _map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }
  }

  /**
   * Runs after every server answer, positive or negative. A new, non-prior order with an id gets
   * the searching dialog. If the connection is still open it is closed; with no order id the
   * screen then closes, otherwise a non-prior order schedules the next connection after
   * client_socket_connect_timeout. This is how status is polled, and prior orders are not polled
   * here.
   */
  private void clientServerResult() {
    if (_order.getStatus().isOrderNew() && ! isPriorOrder() && _order.getId() != null) {
      showOrderNewDialog();
    }

    if (_server != null && ! _server.isTerminated()) {
      closeSocket();

      if (_order.getId() == null) {
        close(false);
      } else if (! isPriorOrder()) {
        _timeHandler.removeCallbacks(_doStartClientServer);
        _timeHandler.postDelayed(_doStartClientServer, getResources().getInteger(R.integer.client_socket_connect_timeout));
      }
    }
  }

  /**
   * An order counts as prior only while its arrival time is at least the take time away. With a
   * take time of 30 minutes, an arrival 45 minutes ahead is prior, while one 20 minutes ahead is
   * handled as an immediate order.
   */
  private boolean isPriorOrder() {
    return _order.isPrior() && System.currentTimeMillis() + Configs.getInstance().getOrderPriorTakeTime() <= _order.getArrivalTime();
  }

  /**
   * Builds the dialog titles from all cancel reasons, leaving out those of type NoDriver while
   * checkNoDriverReason holds. _cancelReasonDialogItems is rebuilt each time, so item indexes
   * match the open dialog.
   */
  private String[] formatCancelReasonItems() {
    _cancelReasonDialogItems = new ArrayList<>();

    for (CancelReasonHolder cancelReason : _cancelReason) {
      if (! cancelReason.getType().equals("NoDriver") || ! checkNoDriverReason()) {
        _cancelReasonDialogItems.add(cancelReason.getTitle());
      }
    }

    return _cancelReasonDialogItems.toArray(new String[_cancelReasonDialogItems.size()]);
  }

  /**
   * True while the NoDriver reason is hidden: the order is new, at the first encourage stage, or
   * in progress with a driver whose target arrival time is still ahead. A target 3 minutes from
   * now hides the reason; once that time passes, the reason is offered.
   */
  private boolean checkNoDriverReason() {
    return _order.getStatus().isOrderNew() ||
        _order.getStatus().isEncourage1() ||
        (_order.getStatus().isOrderInProgress() &&
            _order.getDriver() != null &&
            _order.getDriver().getTargetArriveTime() > System.currentTimeMillis()
        );
  }

  /**
   * Maps a chosen title back to its reason id. The first reason with that title wins, and an
   * unknown title gives -1, which the cancel button treats as no selection.
   */
  private int getCancelReasonId(String cancelReasonTitle) {
    for (CancelReasonHolder cancelReason : _cancelReason) {
      if (cancelReason.getTitle().equals(cancelReasonTitle)) {
        return cancelReason.getId();
      }
    }

    return -1;
  }

  /**
   * Asks for driver details only while the order has no driver; setDriver copies those details
   * only when this flag is set. The query is sent only if a client exists.
   */
  private void checkOrderStatus() {
    StaticVariables.getClient().setNeedData(_order.getDriver() == null);
    if (_server != null) {
      _server.send(QueryProtocol.getOrderStatusQuery(_order.getId()));
    }
  }

  /**
   * Returns true only when the encourage value differs from the last one shown and is at most
   * ENCOURAGE_3. In that case it shows the arrived text and toast once for that stage.
   */
  private boolean showEncourage() {
    long statusEncourage = _order.getStatus().getCurrentEncourage(_lastEncourage);

    if (statusEncourage <= ConstantsProtocol.ORDER_STATUS.ENCOURAGE_3.getValue() && statusEncourage != _lastEncourage) {
      _lastEncourage = statusEncourage;
      _textTime.setText(R.string.msg_taxi_arrived);
      Toast.makeText(getActivity(), getString(R.string.msg_taxi_arrived), Toast.LENGTH_LONG).show();
      return true;
    }

    return false;
  }

  /**
   * Stops polling and the socket before leaving. A released order moves on to the ORDER_COMPLETE
   * screen with the order as its argument; any other state goes back, with isSwipe passed to
   * backFragment.
   */
  private void close(boolean isSwipe) {
    _timeHandler.removeCallbacks(_doStartClientServer);
    closeSocket();
    setLocked(false);

    getControllerActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        _fragmentController.dismissDialog(getFragmentManager());

        if (_order != null && _order.getStatus().isClientReleased()) {
          Bundle args = new  Bundle();
          args.putParcelable("order", _order);
          _fragmentController.changeFragment(
              getControllerActivity(),
              _fragmentController.getFragment(getControllerActivity(), FRAGMENT.ORDER_COMPLETE, args, true, true),
              FRAGMENT.ORDER_COMPLETE,
              true
          );
        } else {
          _fragmentController.backFragment(getControllerActivity(), isSwipe);
        }
      }
    });
  }

  /**
   * For non-prior orders the message includes the auto-cancel time from Configs.
   */
  private String getOrderSearchingText() {
    if (_order.isPrior()) {
      return getString(R.string.msg_searching_taxi_prior);
    } else {
      return getString(R.string.msg_searching_taxi, Configs.getInstance().getOrderAutoCancelTime());
    }
  }

  /**
   * Opens the searching dialog only when the screen is visible, no cancel is pending, the order
   * has an id, and neither a searching nor a cancel-reason dialog is already open. This keeps
   * repeated status replies from stacking dialogs.
   */
  private void showOrderNewDialog() {
    MainDialog dialog = getDialog();

    if (isVisible() && ! _isCanceling && _order.getId() != null && (
        dialog == null ||
            (dialog.getMode() != DIALOG_MODE.SEARCHING_TAXI &&
                dialog.getMode() != DIALOG_MODE.SELECT_CANCEL_REASON)
    )) {
      DialogFragmentController.make(
          new DialogParamsHolder()
              .setMode(DIALOG_MODE.SEARCHING_TAXI)
              .setTitle(getString(R.string.title_please_wait))
              .setMessage(getOrderSearchingText())
              .setOnClickListener(new DialogBtnOrderStatusClickListener())
          ,
          getFragmentManager()
      ).show();
    }
  }

  /**
   * Cancelling needs the server id. Before the order is created, the user gets a toast instead.
   */
  private void showCancelDialog() {
    if (_order.getId() != null) {
      DialogFragmentController.make(
          new DialogParamsHolder()
              .setMode(DIALOG_MODE.SELECT_CANCEL_REASON)
              .setTitle(getString(R.string.title_cancel_reason))
              .setItems(formatCancelReasonItems())
              .setItemOnClickListener(new DialogItemCancelReasonClickListener())
              .setOnClickListener(new DialogBtnOrderCancelClickListener())
          ,
          getFragmentManager()
      ).show();
    } else {
      Toast.makeText(getActivity(), R.string.msg_cant_do_action, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Renders one order status. isAnimate is true from onStart and false for live replies, and it
   * decides whether panels appear through the delayed tasks.
   */
  private void showOrderStatus(ORDER_STATUS status, boolean isAnimate) {
    switch (status) {
      case ORDER_NEW: {
        showOrderNewDialog();
        break;
      }
      case ORDER_IN_PROGRESS: {
        // Other dialogs are dismissed, but an open cancel-reason dialog stays so the user's choice
        // is kept.
        MainDialog dialog = getDialog();
        if (dialog == null || dialog.getMode() != DIALOG_MODE.SELECT_CANCEL_REASON) {
          _fragmentController.dismissDialog(getFragmentManager());
        }
        // This case uses the driver without a null check, so an order in progress must carry a
        // driver.
        DriverHolder driver = _order.getDriver();

        // For an online driver on a ready map, driver tracking is enabled (and self-tracking
        // unchecked) if it was disabled, the camera follows at the current zoom and the marker
        // moves. Otherwise any existing marker is removed.
        if (_map != null && driver.isOnline()) {
          if (! _cbTrackDriver.isEnabled()) {
            _cbTrackMe.setChecked(false);
            _cbTrackDriver.setEnabled(true);
            _cbTrackDriver.setChecked(true);
          }
          LatLng latLng = new LatLng(driver.getLat(), driver.getLng());
          zoomDriverLocation(latLng, _map.getCameraPosition().zoom);
          setDriverMarker(latLng);
        } else if (_driverMarker != null) {
          _driverMarker.remove();
          _driverMarker = null;
        }
        showDriverInfo(driver, isAnimate);

        // At an encourage stage the cancel menu is hidden. Otherwise a negative time to arrive
        // means the driver is late, and it is shown as positive minutes: -4 gives 4.
        if ( _order.getStatus().isEncourage()) {
          showEncourage();
          hideBtnCancel();
        } else {
          if (! showEncourage() && driver.getTimeToArrive() < 0) {
            Toast.makeText(getActivity(), getString(R.string.msg_taxi_arrive_after_delayed, driver.getTimeToArrive() * -1), Toast.LENGTH_LONG).show();
          }
        }

        break;
      }
      case ORDER_CANCELED: {
        _fragmentController.dismissDialog(getFragmentManager());
        hideBtnCancel();

        // check if out of date
        if (
            _order.getStatus().isCanceledByDriver() && (
                _order.getCancelTime() +  getResources().getInteger(R.integer.order_status_old_delay) >= System.currentTimeMillis()
            )
        ) {

          // With no free taxi, polling stops. An immediate order is offered a repeat; a prior
          // order gets a warning and then closes with isSwipe false.
          if (_order.getCancelReason().getType().equals("NoFreeTaxi")) {
            _timeHandler.removeCallbacks(_doStartClientServer);
            closeSocket();

            if (! _order.isPrior()) {
              DialogFragmentController.make(
                  new DialogParamsHolder()
                      .setMode(DIALOG_MODE.SIMPLE_CONFIRM)
                      .setTitle(getString(R.string.title_no_free_driver))
                      .setMessage(getString(R.string.msg_order_repeat))
                      .setPositiveResId(R.string.resume)
                      .setNegativeResId(R.string.no)
                      .setOnClickListener(new DialogBtnOrderRepeatClickListener())
                  ,
                  getFragmentManager()
              ).show();
            } else {
              DialogFragmentController.make(
                  new DialogParamsHolder()
                      .setMode(DIALOG_MODE.SIMPLE_WARNING)
                      .setTitle(getString(R.string.title_no_free_driver))
                      .setMessage(getString(R.string.msg_order_no_driver))
                      .setOnClickListener(new DialogBtnClickListener(false))
                  ,
                  getFragmentManager()
              ).show();
            }
          } else {
            Toast.makeText(getActivity(), getString(R.string.msg_order_canceled, _order.getCancelReason().getTitle()), Toast.LENGTH_LONG).show();
            close(true);
          }
        } else {
          close(true);
        }

        break;
      }
      case CLIENT_BOARDED: {
        _fragmentController.dismissDialog(getFragmentManager());

        // Skips the rest when there is no driver marker, driver tracking is enabled and the cancel
        // menu is hidden. The rest of this case removes the driver marker.
        if (_driverMarker == null && _cbTrackDriver.isEnabled() && ! isBtnCancelVisible()) {
          break;
        }

        // After boarding, the arrival time row collapses, showDriverInfo reveals the price
        // calculator, and the camera switches to the client's location.
        Functions.getInstance().slideUp(_layoutDriverInfoTime);

        DriverHolder driver = _order.getDriver();
        showDriverInfo(driver, isAnimate);

        if (_order.getCarType() != null && _order.getCarType().isNonTaxi()) {
          _textStillTimeLabel.setText(R.string.label_still_time_non_taxi);
        } else {
          _textStillTimeLabel.setText(R.string.label_still_time);
        }

        _cbTrackMe.setChecked(true);
        if (_map != null) {
          zoomMyLocation(getLocation(), getResources().getInteger(R.integer.zoom_level_default));
        }

        if (_driverMarker != null) {
          _driverMarker.remove();
          _driverMarker = null;
        }

        break;
      }
      // A finished ride closes the screen, and close then opens ORDER_COMPLETE.
      case CLIENT_RELEASED:
        close(true);
        break;
    }
  }



  /* ============================== Classes ============================== */
  private Runnable _doDrawRouteTask = new Runnable() {
    @Override
    public void run() {
      // The map is checked again when the task runs, because drawRoute uses it without a check.
      if (_map != null) {
        drawRoute();
      }
    }
  };

  private Runnable _doShowDriverInfoTask = new Runnable() {
    @Override
    public void run() {
      showDriverInfo();
    }
  };

  private Runnable _doShowPriceCalculatorTask = new Runnable() {
    @Override
    public void run() {
      showPriceCalculator();
    }
  };

  /**
   * Posted for the first connection in onResume and for each poll in clientServerResult.
   */
  private Runnable _doStartClientServer = new Runnable() {
    @Override
    public void run() {
      startClientServer();
    }
  };

  /**
   * Answer to the initialize query. showResults is empty, and all the work runs in the background
   * callback.
   */
  private SocketClientInterfaces.OnSocketClientAnswered _onInitialize = new SocketClientInterfaces
      .OnSocketClientAnswered() {

    @Override
    public void showResults(SocketClientInterfaces.Answer answer) {}

    @Override
    public void showResultsInBackground(SocketClientInterfaces.Answer answer) {
      // Marks the client initialized, which lets queued queries such as a cancel go out. It then
      // picks the next query: a repeat when an old order id is kept, a create when there is no id
      // at all, and a status check otherwise.
      _server.setInitialized();
      if (_order.getId() == null) {
        if (_oldOrderId != null) {
          if (_server != null) {
            _server.send(QueryProtocol.getOrderRepeatQuery(_oldOrderId));
          }

        } else {
          if (_server != null) {
            _server.send(QueryProtocol.getOrderCreateQuery(_order), ! isPriorOrder());
            Bundle analyticsArguments = new Bundle();
            analyticsArguments.putString("Event", "Created");
            // An analytics event is logged each time a create query is sent.
            Answers.logCustom(requireContext(), "Order", analyticsArguments);
          }
        }
      } else {
        checkOrderStatus();
      }
    }
  };

  /**
   * Only the cancel button uses this listener.
   */
  private class BtnClick implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int id = v.getId();
      switch (id){
        case R.id.btnCancel:
          showCancelDialog();
          break;
      }
    }
  }

  /**
   * Before boarding, tracking the driver and tracking the client exclude each other. After
   * boarding, self-tracking stays on, and checking the driver box only reveals the price
   * calculator.
   */
  private class CustomOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
      switch (checkBox.getId()) {
        case R.id.cbTrackDriver:
          if (_order.getStatus().isClientBoarded()) {
            showPriceCalculator();
          } else if (isChecked) {
            _cbTrackMe.setChecked(false);
            DriverHolder driver = _order.getDriver();
            if (_map != null && driver != null) {
              LatLng latLng = new LatLng(driver.getLat(), driver.getLng());
              zoomDriverLocation(latLng, getResources().getInteger(R.integer.zoom_level_default));
            }
          }
          break;
        case R.id.cbTrackMe:
          if (isChecked) {
            if (! _order.getStatus().isClientBoarded()) {
              _cbTrackDriver.setChecked(false);
            }

            if (_map != null) {
              zoomMyLocation(getLocation(), getResources().getInteger(R.integer.zoom_level_default));
            }
          }
          break;
      }
    }
  }

  /**
   * Follows the client's location only while self-tracking is checked. The first fix zooms to the
   * default level, and later fixes keep the current zoom.
   */
  private class OnMyLocationChange implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
      if (_map != null) {
        float zoom = _map.getCameraPosition().zoom;

        if (_firstTime) {
          zoom = getResources().getInteger(R.integer.zoom_level_default);
          _firstTime = false;
        }

        zoomMyLocation(location, zoom);
      }
    }
  }

  /**
   * Once connected, the initialize query is sent. Every answer ends in clientServerResult, which
   * closes the socket and schedules the next poll.
   */
  private class CustomSocketServerActions implements SocketClientInterfaces.SocketClientActions {
    @Override
    public void onConnected() {
      if (_server != null) {
        _server.send(QueryProtocol.getInitializeQuery(getContext()), true, true);
      }
    }

    @Override
    public void onPositiveResult() {
      clientServerResult();
    }

    @Override
    public void onNegativeResult(int code) {
      // A negative answer ends any pending cancel, so the searching dialog may be shown again.
      getControllerActivity().stopProgress();
      _isCanceling = false;
      clientServerResult();
    }
  }

  /**
   * Order replies from the server. They update _order, and orderStatus sends the rendering to the
   * UI thread.
   */
  private class CustomOnOrder implements OnOrder {
    @Override
    public void onCreate(String id, long status) {
      getControllerActivity().stopProgress();

      // The first created order starts the rate-us wait (Order.showRateUsDialog); later ones keep it.
      SharedPreferences settingsPrefs = getControllerActivity().getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
      if (settingsPrefs.getLong("firstOrder", 0) == 0) {
        settingsPrefs.edit().putLong("firstOrder", System.currentTimeMillis()).commit();
      }

      _order.setId(id);
      _order.getStatus().set(status);

      // A prior order is handed to the activity, which shows its prior-order button. The user is
      // told, and the screen then closes with isSwipe true.
      if (isPriorOrder()) {
        getControllerActivity().setOrderPrior(_order);
        getControllerActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ((Order)getControllerActivity()).showBtnPriorOrder();
            _fragmentController.dismissDialog(getFragmentManager());
            DialogFragmentController.make(
                new DialogParamsHolder()
                    .setMode(DIALOG_MODE.SIMPLE_WARNING)
                    .setTitle(getString(R.string.title_notify))
                    .setMessage(getString(R.string.msg_order_in_progress))
                    .setOnClickListener(new DialogBtnClickListener(true))
                ,
                getFragmentManager()
            ).show();
          }
        });
        // Returning here skips checkOrderStatus, so a prior order gets no status query on this
        // connection.
        return;
      } else {
        _order.setId(id);
        _order.getStatus().set(status);
        showOrderNewDialog();
      }

      // An immediate order asks for its status on the same connection straight away.
      checkOrderStatus();
    }

    @Override
    public void onStatus(OrderHolder updatedOrder) {
      getControllerActivity().stopProgress();

      if (updatedOrder.getStatus().isOrderCanceled()) {
        _order.setCancelReason(updatedOrder.getCancelReason());
      }

      _order.setStatus(updatedOrder.getStatus());
      _order.setCancelTime(updatedOrder.getCancelTime());
      _order.setPrice(updatedOrder.getPrice());
      _order.setDistance(updatedOrder.getDistance());
      _order.setStillTime(updatedOrder.getStillTime());

      // The car type and the driver are updated only when the reply contains them.
      if (updatedOrder.getCarType() != null) {
        _order.setCarType(updatedOrder.getCarType());
      }

      if (updatedOrder.getDriver() != null) {
        setDriver(updatedOrder);
      }

      setUpPriceCalculator();
      orderStatus(_order.getStatus().getCurrent());
    }

    @Override
    public void onCancel() {
      getControllerActivity().stopProgress();
      orderStatus(ORDER_STATUS.ORDER_CANCELED);
    }

    @Override
    public void onResume(OrderHolder orderCurrent, OrderHolder orderPrior) {
      // not using in order status
    }

    @Override
    public void onRepeat(String id, long status) {
      _oldOrderId = null;
      onCreate(id, status);
    }

    /**
     * Position, arrival time and online state are copied on every reply. Identity, phone and car
     * details are copied only when checkOrderStatus asked for them because the order had no
     * driver.
     */
    private void setDriver(OrderHolder updatedOrder) {
      if (_order.getDriver() == null) {
        _order.setDriver(new DriverHolder());
      }

      DriverHolder driver = _order.getDriver();
      DriverHolder driverUpdated = updatedOrder.getDriver();
      driver.setLat(driverUpdated.getLat());
      driver.setLng(driverUpdated.getLng());
      driver.setTimeToArrive(driverUpdated.getTimeToArrive());
      driver.setOnline(driverUpdated.isOnline());

      if (StaticVariables.getClient().isNeedData()) {
        driver.setId(driverUpdated.getId());
        driver.setDeviceId(driverUpdated.getDeviceId());
        driver.setName(driverUpdated.getName());
        driver.setPhone(driverUpdated.getPhone());
        driver.setCarNumber(driverUpdated.getCarNumber());
        driver.setCarModel(driverUpdated.getCarModel());
        driver.setCarColor(driverUpdated.getCarColor());
        driver.setCarType(driverUpdated.getCarType());
        driver.setTargetArriveTime(driverUpdated.getTargetArriveTime());
        driver.setFree(false);
      }
    }

    /**
     * Rendering is skipped if the screen is no longer active by the time the UI thread runs it.
     */
    private void orderStatus(final ORDER_STATUS status) {
      getControllerActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (isActive()) {
            showOrderStatus(status, false);
          }
        }
      });
    }
  }

  /**
   * The searching dialog's button opens the cancel-reason dialog.
   */
  private class DialogBtnOrderStatusClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      showCancelDialog();
    }
  }



  /**
   * The positive button sends the cancel only if a reason is selected, meaning its id is above -1.
   * Any other button clears the selection and, for an order that is still new, reopens the
   * searching dialog.
   */
  private class DialogBtnOrderCancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch(which ) {
        case DialogInterface.BUTTON_POSITIVE:
          if (_order.getCancelReason().getId() > -1) {
            getControllerActivity().startProgress();
            dialog.dismiss();
            // Between polls there is no connection: one is opened, and the cancel waits in its
            // queue until the connection is initialized.
            startClientServer();
            _server.send(QueryProtocol.getOrderCancelQuery(_order), false);
            _isCanceling = true;
          } else {
            Toast.makeText(
                getActivity(),
                getString(R.string.msg_must_select_cancel_reason),
                Toast.LENGTH_SHORT
            ).show();
          }
          break;

        default:
          dialog.dismiss();
          _order.getCancelReason().setId(-1);

          if (_order.getStatus().isOrderNew()) {
            DialogFragmentController.make(
                new DialogParamsHolder()
                    .setMode(DIALOG_MODE.SEARCHING_TAXI)
                    .setTitle(getString(R.string.title_please_wait))
                    .setMessage(getOrderSearchingText())
                    .setOnClickListener(new DialogBtnOrderStatusClickListener())
                ,
                getFragmentManager()
            ).show();
          }
          break;
      }
    }
  }

  /**
   * Dismisses the dialog and closes the screen with the isSwipe value given at construction.
   */
  private class DialogBtnClickListener implements DialogInterface.OnClickListener {
    private boolean _backToFirst;

    public DialogBtnClickListener(boolean backToFirst) {
      _backToFirst = backToFirst;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      close(_backToFirst);
    }
  }

  /**
   * The positive button turns the canceled order back into a new one without id, driver or reason,
   * keeps the old id in _oldOrderId and connects. The initialize answer then sends the repeat
   * query, and onRepeat receives the new id. Any other button closes the screen.
   */
  private class DialogBtnOrderRepeatClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          dialog.dismiss();
          getControllerActivity().startProgress();
          _oldOrderId = _order.getId();
          _order.setId(null);
          _order.getStatus().set(ConstantsProtocol.ORDER_STATUS.ORDER_NEW);
          _order.setCancelReason(new CancelReasonHolder());
          _order.setDriver(null);
          startClientServer();
          break;

        default:
          dialog.dismiss();
          close(true);
          break;
      }
    }
  }

  /**
   * Stores the selected reason's id on the order, looked up by title in the list the dialog was
   * built from.
   */
  private class DialogItemCancelReasonClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      _order.getCancelReason().setId(
          getCancelReasonId(_cancelReasonDialogItems.get(which))
      );
    }
  }
}
