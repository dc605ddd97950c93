/*
 * Parses an add-card response into a BasicAnswerHolder of PaymentCardData. On a success status it
 * hands the returned card to the OnPaymentCardAction listener. A nonzero status is shown as an
 * error message, and so is code 1 when the payload has no card.
 */
package org.talnotia.http.answer;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.gson.reflect.TypeToken;
import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;

import org.talnotia.ErrorMessages;
import org.talnotia.android.interfaces.OnPaymentCardAction;
import org.talnotia.http.holder.BasicAnswerHolder;
import org.talnotia.http.holder.PaymentCardData;

public class AddPaymentCardAnswer extends BasicAnswer<PaymentCardData> {
    private OnPaymentCardAction _onPaymentCardAction;

    public AddPaymentCardAnswer(Context context, OnPaymentCardAction onPaymentCardAction) {
        super(context);
        _onPaymentCardAction = onPaymentCardAction;
    }

    @Override
    public BasicAnswerHolder<PaymentCardData> parser(String body) {
        // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
        // PaymentCardData inside the holder instead of a raw map.
        return JsonBuilders.getInstance().getAdapter().fromJson(body, new TypeToken<BasicAnswerHolder<PaymentCardData>>(){}.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<PaymentCardData> result) {
        if(!result.isSuccess()) {
            ErrorMessages.showErrorMessage(_context, result.getStatus());
        } else {
            // With no listener set, a successful response is dropped silently and getData() is
            // never read.
            if(null != _onPaymentCardAction) {
                PaymentCardHolder holder = result.getData().getCard();

                if(null != holder) {
                    _onPaymentCardAction.showResult(holder);
                } else {
                    ErrorMessages.showErrorMessage(_context, 1);
                }
            }
        }
    }
}
