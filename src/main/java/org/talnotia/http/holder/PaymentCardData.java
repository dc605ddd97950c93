/*
 * Payload wrapper holding the single payment card returned in a response.
 */
package org.talnotia.http.holder;

import com.fenlalio.mobilepaymentssdk.holder.PaymentCardHolder;

public class PaymentCardData {
    private PaymentCardHolder _card;

    public PaymentCardHolder getCard() {
        return _card;
    }
}
