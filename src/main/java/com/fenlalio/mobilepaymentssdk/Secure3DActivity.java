/*
 * Runs a card's 3-D Secure check inside a WebView and hands the outcome back to the activity that
 * started it. onCreate reads the card and merchant fields from the Intent extras.
 * startUrlFor3DSecure then posts an encrypted form to the gateway and installs a WebViewClient
 * that keeps every navigation inside the view. Gateway pages stay behind a verifying screen while
 * other pages are shown, and each page start restarts a 30-second timeout. When the gateway's
 * result page finishes, its HTML goes through the HTMLOUT JavaScript bridge to processHTML, which
 * reads the JSON status and either shows an error or returns ECI, XID and AVV as a RESULT_OK
 * Intent.
 */
package com.fenlalio.mobilepaymentssdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Secure3DActivity extends AppCompatActivity {
    public final static String INTENT_TRANSFER_CARD_PAN = "card_pan";
    public final static String INTENT_TRANSFER_EXP_DATE = "exp_date";
    public final static String INTENT_TRANSFER_AMOUNT = "amount";
    public final static String INTENT_TRANSFER_CURRENCY = "currency";
    public final static String INTENT_TRANSFER_BIN = "bin";
    public final static String INTENT_TRANSFER_MID = "mid";
    public final static String INTENT_TRANSFER_BILLING_DESCRIPTOR = "billing_descriptor";
    public final static String INTENT_TRANSFER_WALLET_ID = "wallet_id";

    /**
     * Keys of the result Intent that setResultAndReturn fills and
     * StoreCardActivity.onActivityResult reads back.
     */
    public static final String INTENT_TRANSFER_STATUS = "status";
    public static final String INTENT_TRANSFER_ECI = "eci";
    public static final String INTENT_TRANSFER_XID = "xid";
    public static final String INTENT_TRANSFER_AVV = "avv";

    /**
     * Values of the "status" field in the result JSON; showErrorAndFinish maps 1 and 2 to the
     * invalid-card message and any other non-zero value to the generic failure message.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_MISSING_PARAMS = 1;
    private static final int STATUS_INVALID_PARAMS = 2;
    private static final int STATUS_INTERNAL_ERROR = 3;
    private static final int STATUS_NO_RESPONSE = 4;
    private static final int STATUS_3DS_ERROR = 5;

    private static final String SOURCE_MYPOS_SDK = "2";

    /**
     * Milliseconds, so 30 seconds per page load, counted again from each onPageStarted.
     */
    private static final int TIMEOUT = 30000;

    private WebView mWebView;
    private TextView mURLTxt;
    private ProgressBar mProgressBar;
    private TextView mVerifyingTxt;
    private LinearLayout mNavigationBar;
    private ImageView mLogos;

    private Timer mTimeoutTimer;
    private String mCardPan;
    private String mExpDate;
    private float mAmount;
    private String mCurrency;
    private String mBin;
    private String mMid;
    private String mBillingDescriptor;
    private String mWalletId;

    /**
     * Cleared after the first fade, so only the first reveal of web content is animated.
     */
    private boolean mLoadWithAnimation = true;
    /**
     * Volatile because the WebViewClient callbacks write it on the UI thread, while
     * JavascriptInterface methods run on a WebView background thread; it lets processHTML act once
     * per result-page load.
     */
    private volatile boolean mResultPageLoaded = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initiate view
        setContentView(R.layout.activity_browser_secure_3d);

        // Get credit card details from the Intent
        mCardPan = getIntent().getStringExtra(INTENT_TRANSFER_CARD_PAN);
        // Expected as four characters, month then year; generatePostRequest cuts it at positions
        // 0-2 and 2-4, and StoreCardActivity checks the length is 4.
        mExpDate = getIntent().getStringExtra(INTENT_TRANSFER_EXP_DATE);
        // Falls back to 1 when the extra is absent.
        mAmount = getIntent().getFloatExtra(INTENT_TRANSFER_AMOUNT, 1);
        mCurrency = getIntent().getStringExtra(INTENT_TRANSFER_CURRENCY);
        mBin = getIntent().getStringExtra(INTENT_TRANSFER_BIN);
        mMid = getIntent().getStringExtra(INTENT_TRANSFER_MID);
        mBillingDescriptor = getIntent().getStringExtra(INTENT_TRANSFER_BILLING_DESCRIPTOR);
        // These fields must be set before startUrlFor3DSecure runs, because generatePostRequest
        // reads them all when building the POST body.
        mWalletId = getIntent().getStringExtra(INTENT_TRANSFER_WALLET_ID);

        // Initiate view items
        init();

        // Start loading view
        startLoading();

        // Start 3DSecure
        startUrlFor3DSecure();
    }

    /**
     * Set up views
     */
    private void init() {
        // Must run before startLoading and the WebView setup, which dereference these fields.
        mWebView = findViewById(R.id.web_view);
        mProgressBar = findViewById(R.id.web_view_progress_bar);
        mVerifyingTxt = findViewById(R.id.verifying_text);
        mURLTxt = findViewById(R.id.url_text);
        mLogos = findViewById(R.id.logos);
        mNavigationBar = findViewById(R.id.title_bar);
    }

    /**
     * Calls when request starts loading
     */
    public void startLoading() {
        // Show progress bar
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Load 3DSecure process in the webview
     */
    private void startUrlFor3DSecure() {
        // Gateway base URL; the result page is this base plus "result", and any URL starting with
        // the base counts as a gateway page that stays hidden.
        final String secure3DURL = IPCProtocol.isSandbox ? "https://devs.payments.example/tds_gateway/" : "https://www.payments.example/tds/";

        // Called from onCreate on the UI thread, so the Runnable runs at once, before onCreate
        // returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                // The name HTMLOUT must match the window.HTMLOUT call injected in onPageFinished.
                mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

                // Forcing the WebViewer to delegate all requests to the Webview
                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // If result is the final url, read the page contents and don't show it on the webview
                        if (url.equalsIgnoreCase(secure3DURL + "result"))
                            return false;
                        else {
                            // Loading the URL here and returning true keeps redirects in this
                            // WebView rather than handing them to another app; the result URL
                            // returns false, so the WebView loads it itself.
                            view.loadUrl(url);
                            return true;
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // A page finish is handled only while a timer is pending; stopTimeoutTimer
                        // nulls the field, so a repeat finish for the same load, or one after the
                        // timeout fired, does nothing.
                        if (mTimeoutTimer != null) {
                            stopTimeoutTimer();

                            if (url.equalsIgnoreCase(secure3DURL + "result")) {
                                // Set before injecting the script so the bridge call it triggers
                                // is accepted; a later onPageStarted clears it again.
                                mResultPageLoaded = true;
                                // Passes the page markup wrapped in head tags to processHTML,
                                // which extracts the JSON text from it.
                                view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                            }

                            // Gateway pages, the result page included, stay hidden; any other page
                            // is revealed after showWebViewContent's 400 ms delay.
                            if (!url.startsWith(secure3DURL))
                                showWebViewContent();

                            super.onPageFinished(view, url);
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Cleared on every navigation so a bridge call left over from an earlier
                        // result page is ignored.
                        mResultPageLoaded = false;
                        super.onPageStarted(view, url, favicon);

                        // Start answer timeout timer. If in this time we don't get
                        // answer from the server process fail with timeout error
                        startAnswerTimeoutTimer();

                        // Check if we reach 3DSecure URL and show/hide View according to the URL
                        if (!url.startsWith(secure3DURL))
                            mURLTxt.setText(url);
                        else
                            hideWebViewContent();
                    }
                });

                // Start sending the request to the server
                mWebView.postUrl(secure3DURL, generatePostRequest().getBytes());
            }
        });
    }

    /**
     * Custom JS Interface to read the Result Json
     */
    class MyJavaScriptInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processHTML(String html) {
            // Rejects calls unless the result page has just finished loading.
            if (!mResultPageLoaded)
                return;
            // Cleared before parsing so any second call for the same load returns at the guard.
            mResultPageLoaded = false;
            try {
                Logger.log("processHTML", html);

                // The JSON is cut from the first '{' through the first '}', e.g. text
                // "<body>{"status":0,"eci":"05"}</body>" yields {"status":0,"eci":"05"}; a nested
                // object would end the cut early, and a page without '{' makes substring throw
                // into the catch below.
                int start = html.indexOf("{");
                int end = html.indexOf("}") + 1;

                String result = html.substring(start, end);

                JSONObject jsonObject = new JSONObject(result);
                // getInt throws JSONException when "status" is absent or not a number, which also
                // ends in the catch.
                int status = jsonObject.getInt("status");
                if(status != STATUS_SUCCESS)
                    showErrorAndFinish(status);
                else
                    getEciXidAvv(status, jsonObject);

            } catch (Exception e) {
                // No setResult is made here, so the caller receives RESULT_CANCELED and only hides
                // its progress bar.
                Utils.showErrorToast(Secure3DActivity.this, getString(R.string.operation_failed));
                finish();
            }
        }

        /**
         * Reads "cavv" first and falls back to "avv"; any missing field becomes "", so the result
         * extras are never null, e.g. {"status":0,"avv":"X","eci":"05"} gives avv "X", eci "05",
         * xid "".
         */
        private void getEciXidAvv(int status, JSONObject jsonObject) {
            String eci;
            String avv = "", xid = "";
            try {
                avv = jsonObject.getString("cavv");
            } catch (JSONException e) {
                try {
                    avv = jsonObject.getString("avv");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                e.printStackTrace();
            }

            try {
                eci = jsonObject.getString("eci");
            } catch (JSONException e) {
                e.printStackTrace();
                eci = "";
            }

            try {
                xid = jsonObject.getString("xid");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            setResultAndReturn(status, avv, eci, xid);
        }
    }


    /**
     * After page status will become loaded set it visible
     */
    private void showWebViewContent(){
        // new Handler() binds to the calling thread's looper; onPageFinished calls this on the UI
        // thread, so the view changes run there 400 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mVerifyingTxt.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mLogos.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mNavigationBar.setVisibility(View.VISIBLE);

                if (mLoadWithAnimation) {

                    AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
                    alpha.setDuration(400); //You can manage the blinking time with this parameter
                    mWebView.startAnimation(alpha);
                    mLoadWithAnimation = false;
                }
            }
        }, 400);
    }

    /**
     * During the loading process, show the "loading" text view and hide webview content
     */
    private void hideWebViewContent(){
        // Reverses showWebViewContent, showing the verifying text, progress bar and logos over the
        // hidden WebView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVerifyingTxt.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mLogos.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mNavigationBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Encrypt card details and create post request
     * @return String - Post request
     */
    private String generatePostRequest() {
        // Builds a form-encoded body. Only PAN and expiry are encrypted, split as e.g. "0927" into
        // exp_m "09" and exp_y "27" inside one JSON object; the other fields travel as plain form
        // values.
        String postRequest = "";
        try {
            JSONObject j = new JSONObject();

            j.put("pan", mCardPan);
            j.put("exp_m", mExpDate.substring(0, 2));
            j.put("exp_y", mExpDate.substring(2, 4));

            String encryptedPan = CryptoHandler.getInstance().encryptPKCS1PaddingEncodeBase64(j.toString());

            postRequest = "data=" + URLEncoder.encode(encryptedPan, Charset.defaultCharset().name());

            postRequest += "&mid="  + URLEncoder.encode(mMid, "UTF-8");
            postRequest += "&billing_descriptor="  + URLEncoder.encode(mBillingDescriptor, "UTF-8");
            postRequest += "&bin="  + URLEncoder.encode(mBin, "UTF-8");
            // The float is turned into text first, e.g. 1.0f becomes "1.0", before
            // Utils.formatAmount.
            postRequest += "&amount=" + URLEncoder.encode(Utils.formatAmount(String.valueOf(mAmount)), "UTF-8");
            postRequest += "&currency=" + URLEncoder.encode(mCurrency, "UTF-8");
            postRequest += "&wallet_id=" + URLEncoder.encode(mWalletId, "UTF-8");

            postRequest += "&source=" + URLEncoder.encode(SOURCE_MYPOS_SDK, "UTF-8");
            postRequest += "&sid=" + URLEncoder.encode(MyPos.getInstance().getSID(), "UTF-8");

            // Fixed protocol version and channel values sent with every request.
            postRequest += "&version=" + URLEncoder.encode("1.3", "UTF-8");
            postRequest += "&channel=" + URLEncoder.encode("1", "UTF-8");

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // After a caught exception this returns whatever was built so far, "" if the failure came
        // first, and startUrlFor3DSecure posts it as is.
        return postRequest;
    }

    /**
     * Before returning to StoreCardActivity show error with the appropriate status and finish current activity
     * @param status - Int Status
     */
    private void showErrorAndFinish(int status) {
        String toastMessage;
        // Statuses 1 and 2 map to the invalid card message; 3, 4, 5 or any other value map to the
        // generic message. No result is set, so the caller sees RESULT_CANCELED.
        if(status == STATUS_INVALID_PARAMS || status == STATUS_MISSING_PARAMS)
            toastMessage = getString(R.string.invalid_card_details);
        else
            toastMessage = getString(R.string.operation_failed);

        Utils.showErrorToast(Secure3DActivity.this, toastMessage);
        finish();
    }

    /**
     * Return to forward ECI, XID and AVV to the sender Activity and finish the current
     * @param status int
     * @param eci String
     * @param avv String
     * @param xid String
     */
    private void setResultAndReturn(int status, String avv, String eci, String xid) {
        // Called only from getEciXidAvv, so status is always STATUS_SUCCESS (0); note the
        // parameter order is avv, eci, xid.
        Intent result = new Intent();
        result.putExtra(INTENT_TRANSFER_STATUS, status);
        result.putExtra(INTENT_TRANSFER_AVV, avv);
        result.putExtra(INTENT_TRANSFER_ECI, eci);
        result.putExtra(INTENT_TRANSFER_XID, xid);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Start answer timeout timer
     */
    private void startAnswerTimeoutTimer() {
        // Cancels any pending timer first so at most one timeout is scheduled.
        stopTimeoutTimer();

        mTimeoutTimer = new Timer();
        mTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; nulling the field makes a late onPageFinished
                // skip its handling.
                mTimeoutTimer = null;
                Utils.showErrorToast(Secure3DActivity.this, getString(R.string.operation_failed));
                finish();
            }
        }, TIMEOUT);
    }

    /**
     * Stop answer timeout timer after receiving an answer from the server
     */
    private void stopTimeoutTimer() {
        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Halts any load in progress so no further WebViewClient callbacks restart the timer.
        mWebView.stopLoading();

        if (mTimeoutTimer != null)
            stopTimeoutTimer();
    }
}
