// Stand-in for a Google Maps marker, which needs Play services on the device: it keeps its
// position, title, icon and info window on the plain map of ShadowGoogleMap and draws nothing.
package stubs.gms;

import android.view.View;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Marker.class)
public class ShadowMarker {

    @RealObject
    private Marker _marker;
    private ShadowGoogleMap _map;
    private LatLng _position;
    private String _title;
    private BitmapDescriptor _icon;
    private boolean _infoWindowShown;
    private View _infoWindow;

    void init(ShadowGoogleMap map, MarkerOptions options) {
        _map = map;
        _position = options.getPosition();
        _title = options.getTitle();
        _icon = options.getIcon();
    }

    @Implementation
    protected LatLng getPosition() {
        return _position;
    }

    @Implementation
    protected String getTitle() {
        return _title;
    }

    @Implementation
    protected void setTitle(String title) {
        _title = title;
    }

    /** As on the map, a marker without title and adapter view opens no window. */
    @Implementation
    protected void showInfoWindow() {
        _infoWindow = _map.showInfoWindow(_marker);
        _infoWindowShown = _infoWindow != null || _title != null;
        if (!_infoWindowShown) {
            _map.hideInfoWindow(_marker);
        }
    }

    @Implementation
    protected void hideInfoWindow() {
        _infoWindowShown = false;
        _infoWindow = null;
        _map.hideInfoWindow(_marker);
    }

    @Implementation
    protected boolean isInfoWindowShown() {
        return _infoWindowShown;
    }

    @Implementation
    protected void remove() {
        _infoWindowShown = false;
        _infoWindow = null;
        _map.removed(_marker);
    }

    /** The drawable resource of the icon, 0 for the default one. */
    public int getIconResource() {
        return _icon == null ? 0 : (Integer) ObjectWrapper.unwrap(_icon.zza());
    }

    /** The info window view the app's adapter gave, while the window is open. */
    public View getInfoWindow() {
        return _infoWindow;
    }
}
