/*
 * Stand-in for Google Play's in-app billing service (com.android.vending.billing,
 * IInAppBillingService, billing API 3), which can't be had here. There is no store to pay at, so
 * the stand-in always answers unpaid: billing is unavailable and no buy intent is given.
 *
 * Only a test can make it answer paid, through the package-private field below, which code
 * outside this package (the app) can't reach.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * The store's purchase screen as a test plays it: given the asked item, the result intent
     * the screen would hand back. Null (always, outside tests): nothing can be bought.
     */
    interface PaidStore {
        Intent purchase(String packageName, String sku, String type, String developerPayload);
    }

    static PaidStore paidStore = null;

    private final Context context;

    private InAppBillingService(Context context) {
        this.context = context;
    }

    public static InAppBillingService bind(Context context) {
        return new InAppBillingService(context.getApplicationContext());
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return paidStore == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks for the purchase screen of an item: RESPONSE_CODE, and when it is OK, BUY_INTENT,
     * whose result carries RESPONSE_CODE and the purchase data.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle answer = new Bundle();
        if (paidStore == null) {
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return answer;
        }
        Intent result = paidStore.purchase(packageName, sku, type, developerPayload);
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        answer.putParcelable(RESPONSE_BUY_INTENT, PendingIntent.getActivity(context, 0, result,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    public void unbind() {
    }
}
