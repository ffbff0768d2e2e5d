/*
 * Shows the terms and conditions page in a WebView with JavaScript enabled, covered by a spinning
 * logo overlay until the first page finishes loading. The rotation animation restarts itself from
 * its end listener, so the logo keeps turning until onPageFinished hides the overlay container.
 * The toolbar's up button goes back through onBackPressed, and onResume tags analytics with the
 * page name.
 */
package com.telvono.parkeasy_android;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.event_report.MixPanel;

public class TnC_Activity extends AppCompatActivity{


    @Override
    protected void onCreate(Bundle savedinstanceiewbo) {
        super.onCreate(savedinstanceiewbo);
        setContentView(R.layout.activity_tnc);
        final Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar_tnc);
        setSupportActionBar(toolBar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title is set directly on the toolbar view even though the action bar's own title
        // display is turned off above.
        toolBar.setTitle("Terms and Condition");
        toolBar.setTitleTextColor(getResources().getColor(R.color.parkeasyBgblue));
        final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        final View logo_spinning = findViewById(R.id.logo_spinning);
        final View tnc_dialog = findViewById(R.id.p_dialog_tnc);
        // Only onAnimationEnd does anything; restarting from there makes the animation loop.
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // restart so the logo keeps spinning while the page loads
                logo_spinning.startAnimation(rotation);
            }
        });
        logo_spinning.startAnimation(rotation);
        WebView tnc = (WebView) findViewById(R.id.tnc_webview);
        tnc.loadUrl("https://www.terms-site.example/terms");

        tnc.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                //checking if continer is visible or Not
                if(tnc_dialog.getVisibility() == View.VISIBLE){
                    tnc_dialog.setVisibility(View.GONE);
                }
            }});

        WebSettings webSettings = tnc.getSettings();
        webSettings.setJavaScriptEnabled(true);



        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Called on every resume, so the "Page" property reads "TnC" again whenever this screen
        // comes back to the front.
        MixPanel.superProperties(this,"Page","TnC");
    }




}
