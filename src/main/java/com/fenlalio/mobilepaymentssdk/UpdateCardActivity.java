/*
 * Activity that replaces the card behind a stored card token with newly entered card details. A
 * tap on the pay button validates the form, then getBins looks up BIN data for the PAN. If 3-D
 * Secure is required it runs Secure3DActivity and onActivityResult forwards its avv, eci and xid
 * to updateCard; otherwise updateCard runs directly with a locally chosen ECI. mCardType is set in
 * the BIN callback before updateCard reads it. Results go back to the caller as RESULT_OK with a
 * status extra: 0 with the new card on success, -6 when the SDK is not initialized, or the status
 * from a failed request.
 */
package com.fenlalio.mobilepaymentssdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UpdateCardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for Secure3DActivity; onActivityResult checks it before reading the 3-D Secure
     * extras.
     */
    private static final int REQUEST_CODE_SECURE_3D = 1;

    private EditText mCardPanEdt;
    private EditText mCardExpDateEdt;
    private EditText mCardCvcEdt;
    private EditText mEmbossNameEdt;
    private EditText mCustomNameEdt;

    private String mCardTokenToUpdate;
    /**
     * Set by the BIN lookup callback; updateCard uses it for the command, the derived custom name
     * and the returned model, so it must run after that callback.
     */
    private String mCardType;

    /**
     * When true, the custom name field is hidden, skipped in validation, and a name is built from
     * the card type and last four digits instead.
     */
    private boolean mWithoutCustomName;

    /**
     * Falls back to 1.0f when the caller passes no amount; sent both to 3-D Secure and, formatted,
     * in the update command.
     */
    private float mVerificationAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_data);

        init();
        // init has already run, so the layout is set up even when the activity closes at once here
        // with status -6.
        if (!MyPos.getInstance().isInitialized()) {
            Intent intent = new Intent();
            intent.putExtra(MyPos.INTENT_EXTRA_STATUS, -6);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void init() {
        mWithoutCustomName = getIntent().getBooleanExtra(MyPos.INTENT_EXTRA_WITHOUT_CUSTOM_NAME, false);
        mVerificationAmount = getIntent().getFloatExtra(MyPos.INTENT_EXTRA_VERIFICATION_AMOUNT, 1.0f);
        mCardTokenToUpdate = getIntent().getStringExtra(MyPos.INTENT_EXTRA_CARD_TOKEN);

        mCardPanEdt = findViewById(R.id.pan_edt);
        mCardExpDateEdt = findViewById(R.id.exp_date_edt);
        mCardCvcEdt = findViewById(R.id.cvc_edt);
        mEmbossNameEdt = findViewById(R.id.emboss_name_edt);
        mCustomNameEdt = findViewById(R.id.custom_name_edt);

        Utils.addFocusChangeListener(this, findViewById(R.id.pan_title), mCardPanEdt, findViewById(R.id.pan_underline));
        Utils.addFocusChangeListener(this, findViewById(R.id.exp_date_title), mCardExpDateEdt, findViewById(R.id.exp_date_underline));
        Utils.addFocusChangeListener(this, findViewById(R.id.cvc_title), mCardCvcEdt, findViewById(R.id.cvc_underline));
        Utils.addFocusChangeListener(this, findViewById(R.id.emboss_name_title), mEmbossNameEdt, findViewById(R.id.emboss_name_underline));
        // The custom name field gets a focus listener only when it is shown; otherwise its whole
        // layout is removed with GONE.
        if (!mWithoutCustomName) {
            Utils.addFocusChangeListener(this, findViewById(R.id.custom_name_title), mCustomNameEdt, findViewById(R.id.custom_name_underline));
        } else {
            findViewById(R.id.custom_name_layout).setVisibility(View.GONE);
        }

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.pay_button).setOnClickListener(this);

        ((TextView) findViewById(R.id.toolbar_title_text_view)).setText(getString(R.string.update_stored_card));
        ((TextView) findViewById(R.id.button_title)).setText(getString(R.string.update_card));

        // 0 is the default when the extra is absent; the toolbar title text then stays visible.
        int customLogoResourceId = getIntent().getIntExtra(MyPos.INTENT_EXTRA_CUSTOM_LOGO_RESOURCE, 0);

        if (customLogoResourceId != 0) {
            findViewById(R.id.toolbar_title_text_view).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.custom_logo)).setImageResource(customLogoResourceId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            super.onBackPressed();
        } else if (v.getId() == R.id.pay_button) {
            // Nothing is sent unless every field passes validation; a failure shows a toast and
            // leaves the form as is.
            if (validCardData()) {
                getBins();
            }
        }
    }

    private void getBins() {
        // The progress bar stays visible until hideProgress runs on completion or error, or until
        // a failed 3-D Secure result hides it.
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        IPCTdsBin request = new IPCTdsBin();
        request.setCurrency(MyPos.getInstance().getCurrency());
        request.setCardPan(mCardPanEdt.getText().toString());

        request.setOnCommandCompleteListener(new IPCTdsBin.OnCommandCompleteListener() {
            @Override
            public void onCommandComplete(String mid, String bin, String billingDescriptor, String walletId, String cardType, boolean requires3DSecure) {
                UpdateCardActivity.this.mCardType = cardType;
                // The 3-D Secure path continues in onActivityResult.
                if (requires3DSecure) {
                    Intent intent = new Intent(UpdateCardActivity.this, Secure3DActivity.class);
                    intent.putExtra("card_pan", mCardPanEdt.getText().toString());
                    intent.putExtra("exp_date", mCardExpDateEdt.getText().toString());
                    intent.putExtra("amount", UpdateCardActivity.this.mVerificationAmount);
                    intent.putExtra("currency", MyPos.getInstance().getCurrency());
                    intent.putExtra("bin", bin);
                    intent.putExtra("mid", mid);
                    intent.putExtra("billing_descriptor", billingDescriptor);
                    intent.putExtra("wallet_id", walletId);
                    startActivityForResult(intent, REQUEST_CODE_SECURE_3D);
                } else {
                    // Without 3-D Secure, card types "1" and "2" get ECI "00" and all others "07";
                    // avv and xid are sent empty.
                    String eci = "";
                    if (mCardType.equalsIgnoreCase("2") || mCardType.equalsIgnoreCase("1")) {
                        eci = "00";
                    } else {
                        eci = "07";
                    }

                    updateCard("", eci, "");
                }
            }

            @Override
            public void onError(final int status) {
                hideProgress();

                Intent intent = new Intent();
                intent.putExtra(MyPos.INTENT_EXTRA_STATUS, status);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        request.sendRequest();
    }

    private boolean validCardData() {
        // Checks run in order and stop at the first failure: PAN at least 14 characters, expiry
        // exactly 4, CVC exactly 3, emboss name non-empty, and custom name non-empty unless
        // hidden. For example, a 4-digit CVC fails at the third check.
        if (mCardPanEdt.getText().toString().length() < 14) {
            Utils.showErrorToast(this, getString(R.string.invalid_card_pan));
            return false;
        } else if (mCardExpDateEdt.getText().toString().length() != 4) {
            Utils.showErrorToast(this, getString(R.string.invalid_card_exp_date));
            return false;
        } else if (mCardCvcEdt.getText().toString().length() != 3) {
            Utils.showErrorToast(this, getString(R.string.invalid_card_cvc));
            return false;
        } else if (mEmbossNameEdt.getText().toString().length() == 0) {
            Utils.showErrorToast(this, getString(R.string.invalid_card_emboss_name));
            return false;
        } else if (!mWithoutCustomName && mCustomNameEdt.getText().toString().length() == 0) {
            Utils.showErrorToast(this, getString(R.string.invalid_card_custom_name));
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the 3-D Secure extras feed updateCard. Any other result only hides the
        // progress bar, leaving the form open for another try.
        if (requestCode == REQUEST_CODE_SECURE_3D && resultCode == RESULT_OK) {
            updateCard(data.getStringExtra("avv"),
                    data.getStringExtra("eci"),
                    data.getStringExtra("xid"));
        } else if (requestCode == REQUEST_CODE_SECURE_3D) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }

    private void updateCard(String avv, String eci, String xid) {

        String customName = mCustomNameEdt.getText().toString();
        // Builds the card type name plus the last four digits; for a PAN ending 1234 this gives
        // "<type name> *1234". If building it throws, the text of the hidden field is used
        // instead.
        if (mWithoutCustomName) {
            try {
                String value = mCardPanEdt.getText().toString();

                customName = Utils.getCardTypeName(mCardType) + " *" + mCardPanEdt.getText().toString().substring(value.length() - 4);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        String cardExpDate = mCardExpDateEdt.getText().toString();

        IPCStoredCardUpdate command = new IPCStoredCardUpdate();

        command.setCardType(mCardType);
        command.setCurrency(MyPos.getInstance().getCurrency());
        command.setAmount(Utils.formatAmount(mVerificationAmount));
        command.setCardToken(mCardTokenToUpdate);
        command.setCardPan(mCardPanEdt.getText().toString());
        command.setCardHolderName(mEmbossNameEdt.getText().toString());
        command.setCustomName(customName);
        // Swaps the two character pairs of the 4-character entry, e.g. "0527" becomes "2705". This
        // relies on validation having enforced length 4.
        command.setExpDate(cardExpDate.substring(2, 4) + cardExpDate.substring(0, 2));
        command.setCVC(mCardCvcEdt.getText().toString());
        command.setECI(eci);
        command.setAVV(avv);
        command.setXID(xid);
        command.setCardVerification("2");

        // Captured by the anonymous listener, which needs an effectively final variable.
        final String finalCustomName = customName;
        command.setOnCommandCompleteListener(new IPCStoredCardUpdate.OnCommandCompleteListener() {
            @Override
            public void onCommandComplete(String token) {
                hideProgress();
                String cardLastDigits = "";
                String cardPan = mCardPanEdt.getText().toString();
                // A PAN of 4 characters or fewer yields empty last digits.
                if (cardPan.length() > 4) {
                    cardLastDigits = cardPan.substring(cardPan.length() - 4);
                }

                StoredCardModel storedCardModel = new StoredCardModel();
                storedCardModel.setCardToken(token);
                storedCardModel.setCardPanLastDigits(cardLastDigits);
                storedCardModel.setCardCustomName(finalCustomName);
                // The returned model keeps the expiry in the order it was entered, not the swapped
                // form sent in the command.
                storedCardModel.setCardExpDate(cardExpDate);
                storedCardModel.setCardType(Utils.getCardTypeName(mCardType));

                Intent intent = new Intent();
                intent.putExtra(MyPos.INTENT_EXTRA_STORED_CARD, storedCardModel);
                // Both the new token and the replaced token are returned, so the caller can swap
                // its stored entry.
                intent.putExtra(MyPos.INTENT_EXTRA_OLD_CARD_TOKEN, mCardTokenToUpdate);
                intent.putExtra(MyPos.INTENT_EXTRA_STATUS, 0);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(final int status) {
                hideProgress();

                Intent intent = new Intent();
                intent.putExtra(MyPos.INTENT_EXTRA_STATUS, status);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        command.sendRequest();
    }

    /**
     * runOnUiThread makes the view change on the UI thread whichever thread the request callback
     * runs on.
     */
    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }
}
