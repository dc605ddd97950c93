package com.fenlalio.mobilepaymentssdk;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A gateway request: its POST parameters in order, and the answer handling. The signature is
 * added last by IPCHttpCommunication, after the request's own parameters.
 */
abstract class Method {
    protected ArrayList<Pair<String, String>> mPostParams = new ArrayList<>();

    /**
     * Adds the parameters every request starts with, and asks for a JSON answer.
     */
    protected void addBasicParams() {
        mPostParams.add(new Pair<>("IPCVersion", IPCProtocol.IPC_VERSION));
        mPostParams.add(new Pair<>("IPCLanguage", "EN"));
        mPostParams.add(new Pair<>("SID", MyPos.getInstance().getSID()));
        mPostParams.add(new Pair<>("WalletNumber", MyPos.getInstance().getWalletNumber()));
        mPostParams.add(new Pair<>("KeyIndex", IPCProtocol.KEY_INDEX));
        mPostParams.add(new Pair<>("OutputFormat", "json"));
    }

    protected abstract void processResponse(JSONObject json);

    protected abstract void onError(int errorCode);
}
