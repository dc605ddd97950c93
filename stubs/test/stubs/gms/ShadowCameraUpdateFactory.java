// Stand-in for Google Maps' camera updates, which need Play services on the device: an update
// holds the camera position it moves to, which ShadowGoogleMap takes.
package stubs.gms;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {

    /** The map view's size in pixels, for fitting bounds; the plain map has none of its own. */
    private static final int VIEW_SIZE = 1000;

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return update(new CameraPosition(latLng, zoom, 0f, 0f));
    }

    /** The widest zoom at which the bounds, with padding on each side, fit a Mercator tile world. */
    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double lng = bounds.northeast.longitude - bounds.southwest.longitude;
        double span = Math.max(Math.max(bounds.northeast.latitude - bounds.southwest.latitude, lng < 0 ? lng + 360 : lng), 1e-6);
        double zoom = Math.log(Math.max(VIEW_SIZE - 2 * padding, 1) * 360 / (256 * span)) / Math.log(2);
        return update(new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)), 0f, 0f));
    }

    private static CameraUpdate update(CameraPosition position) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class,
                ReflectionHelpers.ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(position)));
    }
}
