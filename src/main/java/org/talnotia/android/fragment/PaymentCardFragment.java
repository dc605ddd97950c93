/*
 * Manages the stored payment card on the order screen. The view first shows the card cached in the
 * client's user info, then every onResume asks the server again and redraws from its answer.
 * Adding goes through PaymentSdkHelper, which takes the card inputs and add button, may start an
 * activity whose result comes back through onActivityResult, and reports a confirmed card that is
 * then sent to the server. Both the add and remove answers end in _onPaymentCardAction, which
 * stops the progress indicator and redraws or shows an error.
 */
package org.talnotia.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenlalio.mobilepaymentssdk.PaymentSdkHelper;
import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;
import com.fenlalio.mobilepaymentssdk.interfaces.OnPaymentCardAdd;
import com.prilevel.androidtools.network.HttpHelper;

import org.talnotia.ErrorMessages;
import org.talnotia.R;
import org.talnotia.android.activity.Order;
import org.talnotia.android.interfaces.OnPaymentCardAction;
import org.talnotia.constants.EnumConstants;
import org.talnotia.constants.PaymentsConstantsRelease;
import org.talnotia.http.answer.AddPaymentCardAnswer;
import org.talnotia.http.answer.GetUserInfoAnswer;
import org.talnotia.http.answer.RemovePaymentCardAnswer;
import org.talnotia.http.request.SocketProxyRequest;
import org.talnotia.protocol.QueryProtocol;

/**
 * Shows the stored payment card, adds one through the payment SDK and removes it. Every server call
 * goes through the socket proxy.
 */
public class PaymentCardFragment extends MainFragment {
    private TextView _textCard;
    private Button _btnRemove;
    private PaymentSdkHelper _paymentSdkHelper;
    private PaymentCardHolder _card;

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.ORDER_PAYMENT_CARD;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _main = inflater.inflate(R.layout.fragment_payment_card, container, false);

        // The cast throws for a host that is not an Order, while a fragment without an activity
        // gets null and skips the button changes.
        Order orderActivity = (Order) getActivity();

        if (orderActivity != null) {
            orderActivity.hideBtnAll();
            orderActivity.showBtnBack();
        }

        _textCard = _main.findViewById(R.id.textCard);
        _btnRemove = _main.findViewById(R.id.btnRemoveCard);
        // _card is null while no card is shown, so a click then sends nothing.
        _btnRemove.setOnClickListener(view -> {
            if (_card != null) {
                startProgress();
                HttpHelper.getInstance().call(requireContext(), new SocketProxyRequest(QueryProtocol.getRemovePaymentCardJson(_card.getId())),
                        new RemovePaymentCardAnswer(requireContext(), _onPaymentCardAction));
            }
        });

        // Built after inflation because it takes the card input views and the add button, and it
        // reports back through _onPaymentCardAdd.
        _paymentSdkHelper = new PaymentSdkHelper(requireContext(),
                _main.findViewById(R.id.editCardCode),
                _main.findViewById(R.id.editCardExpDate),
                _main.findViewById(R.id.editCardCvv),
                _main.findViewById(R.id.editCardHolderName),
                _main.findViewById(R.id.btnAddCard),
                _onPaymentCardAdd,
                new PaymentsConstantsRelease());

        // Shows the cached card at once, before onResume's server answer replaces it; missing user
        // info shows the no-card state.
        showCard(getClient().getUserInfo() != null ? getClient().getUserInfo().getCard() : null);

        return _main;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each return to the fragment, so a card changed elsewhere is picked up, and the
        // progress started here is stopped in the answer's callback.
        startProgress();
        HttpHelper.getInstance().call(requireContext(), new SocketProxyRequest(QueryProtocol.getGetUserInfoJson()),
                new GetUserInfoAnswer(requireContext(), userInfo -> {
                    stopProgress();
                    showCard(userInfo.getCard());
                }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on so that an activity the SDK started through onStartActivityForResult
        // can finish adding the card.
        _paymentSdkHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null card shows the "no card" text and hides the remove button.
     */
    private void showCard(PaymentCardHolder card) {
        // Saved before the view check, so _card stays current for the remove button even when no
        // view exists.
        _card = card;

        // Callbacks can arrive before onCreateView or after the view is gone, when the text and
        // button fields cannot be used.
        if (_main == null) {
            return;
        }

        if (card != null) {
            // The template receives, in order, the card title, its last digits, the expiry month
            // and the expiry year.
            _textCard.setText(getString(R.string.template_payment_card, card.getTitle(), card.getLastDigits(), card.getExpireMonth(), card.getExpireYear()));
            _btnRemove.setVisibility(View.VISIBLE);
        } else {
            _textCard.setText(R.string.msg_no_payment_card);
            _btnRemove.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the add and remove answers, so the card each one passes is what gets shown, and a
     * null card shows the no-card state.
     */
    private OnPaymentCardAction _onPaymentCardAction = new OnPaymentCardAction() {
        @Override
        public void showResult(PaymentCardHolder paymentCardHolder) {
            stopProgress();
            // Empties the typed card details once the server has answered.
            _paymentSdkHelper.clearText();
            showCard(paymentCardHolder);
        }

        @Override
        public void showError(int errorCode) {
            stopProgress();
            // ErrorMessages shows the general code-1 message for codes it has no text for.
            ErrorMessages.showErrorMessage(getContext(), errorCode);
        }
    };

    private OnPaymentCardAdd _onPaymentCardAdd = new OnPaymentCardAdd() {
        @Override
        public void onStartActivityForResult(Intent intent, int requestCode) {
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onError(int statusCode) {
            // SDK status codes take the same error path as server codes, so they also stop
            // progress and show a toast.
            _onPaymentCardAction.showError(statusCode);
        }

        @Override
        public void onStarted() {
            // Progress starts when the SDK begins adding and ends in _onPaymentCardAction once the
            // server answers or an error arrives.
            startProgress();
        }

        @Override
        public void onConfirmed(PaymentCardHolder card) {
            // The card the SDK confirmed is sent through the socket proxy, and the server's answer
            // drives the redraw.
            HttpHelper.getInstance().call(requireContext(), new SocketProxyRequest(QueryProtocol.getAddPaymentCardJson(card)),
                    new AddPaymentCardAnswer(requireContext(), _onPaymentCardAction));
        }
    };
}
