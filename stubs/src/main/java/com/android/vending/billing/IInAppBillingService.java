// Stand-in for Google Play's in-app billing service interface
// com.android.vending.billing.IInAppBillingService (there is no Play Store here). It answers
// unpaid: no owned purchases and no buy intent. A test or the start registers a Stub as the
// service BillingHelper binds; only a test's own recordPurchaseForTest adds an owned subscription.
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
            purchases.add("{\"productId\":\"" + productId + "\"}");
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            return new Bundle();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
