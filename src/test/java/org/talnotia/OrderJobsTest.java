package org.talnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.talnotia.android.activity.Order;

import stubs.dispatch.Dispatch;
import stubs.gms.ShadowGoogleMap;

/**
 * Ordering a taxi now, cancelling with a reason, pre-booking, repeating an order no taxi took, taxis on the map,
 * the rate-us prompt and resuming after a restart: from the Order screen the user reaches by signing in.
 */
public class OrderJobsTest extends JobTest {

    @Test
    public void orderTaxiNowFromMapCentreToRating() {
        orderMap("+37062000001");
        assertEquals("Gedimino pr. 21, Vilnius", text(R.id.textAddressFrom));
        click(R.id.btnSubmit);
        assertEquals("Select a destination", toast());

        destination();
        assertEquals("Pylimo g. 5, Vilnius", text(R.id.textAddressTo));
        assertEquals("0.3 km", text(R.id.textDistance));
        assertEquals("3.00 €", text(R.id.textPrice));
        orderAndWaitForDriver();
        assertTrue(shown("Searching for a taxi… The order is cancelled automatically after 5 min") > 0);
        assertTrue(text(R.id.textTime).matches("Arrives in \\d+ min"));

        assertTrue(until(() -> view(R.id.ratingBar) != null));
        assertEquals("0.3 km", text(R.id.textDistance));
        assertEquals("3.00 €", text(R.id.textPrice));
        ((RatingBar) view(R.id.ratingBar)).setRating(5);
        click(R.id.btnSubmit);
        assertTrue(until(() -> view(R.id.layoutAddressTo) != null && text(R.id.textAddressFrom).endsWith("Vilnius")));
    }

    @Test
    public void cancelOrderWithReason() {
        orderMap("+37062000002");
        destination();
        orderAndWaitForDriver();
        click(R.id.btnCancel);
        assertEquals("Cancellation reason", text(R.id.textTitle));
        click(R.id.btnPositive);
        assertEquals("Select a reason", toast());

        ListView reasons = view(R.id.listView);
        reasons.performItemClick(null, 0, 0);
        click(R.id.btnPositive);
        assertTrue(until(() -> view(R.id.layoutAddressTo) != null && text(R.id.textAddressFrom).endsWith("Vilnius")));
    }

    @Test
    public void preBookSeeAndCancel() {
        orderMap("+37062000003");
        destination();
        preBook();
        click(R.id.btnSelectTime);
        until(() -> dialog() != null);
        assertEquals("You already have a pre-booked order", text(R.id.textView));
        click(R.id.btnPositive);

        click(R.id.btnPriorOrder);
        assertEquals("Gedimino pr. 21, Vilnius", text(R.id.textAddressFrom));
        assertEquals("Pylimo g. 5, Vilnius", text(R.id.textAddressTo));
        click(R.id.btnCancel);
        assertEquals("Cancel the order?", text(R.id.textView));
        click(R.id.btnNegative);
        assertTrue(until(() -> view(R.id.layoutAddressTo) != null && !view(R.id.btnPriorOrder).isShown()));
    }

    @Test
    public void taxisOnTheMapWhenTheServerAllows() {
        orderMap("+37062000004");
        Dispatch.config("show_map_drivers", "0");
        menu(R.id.menuItemTaxiOnMap);
        until(() -> "Taxis on map are not available".equals(toast()));
        Dispatch.config("show_map_drivers", "1");
        assertEquals("Taxis on map are not available", toast());

        menu(R.id.menuItemTaxiOnMap);
        until(() -> "Taxis on map".equals(text(R.id.textTitle)));
        assertTrue(until(() -> ((ShadowGoogleMap) Shadow.extract(ShadowGoogleMap.last())).getMarkers().size() > 1));
    }

    @Test
    public void rateUsAfterItsDelayFromTheFirstOrder() {
        orderMap("+37062000005");
        destination();
        preBook();
        SharedPreferences settings = _app.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
        long firstOrder = settings.getLong("firstOrder", 0);
        assertTrue(firstOrder > 0);

        // a later start, before the delay has passed: no prompt by the time its check has run
        start();
        until(() -> activity() instanceof Order);
        long end = SystemClock.uptimeMillis() + 11000;
        until(() -> rateUsShown() || SystemClock.uptimeMillis() > end);
        assertFalse(rateUsShown());

        // as if the first order was made the prompt's delay ago
        settings.edit().putLong("firstOrder", firstOrder - _app.getResources().getInteger(R.integer.show_rate_us_dialog_dealy)).commit();
        start();
        assertTrue(until(this::rateUsShown));
        assertEquals("Do you like the app? Please rate it", text(R.id.textView));
    }

    @Test
    public void runningOrderResumesAfterRestart() {
        orderMap("+37062000006");
        destination();
        orderAndWaitForDriver();
        String car = text(R.id.textNumber);

        start();
        assertTrue(until(() -> view(R.id.textNumber) != null && car.equals(text(R.id.textNumber))));
        assertTrue(view(R.id.btnCancel).isShown());
    }

