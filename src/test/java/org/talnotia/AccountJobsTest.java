/*
 * Drives the drawer screens of Order the way a user does, through the JobTest helpers. Each test
 * signs in with its own phone number, so server-side data does not mix between tests. After the UI
 * steps, proxy() asks the dispatch server directly for its stored state, which confirms that the
 * screen's action reached the server. The last test runs the payment SDK's store-card screen
 * against the local gateway.
 */
package org.talnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenlalio.mobilepaymentssdk.MyPos;
import com.fenlalio.mobilepaymentssdk.StoreCardActivity;
import com.fenlalio.mobilepaymentssdk.StoredCardModel;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.activity.Login;
import org.talnotia.android.holder.SessionHolder;
import org.talnotia.constants.MainConstants;

import stubs.gateway.PaymentGateway;
import stubs.gms.ShadowFirebaseMessaging;

/**
 * Order history, account, coupons, about and policy, calling the dispatcher, the payment card and the SDK's
 * screens, run as a user runs them from the drawer of Order.
 */
public class AccountJobsTest extends JobTest {

    @Test
    public void historyRatesDriver() throws Exception {
        signIn("+37061000007");
        // Creates an order straight through the proxy and keeps its id. The regex cuts everything
        // but the digits of "orderId" out of the answer.
        String id = proxy("{\"event\":\"OrderCreate\",\"addressFrom\":{\"cityId\":1,\"province\":\"Vilnius\",\"street\":\"Gedimino pr.\","
                + "\"house\":\"9\",\"lat\":54.6872,\"lng\":25.2797},\"arrivalTime\":-1,\"passengersCount\":1}").replaceAll(".*\"orderId\":\"(\\d+)\".*", "$1");
        // Waits until the dispatcher reports status 256 for this order before the history is
        // opened.
        until(() -> proxy("{\"event\":\"OrdersStatus\",\"orders\":[{\"id\":\"" + id + "\",\"needData\":false}]}").contains("\"orderStatus\":256"));
        menu(R.id.menuItemOrderHistory);
        // Checks that an answer arriving while the main thread is held does not change the list
        // behind the ListView's back.
        assertListUnchangedOffTheMainThread(view(R.id.listView));
        until(() -> view(R.id.listView) != null && ((ListView) view(R.id.listView)).getCount() == 1);
        ListView list = view(R.id.listView);
        assertEquals("Gedimino pr. 9", row(list, R.id.textAddress));
        list.performItemClick(null, 0, 0);
        until(() -> view(R.id.ratingBar) != null);
        click(R.id.btnSubmit);
        // Submitting with no stars must raise the missing-rating toast and send nothing.
        assertEquals(_app.getString(R.string.error_no_driver_rating), toast());
        ((RatingBar) view(R.id.ratingBar)).setRating(4);
        ((EditText) view(R.id.editComment)).setText("Fine");
        click(R.id.btnSubmit);
        // Waits until the history list shows four stars on its first row, which means the rating
        // round trip has ended.
        until(() -> view(R.id.listView) != null && ((RatingBar) ((ListView) view(R.id.listView)).getAdapter()
                .getView(0, null, null).findViewById(R.id.ratingBar)).getRating() == 4);
        // Type 1 is the ordinal of HISTORY_MODE.FINISHED. The server holds 8 for the four-star
        // bar, along with the comment.
        assertTrue(proxy("{\"event\":\"OrdersHistory\",\"type\":1}").contains("\"rating\":8,\"comments\":\"Fine\""));
    }

