/*
 * Wires a card-entry form to a card-storing flow. A click on the given button validates the four
 * fields, initialises the MyPos singleton from the Configs and sends a BIN request for the typed
 * PAN. The BIN listener records the card type and fills a PaymentCardHolder. It then either hands
 * a 3-D Secure activity intent to the host through OnPaymentCardAdd, or stores the card at once.
 * The host must start that intent and pass its result back through onActivityResult, which also
 * ends in storeCard; a successful store puts the returned token on the card and reports it with
 * onConfirmed.
 */
package com.fenlalio.mobilepaymentssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;
import com.fenlalio.mobilepaymentssdk.interfaces.Configs;
import com.fenlalio.mobilepaymentssdk.interfaces.OnPaymentCardAdd;

public class PaymentSdkHelper {

    /**
     * Card type from the BIN response, written by the BIN listener before storeCard reads it, so
     * storeCard depends on a BIN response having arrived first.
     */
    private String _cardType;
    private Context _context;

    private EditText _cardCodeEdit;
    private EditText _cardExpDateEdit;
    private EditText _cardCvvCodeEdit;
    private EditText _cardHolderNameEdit;

    private OnPaymentCardAdd _onPaymentCardAdd;
    private Configs _configs;
    /**
     * Filled in stages: title, type, last digits and expiry by the BIN listener, then the token by
     * StoreCardListener, and only then passed whole to onConfirmed.
     */
    private PaymentCardHolder _card;
    /**
     * Amount used for card verification, both in the 3-D Secure intent and in the store request;
     * the constructor fixes it at 0.1.
     */
    private float _verificationAmount;

    /**
     * Request code the host's activity result must carry for onActivityResult to act on it.
     */
    private static final int REQUEST_CODE_SECURE_3D = 1;

    public PaymentSdkHelper(Context context, EditText cardCodeEdit, EditText cardExpDateEdit, EditText cardCvvCodeEdit,
                            EditText cardHolderNameEdit, Button addPaymentCardButton, OnPaymentCardAdd onPaymentCardAdd,
                            Configs configs) {
        _context = context;
        _onPaymentCardAdd = onPaymentCardAdd;
        _configs = configs;
        _verificationAmount = 0.1f;

        _cardCodeEdit = cardCodeEdit;
        _cardExpDateEdit = cardExpDateEdit;
        _cardCvvCodeEdit = cardCvvCodeEdit;
        _cardHolderNameEdit = cardHolderNameEdit;

        _card = new PaymentCardHolder();

        // A failed validation does nothing beyond its toast, and onStarted fires only after all
        // fields pass. MyPos is re-initialised on every click, and onError(1) is reported when it
        // does not end up initialised.
        addPaymentCardButton.setOnClickListener((View view) -> {
            if (validateCardData()) {
                _onPaymentCardAdd.onStarted();

                MyPos.getInstance().init(_configs.getSID(), _configs.getWalletNumber(), _configs.getCurrency(),
                        _configs.getClientPrivateKey(), _configs.getServerPublicKey(), _configs.isSandbox());

                if (MyPos.getInstance().isInitialized()) {
                    getBins();
                } else {
                    _onPaymentCardAdd.onError(1);
                }
            }
        });
    }

    /**
     * Sends the PAN as typed, dashes included. The expiry is split on the "MM/YY" layout that
     * validation enforces, so "08/27" gives the listener month "08" and year "27".
     */
    private void getBins() {
        IPCTdsBin ipcTdsBin = new IPCTdsBin();
        ipcTdsBin.setCurrency(MyPos.getInstance().getCurrency());
        ipcTdsBin.setCardPan(_cardCodeEdit.getText().toString());
        ipcTdsBin.setOnCommandCompleteListener(
                new CustomOnCommandCompleteListener(_cardHolderNameEdit.getText().toString(),
                        _cardCodeEdit.getText().toString(),
                        _cardExpDateEdit.getText().toString().substring(0, 2),
                        _cardExpDateEdit.getText().toString().substring(3, 5))
        );
        ipcTdsBin.sendRequest();
    }

    /**
     * Checks stop at the first failure and show one toast. The PAN must be at least 19 characters,
     * which fits the dashed form "4111-1111-1111-1111". Expiry must be exactly 5 characters with a
     * two-digit month not above 12, and the CVV exactly 3.
     */
    private boolean validateCardData() {
        if (_cardCodeEdit.getText().length() < 19) {
            Utils.showErrorToast(_context, _context.getString(taksi.mypossdk.R.string.error_invalid_card_code));
            return false;
        } else if (_cardExpDateEdit.getText().length() != 5 ||
                !_cardExpDateEdit.getText().toString().substring(0, 2).matches("\\d\\d") ||
                Integer.parseInt(_cardExpDateEdit.getText().toString().substring(0, 2)) > 12) {
            Utils.showErrorToast(_context, _context.getString(taksi.mypossdk.R.string.error_invalid_card_expiration_date));
            return false;
        } else if (_cardCvvCodeEdit.getText().length() != 3) {
            Utils.showErrorToast(_context, _context.getString(taksi.mypossdk.R.string.error_invalid_card_cvc));
            return false;
        } else if (_cardHolderNameEdit.getText().length() == 0) {
            Utils.showErrorToast(_context, _context.getString(taksi.mypossdk.R.string.error_invalid_card_holder_name));
            return false;
        }

        return true;
    }

