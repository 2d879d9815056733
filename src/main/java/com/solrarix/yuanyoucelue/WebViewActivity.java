/*
 * Shows the page named by the launching intent's url extra in a WebView, with a toolbar title, a
 * progress bar, pull-to-refresh and back navigation through the page history. onCreate builds the
 * views in initView before reading the intent, because loading needs the WebView. The title comes
 * either from the intent's title extra, which then stays fixed, or from each page's own title
 * through the chrome client; the needChange flag decides which. The chrome client also drives the
 * progress bar and ends the refresh spinner at 100, and the view client sends links ending in apk
 * to an external app and loads all others in place.
 */
package com.solrarix.yuanyoucelue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.solrarix.yuanyoucelue.widget.DoubleClickToolbar;
import com.solrarix.yuanyoucelue.widget.MyActivity;

public class WebViewActivity extends MyActivity implements SwipeRefreshLayout.OnRefreshListener {
    private DoubleClickToolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Cleared when the intent supplies a title, so later page titles no longer replace it.
     */
    private boolean needChange = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Any exception thrown while reading the extras or starting the load is caught and
        // ignored, so the activity still opens.
        try {
            Intent intent = getIntent();
            String titleString = intent.getStringExtra("title");
            if (titleString != null) {
                needChange = false;
                setTitle(titleString);
            }
            webView.loadUrl(intent.getStringExtra("url"));
        } catch (Exception ex) {

        }
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar starts GONE and is hidden again at 100, so it is shown again on the first
            // progress callback of each load.
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            Log.d("test", "" + newProgress);
            progressBar.setProgress(newProgress);
            // 100 marks the end of a load; stopping the spinner here is also what ends a
            // pull-to-refresh started by onRefresh.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (needChange) {
                toolbar.setTitle(title);
            }
        }
    };
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // APK downloads are handed to an external app, everything else stays in this WebView
            if (url.endsWith("apk")) {
                useOtherBrowser(url);
            } else {
                Log.d("zhouxi", url);
                view.loadUrl(url);
            }
            // Both branches return true, telling the WebView that the app has handled the URL
            // itself, which is why non-apk URLs are loaded explicitly above.
            return true;
        }
    };

    private void initView() {
        setContentView(R.layout.activity_webview);
        toolbar = (DoubleClickToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(backListener);
        // A double tap on the toolbar scrolls the page back to the top.
        toolbar.setDoubleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.scrollTo(0, 0);
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        webView = (WebView) findViewById(R.id.webView);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        // Cached copies are used whenever present, even if expired; the network is used only when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Together with the wide viewport, this zooms the page out so its full width fits the
        // screen at first.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDomStorageEnabled(true);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Back steps through the WebView's history first and leaves the activity only when there is no
     * earlier page; the toolbar's navigation icon takes the same path.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it; if no app does, startActivity
     * throws ActivityNotFoundException.
     */
    private void useOtherBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        webView.reload();
    }
}
