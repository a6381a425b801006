/*
 * Plain holder for a top-up offer: a point count, a price kept as text and a SKU id, each with a
 * getter and a setter and no validation.
 */
package com.ixlavio.android.model;

public class GiftTopUpItem  {

    private int noPoints;
    private String price;
    private String skuId;

    public String getPrice() {
        return price;
    }

    public void setPrice(final String price) {
        this.price = price;
    }

    public int getNoPoints() {
        return noPoints;
    }

    public void setNoPoints(final int noPoints) {
        this.noPoints = noPoints;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(final String skuId) {
        this.skuId = skuId;
    }
}
