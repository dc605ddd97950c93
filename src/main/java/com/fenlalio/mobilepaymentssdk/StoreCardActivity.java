/*
 * Collects card details in a form, checks them, and stores the card through the SDK's IPC
 * commands, returning a StoredCardModel or an error status to its caller. A pay-button click
 * validates the fields, then getBins sends an IPCTdsBin request whose reply gives merchant and BIN
 * data and whether 3-D Secure is needed. If so, Secure3DActivity is started for a result and its
 * AVV, ECI and XID reach storeCard; otherwise storeCard runs at once with an ECI chosen from the
 * card type. Each IPC error finishes with RESULT_OK carrying only its status in
 * MyPos.INTENT_EXTRA_STATUS.
 */
package com.fenlalio.mobilepaymentssdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class StoreCardActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Matched in onActivityResult to recognise the Secure3DActivity return.
     */
    private final static int REQUEST_CODE_SECURE_3D = 1;

    /**
     * When true the custom-name field is hidden, skipped by validation, and storeCard builds the
     * name from card type and last four digits.
     */
    private boolean mWithoutCustomName;
    /**
     * Set from the IPCTdsBin reply; storeCard reads it, so storeCard runs only after that reply
     * arrives.
     */
    private String mCardType;
    /**
     * Defaults to 1; forwarded both to Secure3DActivity and to the store request.
     */
    private float mVerificationAmount;
    private EditText mCardPanEdt;
    private EditText mCardExpDateEdt;
    private EditText mCardCvcEdt;
    private EditText mEmbossNameEdt;
    private EditText mCustomNameEdt;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_data);

        init();

        // init has already run, but without an initialized SDK the activity finishes at once with
        // status -6 in a RESULT_OK Intent.
        if (!MyPos.getInstance().isInitialized()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(MyPos.INTENT_EXTRA_STATUS, -6);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Set up view items and listeners
     */
    private void init(){
        // Get extras
        mWithoutCustomName = getIntent().getBooleanExtra(MyPos.INTENT_EXTRA_WITHOUT_CUSTOM_NAME, false);
        mVerificationAmount = getIntent().getFloatExtra(MyPos.INTENT_EXTRA_VERIFICATION_AMOUNT, 1);

        // Get views
        mCardPanEdt = findViewById(R.id.pan_edt);
        mCardExpDateEdt = findViewById(R.id.exp_date_edt);
        mCardCvcEdt = findViewById(R.id.cvc_edt);
        mEmbossNameEdt = findViewById(R.id.emboss_name_edt);
        mCustomNameEdt = findViewById(R.id.custom_name_edt);

        // Set colorful underline
        Utils.addFocusChangeListener(StoreCardActivity.this, findViewById(R.id.pan_title),
                mCardPanEdt, findViewById(R.id.pan_underline));
        Utils.addFocusChangeListener(StoreCardActivity.this, findViewById(R.id.exp_date_title),
                mCardExpDateEdt, findViewById(R.id.exp_date_underline));
        Utils.addFocusChangeListener(StoreCardActivity.this, findViewById(R.id.cvc_title),
                mCardCvcEdt, findViewById(R.id.cvc_underline));
        Utils.addFocusChangeListener(StoreCardActivity.this, findViewById(R.id.emboss_name_title),
                mEmbossNameEdt, findViewById(R.id.emboss_name_underline));

        // Set custom name color. If custom name is disabled hide it
        if (!mWithoutCustomName)
            Utils.addFocusChangeListener(StoreCardActivity.this, findViewById(R.id.custom_name_title),
                    mCustomNameEdt, findViewById(R.id.custom_name_underline));
        else
            findViewById(R.id.custom_name_layout).setVisibility(View.GONE);

        // Set listeners
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.pay_button).setOnClickListener(this);

        // Change texts
        ((TextView) findViewById(R.id.toolbar_title_text_view)).setText(getString(R.string.store_new_card));
        ((TextView) findViewById(R.id.button_title)).setText(getString(R.string.store_card));

        // Set custom logo
        int logoId = getIntent().getIntExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, 0);
        // Zero means no logo extra was passed; any other id hides the title text and shows that
        // image instead.
        if (logoId != 0) {
            findViewById(R.id.toolbar_title_text_view).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.custom_logo)).setImageResource(logoId);
        }
    }

    /**
     * Handle clicks
     * @param v View
     */
    @Override
    public void onClick(View v) {
        // Leaves through the default back handling without setting a result.
        if(v.getId() == R.id.back_button)
            super.onBackPressed();
        else if(v.getId() == R.id.pay_button) {
            if (validCardData())
                getBins();
        }
    }

    /**
     * Get information data of the card from its BIN
     */
    private void getBins() {
        // Stays visible across the whole request and any 3-D Secure round trip; hideProgress or
        // onActivityResult hides it.
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        IPCTdsBin ipcTdsBin = new IPCTdsBin();
        ipcTdsBin.setCurrency(MyPos.getInstance().getCurrency());
        ipcTdsBin.setCardPan(mCardPanEdt.getText().toString());

        ipcTdsBin.setOnCommandCompleteListener(new IPCTdsBin.OnCommandCompleteListener() {
            @Override
            public void onCommandComplete(String mid, String bin, String billing_descriptor, String walletId, String cardType, boolean is3DSecure) {
                // Stored before branching because both paths end in storeCard, which reads it.
                mCardType = cardType;
                if(is3DSecure) {
                    Intent intent = new Intent(StoreCardActivity.this, Secure3DActivity.class);
                    intent.putExtra(Secure3DActivity.INTENT_TRANSFER_CARD_PAN, mCardPanEdt.getText().toString());
                    intent.putExtra(Secure3DActivity.INTENT_TRANSFER_EXP_DATE, mCardExpDateEdt.getText().toString());
                    intent.putExtra(Secure3DActivity.INTENT_TRANSFER_AMOUNT, mVerificationAmount);
                    intent.putExtra(Secure3DActivity.INTENT_TRANSFER_CURRENCY, MyPos.getInstance().getCurrency());
                    intent.putExtra(Secure3DActivity.INTENT_TRANSFER_BIN, bin);
                    intent.putExtra(Secure3DActivity.INTENT_TRANSFER_MID, mid);
                    intent.putExtra(Secure3DActivity.INTENT_TRANSFER_BILLING_DESCRIPTOR, billing_descriptor);
                    intent.putExtra(Secure3DActivity.INTENT_TRANSFER_WALLET_ID, walletId);

                    startActivityForResult(intent, REQUEST_CODE_SECURE_3D);
                } else {
                    // Card type "1" or "2" gives ECI "00" and any other type gives "07", e.g. "2"
                    // gives "00" and "3" gives "07"; AVV and XID are sent empty.
                    String eci = (mCardType.equalsIgnoreCase("2") || mCardType.equalsIgnoreCase("1")) ? "00" : "07";
                    storeCard("", eci, "");
                }
            }

            @Override
            public void onError(int status) {
                // hideProgress posts to the UI thread, so it works whichever thread delivers this
                // callback.
                hideProgress();
                Intent resultIntent = new Intent();
                resultIntent.putExtra(MyPos.INTENT_EXTRA_STATUS, status);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
        ipcTdsBin.sendRequest();
    }

    /**
     * Validate card details
     * @return boolean is valid or not
     */
    private boolean validCardData() {
        // Checks lengths only, in order, and stops at the first failure with its toast: PAN at
        // least 14 characters, expiry exactly 4, CVC exactly 3, emboss name non-empty, and custom
        // name non-empty unless hidden.
        if(mCardPanEdt.getText().toString().length() < 14){
            Utils.showErrorToast(StoreCardActivity.this, getString(R.string.invalid_card_pan));
            return false;
        }
        if(mCardExpDateEdt.getText().toString().length() != 4){
            Utils.showErrorToast(StoreCardActivity.this, getString(R.string.invalid_card_exp_date));
            return false;
        }
        if(mCardCvcEdt.getText().toString().length() != 3){
            Utils.showErrorToast(StoreCardActivity.this, getString(R.string.invalid_card_cvc));
            return false;
        }
        if(mEmbossNameEdt.getText().toString().length() == 0){
            Utils.showErrorToast(StoreCardActivity.this, getString(R.string.invalid_card_emboss_name));
            return false;
        }
        if(!mWithoutCustomName && mCustomNameEdt.getText().toString().length() == 0){
            Utils.showErrorToast(StoreCardActivity.this, getString(R.string.invalid_card_custom_name));
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Secure3DActivity sets RESULT_OK only with status 0; errors, timeout and back all arrive
        // as non-OK, so the form stays open for another try.
        if(requestCode == REQUEST_CODE_SECURE_3D && resultCode == RESULT_OK) {
            String avv = data.getStringExtra(Secure3DActivity.INTENT_TRANSFER_AVV);
            String eci = data.getStringExtra(Secure3DActivity.INTENT_TRANSFER_ECI);
            String xid = data.getStringExtra(Secure3DActivity.INTENT_TRANSFER_XID);

            storeCard(avv, eci, xid);

        } else if(requestCode == REQUEST_CODE_SECURE_3D) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }

    private void storeCard(String avv, String eci, String xid) {
        final String cardExpDate = mCardExpDateEdt.getText().toString();

        String customCardName = mCustomNameEdt.getText().toString();
        // For a PAN of "1234567890123456" the name becomes the type name plus " *3456"; if this
        // throws, the custom-name field's text is kept.
        if(mWithoutCustomName) {
            String cardPan = mCardPanEdt.getText().toString();
            try {
                customCardName = Utils.getCardTypeName(mCardType) + " *" +
                        mCardPanEdt.getText().toString().substring(cardPan.length() - 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String finalCustomCardName = customCardName;
        IPCStoreCard ipcStoreCard = new IPCStoreCard();
        ipcStoreCard.setCardType(mCardType);
        ipcStoreCard.setPan(mCardPanEdt.getText().toString());
        ipcStoreCard.setCardHolderName(mEmbossNameEdt.getText().toString());
        ipcStoreCard.setCustomName(finalCustomCardName);
        // Reorders form input from month-year to year-month, e.g. "0927" becomes "2709".
        ipcStoreCard.setExpDate(cardExpDate.substring(2, 4) + cardExpDate.substring(0, 2));
        ipcStoreCard.setCVC(mCardCvcEdt.getText().toString());
        ipcStoreCard.setECI(eci);
        ipcStoreCard.setAVV(avv);
        ipcStoreCard.setXID(xid);
        ipcStoreCard.setAmount(Utils.formatAmount(mVerificationAmount));
        ipcStoreCard.setCurrency(MyPos.getInstance().getCurrency());

        ipcStoreCard.setOnCommandCompleteListener(new IPCStoreCard.OnCommandCompleteListener() {
            @Override
            public void onCommandComplete(String card_token) {
                hideProgress();
                String panLast4Digits = "";
                String cardNumber = mCardPanEdt.getText().toString();
                // Validation already demands at least 14 digits; this check only keeps substring
                // from throwing on shorter text.
                if (cardNumber.length() > 4) {
                    panLast4Digits = cardNumber.substring(cardNumber.length() - 4);
                }

                StoredCardModel cardModel = new StoredCardModel();
                    cardModel.setCardToken(card_token);
                    cardModel.setCardPanLastDigits(panLast4Digits);
                    cardModel.setCardCustomName(finalCustomCardName);
                    // The model keeps the form's month-year order, unlike the year-month value
                    // sent in the request.
                    cardModel.setCardExpDate(cardExpDate);
                    cardModel.setCardType(Utils.getCardTypeName(mCardType));

                Intent resultIntent = new Intent();
                    resultIntent.putExtra(MyPos.INTENT_EXTRA_STORED_CARD, cardModel);
                    // Status 0 marks success to the caller.
                    resultIntent.putExtra(MyPos.INTENT_EXTRA_STATUS, 0);
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public void onError(int status) {
                hideProgress();
                Intent resultIntent = new Intent();
                resultIntent.putExtra(MyPos.INTENT_EXTRA_STATUS, status);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
        ipcStoreCard.sendRequest();
    }

    /**
     * Hides the progress bar on the UI thread
     */
    private void hideProgress()
    {
        // Posts the change to the UI thread, since the IPC callbacks that call this may run
        // elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }
}