    @Test
    public void userInfoSubscribesAndUnregisters() {
        signIn("+37061000009");
        menu(R.id.menuItemUserinfo);
        until(() -> view(R.id.cbSubscribe) != null && text(R.id.textOrdersCount).equals("0"));
        assertEquals("+37061000009", text(R.id.textPhone));
        assertTrue(((CheckBox) view(R.id.cbSubscribe)).isChecked());
        click(R.id.cbSubscribe);
        // until() returns the condition, so the assertion fails only after its 30 s timeout.
        assertTrue(until(() -> proxy("{\"event\":\"UserInfoGet\"}").contains("\"subscribed\":false")));
        String token = ShadowFirebaseMessaging.getCurrentToken();
        click(R.id.cbSubscribe);
        assertTrue(until(() -> proxy("{\"event\":\"UserInfoGet\"}").contains("\"subscribed\":true")));
        // turning notifications on keeps the device's push token
        assertEquals(token, ShadowFirebaseMessaging.getCurrentToken());
        // Keeps the session, because deleting the account leads back to Login.
        SessionHolder session = StaticVariables.getClient().getSession();
        click(R.id.btnDelete);
        click(R.id.btnNegative);
        until(() -> activity() instanceof Login);
        // Puts the old session back so proxy can ask the server about the removed account, and it
        // expects status 20.
        StaticVariables.getClient().setSession(session);
        assertTrue(proxy("{\"event\":\"UserInfoGet\"}").contains("\"status\":20"));
    }

    @Test
    public void couponsAddedAndRemoved() throws Exception {
        signIn("+37061000010");
        menu(R.id.menuItemCoupon);
        until(() -> view(R.id.emptyView) != null && view(R.id.emptyView).isShown());
        ((EditText) view(R.id.editText)).setText("NOPE1");
        click(R.id.btnSubmit);
        // An unknown code makes the server raise error 5, which the toast maps to its message.
        assertTrue(until(() -> _app.getString(R.string.error_code_5).equals(toast())));
        ((EditText) view(R.id.editText)).setText("welcome5");
        click(R.id.btnSubmit);
        ListView list = view(R.id.listView);
        assertListUnchangedOffTheMainThread(list);
        until(() -> list.getCount() == 1);
        // The code was typed in lower case and the list shows it in upper case.
        assertEquals("WELCOME5", row(list, R.id.textCode));
        // Each row's delete button removes that coupon. This one builds the row view and clicks
        // its delete button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        until(() -> list.getCount() == 0);
        // After deletion, the server's coupon list must be empty and not just hidden on screen.
        assertEquals("{\"event\":\"CouponsGet\",\"status\":0,\"data\":{\"coupons\":[]}}", proxy("{\"event\":\"CouponsGet\"}"));
    }

    @Test
    public void aboutAndPolicy() {
        signIn("+37061000011");
        // signIn went through the policy dialog, and the test finds it among the dialogs shown so
        // far by its WebView.
        WebView policy = ShadowDialog.getShownDialogs().stream().map(d -> (WebView) d.findViewById(R.id.webView))
                .filter(w -> w != null).findFirst().get();
        assertEquals(MainConstants.POLICY_URL, shadowOf(policy).getLastLoadedUrl());
        menu(R.id.menuItemAbout);
        assertTrue(until(() -> text(R.id.textTitle).equals(_app.getString(R.string.title_about))));
        ArrayList<View> shown = new ArrayList<>();
        activity().getWindow().getDecorView().findViewsWithText(shown, _app.getString(R.string.text_about), View.FIND_VIEWS_WITH_TEXT);
        // The about text must appear in exactly one view.
        assertEquals(1, shown.size());
    }

    @Test
    public void callsDispatcher() {
        signIn("+37061000012");
        click(R.id.btnCall);
        // Without the telephony feature, a toast appears instead of the confirm dialog.
        assertEquals(_app.getString(R.string.error_no_telephony), toast());
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        click(R.id.btnCall);
        click(R.id.btnPositive);
        // Dialer intents leave the app, so until() collects them in _intents, where this test
        // looks for one.
        assertTrue(until(() -> _intents.stream().anyMatch(i -> Intent.ACTION_DIAL.equals(i.getAction())
                && "tel:+37052000000".equals(i.getDataString()))));
    }