    /**
     * The host must call this with its activity results. Only REQUEST_CODE_SECURE_3D is handled:
     * RESULT_OK passes the avv, eci and xid extras to storeCard, any other result code reports
     * onError(1), and other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SECURE_3D && resultCode == Activity.RESULT_OK) {
            storeCard(data.getStringExtra("avv"),
                    data.getStringExtra("eci"),
                    data.getStringExtra("xid"));
        } else if (requestCode == REQUEST_CODE_SECURE_3D) {
            _onPaymentCardAdd.onError(1);
        }
    }

    /**
     * Builds the store request from the form fields and _cardType. The custom name is the card
     * type name plus the last four PAN characters, such as "<type name> *1111"; if building it
     * throws, the name stays empty and the request is still sent.
     */
    private void storeCard(String avv, String eci, String xid) {
        String customName = "";
        try {
            String pan = _cardCodeEdit.getText().toString();
            customName = Utils.getCardTypeName(_cardType) + " *" + pan.substring(pan.length() - 4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        IPCStoreCard request = new IPCStoreCard();
        request.setCardType(_cardType);
        // The store request gets the PAN with dashes removed, so "4111-1111-1111-1111" becomes
        // "4111111111111111".
        request.setPan(_cardCodeEdit.getText().toString().replaceAll("-", ""));
        request.setCardHolderName(_cardHolderNameEdit.getText().toString());
        request.setCustomName(customName);
        // Reorders "MM/YY" into year then month: "08/27" becomes "2708".
        request.setExpDate(_cardExpDateEdit.getText().toString().substring(3,5) +
                _cardExpDateEdit.getText().toString().substring(0, 2));
        request.setCVC(_cardCvvCodeEdit.getText().toString());
        request.setECI(eci);
        request.setAVV(avv);
        request.setXID(xid);
        request.setAmount(Utils.formatAmount(_verificationAmount));
        request.setCurrency(MyPos.getInstance().getCurrency());
        request.setOnCommandCompleteListener(new StoreCardListener());
        request.sendRequest();
    }

    /**
     * Empties the four fields only; _card and _cardType keep their values.
     */
    public void clearText() {
        _cardCodeEdit.setText("");
        _cardExpDateEdit.setText("");
        _cardCvvCodeEdit.setText("");
        _cardHolderNameEdit.setText("");
    }

    /**
     * Holds the form values captured when the BIN request was sent, and the card holder is filled
     * from those values rather than from the fields at response time.
     */
    private class CustomOnCommandCompleteListener implements IPCTdsBin.OnCommandCompleteListener {

        private String _title;
        private String _digits;
        private String _month;
        private String _year;

        public CustomOnCommandCompleteListener(String title,
                                               String digits,
                                               String month,
                                               String year) {
            _title = title;
            _digits = digits;
            _month = month;
            _year = year;
        }

        @Override
        public void onCommandComplete(String mid, String bin, String billingDescriptor,
                                      String walletId, String cardType, boolean requires3DSecure) {
            _cardType = cardType;

            _card.setTitle(_title);
            // The holder's type is the first PAN character and its last digits are the final four,
            // so "4111-1111-1111-1111" gives "4" and "1111".
            _card.setType(_digits.substring(0, 1));
            _card.setLastDigits(_digits.substring(_digits.length() - 4));
            _card.setExpireMonth(Integer.parseInt(_month));
            _card.setExpireYear(Integer.parseInt(_year));

            if (requires3DSecure) {
                Intent intent = new Intent(_context, Secure3DActivity.class);
                intent.putExtra("card_pan", _digits);
                // Here exp_date is month then year, "0827" for "08/27", unlike the year-first form
                // sent in the store request.
                intent.putExtra("exp_date", _month + _year);
                intent.putExtra("amount", _verificationAmount);
                intent.putExtra("currency", MyPos.getInstance().getCurrency());
                intent.putExtra("bin", bin);
                intent.putExtra("mid", mid);
                intent.putExtra("billing_descriptor", billingDescriptor);
                intent.putExtra("wallet_id",  walletId);
                _onPaymentCardAdd.onStartActivityForResult(intent, REQUEST_CODE_SECURE_3D);
            } else {
                // Without 3-D Secure the card is stored with empty avv and xid; eci is "00" for
                // card types "1" and "2", and "07" for any other type.
                String eci = "07";

                if (_cardType.equalsIgnoreCase("2") || _cardType.equalsIgnoreCase("1")) {
                    eci = "00";
                }

                storeCard("", eci, "");
            }
        }

        @Override
        public void onError(int errorCode) {
            _onPaymentCardAdd.onError(errorCode);
        }
    }

    private class StoreCardListener implements IPCStoreCard.OnCommandCompleteListener {

        @Override
        public void onCommandComplete(String token) {
            _card.setToken(token);
            _onPaymentCardAdd.onConfirmed(_card);
        }

        @Override
        public void onError(int errorCode) {
            _onPaymentCardAdd.onError(errorCode);
        }
    }

}
