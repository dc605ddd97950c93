package com.fenlalio.mobilepaymentssdk;

/**
 * Gateway endpoints and protocol constants. isSandbox is set by MyPos.init and picks the test
 * gateway for both the IPC requests and the 3-D Secure page.
 */
class IPCProtocol {
    static boolean isSandbox = false;

    static final String IPC_VERSION = "1.4";
    // Configs gives no key index, so the first key the merchant registered is used.
    static final String KEY_INDEX = "1";

    static String getUrl() {
        return isSandbox ? "https://devs.payments.example/vmp/checkout-test" : "https://www.payments.example/vmp/checkout";
    }
}
