/*
 * Shows an FAQ web page in a WebView under a toolbar with a back arrow, with a spinning logo and a
 * progress view on screen while it loads. The logo's rotate animation restarts itself each time it
 * ends. The progress view is hidden when the page finishes loading. Each resume tags analytics
 * with this page's name.
 */
package com.telvono.parkeasy_android;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.event_report.MixPanel;

public class FaqActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_faq);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("FAQ");
        toolbar.setTitleTextColor(getResources().getColor(R.color.parkeasyBgblue));

        final Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        final View logoSpinning = findViewById(R.id.logo_spinning);
        final View progressDialog = findViewById(R.id.p_dialog_faq);
        // The listener refers to the same animation and view, so every end starts a new run on the
        // logo.
        loadAnimation.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                            // restart to keep the logo spinning
                            logoSpinning.startAnimation(loadAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        logoSpinning.startAnimation(loadAnimation);

        WebView mWebView=(WebView) findViewById(R.id.faq_webview);

//Load url in a WebView
        mWebView.loadUrl("https://www.carspot.example/faq");

        // Once a WebViewClient is set, links open inside this WebView rather than in a separate
        // browser. The visibility check makes later page-finished calls, such as after in-page
        // navigation, do nothing.
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {

                if (progressDialog.getVisibility() == View.VISIBLE) {
                    progressDialog.setVisibility(View.GONE );
                }
            }
        });

//Tell the WebView to enable JavaScript execution.
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The up arrow enabled above behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on each resume, not only on creation, so returning to this screen sets the Page
        // super property again.
        MixPanel.superProperties(this, "Page", "FaqActivity");
    }

}
