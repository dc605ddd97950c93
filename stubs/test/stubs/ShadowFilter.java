// The host's part for android.widget.Filter: in place of Robolectric's shadow, which filters on the
// calling (main) thread, the framework's own Filter runs as on a device: filtering on its worker
// thread, results published on the caller's looper.
package stubs;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

@Implements(Filter.class)
public class ShadowFilter {
}
