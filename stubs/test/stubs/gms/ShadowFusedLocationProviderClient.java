// Stand-in for Google Play services' fused location provider, which needs Play services on the
// device. The device stands at the position in the system property stubs.location ("lat,lng",
// Vilnius by default): while a request stands, its looper gets a fix at once and then at the
// request's interval, and moveTo reports a new one to every request not yet removed.
package stubs.gms;

import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.location.zzbp")
public class ShadowFusedLocationProviderClient {

    private static final Map<LocationCallback, Handler> _requests = new HashMap<>();
    private static Application _app;

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Handler handler = new Handler(looper);
        requests().put(callback, handler);
        new Runnable() {
            @Override
            public void run() {
                if (requests().get(callback) == handler) {
                    report(callback, handler);
                    // Only the request's interval paces the fixes, and its priority and minimum
                    // update interval are ignored, whereas Play services may deliver fixes sooner
                    // than the interval.
                    handler.postDelayed(this, request.getIntervalMillis());
                }
            }
        }.run();
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        requests().remove(callback);
        return Tasks.forResult(null);
    }

    public static void moveTo(double lat, double lng) {
        System.setProperty("stubs.location", lat + "," + lng);
        for (Map.Entry<LocationCallback, Handler> e : requests().entrySet()) {
            report(e.getKey(), e.getValue());
        }
    }

    private static Map<LocationCallback, Handler> requests() {
        if (_app != RuntimeEnvironment.getApplication()) {
            _app = RuntimeEnvironment.getApplication();
            _requests.clear();
        }
        return _requests;
    }

    private static void report(LocationCallback callback, Handler handler) {
        String[] latLng = System.getProperty("stubs.location", "54.6872,25.2797").split(",");
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(latLng[0].trim()));
        location.setLongitude(Double.parseDouble(latLng[1].trim()));
        // Every fix claims 5 m accuracy, where a real fused fix reports what its sources measured.
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        handler.post(() -> {
            if (requests().get(callback) == handler) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        });
    }
}
