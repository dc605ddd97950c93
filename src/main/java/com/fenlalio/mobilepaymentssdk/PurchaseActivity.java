/*
 * Runs a card purchase for the order and cart items passed in its launch intent, and needs MyPos
 * already initialised. With a card token in the intent, it hides the form and purchases with the
 * token straight away. Otherwise the user fills the form, and a pay tap validates it and sends a
 * BIN request. The BIN listener stores the card type and either starts Secure3DActivity, whose
 * result returns through onActivityResult, or purchases directly. Each outcome that finishes the
 * activity sets RESULT_OK with a status extra: 0 plus a transaction reference on success, the
 * error code on failure, or -6 when intent data is missing or MyPos is not initialised.
 */
package com.fenlalio.mobilepaymentssdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener {

    private String mOrderId;
    private ArrayList<CartItem> mCartItems;
    /**
     * Optional; when present the purchase is made with it and the card fields are never read.
     */
    private String mCardToken;
    private String mAccountSettlement;

    private EditText mCardPanEdt;
    private EditText mCardExpDateEdt;
    private EditText mCardCvcEdt;
    private EditText mEmbossNameEdt;
    /**
     * Set by the BIN callback and read by purchaseWithCard, so a purchase with card data always
     * follows a BIN response.
     */
    private String mCardType;

    private static final int REQUEST_CODE_SECURE_3D = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_data);

        getDataFromIntent();
        // Checked before init(), so on this early exit the views are never bound, and the caller
        // sees status -6 under RESULT_OK.
        if (mCartItems == null || mOrderId == null || !MyPos.getInstance().isInitialized()) {
            Intent intent = new Intent();
            intent.putExtra(MyPos.INTENT_EXTRA_STATUS, -6);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        init();

        // Token path: the form and pay button are hidden and the progress bar is shown while the
        // token purchase runs. init() has already bound the views that hideProgressBar later uses.
        if (mCardToken != null) {
            findViewById(R.id.pay_button).setVisibility(View.GONE);
            findViewById(R.id.activity_body).setVisibility(View.GONE);
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            purchaseWithCardToken();
        }
    }

    private void getDataFromIntent() {
        mCartItems = getIntent().getParcelableArrayListExtra(MyPos.INTENT_EXTRA_CART_ITEMS);
        mOrderId = getIntent().getStringExtra(MyPos.INTENT_EXTRA_ORDER_ID);
        mCardToken = getIntent().getStringExtra(MyPos.INTENT_EXTRA_CARD_TOKEN);
        mAccountSettlement = getIntent().getStringExtra(MyPos.INTENT_EXTRA_ACCOUNT_SETTLEMENT);
    }

    private void init() {
        mCardPanEdt = findViewById(R.id.pan_edt);
        mCardExpDateEdt = findViewById(R.id.exp_date_edt);
        mCardCvcEdt = findViewById(R.id.cvc_edt);
        mEmbossNameEdt = findViewById(R.id.emboss_name_edt);

        Utils.addFocusChangeListener(this, findViewById(R.id.pan_title), mCardPanEdt,
                findViewById(R.id.pan_underline));
        Utils.addFocusChangeListener(this, findViewById(R.id.exp_date_title), mCardExpDateEdt,
                findViewById(R.id.exp_date_underline));
        Utils.addFocusChangeListener(this, findViewById(R.id.cvc_title), mCardCvcEdt,
                findViewById(R.id.cvc_underline));
        Utils.addFocusChangeListener(this, findViewById(R.id.emboss_name_title), mEmbossNameEdt,
                findViewById(R.id.emboss_name_underline));

        mEmbossNameEdt.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The custom name row is hidden, since purchase requests here never set a custom name.
        findViewById(R.id.custom_name_layout).setVisibility(View.GONE);

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.pay_button).setOnClickListener(this);

        // A logo resource id of 0 means none was passed, and the toolbar title stays; any other id
        // replaces the title with that image.
        int logoResourceId = getIntent().getIntExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, 0);
        if (logoResourceId != 0) {
            findViewById(R.id.toolbar_title_text_view).setVisibility(View.GONE);
            ImageView imageView = findViewById(R.id.custom_logo);
            imageView.setImageResource(logoResourceId);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            super.onBackPressed();
        } else if (view.getId() == R.id.pay_button) {
            if (validCardData()) {
                getBins();
            }
        }
    }

    /**
     * Shows the progress bar before the request; each callback path then either starts 3-D Secure,
     * purchases, or hides the bar and finishes.
     */
    private void getBins() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        IPCTdsBin ipcTdsBin = new IPCTdsBin();
        ipcTdsBin.setCurrency(MyPos.getInstance().getCurrency());
        ipcTdsBin.setCardPan(mCardPanEdt.getText().toString());
        ipcTdsBin.setOnCommandCompleteListener(new IPCTdsBin.OnCommandCompleteListener() {
            @Override
            public void onCommandComplete(String mid, String bin, String billingDescriptor,
                                          String walletId, String cardType, boolean requires3DSecure) {
                mCardType = cardType;
                if (requires3DSecure) {
                    // The 3-D Secure amount is the float sum of the cart item amounts; for
                    // example, items of 1.50 and 3.00 give 4.50.
                    float totalAmount = 0;
                    for (int i = 0; i < mCartItems.size(); i++) {
                        totalAmount += mCartItems.get(i).getAmount();
                    }

                    Intent intent = new Intent(PurchaseActivity.this, Secure3DActivity.class);
                    intent.putExtra("card_pan", mCardPanEdt.getText().toString());
                    // exp_date is passed as typed, in the "MMYY" form such as "0827".
                    intent.putExtra("exp_date", mCardExpDateEdt.getText().toString());
                    intent.putExtra("amount", totalAmount);
                    intent.putExtra("currency", MyPos.getInstance().getCurrency());
                    intent.putExtra("bin", bin);
                    intent.putExtra("mid", mid);
                    intent.putExtra("billing_descriptor", billingDescriptor);
                    intent.putExtra("wallet_id", walletId);
                    startActivityForResult(intent, REQUEST_CODE_SECURE_3D);
                } else {
                    // Without 3-D Secure the purchase uses empty avv and xid; eci is "00" for card
                    // types "1" and "2", and "07" for any other type.
                    String eci = "07";

                    if (mCardType.equalsIgnoreCase("2") || mCardType.equalsIgnoreCase("1")) {
                        eci = "00";
                    }

                    purchaseWithCard("", eci, "");
                }
            }

            @Override
            public void onError(int errorCode) {
                hideProgressBar();
                Intent intent = new Intent();
                intent.putExtra(MyPos.INTENT_EXTRA_STATUS, errorCode);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        ipcTdsBin.sendRequest();
    }

    /**
     * Token purchase: sends currency, order id, token, account settlement and cart items, with no
     * card fields.
     */
    private void purchaseWithCardToken() {
        IPCPurchase ipcPurchase = new IPCPurchase();
        ipcPurchase.setCurrency(MyPos.getInstance().getCurrency());
        ipcPurchase.setOrderId(mOrderId);
        ipcPurchase.setCardToken(mCardToken);
        ipcPurchase.setAccountSettlement(mAccountSettlement);
        ipcPurchase.addCartItems(mCartItems);
        ipcPurchase.setOnCommandCompleteListener(new IPCPurchase.OnCommandCompleteListener() {
            @Override
            public void onCommandCompleted(String transactionRef) {
                hideProgressBar();
                Intent intent = new Intent();
                intent.putExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE, transactionRef);
                intent.putExtra(MyPos.INTENT_EXTRA_STATUS, 0);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(int errorCode) {
                hideProgressBar();
                Intent intent = new Intent();
                intent.putExtra(MyPos.INTENT_EXTRA_STATUS, errorCode);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        ipcPurchase.sendRequest();
    }

    /**
     * Checks in order and stops at the first failure with a toast: PAN at least 14 characters,
     * expiry exactly 4 (the "MMYY" form that purchaseWithCard splits), CVC exactly 3 and a
     * non-empty name.
     */
    private boolean validCardData() {
        if (mCardPanEdt.getText().toString().length() < 14) {
            Utils.showErrorToast(this, getString(R.string.invalid_card_pan));
            return false;
        }

        if (mCardExpDateEdt.getText().toString().length() != 4) {
            Utils.showErrorToast(this, getString(R.string.invalid_card_exp_date));
            return false;
        }

        if (mCardCvcEdt.getText().toString().length() != 3) {
            Utils.showErrorToast(this, getString(R.string.invalid_card_cvc));
            return false;
        }

        if (mEmbossNameEdt.getText().toString().length() == 0) {
            Utils.showErrorToast(this, getString(R.string.invalid_card_emboss_name));
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SECURE_3D && resultCode == RESULT_OK) {
            purchaseWithCard(data.getStringExtra("avv"),
                    data.getStringExtra("eci"),
                    data.getStringExtra("xid"));
        } else if (requestCode == REQUEST_CODE_SECURE_3D) {
            hideProgressBar();
        }
    }

    /**
     * Card purchase used by both the direct and the 3-D Secure paths. The PAN is sent as typed,
     * and the expiry is reordered year first, so "0827" becomes "2708".
     */
    private void purchaseWithCard(String avv, String eci, String xid) {
        IPCPurchase ipcPurchase = new IPCPurchase();
        ipcPurchase.setCurrency(MyPos.getInstance().getCurrency());
        ipcPurchase.setOrderId(mOrderId);
        ipcPurchase.setAccountSettlement(mAccountSettlement);
        ipcPurchase.setCardType(mCardType);
        ipcPurchase.setPan(mCardPanEdt.getText().toString());
        ipcPurchase.setCardHolderName(mEmbossNameEdt.getText().toString());
        ipcPurchase.setExpDate(mCardExpDateEdt.getText().toString().substring(2,4) +
                mCardExpDateEdt.getText().toString().substring(0, 2));
        ipcPurchase.setCVC(mCardCvcEdt.getText().toString());
        ipcPurchase.setECI(eci);
        ipcPurchase.setAVV(avv);
        ipcPurchase.setXID(xid);
        ipcPurchase.addCartItems(mCartItems);
        ipcPurchase.setOnCommandCompleteListener(new IPCPurchase.OnCommandCompleteListener() {
            @Override
            public void onCommandCompleted(String transactionRef) {
                hideProgressBar();
                Intent intent = new Intent();
                intent.putExtra(MyPos.INTENT_EXTRA_TRANSACTION_REFERENCE, transactionRef);
                intent.putExtra(MyPos.INTENT_EXTRA_STATUS, 0);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(int errorCode) {
                hideProgressBar();
                Intent intent = new Intent();
                intent.putExtra(MyPos.INTENT_EXTRA_STATUS, errorCode);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        ipcPurchase.sendRequest();
    }

    /**
     * Posts the hide to the UI thread, so listener callbacks can call it from whatever thread they
     * run on.
     */
    private void hideProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }

}
