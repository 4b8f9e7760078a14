/*
 * Shows a web page whose address arrives in the "web_url" extra, and finishes at once if the extra
 * is missing. onCreate enables JavaScript and file and content access, and attaches a client that
 * shows a progress bar while each page loads. The page is loaded only when the network check
 * passes; otherwise an alert is shown. When a result comes back for the network settings request,
 * a delayed task reloads the same address. Back steps through the page history before leaving, and
 * onDestroy removes any queued reload and destroys the WebView.
 */
package com.welralio.tattoodesigns;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;

public class WebViewActivity extends AppCompatActivity {
    private String logTag = getClass().getSimpleName();
    private String pageUrl;

    /**
     * Bound to the thread that builds the activity. It runs the delayed reloadTask.
     */
    public Handler handler = new Handler();
    private ProgressBar progressBar;
    private WebView webView;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("web_url")) {
            pageUrl = getIntent().getExtras().getString("web_url");
        } else {
            // Returning here skips all view setup, so webView stays null for the rest of the
            // activity's life.
            finish();
            return;
        }

        ((ImageView) findViewById(R.id.image_left)).setOnClickListener(v -> onNavigationClick(v));
        progressBar = (ProgressBar) findViewById(R.id.toolbar_progress_bar);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoadProgressClient());

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        Logger.debug(logTag, "web_url:" + pageUrl);
        if (AppUtils.isNetworkAvailable(getActivity())) {
            webView.loadUrl(pageUrl);
        } else {
            DialogHelper dialogHelper = new DialogHelper();
            dialogHelper.showAlert(getActivity(), getString(R.string.st_18), getString(R.string.st_51), true);
        }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history first, and leaves the activity only at its
        // first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(reloadTask);
        // webView can be null here when onCreate finished early because the extra was missing.
        if (webView != null) {
            try {
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the network settings reloads the page after 1000 ms. Removing pending callbacks first keeps
        // at most one reload queued.
        if (requestCode == DialogHelper.REQUEST_NETWORK_SETTINGS) {
            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, 1000);
        }

    }

    Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            // Clears any other queued copy of itself before loading, so a reload runs once per
            // queue.
            handler.removeCallbacks(reloadTask);
            webView.loadUrl(pageUrl);

        }
    };

    public AppCompatActivity getActivity() {
        return this;
    }

    private class LoadProgressClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The toolbar progress bar is visible from the start of each page load, including
            // redirects and back navigation, until onPageFinished hides it.
            progressBar.setVisibility(View.VISIBLE);

            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            Logger.debug(logTag, "onPageFinished url:" + url);

        }
    }
}