    @Test
    public void orderRepeatedWhenNoTaxiIsFree() throws Exception {
        // the only Minibus of Vilnius (driver 13) takes a break, and the server cancels an order with no driver at once
        JsonObject minibus = Dispatch.DATA.getAsJsonArray("drivers").get(2).getAsJsonObject();
        minibus.addProperty("break", true);
        Dispatch.config("order_auto_cancel_time", "0");
        try {
            orderMap("+37062000007");
            destination();
            click(R.id.btnCarType);
            ListView types = view(R.id.listView);
            types.performItemClick(null, 0, 0);
            types.performItemClick(null, 2, 2);
            // the user leaves the app and comes back with the dialog open: the toggles stay
            leaveAndReturn();
            click(R.id.btnPositive);
            click(R.id.btnSubmit);
            String offer = "No free taxi. Search again?";
            assertTrue(until(() -> shown(offer) == 1 && dialog() != null));
            // and again with the offer open: the cancelled order is not polled, so no further offer comes
            leaveAndReturn();
            int offers = shown(offer);
            long end = SystemClock.uptimeMillis() + 10000;
            until(() -> shown(offer) > offers || SystemClock.uptimeMillis() > end);
            assertEquals(offers, shown(offer));
            assertEquals("Search again", ((TextView) view(R.id.btnPositive)).getText().toString());
            click(R.id.btnPositive);
            // the server makes a new order of the old one, which again finds no Minibus and is cancelled: the offer again
            assertTrue(until(() -> shown(offer) == offers + 1));
        } finally {
            Dispatch.config("order_auto_cancel_time", "5");
            minibus.addProperty("break", false);
        }
    }

    @Test
    public void orderScreenKeepsWhatTheUserDid() {
        orderMap("+37062000008");
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // a pan: the new centre is looked up off the main thread, and its address then titles the centre's marker
        ShadowGoogleMap map = Shadow.extract(ShadowGoogleMap.last());
        map.pan(new LatLng(54.6790, 25.2630));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(centreTitle(map).startsWith("Savanorių pr."));
        assertTrue(until(() -> centreTitle(map).startsWith("Savanorių pr.")));

        // a ticked attribute stays ticked when its row is bound again, as on a scroll, before the comment is confirmed
        click(R.id.btnComment);
        ListView attributes = view(R.id.listView);
        attributes.getAdapter().getView(0, null, attributes).findViewById(R.id.checkBox).performClick();
        attributes.getAdapter().getView(0, null, attributes);
        click(R.id.btnPositive);
        click(R.id.btnComment);
        ListView reopened = view(R.id.listView);
        assertTrue(((CheckBox) reopened.getAdapter().getView(0, null, reopened).findViewById(R.id.checkBox)).isChecked());
        click(R.id.btnNegative);

        // a business picked as the destination, its street edited before the details come, then left empty: no destination
        click(R.id.layoutAddressTo);
        AutoCompleteTextView street = view(R.id.editStreet);
        street.requestFocus();
        street.setText("Oro uostas");
        assertTrue(until(() -> street.getAdapter().getCount() > 0));
        street.getOnItemClickListener().onItemClick(null, null, 0, 0);
        street.setText("");
        long end = SystemClock.uptimeMillis() + 3000;
        until(() -> SystemClock.uptimeMillis() > end);
        click(R.id.btnPositive);
        assertNull(dialog());
        assertEquals("", text(R.id.textAddressTo));
        assertEquals(new ArrayList<>(), crashes);
    }

    private static String centreTitle(ShadowGoogleMap map) {
        List<Marker> markers = map.getMarkers();
        return String.valueOf(markers.get(markers.size() - 1).getTitle());
    }

    /** Signs in, lets the map use the device's position and waits for the pick-up it gives. */
    private void orderMap(String phone) {
        signIn(phone);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(_app).grantPermissions(location);
        activity().onRequestPermissionsResult(1, location, new int[]{0, 0});
        until(() -> text(R.id.textAddressFrom).endsWith("Vilnius"));
    }

    /** Types the destination's street, moves on to the house (which takes the first suggestion), selects. */
    private void destination() {
        click(R.id.layoutAddressTo);
        AutoCompleteTextView street = view(R.id.editStreet);
        street.requestFocus();
        street.setText("Pylimo");
        until(() -> street.getAdapter().getCount() > 0);
        view(R.id.editHouse).requestFocus();
        ((EditText) view(R.id.editHouse)).setText("5");
        click(R.id.btnPositive);
        until(() -> !text(R.id.textPrice).startsWith("0.00"));
    }

    private void orderAndWaitForDriver() {
        click(R.id.btnSubmit);
        until(() -> view(R.id.textModel) != null && text(R.id.textModel).length() > 0);
    }

    /** Picks tomorrow at this time, orders, and confirms the notice that the order is registered. */
    private void preBook() {
        click(R.id.btnSelectTime);
        until(() -> dialog() != null && view(R.id.date_picker) != null);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) view(R.id.date_picker)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        click(R.id.btnPositive);
        click(R.id.btnSubmit);
        until(() -> dialog() != null && "Your pre-booked order has been registered".equals(text(R.id.textView)));
        click(R.id.btnPositive);
        until(() -> view(R.id.layoutAddressTo) != null);
    }

    private boolean rateUsShown() {
        return dialog() != null && "Rate us".equals(text(R.id.textTitle));
    }

    /** How many dialogs with this text were shown. */
    private static int shown(String message) {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.textView);
            if (text != null && message.equals(String.valueOf(text.getText()))) {
                shown++;
            }
        }
        return shown;
    }
}
