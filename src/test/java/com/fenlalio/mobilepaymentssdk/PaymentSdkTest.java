/*
 * Tests the card-entry helper and the purchase screen of the payment SDK under Robolectric. The
 * helper tests type into four shared fields and press a shared button, and the callbacks append to
 * mEvents in the order they fire. The tests then assert on that sequence. Two tests start the
 * local servers and build configs from a fresh RSA key pair whose public half is registered with
 * PaymentGateway. The third test drives PurchaseActivity directly and checks the result it
 * finishes with.
 */
package com.fenlalio.mobilepaymentssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;
import com.fenlalio.mobilepaymentssdk.interfaces.Configs;
import com.fenlalio.mobilepaymentssdk.interfaces.OnPaymentCardAdd;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.talnotia.constants.PaymentsConstantsRelease;

import stubs.StubServers;
import stubs.gateway.PaymentGateway;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentSdkTest {
    /**
     * All views below are built from this Robolectric application context, so they exist before
     * any test method runs.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The fields are, in order, card number, expiry as MM/YY, CVC and holder name, and enter()
     * fills them in that order.
     */
    private final EditText[] mFields = {new EditText(mContext), new EditText(mContext), new EditText(mContext), new EditText(mContext)};
    private final Button mAdd = new Button(mContext);
    /**
     * The log of callback calls, in call order: "started", error codes as Integer, intents, or the
     * confirmed card holder.
     */
    private final List<Object> mEvents = new ArrayList<>();

    @Test
    public void helperChecksCardFields() throws Exception {
        // Uses the release constants and not the generated keys, which is what the final step of
        // this test relies on.
        helper(new PaymentsConstantsRelease());
        // A month that is not two digits is refused like one above 12.
        String[][] cards = {{"4111-1111-1111-111", "12/30", "123", "J J"}, {"4111-1111-1111-1111", "13/30", "123", "J J"},
                {"4111-1111-1111-1111", "1a/30", "123", "J J"}, {"4111-1111-1111-1111", "12/30", "12", "J J"},
                {"4111-1111-1111-1111", "12/30", "123", ""}};
        // Runs in parallel with cards: each row breaks one field, and the matching entry is the
        // toast that field's check must raise. For example, row 0 has a 15-digit number and
        // expects the card-code error.
        int[] errors = {taksi.mypossdk.R.string.error_invalid_card_code, taksi.mypossdk.R.string.error_invalid_card_expiration_date,
                taksi.mypossdk.R.string.error_invalid_card_expiration_date, taksi.mypossdk.R.string.error_invalid_card_cvc,
                taksi.mypossdk.R.string.error_invalid_card_holder_name};
        // Each row overwrites all four fields, so no earlier bad value carries into the next row.
        for (int i = 0; i < cards.length; i++) {
            enter(cards[i]);
            assertEquals(mContext.getString(errors[i]), ShadowToast.getTextOfLatestToast());
        }
        // A refused field must not reach any callback, not even onStarted.
        assertEquals(0, mEvents.size());
        // Valid fields start the request, and the shipped placeholder keys leave the SDK uninitialised.
        enter("4111-1111-1111-1111", "12/30", "123", "J J");
        // Exactly two events, in this order: onStarted, then onError with code 1.
        assertEquals(Arrays.asList("started", 1), mEvents);
    }

    @Test
    public void cardStoredThroughAcceptingGateway() throws Exception {
        // The gateway is told to accept this public key, and the private half goes into the
        // configs the helper signs with.
        KeyPair client = keyPair();
        StubServers.startAll();
        PaymentGateway.accept(client.getPublic());
        try {
            helper(configs(client));
            enter("5555-5555-5555-4444", "07/29", "123", "JONAS JONAITIS");
            // Waits for a second event after "started". On timeout the cast below fails instead of
            // hanging.
            await(() -> mEvents.size() > 1);
        } finally {
            // Resets the gateway with accept(null) even if the wait throws.
            PaymentGateway.accept(null);
        }
        // The second event must be the confirmed card; an error code here would fail the cast.
        PaymentCardHolder card = (PaymentCardHolder) mEvents.get(1);
        // "07/29" comes back as month 7 and year 29 with the leading zero gone, and the last
        // digits are the number's final four, 4444.
        assertEquals(Arrays.asList("JONAS JONAITIS", "5", "4444", 7, 29), Arrays.asList(card.getTitle(), card.getType(),
                card.getLastDigits(), card.getExpireMonth(), card.getExpireYear()));
        assertFalse(card.getToken().isEmpty());
    }

    @Test
    public void purchaseRefusedByGatewayReachesResult() throws Exception {
        // Starts the servers and initialises the SDK singleton directly with the configs' values,
        // in sandbox mode, since no helper does it on this path.
        StubServers.startAll();
        Configs configs = configs(keyPair());
        MyPos.getInstance().init(configs.getSID(), configs.getWalletNumber(), configs.getCurrency(),
                configs.getClientPrivateKey(), configs.getServerPublicKey(), true);
        // Sends one cart item at 7.5 for quantity 1, plus an order id, which the activity reads
        // from these extras.
        Intent intent = new Intent(mContext, PurchaseActivity.class)
                .putParcelableArrayListExtra(MyPos.INTENT_EXTRA_CART_ITEMS, new ArrayList<>(Arrays.asList(new CartItem("Ride", 1, 7.5f))))
                .putExtra(MyPos.INTENT_EXTRA_ORDER_ID, "order-1");
        // setup() runs the activity through create, start and resume so its views exist before
        // they are filled.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.pan_edt)).setText("5555555555554444");
        ((EditText) activity.findViewById(R.id.exp_date_edt)).setText("0729");
        ((EditText) activity.findViewById(R.id.cvc_edt)).setText("123");
        ((EditText) activity.findViewById(R.id.emboss_name_edt)).setText("JONAS JONAITIS");
        // The expiry is typed as four digits without a slash here, unlike in the helper tests.
        activity.findViewById(R.id.pay_button).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The gateway refuses the purchase, yet the activity still finishes with RESULT_OK and
        // reports the refusal through the status extra.
        assertEquals(PaymentGateway.UNPAID, shadowOf(activity).getResultIntent().getIntExtra(MyPos.INTENT_EXTRA_STATUS, 0));
    }

    /**
     * Each new helper is bound to the shared fields and button, so a test must create it before
     * calling enter().
     */
    private void helper(Configs configs) {
        new PaymentSdkHelper(mContext, mFields[0], mFields[1], mFields[2], mFields[3], mAdd, new OnPaymentCardAdd() {
            public void onStartActivityForResult(Intent intent, int requestCode) {
                mEvents.add(intent);
            }

            public void onError(int statusCode) {
                mEvents.add(statusCode);
            }

            public void onStarted() {
                mEvents.add("started");
            }

            public void onConfirmed(PaymentCardHolder card) {
                mEvents.add(card);
            }
        }, configs);
    }

    /**
     * Sets only as many fields as strings are given, clicks add, then drains the main looper so
     * toasts and callbacks posted to it have run before the assertions.
     */
    private void enter(String... card) {
        for (int i = 0; i < card.length; i++) {
            mFields[i].setText(card[i]);
        }
        mAdd.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 600 times at 50 ms, about 30 s. Each round drains the main looper so answers
     * posted there can arrive. On timeout it returns quietly and leaves the failure to the next
     * assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static KeyPair keyPair() throws Exception {
        // A new 1024-bit RSA pair on every call, so no key is shared between tests.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static Configs configs(KeyPair client) {
        // The private key's encoded form, which is PKCS#8 for a JCA RSA key, is passed as Base64
        // text, the string form the configs carry.
        String clientKey = Base64.getEncoder().encodeToString(client.getPrivate().getEncoded());
        return new Configs() {
            public String getSID() {
                return "000000000000010";
            }

            public String getWalletNumber() {
                return "61938166610";
            }

            // The server key comes from PaymentGateway, so the configs match whatever key that
            // gateway answers with.
            public String getServerPublicKey() {
                return PaymentGateway.serverKey();
            }

            public String getClientPrivateKey() {
                return clientKey;
            }

            public String getCurrency() {
                return "EUR";
            }

            public boolean isSandbox() {
                return true;
            }
        };
    }
}
