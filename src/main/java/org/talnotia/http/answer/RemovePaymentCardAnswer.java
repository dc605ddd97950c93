/*
 * Handles a remove-card response. A nonzero status is shown as an error message. A status of 0
 * notifies the OnPaymentCardAction listener with a null card, since no card is read from the data.
 * Parsing uses the same PaymentCardData wrapper as adding a card.
 */
package org.talnotia.http.answer;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.gson.reflect.TypeToken;

import org.talnotia.ErrorMessages;
import org.talnotia.android.interfaces.OnPaymentCardAction;
import org.talnotia.http.holder.BasicAnswerHolder;
import org.talnotia.http.holder.PaymentCardData;

public class RemovePaymentCardAnswer extends BasicAnswer<PaymentCardData> {
    private OnPaymentCardAction _onPaymentCardAction;

    public RemovePaymentCardAnswer(Context context, OnPaymentCardAction onPaymentCardAction) {
        super(context);
        _onPaymentCardAction = onPaymentCardAction;
    }

    @Override
    public BasicAnswerHolder<PaymentCardData> parser(String body) {
        return JsonBuilders.getInstance().getAdapter().fromJson(body, new TypeToken<BasicAnswerHolder<PaymentCardData>>(){}.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<PaymentCardData> result) {
        if(!result.isSuccess()) {
            ErrorMessages.showErrorMessage(_context, result.getStatus());
        } else {
            if(null != _onPaymentCardAction) {
                // Here null signals that the removal finished; unlike the add-card path, the
                // listener gets no card object.
                _onPaymentCardAction.showResult(null);
            }
        }
    }
}
