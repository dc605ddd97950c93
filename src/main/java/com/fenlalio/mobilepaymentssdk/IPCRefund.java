/*
 * Sends a refund against an earlier transaction and reports the server's answer through a
 * listener. Callers set the transaction reference, amount and currency, and optionally an order
 * id, then call sendRequest, which validates, fills the inherited mPostParams and passes this
 * object to IPCHttpCommunication. processResponse reads the reply JSON and calls either
 * onCommandComplete or onError.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IPCRefund extends Method {
    private static final String TAG_TRAN_REF = "IPC_Trnref";
    private static final String TAG_AMOUNT = "Amount";
    private static final String TAG_CURRENCY = "Currency";
    private static final String TAG_ORDER_ID = "OrderID";

    private OnCommandCompleteListener mListener;

    private String mTransactionRef = "";
    private String mAmount = "";
    private String mCurrency = "";
    private String mOrderId = "";


    interface OnCommandCompleteListener {
        void onCommandComplete(String transactionRef, String balance, String currency);

        void onError(int errorCode);
    }

    void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    /**
     * If validation fails, onError(-3) is reported at once and no request is made.
     */
    void sendRequest() {
        if (!validate()) {
            onError(-3);
            return;
        }
        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCRefund"));
        mPostParams.add(new Pair<>(TAG_TRAN_REF, mTransactionRef));
        mPostParams.add(new Pair<>(TAG_AMOUNT, mAmount));
        mPostParams.add(new Pair<>(TAG_CURRENCY, mCurrency));
        // mOrderId starts as "" rather than null, so OrderID is always posted, possibly empty,
        // unless setOrderId(null) was called.
        if (mOrderId != null) {
            mPostParams.add(new Pair<>(TAG_ORDER_ID, mOrderId));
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
            // A non-zero Status goes straight to onError. Reading StatusMsg makes its absence a
            // JSONException, and any JSON failure becomes onError(-2).
            int status = json.getInt("Status");
            json.getString("StatusMsg");
            if (status != 0) {
                onError(status);
                return;
            }
            String transactionRef = json.getString(TAG_TRAN_REF);
            // The reply's Amount is what the listener receives as its balance argument.
            String amount = json.getString(TAG_AMOUNT);
            String currency = json.getString(TAG_CURRENCY);
            if (mListener != null) {
                mListener.onCommandComplete(transactionRef, amount, currency);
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
     * Requires a non-null, non-empty transaction reference, amount and currency; order id is
     * optional and not checked.
     */
    private boolean validate() {
        boolean isOk = false;
        if (mTransactionRef != null && !mTransactionRef.equalsIgnoreCase("")
                && mAmount != null && !mAmount.equalsIgnoreCase("")
                && mCurrency != null && !mCurrency.equalsIgnoreCase("")
                ) {
            isOk = true;
        }
        return isOk;
    }

    void setTransactionRef(String transactionRef) {
        mTransactionRef = transactionRef;
    }

    void setAmount(String amount) {
        mAmount = amount;
    }

    void setCurrency(String currency) {
        mCurrency = currency;
    }

    void setOrderId(String orderId) {
        mOrderId = orderId;
    }
}
