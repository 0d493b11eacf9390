// Stand-in for Google Play's in-app billing service interface
// com.android.vending.billing.IInAppBillingService (there is no Play Store here). It answers
// unpaid: getPurchases gives RESPONSE_CODE 0 and an empty INAPP_PURCHASE_DATA_LIST, and
// getBuyIntent answers that billing is unavailable (RESPONSE_CODE 3, no BUY_INTENT). Nothing in the
// app binds it by itself: a test or the start registers a Stub as the service that answers
// BillingHelper's bindService. Only a test's own call to Stub.recordPurchaseForTest makes that
// Stub report an owned subscription.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private final ArrayList<String> purchases = new ArrayList<>();

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            return null;
        }

        /**
         * For tests only: makes this stand-in report the given product as an owned purchase.
         */
        public void recordPurchaseForTest(String productId) {
            purchases.add("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"test-token-" + productId + "\"}");
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 3);
            return bundle;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
