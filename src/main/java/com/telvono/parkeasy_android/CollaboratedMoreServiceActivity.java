/*
 * Reuses the FAQ screen's layout, toolbar and web view for a page whose address arrives in the
 * starting intent. A cover stays over the web view until its first page finishes loading.
 */
package com.telvono.parkeasy_android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.custom_activities.CustomActivity;

/**
 * Shows a page opened from the More Services page: the "url" extra in a WebView, under a toolbar
 * with a back arrow, as Announcement shows its page.
 */
public class CollaboratedMoreServiceActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is the FAQ one, so every view id below is a _faq id.
        setContentView(R.layout.activity_faq);

        Toolbar toolbar = findViewById(R.id.toolbar_faq);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the layout's own title view shows the text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.custom_toolbar_title)).setText("More Services");

        final View loadingCover = findViewById(R.id.p_dialog_faq);
        WebView webView = findViewById(R.id.faq_webview);
        // JavaScript and DOM storage are on so pages that rely on them work inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The cover hides once the page has loaded.
                loadingCover.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
