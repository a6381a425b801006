/*
 * Stand-in for Google Play's in-app billing service (com.android.vending.billing,
 * IInAppBillingService, billing API 3), which can't be had here. There is no store to pay at, so
 * the stand-in always answers unpaid: billing is unavailable and no buy intent is given.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

public class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private InAppBillingService() {
    }

    /**
     * Binds to the store's billing service; there is none here, so every call answers unavailable.
     */
    public static InAppBillingService bind(Context context) {
        return new InAppBillingService();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * Asks for the purchase screen of an item: RESPONSE_CODE, and when it is OK, BUY_INTENT.
     * Nothing can be bought here, so the answer is unavailable, without a BUY_INTENT.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return answer;
    }

    public void unbind() {
    }
}
