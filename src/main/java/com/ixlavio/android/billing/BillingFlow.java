package com.ixlavio.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.ixlavio.android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Runs an in-app purchase through the store's billing service: asks for the buy intent, starts
 * the store's purchase screen for a result, and checks the purchase that comes back (response
 * code, item and developer payload) before it reaches the PurchaseRecorder. Anything else ends
 * in PurchaseRecorder.release().
 */
public class BillingFlow {

    private static final String TAG = BillingFlow.class.getSimpleName();

    /** The request code of the store's purchase screen. */
    public static final int REQUEST_CODE = 10001;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /** The item sold as a subscription; every other item is a one-time purchase. */
    private static final String SUBSCRIPTION_SKU = "monthly";

    private Activity activity;
    private PurchaseRecorder recorder;
    private InAppBillingService service;
    private String pendingSku;
    private String pendingPayload;

    public BillingFlow(Activity activity, PurchaseRecorder recorder) {
        this.activity = activity;
        this.recorder = recorder;
        this.service = InAppBillingService.bind(activity);
    }

    /**
     * Starts the purchase of the given item.
     */
    public void launchPurchase(String sku) {
        Log.DEBUG(TAG, "launchPurchase " + sku);
        if (service == null) {
            Log.ERROR(TAG, "billing flow disposed");
            release();
            return;
        }
        String itemType = SUBSCRIPTION_SKU.equals(sku) ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
        String packageName = activity.getPackageName();
        int supported = service.isBillingSupported(API_VERSION, packageName, itemType);
        if (supported != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            Log.ERROR(TAG, "billing not supported: " + supported);
            release();
            return;
        }
        pendingSku = sku;
        pendingPayload = UUID.randomUUID().toString();
        Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku, itemType, pendingPayload);
        int response = buyIntentBundle.getInt(InAppBillingService.RESPONSE_CODE,
                InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        PendingIntent buyIntent = buyIntentBundle.getParcelable(InAppBillingService.RESPONSE_BUY_INTENT);
        if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
            Log.ERROR(TAG, "no buy intent for " + sku + ": " + response);
            release();
            return;
        }
        try {
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.ERROR(TAG, "unable to start the purchase screen: " + e);
            release();
        }
    }

    /**
     * Handles the purchase screen's result.
     *
     * @return true if the result was the purchase screen's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (pendingSku == null) {
            Log.ERROR(TAG, "purchase result without a purchase in progress");
            return true;
        }
        String sku = pendingSku;
        String payload = pendingPayload;
        pendingSku = null;
        pendingPayload = null;

        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.DEBUG(TAG, "purchase cancelled: " + resultCode);
            release();
            return true;
        }
        int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE,
                InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED);
        String purchaseData = data.getStringExtra(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA);
        if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            Log.DEBUG(TAG, "purchase not made: " + response);
            release();
            return true;
        }
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            if (!sku.equals(purchase.optString("productId"))
                    || !payload.equals(purchase.optString("developerPayload"))) {
                Log.ERROR(TAG, "purchase does not match the request");
                release();
                return true;
            }
            if (recorder != null) {
                recorder.recordPurchase(purchase.getString("orderId"), purchase.getLong("purchaseTime"), sku);
            }
        } catch (JSONException e) {
            Log.ERROR(TAG, "bad purchase data: " + e);
            release();
        }
        return true;
    }

    /**
     * Lets the billing service go; the flow can't be used afterwards.
     */
    public void dispose() {
        if (service != null) {
            service.unbind();
            service = null;
        }
        recorder = null;
        activity = null;
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
        }
    }
}
