/*
 * Shows either page markup or a web address, both passed in the "url" extra, in a WebView with
 * JavaScript, zoom and a cache-first policy. The "html" extra picks how the text is loaded,
 * addresses containing "pdf" open through a hosted document viewer, and the progress bar hides
 * when a page finishes or fails.
 */
package com.cymeria.mydolphin.activities;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cymeria.mydolphin.R;

public class WebViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();
        String url;
        if (extras == null) {
            // Without extras there is nothing to show, so the activity closes at once.
            finish();
            return;
        }
        else {
            url = extras.getString("url");
            if (url!= null && url.startsWith("http://"))
                url = url.replace("http://", "https://");
        }

        boolean html = extras.getBoolean("html", false);
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        WebView myWebView = findViewById(R.id.webView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        // A cached copy is used whenever one exists, even a stale one; the network is used only
        // when nothing is cached.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // Base64 encoding keeps characters such as '#' and '%' in the markup from being read as
        // URL syntax by loadData. Any address with "pdf" anywhere in it is sent to the viewer.
        if (html)
            myWebView.loadData(Base64.encodeToString(url.getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
        else if (url.contains("pdf"))
            myWebView.loadUrl("https://docs.google.com/gview?embedded=true&url="+url);
        else
            myWebView.loadUrl(url);
    }
}
