/*
 * Opens the Order activity under Robolectric without signing in and checks its navigation. Each
 * drawer entry lands on its fragment or the logout dialog, each dialog mode builds a dialog of
 * that mode, the order status screen closes itself when there is no order, and back with nothing
 * to pop reports false. Between steps the main looper is run a second ahead, so posted fragment
 * transactions and delayed work take effect before the checks.
 */
package org.talnotia.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonParser;
import com.prilevel.androidtools.controller.FragmentController;
import com.prilevel.androidtools.dialog.MainDialog;
import com.prilevel.androidtools.holder.DialogParamsHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.talnotia.R;
import org.talnotia.android.activity.Order;
import org.talnotia.android.controller.DialogFragmentController;
import org.talnotia.android.dialog.SimpleConfirmDialog;
import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.OrderHolder;
import org.talnotia.constants.EnumConstants;
import org.talnotia.constants.EnumConstants.DIALOG_MODE;
import org.talnotia.protocol.AnswerProtocol;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The order screen's drawer, dialogs and back key, on the app's own activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Set anew by openOrder before each test; its support fragment manager is where
     * fragment_container and the "dialog" tag are looked up.
     */
    private Order _order;
    private FragmentManager _fragmentManager;

    @Before
    public void openOrder() {
        _order = Robolectric.buildActivity(Order.class).setup().get();
        _fragmentManager = _order.getSupportFragmentManager();
        idle();
    }

    /**
     * idleFor moves the paused main looper's clock one second on, running tasks posted with delays
     * up to then, not only those already due.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void eachDrawerEntryOpensItsScreenOrDialog() {
        Map<Integer, Class<?>> screens = new HashMap<>();
        screens.put(R.id.menuItemPriorOrder, OrderPriorFragment.class);
        screens.put(R.id.menuItemOrderHistory, OrdersListFragment.class);
        screens.put(R.id.menuItemTaxiOnMap, TaxiOnMapFragment.class);
        screens.put(R.id.menuItemUserinfo, UserInfoFragment.class);
        screens.put(R.id.menuItemCoupon, CouponsListFragment.class);
        screens.put(R.id.menuItemPaymentCard, PaymentCardFragment.class);
        screens.put(R.id.menuItemAbout, AboutFragment.class);
        screens.put(R.id.menuItemLogout, SimpleConfirmDialog.class);
        // A prior order whose address comes from the map is set before the loop, so the
        // prior-order entry has an order to show and opens OrderPriorFragment.
        OrderHolder prior = new OrderHolder();
        prior.setAddressFrom(new AddressFromMapHolder(_order));
        _order.setOrderPrior(prior);
        MenuFragment menu = (MenuFragment) _fragmentManager.findFragmentByTag("MenuFragment");
        ListView list = menu.getView().findViewById(R.id.list);

        // The map holds eight entries and the drawer must have exactly as many, so an added or
        // dropped entry fails here instead of being skipped.
        assertEquals(screens.size(), _order.getMenuList().size());
        for (int i = 0; i < _order.getMenuList().size(); i++) {
            int id = _order.getMenuList().get(i).getId();
            // The click passes the entry's id as its id argument, at the position it has in
            // getMenuList.
            list.performItemClick(null, i, id);
            // TaxiOnMapFragment is expected only once the ConfigStatus answer is handled, so that
            // answer is given to the registered handler with the MenuFragment's own socket
            // interfaces.
            if (id == R.id.menuItemTaxiOnMap) {
                // The dispatch server's answer that the taxi map is allowed, through the app's own handler.
                AnswerProtocol.getAnswers().get("ConfigStatus").formatAnswer(_order, JsonParser.parseString(
                        "{\"event\":\"ConfigStatus\",\"status\":0,\"data\":{\"name\":\"show_map_drivers\",\"status\":1}}").getAsJsonObject(),
                        menu._socketServerInterfaces);
            }
            idle();
            // Logout shows a dialog under the "dialog" tag instead of replacing
            // fragment_container, so that entry is looked up by tag.
            Fragment shown = id == R.id.menuItemLogout ? _fragmentManager.findFragmentByTag("dialog") : _fragmentManager.findFragmentById(R.id.fragment_container);

            assertEquals(screens.get(id), shown.getClass());
        }
    }

    @Test
    public void eachDialogModeOpensItsDialog() {
        // Every DIALOG_MODE value except UNKNOWN is opened in turn through
        // DialogFragmentController and dismissed before the next one.
        for (DIALOG_MODE mode : DIALOG_MODE.values()) {
            if (mode == DIALOG_MODE.UNKNOWN) continue;
            // Modes get different initial values: a time in milliseconds for the date-time picker,
            // 1 for passengers, a text and a number for COMMENT, false for the car type, an empty
            // list for the most-popular selections, and null otherwise.
            Object initValue = mode == DIALOG_MODE.DATE_TIME_PICKER ? (Object) System.currentTimeMillis()
                    : mode == DIALOG_MODE.PASSENGERS_COUNT ? 1
                    : mode == DIALOG_MODE.COMMENT ? new Object[]{"", 0}
                    : mode == DIALOG_MODE.SELECT_CAR_TYPE ? false
                    : mode.name().startsWith("SELECT_MOST_POPULAR") ? new ArrayList<>() : null;
            // Title, message, one item, both buttons and a listener that does nothing are set for
            // every mode, so any mode that reads them finds them.
            DialogFragmentController.make(new DialogParamsHolder().setMode(mode).setTitle("t").setMessage("m")
                    .setItems(new String[]{"a"}).setPositiveResId(R.string.ok).setNegativeResId(R.string.cancel).setInitValue(initValue).setOnClickListener((dialog, which) -> {}), _fragmentManager).show();
            idle();
            MainDialog dialog = (MainDialog) _fragmentManager.findFragmentByTag("dialog");

            // Both the mode MainDialog reports and a showing Dialog are checked. The dialog is
            // dismissed before the next mode is shown under the same tag.
            assertEquals(mode, dialog.getMode());
            assertTrue(dialog.getDialog().isShowing());
            dialog.dismiss();
        }
    }

    @Test
    public void orderStatusWithoutAnOrderCloses() {
        FragmentController controller = FragmentController.getInstance();
        // ORDER_STATUS is opened while the activity has no order; after idle, fragment_container
        // must hold something other than OrderStatusFragment.
        controller.changeFragment(_order, controller.getFragment(_order, EnumConstants.FRAGMENT.ORDER_STATUS, true, false),
                EnumConstants.FRAGMENT.ORDER_STATUS, true);
        idle();

        assertFalse(_fragmentManager.findFragmentById(R.id.fragment_container) instanceof OrderStatusFragment);
    }

    @Test
    public void backWithNothingToPopAnswersFalse() {
        // Straight after setup nothing is on the back stack, so backFragment must answer false.
        assertFalse(FragmentController.getInstance().backFragment(_order, false));
    }
}
