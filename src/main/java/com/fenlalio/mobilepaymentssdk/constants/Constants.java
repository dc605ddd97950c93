/*
 * Holds a shared verification amount constant of 0.1.
 */
package com.fenlalio.mobilepaymentssdk.constants;

public class Constants {
    public static final float VERIFICATION_AMOUNT = 0.1f;
}
