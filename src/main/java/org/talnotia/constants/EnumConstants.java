/*
 * Maps each dialog mode and each screen constant to a new instance of the dialog or fragment that
 * serves it, so callers holding only a constant can build the matching UI object. Each call to
 * newDialog or newFragment returns a fresh object, and no constant keeps state. Two plain enums
 * carry values the app sends or switches on: which orders the history asks for, and which login
 * step is showing.
 */
package org.talnotia.constants;

import androidx.fragment.app.Fragment;

import org.talnotia.android.dialog.CommentDialog;
import org.talnotia.android.dialog.CustomAlertDialog;
import org.talnotia.android.dialog.DateTimePickerDialog;
import org.talnotia.android.dialog.MainDialog;
import org.talnotia.android.dialog.PassengersCountDialog;
import org.talnotia.android.dialog.PolicyDialog;
import org.talnotia.android.dialog.RateUsDialog;
import org.talnotia.android.dialog.SearchingTaxiDialog;
import org.talnotia.android.dialog.SelectAddressDialog;
import org.talnotia.android.dialog.SelectCancelReasonDialog;
import org.talnotia.android.dialog.SelectCarTypeDialog;
import org.talnotia.android.dialog.SelectLanguageDialog;
import org.talnotia.android.dialog.SelectMostPopularAddressDialog;
import org.talnotia.android.dialog.SimpleConfirmDialog;
import org.talnotia.android.dialog.SimpleWarningDialog;
import org.talnotia.android.fragment.AboutFragment;
import org.talnotia.android.fragment.CouponsListFragment;
import org.talnotia.android.fragment.LoginFragment;
import org.talnotia.android.fragment.MenuFragment;
import org.talnotia.android.fragment.OrderCompleteFragment;
import org.talnotia.android.fragment.OrderMapFragment;
import org.talnotia.android.fragment.OrderPriorFragment;
import org.talnotia.android.fragment.OrderStatusFragment;
import org.talnotia.android.fragment.OrdersListFragment;
import org.talnotia.android.fragment.PaymentCardFragment;
import org.talnotia.android.fragment.RatingFragment;
import org.talnotia.android.fragment.TaxiOnMapFragment;
import org.talnotia.android.fragment.UserInfoFragment;

/**
 * Holds only nested enums and has no fields or methods of its own.
 */
public final class EnumConstants {

    /**
     * Each mode makes the dialog that serves it. UNKNOWN, the mode of a dialog without params,
     * makes none.
     */
    public enum DIALOG_MODE implements com.prilevel.androidtools.interfaces.DIALOG_MODE {
        /**
         * UNKNOWN is the one constant that does not override newDialog, so it falls through to the
         * default and yields null; callers must handle null for it.
         */
        UNKNOWN,
        SELECT_LANGUAGE { @Override public MainDialog newDialog() { return new SelectLanguageDialog(); } },
        POLICY { @Override public MainDialog newDialog() { return new PolicyDialog(); } },
        CUSTOM_ALERT { @Override public MainDialog newDialog() { return new CustomAlertDialog(); } },
        RATE_US_DIALOG { @Override public MainDialog newDialog() { return new RateUsDialog(); } },
        SIMPLE_CONFIRM { @Override public MainDialog newDialog() { return new SimpleConfirmDialog(); } },
        SIMPLE_WARNING { @Override public MainDialog newDialog() { return new SimpleWarningDialog(); } },
        SEARCHING_TAXI { @Override public MainDialog newDialog() { return new SearchingTaxiDialog(); } },
        SELECT_CANCEL_REASON { @Override public MainDialog newDialog() { return new SelectCancelReasonDialog(); } },
        SELECT_CAR_TYPE { @Override public MainDialog newDialog() { return new SelectCarTypeDialog(); } },
        PASSENGERS_COUNT { @Override public MainDialog newDialog() { return new PassengersCountDialog(); } },
        COMMENT { @Override public MainDialog newDialog() { return new CommentDialog(); } },
        DATE_TIME_PICKER { @Override public MainDialog newDialog() { return new DateTimePickerDialog(); } },
        /**
         * The "from" and "to" address modes build the same dialog class, and the mode is the only
         * thing that tells the two apart.
         */
        SELECT_ADDRESS_FROM { @Override public MainDialog newDialog() { return new SelectAddressDialog(); } },
        SELECT_ADDRESS_TO { @Override public MainDialog newDialog() { return new SelectAddressDialog(); } },
        /**
         * As with the plain address pair, both popular-address modes share one dialog class and
         * differ only by mode.
         */
        SELECT_MOST_POPULAR_ADDRESS_FROM { @Override public MainDialog newDialog() { return new SelectMostPopularAddressDialog(); } },
        SELECT_MOST_POPULAR_ADDRESS_TO { @Override public MainDialog newDialog() { return new SelectMostPopularAddressDialog(); } };

        /**
         * The default only runs for constants without their own body, which is UNKNOWN alone; a
         * new constant added without an override would also get null.
         */
        public MainDialog newDialog() {
            return null;
        }
    }

    /**
     * Each screen type makes its fragment; LOGIN2 is the login screen in its password step.
     */
    public enum FRAGMENT implements com.prilevel.androidtools.interfaces.FRAGMENT {
        /**
         * LOGIN1 and LOGIN2 build the same fragment class, so the login step comes from the
         * constant and not from the fragment type.
         */
        LOGIN1 { @Override public Fragment newFragment() { return new LoginFragment(); } },
        LOGIN2 { @Override public Fragment newFragment() { return new LoginFragment(); } },
        ORDER_MAP { @Override public Fragment newFragment() { return new OrderMapFragment(); } },
        MENU { @Override public Fragment newFragment() { return new MenuFragment(); } },
        ORDER_PRIOR { @Override public Fragment newFragment() { return new OrderPriorFragment(); } },
        ORDER_LIST { @Override public Fragment newFragment() { return new OrdersListFragment(); } },
        ORDER_USERINFO { @Override public Fragment newFragment() { return new UserInfoFragment(); } },
        ORDER_ABOUT { @Override public Fragment newFragment() { return new AboutFragment(); } },
        ORDER_COUPONS_LIST { @Override public Fragment newFragment() { return new CouponsListFragment(); } },
        ORDER_PAYMENT_CARD { @Override public Fragment newFragment() { return new PaymentCardFragment(); } },
        ORDER_TAXI_ON_MAP { @Override public Fragment newFragment() { return new TaxiOnMapFragment(); } },
        ORDER_RATING { @Override public Fragment newFragment() { return new RatingFragment(); } },
        ORDER_STATUS { @Override public Fragment newFragment() { return new OrderStatusFragment(); } },
        ORDER_COMPLETE { @Override public Fragment newFragment() { return new OrderCompleteFragment(); } }
    }

    /**
     * Which orders the history asks for. The server gets the ordinal, so the order is fixed.
     */
    public enum HISTORY_MODE {
        /**
         * The ordinals are ACTIVE 0, FINISHED 1 and BOTH 2, so FINISHED goes out as 1. Inserting
         * or reordering a constant would change the number the server receives for the existing
         * modes.
         */
        ACTIVE,
        FINISHED,
        BOTH
    }

    /**
     * Names the two values a login step can take, the user name and the password.
     */
    public enum LOGIN_TYPE {
        USERNAME,
        PASSWORD
    }
}
