/*
 * Asks the server to reverse a transaction identified only by its reference and reports the
 * outcome through a public listener. sendRequest validates the reference, builds the post
 * parameters and hands this object to IPCHttpCommunication. processResponse then maps the JSON
 * reply to either a completion callback or an error code.
 */
package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCReversal extends Method {
    private static final String TAG_TRAN_REF = "IPC_Trnref";

    private OnCommandCompleteListener mListener;
    private String mTransactionRef = "";


    public interface OnCommandCompleteListener {
        void onCommandComplete(String transactionRef);
        void onError(int errorCode);
    }

    public void setOnCommandCompleteListener(OnCommandCompleteListener listener) {
        mListener = listener;
    }

    /**
     * An unset or empty reference yields onError(-3) without any request.
     */
    public void sendRequest() {
        if (!validate()) {
            onError(-3);
            return;
        }
        mPostParams = new ArrayList<>();
        addBasicParams();
        mPostParams.add(new Pair<>("IPCMethod", "IPCReversal"));
        mPostParams.add(new Pair<>(TAG_TRAN_REF, mTransactionRef));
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
            // StatusMsg is read only so that a reply missing it fails with onError(-2); a non-zero
            // Status is forwarded as the error code.
            json.getString("StatusMsg");
            if (status != 0) {
                onError(status);
                return;
            }
            String transactionRef = json.getString(TAG_TRAN_REF);
            if (mListener != null) {
                mListener.onCommandComplete(transactionRef);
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


    private boolean validate() {
        return mTransactionRef != null && !mTransactionRef.equalsIgnoreCase("");
    }

    public void setTransactionRef(String transactionRef) {
        mTransactionRef = transactionRef;
    }
}
