/*
 * Fetches the product ids of owned subscriptions from the billing service off the main thread.
 * doInBackground asks the service held by BillingHelper for purchases page by page, passing the
 * continuation token along. It parses each purchase JSON for its productId. bundle2string is a
 * separate helper that renders a Bundle as text.
 */
package com.norvetro.player.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PurchasesTask extends AsyncTask<Void, Void, List<String>> {
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private BillingHelper billingHelper;
    private ArrayList<String> list;
    Context context;

    public static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Example: a bundle with key a mapped to 1 becomes "Bundle{ a => 1; }Bundle"; a null
        // bundle returns null.
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }

    public PurchasesTask(Context context, BillingHelper billingHelper) {
        this.context = context;
        this.billingHelper = billingHelper;
    }


    @Override
    protected List<String> doInBackground(Void... voids) {
        List<String> skuList = new ArrayList<String>();
        String continuationToken = null;
        try {
            do {
                Bundle ownedItems = billingHelper.getInAppBillingService().getPurchases(3, context.getPackageName(),
                        ITEM_TYPE_SUBS, continuationToken);
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                if (purchaseDataList != null && purchaseDataList.size() > 0) {
                    for (String purchaseData : purchaseDataList) {
                        JSONObject purchaseDataJSON = new JSONObject(purchaseData);
                        Log.e("tr", "response " + purchaseData);
                        skuList.add(purchaseDataJSON.getString("productId"));
                    }
                    // The first page with purchases ends the loop. Further pages are requested
                    // only while pages come back empty and a token is given.
                    return skuList;
                }
                continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);

            } while (!TextUtils.isEmpty(continuationToken));
        } catch (Exception e) {
            // A failure, such as no connected service or bad JSON, is logged, and the ids gathered
            // so far are returned.
            e.printStackTrace();
        }
        return skuList;
    }

}
