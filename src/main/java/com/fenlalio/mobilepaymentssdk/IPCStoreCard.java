/*
 * Stores a card on the server and returns a card token through a listener. Callers set the card
 * details, a custom name and a currency, and optionally an amount, AVV and XID, then call
 * sendRequest. sendRequest validates, derives the card verification mode from the amount, builds
 * the post parameters and hands this object to IPCHttpCommunication. processResponse reads the
 * reply and delivers the CardToken or an error code.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCStoreCard extends Method {
    private static final String TAG_CARD_TYPE = "CardType";
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CARDHOLDER_NAME = "CardholderName";
    private static final String TAG_CUSTOM_NAME = "CustomName";
    private static final String TAG_EXP_DATE = "ExpDate";
    private static final String TAG_CVC = "CVC";
    private static final String TAG_ECI = "ECI";
    private static final String TAG_AVV = "AVV";
    private static final String TAG_XID = "XID";
    private static final String TAG_CARD_TOKEN = "CardToken";
    private static final String TAG_CARD_VERIFICATION = "CardVerification";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";

    private OnCommandCompleteListener mListener;
    private String mCardType = "";
    private String mPan = "";
    private String mCardHolderName = "";
    private String mCustomName = "";
    private String mExpDate = "";
    private String mCVC = "";
    private String mECI = "";
    private String mAVV = "";
    private String mXID = "";
    /**
     * Has no setter; sendRequest recomputes it from mAmount on every call.
     */
    private String mCardVerification = "";
    private String mAmount = "";
    private String mCurrency = "";


    interface OnCommandCompleteListener {
        void onCommandComplete(String cardToken);
        void onError(int errorCode);
    }

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    /**
     * A failed validate reports onError(-3) and posts nothing.
     */
    void sendRequest() {
        if (!validate()) {
            onError(-3);
            return;
        }
        // 1 if no amount is given (empty or 0.00)
        // 2 if an amount is given
        if (mAmount == null || mAmount.equalsIgnoreCase("") || mAmount.equalsIgnoreCase("0.00")) {
            mCardVerification = "1";
        } else {
            mCardVerification = "2";
        }
        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCIAStoreCard"));
        mPostParams.add(new Pair<>(TAG_CARD_TYPE, mCardType));
        // PAN, expiry date and CVC are passed through CryptoHandler's
        // encryptPKCS1PaddingEncodeBase64; card type, holder name and ECI are posted as given.
        mPostParams.add(new Pair<>(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan)));
        mPostParams.add(new Pair<>(TAG_CARDHOLDER_NAME, mCardHolderName));
        mPostParams.add(new Pair<>(TAG_EXP_DATE, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mExpDate)));
        mPostParams.add(new Pair<>(TAG_CVC, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mCVC)));
        mPostParams.add(new Pair<>(TAG_ECI, mECI));
        mPostParams.add(new Pair<>(TAG_CARD_VERIFICATION, mCardVerification));

        if (!mCustomName.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CUSTOM_NAME, mCustomName));
        }

        // Amount is posted only in mode "2", so an amount of "0.00" never reaches the server.
        if (mAmount != null && !mAmount.equalsIgnoreCase("") && mCardVerification.equalsIgnoreCase("2")) {
            mPostParams.add(new Pair<>(TAG_AMOUNT, mAmount));
        }

        if (!mCurrency.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));
        }

        if (!mAVV.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_AVV, mAVV));
        }
        if (!mXID.equalsIgnoreCase("")) {
            mPostParams.add(new Pair<>(TAG_XID, mXID));
        }

        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    /**
     * parses the response from mypos server
     *
     * @param json - parsed response to json object
     */
    @Override
    protected void processResponse(JSONObject json) {
        try {
            int status = json.getInt("Status");
            // A non-zero Status is forwarded to onError unchanged. A reply lacking StatusMsg or
            // CardToken throws and ends in onError(-2).
            json.getString("StatusMsg");
            if (status != 0) {
                onError(status);
                return;
            }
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


    /**
     * Card type, PAN, holder name, custom name, expiry date, CVC, ECI and currency must all be
     * non-null and non-empty; amount, AVV and XID are optional.
     */
    private boolean validate() {
        boolean isOk = false;
        if (mCardType != null && !mCardType.equalsIgnoreCase("")
                && mPan != null && !mPan.equalsIgnoreCase("")
                && mCardHolderName != null && !mCardHolderName.equalsIgnoreCase("")
                && mCustomName != null && !mCustomName.equalsIgnoreCase("")
                && mExpDate != null && !mExpDate.equalsIgnoreCase("")
                && mCVC != null && !mCVC.equalsIgnoreCase("")
                && mECI != null && !mECI.equalsIgnoreCase("")
                && mCurrency != null && !mCurrency.equalsIgnoreCase("")) {
            isOk = true;
        }
        return isOk;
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

    void setAmount(String amount) {
        mAmount = amount;
    }

    void setCurrency(String currency) {
        mCurrency = currency;
    }

    void setCustomName(String customName) {
        mCustomName = customName;
    }
}
