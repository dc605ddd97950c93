/*
 * Holds the SDK's configuration in a process-wide singleton, together with the Intent extra keys.
 * init stores the merchant SID, wallet number and currency, sets IPCProtocol's sandbox switch and
 * loads the keys into CryptoHandler. isInitialized then gates requests sent through
 * IPCHttpCommunication, and init can be called again to change the settings.
 */
package com.fenlalio.mobilepaymentssdk;

/**
 * The SDK's configuration and the names of the extras its screens read and return.
 */
public class MyPos {
    public static final String INTENT_EXTRA_STATUS = "status";
    public static final String INTENT_EXTRA_CART_ITEMS = "cart_items";
    public static final String INTENT_EXTRA_ORDER_ID = "order_id";
    public static final String INTENT_EXTRA_CARD_TOKEN = "card_token";
    public static final String INTENT_EXTRA_ACCOUNT_SETTLEMENT = "account_settlement";
    public static final String INTENT_EXTRA_CUSTOM_LOGO_RESOURCE = "custom_logo_resource";
    public static final String INTENT_EXTRA_TRANSACTION_REFERENCE = "transaction_reference";
    public static final String INTENT_EXTRA_WITHOUT_CUSTOM_NAME = "without_custom_name";
    public static final String INTENT_EXTRA_VERIFICATION_AMOUNT = "verification_amount";
    public static final String INTENT_EXTRA_STORED_CARD = "stored_card";
    public static final String INTENT_EXTRA_OLD_CARD_TOKEN = "old_card_token";

    private static MyPos sInstance;

    private boolean mInitialized;
    private String mSID;
    private String mWalletNumber;
    private String mCurrency;

    public static synchronized MyPos getInstance() {
        if (sInstance == null) {
            sInstance = new MyPos();
        }
        return sInstance;
    }

    /**
     * Replaces any earlier configuration. The SDK is initialised only when both keys load.
     */
    public void init(String sid, String walletNumber, String currency, String clientPrivateKey,
                     String serverPublicKey, boolean isSandbox) {
        mSID = sid;
        mWalletNumber = walletNumber;
        mCurrency = currency;
        // Set before the keys load, so the gateway choice changes even when loading fails and the
        // SDK stays uninitialised.
        IPCProtocol.isSandbox = isSandbox;
        // A failed load makes the SDK uninitialised even after an earlier successful init, because
        // setKeys clears both keys first.
        mInitialized = CryptoHandler.getInstance().setKeys(clientPrivateKey, serverPublicKey);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getSID() {
        return mSID;
    }

    String getWalletNumber() {
        return mWalletNumber;
    }
}