    @Test
    public void paymentCardShownAndRemoved() {
        signIn("+37061000017");
        // The card is created on the server directly, so the screen must load it rather than make
        // it.
        proxy("{\"event\":\"CardCreate\",\"title\":\"JONAS JONAITIS\",\"token\":\"t1\",\"type\":\"5\",\"lastDigits\":\"4444\",\"expireMonth\":7,\"expireYear\":29}");
        menu(R.id.menuItemPaymentCard);
        String card = _app.getString(R.string.template_payment_card, "JONAS JONAITIS", "4444", 7, 29);
        assertTrue(until(() -> view(R.id.textCard) != null && text(R.id.textCard).equals(card)));
        String[] fields = {"5555-5555-5555-4444", "07/29", "123", "J J"};
        int[] ids = {R.id.editCardCode, R.id.editCardExpDate, R.id.editCardCvv, R.id.editCardHolderName};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) view(ids[i])).setText(fields[i]);
        }
        click(R.id.btnAddCard);
        // With a card already stored, adding another ends in the error-code-1 toast.
        assertTrue(until(() -> _app.getString(R.string.error_code_1).equals(toast())));
        click(R.id.btnRemoveCard);
        assertTrue(until(() -> text(R.id.textCard).equals(_app.getString(R.string.msg_no_payment_card))));
        // Removal must also clear the card from the server's user info.
        assertFalse(proxy("{\"event\":\"UserInfoGet\"}").contains("4444"));
    }

    @Test
    public void sdkStoresCard() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair client = generator.generateKeyPair();
        // Sets up the SDK the way the sdkStoresCard path needs: a new client key pair, sandbox
        // mode, and the gateway's own server key.
        MyPos.getInstance().init("000000000000010", "61938166610", "EUR",
                Base64.getEncoder().encodeToString(client.getPrivate().getEncoded()), PaymentGateway.serverKey(), true);
        PaymentGateway.accept(client.getPublic());
        try {
            // INTENT_EXTRA_WITHOUT_CUSTOM_NAME is set, so no custom name is typed here.
            Activity screen = launch(new Intent(_app, StoreCardActivity.class).putExtra(MyPos.INTENT_EXTRA_WITHOUT_CUSTOM_NAME, true));
            assertEquals(_app.getString(R.string.store_new_card), text(R.id.toolbar_title_text_view));
            String[] fields = {"5555555555", "0729", "123", "JONAS JONAITIS"};
            int[] ids = {R.id.pan_edt, R.id.exp_date_edt, R.id.cvc_edt, R.id.emboss_name_edt};
            for (int i = 0; i < ids.length; i++) {
                ((EditText) view(ids[i])).setText(fields[i]);
            }
            click(R.id.pay_button);
            // A 10-digit number is refused with the invalid-PAN toast before any request is made.
            assertEquals(_app.getString(R.string.invalid_card_pan), toast());
            ((EditText) view(ids[0])).setText("5555555555554444");
            click(R.id.pay_button);
            until(screen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            Intent result = shadowOf(screen).getResultIntent();
            // The getIntExtra default of -1 makes sure a missing status cannot pass as 0.
            assertEquals(0, result.getIntExtra(MyPos.INTENT_EXTRA_STATUS, -1));
            StoredCardModel card = (StoredCardModel) result.getSerializableExtra(MyPos.INTENT_EXTRA_STORED_CARD);
            // The SDK names the stored card itself, and the name ends in the last four digits.
            assertEquals("Mastercard *4444", card.getCardCustomName());
        } finally {
            // Resets the gateway with accept(null) even when an assertion fails.
            PaymentGateway.accept(null);
        }
    }

    private static String row(ListView list, int id) {
        // Builds the first row's view afresh from the adapter and reads the text of the child with
        // this id.
        return String.valueOf(((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText());
    }

    /** The dispatch server's answer to a socket event sent through its HTTPS socket proxy for the signed-in user. */
    private static String proxy(String event) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.dispatch.example/api/socketProxy").openConnection();
            // Requires a signed-in client, because the session is read from StaticVariables on
            // every call.
            connection.setRequestProperty("session", StaticVariables.getClient().getSession().getSession());
            // With output enabled and the output stream written, HttpURLConnection sends a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(event.getBytes(StandardCharsets.UTF_8));
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wraps the exception unchecked so proxy can be called inside the BooleanSupplier
            // lambdas given to until().
            throw new IllegalStateException(e);
        }
    }
}
