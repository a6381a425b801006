package com.ixlavio.android.billing;

/**
 * Hears how a purchase started through BillingFlow ended.
 */
public interface PurchaseRecorder {

    /**
     * The purchase was not made (no billing, cancelled, failed or not verified).
     */
    void release();

    /**
     * The purchase was made and verified.
     *
     * @param orderId the store's order id
     * @param purchaseTime when it was bought, in milliseconds
     * @param sku the item bought
     */
    void recordPurchase(String orderId, long purchaseTime, String sku);
}
