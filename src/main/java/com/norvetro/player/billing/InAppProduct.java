/*
 * Record of one store product with public fields; getType turns the subscription flag into a type
 * string.
 */
package com.norvetro.player.billing;

public class InAppProduct {

    public boolean error;
    public boolean isSubscription;
    public String productId;
    public String currencyIsoCode;
    public double priceAmountMicros;
    public String price;
    public String storeDescription;
    public String storeName;

    public String getSku() {
       return productId;
    }

    /**
     * Returns subs when isSubscription is set, otherwise inapp.
     */
    public String getType() {
        return isSubscription ? PurchasesTask.ITEM_TYPE_SUBS : "inapp";
    }
}
