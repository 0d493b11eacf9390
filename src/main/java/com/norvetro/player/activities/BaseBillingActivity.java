/*
 * Builds a BillingHelper in onCreate, with this activity as its listener, and passes activity
 * results and destruction on to it. When billing connects, a PurchasesTask lists the owned items,
 * and the result sets the ad flag. Subclasses decide what onPurchase unlocks.
 */
package com.norvetro.player.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.norvetro.player.App;
import com.norvetro.player.billing.BillingHelper;
import com.norvetro.player.billing.BillingListener;
import com.norvetro.player.billing.PurchasesTask;

import java.util.List;

/**
 * An owned subscription, found once billing is connected, or a finished purchase turns ads off
 * and calls onPurchase; a check that finds none turns them on again.
 */
public abstract class BaseBillingActivity extends BaseActivity implements BillingListener {

    private BillingHelper billingHelper;

    public abstract void onPurchase();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the helper's context and its BillingListener.
        billingHelper = new BillingHelper(this, this);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onBillingConnected(IInAppBillingService guiBillingService) {
        new PurchasesTask(this, billingHelper) {
            @Override
            protected void onPostExecute(List<String> list) {
                super.onPostExecute(list);
                // Example: an empty list shows ads; one owned item hides them and calls
                // onPurchase.
                App.getInstance().setShowAd(list.isEmpty());
                if (list.size() > 0) {
                    onPurchase();
                }
            }
        }.execute();
    }

    @Override
    public void onBillingPurchase() {
        App.getInstance().setShowAd(false);
        onPurchase();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base handling runs first, then the helper gets the same result.
        billingHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The helper is released before the base class tears down.
        billingHelper.onDestroy();
        super.onDestroy();
    }
}
