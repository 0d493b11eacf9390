/*
 * Opens VK's OAuth authorize page with response_type=token in a WebView with JavaScript on, and
 * passes each navigation through checkUrl. The first url that carries both access_token and
 * user_id is parsed. Its values, the login flag, the vk.com cookie and the device IP are saved to
 * the default preferences, then MainActivity opens and this screen closes.
 */
package com.norvetro.player.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvetro.player.R;
import com.norvetro.player.utils.Utils;

/**
 * Shows VK's sign-in page. When VK sends the browser back to blank.html with the token, the
 * session is stored and MainActivity opens again.
 */
public class LoginActivity extends AppCompatActivity {

    public static void showActivity(Context context) {
        Intent showIntent = new Intent(context, LoginActivity.class);
        context.startActivity(showIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        WebView webView = findViewById(R.id.login_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the redirect once the token has
                // been taken; other urls load normally.
                return checkUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Also checked when a page starts, since shouldOverrideUrlLoading is not called
                // for urls loaded through loadUrl; the result is ignored here.
                checkUrl(url);
            }
        });
        webView.loadUrl("https://oauth.vk.com/authorize?client_id=" + getString(R.string.vk_app_id)
                + "&display=mobile&redirect_uri=https://oauth.vk.com/blank.html&scope=audio,friends,offline&response_type=token&v=5.95");
    }

    /**
     * The redirect carries the session in its fragment, e.g.
     * blank.html#access_token=abc&expires_in=0&user_id=5. Any other url is left to the WebView.
     */
    private boolean checkUrl(String url) {
        if (url.contains("access_token=") && url.contains("user_id=")) {
            // Turning the fragment into a query lets Uri read it:
            // "blank.html#access_token=abc&user_id=5" gives user_id "5" and access_token "abc".
            Uri uri = Uri.parse(url.replace("#", "?"));
            Log.e("tr", "login " + uri.getQueryParameter("user_id"));
            // apply writes the preferences in the background, so the next screen may open before
            // the write reaches disk.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("login", true)
                    .putString("vk_user", uri.getQueryParameter("user_id"))
                    .putString("vk_token", uri.getQueryParameter("access_token"))
                    .putString("cookie", CookieManager.getInstance().getCookie("https://vk.com"))
                    .putString("ip", Utils.getIPAddress(true))
                    .apply();
            MainActivity.showActivity(this);
            // Finishing removes the login page from the back stack.
            finish();
            return true;
        }
        return false;
    }
}
