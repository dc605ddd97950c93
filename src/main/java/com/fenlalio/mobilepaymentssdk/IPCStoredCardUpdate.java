/*
 * Builds the gateway's stored-card update request from values set one by one, sends it, and
 * reports the outcome to an optional listener. sendRequest checks the required fields, adds the
 * common parameters and then the method's own, and hands itself to IPCHttpCommunication. The
 * answer comes back through processResponse or onError on the main thread. The setters must run
 * before sendRequest, which reads the fields at that moment. With no listener set, both results
 * are dropped.
 */
package com.fenlalio.mobilepaymentssdk;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the card data behind a stored card token and returns the token to use from then on.
 */
class IPCStoredCardUpdate extends Method {
    /**
     * Keys of the posted parameters; TAG_CARD_TOKEN is also the key read from the answer.
     */
    private static final String TAG_CARD_TOKEN = "CardToken";
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_CUSTOM_NAME = "CustomName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV";
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_VERIFICATION = "CardVerification";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";

    private OnCommandCompleteListener mListener;
    /**
     * Each field starts as "", so an unset field fails the emptiness check, and a field set to
     * null fails it the same way.
     */
    private String mCardToken = "";
    private String mCardType = "";
    private String mPan = "";
    private String mCardHolderName = "";
    private String mCustomName = "";
    private String mExpDate = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = "";
    private String mXID = "";
    private String mCardVerification = "";
    private String mAmount = "";
    private String mCurrency = "";

    interface OnCommandCompleteListener {
        void onCommandComplete(String token);
        void onError(int status);
    }

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Token, card fields, ECI and verification mode are required, and in mode "2" also amount and
     * currency; otherwise the listener gets -3. PAN, expiry date and CVC are posted encrypted.
     */
    void sendRequest() {
        if (TextUtils.isEmpty(mCardToken) || TextUtils.isEmpty(mCardType) || TextUtils.isEmpty(mPan)
                || TextUtils.isEmpty(mCardHolderName) || TextUtils.isEmpty(mExpDate) || TextUtils.isEmpty(mCVC)
                || TextUtils.isEmpty(mECI) || TextUtils.isEmpty(mCardVerification)
                || ("2".equals(mCardVerification) && (TextUtils.isEmpty(mAmount) || TextUtils.isEmpty(mCurrency)))) {
            // This -3 reaches the listener at once on the calling thread, unlike network errors,
            // which arrive through the main-thread handler.
            onError(-3);
            return;
        }
        // A fresh list on each call, so calling sendRequest again does not repeat earlier
        // parameters.
        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCIAStoredCardUpdate"));
        mPostParams.add(new Pair<>(TAG_CARD_TOKEN, mCardToken));
        mPostParams.add(new Pair<>(TAG_CARD_TYPE, mCardType));
        // An encryption failure posts "" for this field instead of stopping the request, and the
        // same holds for expiry date and CVC.
        mPostParams.add(new Pair<>(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan)));
        mPostParams.add(new Pair<>(TAG_CARDHOLDER_NAME, mCardHolderName));
        mPostParams.add(new Pair<>(TAG_EXP_DATE, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        mPostParams.add(new Pair<>(TAG_CVC, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        mPostParams.add(new Pair<>(TAG_ECI, mECI));
        mPostParams.add(new Pair<>(TAG_CARD_VERIFICATION, mCardVerification));
        // Optional: left out when empty, so the gateway gets no CustomName field at all rather
        // than a blank one.
        if (!TextUtils.isEmpty(mCustomName)) {
            mPostParams.add(new Pair<>(TAG_CUSTOM_NAME, mCustomName));
        }
        // Only mode "2" posts these, so mode "1" sends neither even when they are set.
        if ("2".equals(mCardVerification)) {
            mPostParams.add(new Pair<>(TAG_AMOUNT, mAmount));
            mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));
        }
        if (!TextUtils.isEmpty(mAVV)) {
            mPostParams.add(new Pair<>(TAG_AVV, mAVV));
        }
        if (!TextUtils.isEmpty(mXID)) {
            mPostParams.add(new Pair<>(TAG_XID, mXID));
        }
        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    /**
     * Status 0 gives the card token; another status is the error code, a missing field -2.
     */
    @Override
    protected void processResponse(JSONObject json) {
        try {
            int status = json.getInt("Status");
            // Read only to require the field: an answer without StatusMsg throws and ends as -2,
            // even with status 0.
            json.getString("StatusMsg");
            if (status != 0) {
                // The gateway status goes to the listener as it is, in the same callback as the
                // SDK's own negative codes.
                onError(status);
                return;
            }
            // Status 0 without a CardToken also ends as -2.
            String cardToken = json.getString(TAG_CARD_TOKEN);
            if (mListener != null) {
                mListener.onCommandComplete(cardToken);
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

    void setCardToken(String cardToken) {
        mCardToken = cardToken;
    }

    void setCardType(String cardType) {
        mCardType = cardType;
    }

    void setCardPan(String pan) {
        mPan = pan;
    }

    void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    void setCustomName(String customName) {
        mCustomName = customName;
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

    void setCardVerification(String cardVerification) {
        mCardVerification = cardVerification;
    }

    void setAmount(String amount) {
        mAmount = amount;
    }

    void setCurrency(String currency) {
        mCurrency = currency;
    }
}
