package com.fenlalio.mobilepaymentssdk;

import java.io.Serializable;

/**
 * A stored card as StoreCardActivity and UpdateCardActivity return it: the gateway's token, the
 * last four PAN digits, the custom name, the expiry as entered ("MMYY") and the card type name.
 */
public class StoredCardModel implements Serializable {
    private String mCardToken;
    private String mCardPanLastDigits;
    private String mCardCustomName;
    private String mCardExpDate;
    private String mCardType;

    public String getCardToken() {
        return mCardToken;
    }

    void setCardToken(String cardToken) {
        mCardToken = cardToken;
    }

    public String getCardPanLastDigits() {
        return mCardPanLastDigits;
    }

    void setCardPanLastDigits(String cardPanLastDigits) {
        mCardPanLastDigits = cardPanLastDigits;
    }

    public String getCardCustomName() {
        return mCardCustomName;
    }

    void setCardCustomName(String cardCustomName) {
        mCardCustomName = cardCustomName;
    }

    public String getCardExpDate() {
        return mCardExpDate;
    }

    void setCardExpDate(String cardExpDate) {
        mCardExpDate = cardExpDate;
    }

    public String getCardType() {
        return mCardType;
    }

    void setCardType(String cardType) {
        mCardType = cardType;
    }
}
