/*
 * Shows a url in a full-screen WebView, with a title and an optional subtitle in the action bar.
 * open packs the three strings as extras and starts the screen from the application context;
 * onCreate builds the WebView and loads the url. Back steps through the page history, while Up
 * closes the screen outright.
 */
package com.welsaro.screenlock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.welsaro.screenlock.util.ScreenLockUtils;

/**
 * An in-app web page: what a website action opens when no browser takes the address. Links stay
 * in the page, and Back walks its history before closing it.
 */
public class SimiWebPageActivity extends BaseActivity {

    private WebView webView;

    /** Opens url under the given title; the subtitle shows below it unless empty. */
    public static void open(String title, String subtitle, String url) {
        Context context = ScreenLockUtils.getAppContext();
        Intent intent = new Intent(context, SimiWebPageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("url", url);
        // Needed because the start comes from the application context, which has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected String getScreenName() {
        return "Web_Page";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(intent.getStringExtra("title"));
            String subtitle = intent.getStringExtra("subtitle");
            if (!TextUtils.isEmpty(subtitle)) {
                actionBar.setSubtitle(subtitle);
            }
        }

        webView = new WebView(this);
        // With a WebViewClient set, links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back only closes the screen once the WebView has no earlier page to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Unlike Back, Up skips the page history and finishes at once.
        finish();
        return true;
    }
}
