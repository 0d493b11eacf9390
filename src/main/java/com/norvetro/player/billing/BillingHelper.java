/*
 * Binds to the Play Store in-app billing service and runs the buy flow and its result through it.
 * The constructor starts the bind. Once the connection callback fires, the service is stored and
 * handed to the listener. Until then getInAppBillingService returns null, so purchaseProduct and
 * PurchasesTask must wait for onBillingConnected. A purchase started by purchaseProduct comes back
 * through the activity, which must pass its result to onActivityResult, and onDestroy unbinds.
 */
package com.norvetro.player.billing;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

public class BillingHelper {
    /**
     * Request code that links the buy flow launched in purchaseProduct to its result in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_BUY = 1234;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            inAppBillingService = IInAppBillingService.Stub.asInterface(service);
            listener.onBillingConnected(inAppBillingService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect the getter returns null until the service connects again.
            inAppBillingService = null;
        }
    };
    private Context context;
    private BillingListener listener;
    private IInAppBillingService inAppBillingService;

    public BillingHelper(Context context, BillingListener listener) {
        this.context = context;
        this.listener = listener;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public IInAppBillingService getInAppBillingService() {
        return inAppBillingService;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_BUY) {
            // A result without RESPONSE_CODE reads as -1, which is not OK, so the listener is not
            // told.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                listener.onBillingPurchase();
            }
        }
    }

    private void readPurchase(String purchaseData) {
        try {
            JSONObject purchaseDataJSON = new JSONObject(purchaseData);
            String purchaseToken = purchaseDataJSON.getString("purchaseToken");
            // The token is stored under the key kakoj_to_tam_token in the default shared
            // preferences. A malformed string or a missing purchaseToken is swallowed and leaves
            // the preferences unchanged.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("kakoj_to_tam_token", purchaseToken).apply();
        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }

    public String getProductId(String mProductSku) {
        Log.e("tr", "product: " + mProductSku);
        // Example: a.b.c.gold.month splits into five parts and becomes "gold - month". Any other
        // part count returns the input unchanged.
        String[] parse = mProductSku.split("\\.");
        if (parse.length == 5) {
            String mProductVariant = parse[3];
            String mProductTime = parse[4];
            mProductSku = mProductVariant + " - " + mProductTime;
        }
        return mProductSku;
    }

    @SuppressLint("RestrictedApi")
    public void purchaseProduct(AppCompatActivity appCompatActivity, String productId) throws Exception {
        int response = 0;
        // Asks with API version 3, the subscription type and no developer payload. The returned
        // bundle holds the pending intent under BUY_INTENT.
        Bundle buyIntentBundle = getInAppBillingService().getBuyIntent(3, appCompatActivity.getPackageName(), productId, PurchasesTask.ITEM_TYPE_SUBS, null);
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        IntentSender intentSender = pendingIntent.getIntentSender();
        // The three zeros are flagsMask, flagsValues and extraFlags.
        appCompatActivity.startIntentSenderForResult(intentSender, REQUEST_CODE_BUY, new Intent(), response, response, response, null);
    }
}
