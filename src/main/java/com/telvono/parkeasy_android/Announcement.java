/*
 * Shows a web page whose address arrives in the "Url" intent extra, reusing the FAQ screen's
 * layout and toolbar with the title set to "Announcement". The page is loaded in onLayoutCreated
 * with JavaScript enabled, and the progress dialog shown there stays up until the WebViewClient
 * reports that the page has finished.
 */
package com.telvono.parkeasy_android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.custom_activities.CustomActivity;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.event_report.MixPanel;

public class Announcement extends CustomActivity {

    /**
     * Also sent as the Page value to Mixpanel in onResume.
     */
    private static final String TAG = "Announcement";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Toolbar toolbar = findViewById(R.id.toolbar_faq);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView toolbarTitle =  findViewById(R.id.custom_toolbar_title);
        toolbarTitle.setText("Announcement");
        toolbar.setTitleTextColor(getResources().getColor(R.color.parkeasyBgblue));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // The layout's own progress view is hidden; loading feedback comes from
        // ParkeasyProgressDialog in onLayoutCreated.
        findViewById(R.id.p_dialog_faq).setVisibility(View.GONE);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MixPanel.superProperties(this, "Page", TAG);
    }

    @Override
    public void onLayoutCreated()
    {
        super.onLayoutCreated();

        ParkeasyProgressDialog.show(this, "Loading...");

        String url = getIntent().getStringExtra("Url");

        WebView faqWebView = (WebView) findViewById(R.id.faq_webview);
        faqWebView.loadUrl(url);
        // This client's only task is to close the progress dialog once the page finishes loading.
        faqWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ParkeasyProgressDialog.dismiss();
            }
        });

        faqWebView.getSettings().setJavaScriptEnabled(true);
    }
}
