// Stand-in for the Google Maps renderer behind GoogleMap, which needs Play services on the device.
// A plain map that draws nothing: it keeps the camera, markers, polylines, settings and listeners.
// A camera move, by the app or by pan/click (what a user does), calls the camera-move-started
// listener at once and the camera-idle listener from the main looper; the map activates its
// location source while the my-location layer is on.
package stubs.gms;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {

    private static GoogleMap _last;

    private CameraPosition _position = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private final List<Marker> _markers = new ArrayList<>();
    private final List<PolylineOptions> _polylines = new ArrayList<>();
    private UiSettings _uiSettings;
    private int _mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean _myLocationEnabled;
    private LocationSource _locationSource;
    private boolean _sourceActive;
    private Location _myLocation;
    private GoogleMap.InfoWindowAdapter _infoWindowAdapter;
    private Marker _infoWindowMarker;
    private GoogleMap.OnCameraMoveStartedListener _onCameraMoveStarted;
    private GoogleMap.OnCameraIdleListener _onCameraIdle;
    private GoogleMap.OnMarkerClickListener _onMarkerClick;
    private GoogleMap.OnInfoWindowClickListener _onInfoWindowClick;

    static GoogleMap create() {
        _last = new GoogleMap(delegate(IGoogleMapDelegate.class));
        return _last;
    }

    /** The map of the map fragment that last asked for one. */
    public static GoogleMap last() {
        return _last;
    }

    /**
     * A delegate for the real classes' constructors: what a set method gets, the matching is/get
     * method gives back; anything else does nothing.
     */
    static <T> T delegate(Class<T> type) {
        Map<String, Object> values = new HashMap<>();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.startsWith("set") && args != null && args.length == 1) {
                values.put(name.substring(3), args[0]);
                return null;
            }
            Class<?> returns = method.getReturnType();
            Object value = values.get(name.replaceFirst("^(is|get)", ""));
            return value != null || !returns.isPrimitive() || returns == void.class ? value : Array.get(Array.newInstance(returns, 1), 0);
        }));
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return _position;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        move((CameraPosition) ObjectWrapper.unwrap(update.zza()), GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        // The camera moves at once, with no animation and no camera-move callbacks in between,
        // unlike GoogleMap, which animates over time and reports OnCameraMove while it does.
        moveCamera(update);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(delegate(zzah.class));
        ((ShadowMarker) Shadow.extract(marker)).init(this, options);
        _markers.add(marker);
        return marker;
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        _polylines.add(options);
        // The returned polyline is not linked to the list, so removing it leaves its options in
        // getPolylines, while GoogleMap takes a removed polyline off the map.
        return new Polyline(delegate(zzap.class));
    }

    @Implementation
    protected void clear() {
        for (Marker marker : new ArrayList<>(_markers)) {
            marker.remove();
        }
        _polylines.clear();
    }

    @Implementation
    protected UiSettings getUiSettings() {
        if (_uiSettings == null) {
            // Every boolean UiSettings getter reads false until it is set, since the delegate
            // answers unset primitives with zero, while GoogleMap starts with the zoom, scroll,
            // rotate and tilt gestures, the compass and the my-location button enabled.
            _uiSettings = ReflectionHelpers.callConstructor(UiSettings.class,
                    ReflectionHelpers.ClassParameter.from(IUiSettingsDelegate.class, delegate(IUiSettingsDelegate.class)));
        }
        return _uiSettings;
    }

    @Implementation
    protected int getMapType() {
        return _mapType;
    }

    @Implementation
    protected void setMapType(int type) {
        _mapType = type;
    }

    @Implementation
    protected boolean isMyLocationEnabled() {
        return _myLocationEnabled;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked, whereas GoogleMap throws SecurityException when the
        // layer is enabled without it.
        _myLocationEnabled = enabled;
        activateLocationSource();
    }

    @Implementation
    protected void setLocationSource(LocationSource source) {
        if (_sourceActive) {
            _locationSource.deactivate();
            _sourceActive = false;
        }
        _locationSource = source;
        activateLocationSource();
    }

    @Implementation
    protected Location getMyLocation() {
        return _myLocation;
    }

    @Implementation
    protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        _infoWindowAdapter = adapter;
    }

    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        _onCameraMoveStarted = listener;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        _onCameraIdle = listener;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        _onMarkerClick = listener;
    }

    @Implementation
    protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        _onInfoWindowClick = listener;
    }

    /** A user's pan: the camera centre moves to target at the same zoom. */
    public void pan(LatLng target) {
        move(new CameraPosition(target, _position.zoom, _position.tilt, _position.bearing), GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /** A user's tap on a marker: unless the listener consumes it, the map centres it and opens its window. */
    public void click(Marker marker) {
        if (_onMarkerClick == null || !_onMarkerClick.onMarkerClick(marker)) {
            marker.showInfoWindow();
            move(new CameraPosition(marker.getPosition(), _position.zoom, _position.tilt, _position.bearing),
                    GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
    }

    /** A user's tap on the open info window of a marker. */
    public void clickInfoWindow(Marker marker) {
        if (_onInfoWindowClick != null && marker.isInfoWindowShown()) {
            _onInfoWindowClick.onInfoWindowClick(marker);
        }
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(_markers);
    }

    public List<PolylineOptions> getPolylines() {
        return new ArrayList<>(_polylines);
    }

    /** The info window's view from the adapter, or null when the default window would be used. */
    View showInfoWindow(Marker marker) {
        if (_infoWindowMarker != null && _infoWindowMarker != marker) {
            _infoWindowMarker.hideInfoWindow();
        }
        _infoWindowMarker = marker;
        View view = null;
        if (_infoWindowAdapter != null) {
            view = _infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = _infoWindowAdapter.getInfoContents(marker);
            }
        }
        return view;
    }

    void hideInfoWindow(Marker marker) {
        if (_infoWindowMarker == marker) {
            _infoWindowMarker = null;
        }
    }

    void removed(Marker marker) {
        _markers.removeIf(m -> m == marker);
        hideInfoWindow(marker);
    }

    private void move(CameraPosition position, int reason) {
        if (_onCameraMoveStarted != null) {
            _onCameraMoveStarted.onCameraMoveStarted(reason);
        }
        _position = position;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (_onCameraIdle != null) {
                _onCameraIdle.onCameraIdle();
            }
        });
    }

    private void activateLocationSource() {
        // Without a set location source nothing is activated and getMyLocation stays null, while
        // GoogleMap falls back to its own location provider.
        if (_myLocationEnabled && _locationSource != null && !_sourceActive) {
            _sourceActive = true;
            _locationSource.activate(location -> _myLocation = location);
        } else if (!_myLocationEnabled && _sourceActive) {
            _sourceActive = false;
            _locationSource.deactivate();
        }
    }
}
