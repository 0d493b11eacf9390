package com.norvetro.player.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.norvetro.player.App;
import com.norvetro.player.billing.BillingHelper;
import com.norvetro.player.billing.BillingListener;
import com.norvetro.player.billing.PurchasesTask;
import com.norvetro.player.cast.CastServer;

import java.util.List;

/**
 * Checks the owned subscriptions once billing is connected: an owned one, or a finished purchase,
 * turns ads off and calls onPurchase. It also runs the cast song server while a cast session runs.
 */
public abstract class BaseBillingActivity extends BaseActivity implements BillingListener {

    private BillingHelper billingHelper;

    private SessionManagerListener<CastSession> castServerListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            CastServer.startServer();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            CastServer.stopServer();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            CastServer.startServer();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    public abstract void onPurchase();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = new BillingHelper(this, this);
        if (playServicesAvailable) {
            CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(castServerListener, CastSession.class);
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onBillingConnected(IInAppBillingService guiBillingService) {
        new PurchasesTask(this, billingHelper) {
            @Override
            protected void onPostExecute(List<String> list) {
                super.onPostExecute(list);
                if (list.size() > 0) {
                    App.getInstance().setShowAd(false);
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
        billingHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (playServicesAvailable) {
            CastContext.getSharedInstance(this).getSessionManager().removeSessionManagerListener(castServerListener, CastSession.class);
        }
        billingHelper.onDestroy();
        super.onDestroy();
    }
}
