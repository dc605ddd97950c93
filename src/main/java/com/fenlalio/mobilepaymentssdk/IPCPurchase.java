/*
 * Builds and sends a card purchase request, then turns the server's JSON reply into a callback.
 * Callers set the order, currency, cart items and either a stored card token or full card details,
 * then call sendRequest. sendRequest runs validate, fills the inherited mPostParams list and hands
 * this object to IPCHttpCommunication. The processResponse override reads the reply: status zero
 * delivers the transaction reference to the listener, and every failure goes through onError with
 * a numeric code.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCPurchase extends Method {
    private static final String TAG_ORDER_ID = "OrderID";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV";
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_TOKEN = "CardToken";
    private static final String TAG_ACCOUNT_SETTLEMENT = "AccountSettlement";
    private static final String TAG_CART_ITEMS = "CartItems";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_TRAN_REF = "IPC_Trnref";

    /**
     * May stay null; every callback path checks it first, so results and errors are silently
     * dropped when no listener is set.
     */
    private OnCommandCompleteListener mListener;

    /**
     * These fields start empty, and empty means "not provided": validate treats it as missing and
     * sendRequest leaves the matching key out of the post.
     */
    private String mOrderId = "";
    private String mCurrency = "";
    private String mCardType = "";
    private String mPan = "";
    private String mCardHolderName = "";
    private String mExpDate = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = "";
    private String mXID = "";
    private String mCardToken = "";
    private String mAccountSettlement = "";
    /**
     * Items only accumulate through addCartItem and addCartItems and nothing here removes them, so
     * calling sendRequest again on the same instance posts the same items again.
     */
    private ArrayList<CartItem> mCartItems = new ArrayList<>();

    interface OnCommandCompleteListener {
        void onCommandCompleted(String transactionRef);
        void onError(int errorCode);
    }

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Validation comes first; on failure onError(-3) fires at once and nothing is sent.
     * mPostParams is rebuilt on each call so parameters from an earlier call do not carry over.
     */
    void sendRequest() {
        if (!validate()) {
            onError(-3);
            return;
        }
        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCIAPurchase"));
        mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));

        // Optional card fields are posted only when non-empty. PAN, expiry date and CVC go through
        // CryptoHandler's encryptPKCS1PaddingEncodeBase64 before posting, while the other fields
        // are sent as given.
        if (!mCardType.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CARD_TYPE, mCardType));
        }
        if (!mPan.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan)));
        }
        if (!mCardHolderName.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CARDHOLDER_NAME, mCardHolderName));
        }
        if (!mExpDate.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_EXP_DATE, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        }
        if (!mCVC.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CVC, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        }
        if (!mECI.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_ECI, mECI));
        }
        if (!mAVV.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_AVV, mAVV));
        }
        if (!mXID.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_XID, mXID));
        }
        if (!mCardToken.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CARD_TOKEN, mCardToken));
        }
        if (mAccountSettlement != null && !mAccountSettlement.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_ACCOUNT_SETTLEMENT, mAccountSettlement));
        }

        // calculate amount to be charged
        // and post the items, if any
        mPostParams.add(new Pair<>(TAG_CART_ITEMS, String.valueOf(mCartItems.size())));
        // The charged amount is the sum of the item amounts, for example 10.50 + 4.25 = 14.75,
        // formatted by Utils.formatAmount; with no items CartItems is posted as "0" and the sum is
        // 0.
        float amount = 0;
        for (int i = 0; i < mCartItems.size(); i++) {
            amount += mCartItems.get(i).getAmount();
            // Each item's currency is overwritten with the order currency, which changes the
            // caller's CartItem objects. Passing the index i lets each item's keys be numbered by
            // its position in the list.
            mCartItems.get(i).setCurrency(mCurrency);
            mPostParams.addAll(mCartItems.get(i).getCartItemToHTTPPostFormat(i));
        }

        mPostParams.add(new Pair<>(TAG_AMOUNT, Utils.formatAmount(amount)));
        mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    /**
     * parses the response from mypos server
     *
     * @param json - parsed response to json object
     */
    @Override
    protected void processResponse(JSONObject json) {
        // A Status of zero means success; any other status is passed unchanged to onError.
        // StatusMsg is read only so that a reply missing it throws, and any missing or mistyped
        // key, including IPC_Trnref, ends in onError(-2).
        try {
            int status = json.getInt("Status");
            json.getString("StatusMsg");
            if (status != 0) {
                onError(status);
                return;
            }
            String transactionRef = json.getString(TAG_TRAN_REF);
            if (mListener != null) {
                mListener.onCommandCompleted(transactionRef);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(-2);
        }
    }

    @Override
    protected void onError(int errorCode) {
        if (mListener != null) {
            mListener.onError(errorCode);
        }
    }

    /**
     * Currency and order id are always required. A card token alone is then enough, and the card
     * fields are not checked. Without a token, card type, card number, holder name, expiry date, CVC
     * and ECI must all be non-empty.
     */
    private boolean validate() {
        boolean isOk = false;
        if (mCurrency != null && !mCurrency.equalsIgnoreCase("") &&
                mOrderId != null && !mOrderId.equalsIgnoreCase("")) {
                if (mCardToken != null && !mCardToken.equalsIgnoreCase("")) {
                    isOk = true;
                } else if (mCardType != null && !mCardType.equalsIgnoreCase("")
                        && mPan != null && !mPan.equalsIgnoreCase("")
                        && mCardHolderName != null && !mCardHolderName.equalsIgnoreCase("")
                        && mExpDate != null && !mExpDate.equalsIgnoreCase("")
                        && mCVC != null && !mCVC.equalsIgnoreCase("")
                        && mECI != null && !mECI.equalsIgnoreCase("")) {
                    isOk = true;
                }
            }
        return isOk;
    }

    void setCurrency(String currency) {
        mCurrency = currency;
    }

    void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    void addCartItems(ArrayList<CartItem> cartItemsList) {
        mCartItems.addAll(cartItemsList);
    }

    void addCartItem(CartItem cartItem) {
        mCartItems.add(cartItem);
    }

    String getCardType() {
        return mCardType;
    }

    void setCardType(String cardType) {
        mCardType = cardType;
    }

    void setPan(String pan) {
        mPan = pan;
    }

    void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    void setExpDate(String expDate) {
        mExpDate = expDate;
    }

    void setCVC(String CVC) {
        mCVC = CVC;
    }

    void setECI(String ECI) {
        mECI = ECI;
    }

    void setAVV(String AVV) {
        mAVV = AVV;
    }

    void setXID(String XID) {
        mXID = XID;
    }

    void setCardToken(String cardToken) {
        mCardToken = cardToken;
    }

    void setAccountSettlement(String accountSettlement) {
        this.mAccountSettlement = accountSettlement;
    }
}
