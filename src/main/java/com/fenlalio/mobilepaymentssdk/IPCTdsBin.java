package com.fenlalio.mobilepaymentssdk;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a card before it is stored or charged: its gateway card type, whether 3-D Secure is
 * forced, and the merchant data the 3-D Secure page needs.
 */
class IPCTdsBin extends Method {
    private static final String TAG_PAN = "PAN";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_CARD_TYPE = "CardType";

    private OnCommandCompleteListener mListener;
    private String mCurrency = "";
    private String mPan = "";

    interface OnCommandCompleteListener {
        void onCommandComplete(String mid, String bin, String billingDescriptor, String walletId,
                               String cardType, boolean requires3DSecure);
        void onError(int errorCode);
    }

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Without a PAN or currency the listener gets -3 and nothing is sent. The PAN is posted
     * encrypted.
     */
    void sendRequest() {
        if (TextUtils.isEmpty(mPan) || TextUtils.isEmpty(mCurrency)) {
            onError(-3);
            return;
        }
        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCTdsBin"));
        mPostParams.add(new Pair<>(TAG_PAN, CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(mPan)));
        mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));
        IPCHttpCommunication.getInstance().sendPostRequest(this);
    }

    /**
     * Status 0 and a card type are required, otherwise the status or -2 is the error. The 3-D
     * Secure data is handed on as "" when missing, never as null.
     */
    @Override
    protected void processResponse(JSONObject json) {
        try {
            int status = json.getInt("Status");
            json.getString("StatusMsg");
            if (status != 0) {
                onError(status);
                return;
            }
            String cardType = json.getString(TAG_CARD_TYPE);
            if (mListener != null) {
                mListener.onCommandComplete(json.optString("Mid"), json.optString("Bin"),
                        json.optString("BillingDescriptor"), json.optString("WalletId"), cardType,
                        json.optBoolean("Is3DSecureForced"));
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

    void setCurrency(String currency) {
        mCurrency = currency;
    }

    /**
     * Separators are removed, so "4111-1111-1111-1111" is looked up as "4111111111111111".
     */
    void setCardPan(String pan) {
        mPan = pan.replaceAll("\\D", "");
    }
}
