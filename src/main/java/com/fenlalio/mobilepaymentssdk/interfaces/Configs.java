package com.fenlalio.mobilepaymentssdk.interfaces;

/**
 * Contains methods that return required configuration for accessing the myPOS service gateway.
 */

public interface Configs {

    /**
     * Unique key to identify your account
     *
     * @return SID
     */
    String getSID();

    /**
     * The wallet number under which the payment will be processed.
     *
     * @return wallet number
     */
    String getWalletNumber();

    /**
     * The public key of the server that will receive the payment.
     *
     * @return string representation of the server public key
     */
    String getServerPublicKey();

    /**
     * Your private key (in String format).
     *
     * <p>Keep this key secure!</p>
     *
     * @return string representation of the private key
     */
    String getClientPrivateKey();

    /**
     * Currency of the payment.
     *
     * @return ISO 4217 3-letter currency code
     */
    String getCurrency();

    /**
     * Determine if the client SDK should use the sandbox gateway for test payments.
     *
     * @return <code>true</code> to use the test gateway, <code>false</code> otherwise.
     */
    boolean isSandbox();
}
