/*
 * Supplies a fixed set of payment settings through the Configs interface. Each getter returns one
 * private constant, and isSandbox always reports false. Nothing here reads from outside the class,
 * so changing a value means editing its constant.
 */
package org.talnotia.constants;

import com.fenlalio.mobilepaymentssdk.interfaces.Configs;

public class PaymentsConstantsRelease implements Configs {
    /**
     * Returned as is by getClientPrivateKey; likewise each constant below is returned unchanged by
     * its matching getter.
     */
    private static final String MYPOS_CLIENT_PRIVATE_KEY = "YOUR_CLIENT_PRIVATE_KEY";
    /**
     * Currency code handed out by getCurrency.
     */
    private static final String MYPOS_CURRENCY = "EUR";
    private static final String MYPOS_SERVER_PUBLIC_KEY = "MIIBsTCCARoCCQCCPjNttGNQWDANBgkqhkiG9w0BAQsFADAdMQswCQYDVQQGEwJCRzEOMAwGA1UECgwFbXlQT1MwHhcNMTgxMDEyMDcwOTEzWhcNMjgxMDA5MDcwOTEzWjAdMQswCQYDVQQGEwJCRzEOMAwGA1UECgwFbXlQT1MwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAML+VTmiY4yChoOTMZTXAIG/mk+xf/9mjwHxWzxtBJbNncNK0OLI0VXYKW2GgVklGHHQjvew1hTFkEGjnCJ7f5CDnbgxevtyASDGst92a6xcAedEadP0nFXhUz+cYYIgIcgfDcX3ZWeNEF5kscqy52kpD2O7nFNCV+85vS4duJBNAgMBAAEwDQYJKoZIhvcNAQELBQADgYEACj0xb+tNYERJkL+p+zDcBsBK4RvknPlpk+YPephunG2dBGOmg/WKgoD1PLWD2bEfGgJxYBIg9r1wLYpDC1txhxV+2OBQS86KULh0NEcr0qEY05mI4FlE+D/BpT/+WFyKkZug92rK0Flz71Xy/9mBXbQfm+YK6l9roRYdJ4sHeQc=";
    private static final String MYPOS_SID = "YOUR_SID";
    private static final String MYPOS_WALLET_NUMBER = "YOUR_WALLET_NUMBER";


    @Override
    public String getClientPrivateKey() {
        return MYPOS_CLIENT_PRIVATE_KEY;
    }

    @Override
    public String getCurrency() {
        return MYPOS_CURRENCY;
    }

    @Override
    public String getSID() {
        return MYPOS_SID;
    }

    @Override
    public String getServerPublicKey() {
        return MYPOS_SERVER_PUBLIC_KEY;
    }

    @Override
    public String getWalletNumber() {
        return MYPOS_WALLET_NUMBER;
    }

    @Override
    public boolean isSandbox() {
        // Hard-coded with no field behind it, so every instance reports non-sandbox mode.
        return false;
    }
}
