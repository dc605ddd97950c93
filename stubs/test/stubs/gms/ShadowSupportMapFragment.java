// Stand-in for the Google Maps fragment's map, which needs Play services on the device: the
// fragment shows an empty view, and getMapAsync hands its one plain map (ShadowGoogleMap) to the
// callback from the main looper.
package stubs.gms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    private GoogleMap _map;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (_map == null) {
            _map = ShadowGoogleMap.create();
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(_map));
    }
}
