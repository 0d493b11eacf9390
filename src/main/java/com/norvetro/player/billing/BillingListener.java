/*
 * Callbacks from BillingHelper for a connected service and a purchase returned OK.
 */
package com.norvetro.player.billing;

import com.android.vending.billing.IInAppBillingService;

public interface BillingListener {
    void onBillingConnected(IInAppBillingService guiBillingService);

    void onBillingPurchase();
}
