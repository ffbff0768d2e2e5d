/*
 * Runs a Billplz online-banking payment inside a WebView and turns the gateway's return into a
 * result popup. onCreate reads the bill page address, the redirect address, the top-up amount and
 * a transaction id from intent extras, then loads the bill page with JavaScript and DOM storage
 * on. CustomWebViewClient checks each navigation; one that contains the redirect address is not
 * loaded but passed to decodeBillplzPaymentResult. That method reads the paid flag and bill id
 * from the query string, logs a Mixpanel verification event and shows the success or failure
 * popup. The buttons on both popups finish the activity.
 */
package com.telvono.parkeasy_android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.event_report.MixPanel;

public class BillplzCreateBillActivity extends AppCompatActivity {

    private static final String TAG = "BillplzCreateBill";

    /**
     * Set once in onCreate and read by CustomWebViewClient: redirectUrl decides which navigation
     * is intercepted, and transactionAmount is shown and logged as the top-up amount.
     */
    public String redirectUrl, transactionAmount;

    /**
     * Only written to the debug log.
     */
    private String transactionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billplz_create_bill);

        Toolbar toolbar = findViewById(R.id.toolbar_billplz_create_bill);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitle("ONLINE BANKING");
        toolbar.setTitleTextColor(getResources().getColor(R.color.parkeasyBgblue));

        final Intent intent = getIntent();

        String url = intent.getStringExtra("url");
        redirectUrl = intent.getStringExtra("redirect_url");
        transactionAmount = intent.getStringExtra("transaction_amount");
        transactionId = intent.getStringExtra("transaction_id");

        Log.d(TAG, "onCreate: redirectUrl --- " + redirectUrl);
        Log.d(TAG, "onCreate: transactionAmount --- " + transactionAmount);
        Log.d(TAG, "onCreate: transactionId --- " + transactionId);

        WebView billplzWebView = (WebView) findViewById(R.id.billplz_webview);
        billplzWebView.setWebViewClient(new CustomWebViewClient());

        WebSettings webSettings = billplzWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        billplzWebView.loadUrl(url);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MixPanel.superProperties(this, "Page", "BillplzCreateBillActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Matches by substring, so a URL containing redirectUrl with query parameters appended is
         * still intercepted. Returning true keeps the WebView from loading the redirect page
         * itself; other URLs get the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading --- detected url --- " + url);

            boolean result = url.contains(redirectUrl);

            if (!result) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                decodeBillplzPaymentResult(url, transactionAmount);
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    /**
     * Reads the query part after the '?', splits it on '&' and looks for the paid and id
     * parameters in raw form (billplz[paid]) or percent-encoded form (billplz%5Bpaid%5D). Example:
     * "...?billplz%5Bid%5D=abc&billplz%5Bpaid%5D=true" gives billplzId "abc" and billplzPaid
     * "true". creditTopup is only displayed and logged, never checked.
     */
    public void decodeBillplzPaymentResult(String redirectData, String creditTopup) {
        String billplzPaid = null;
        String billplzId = null;
        String[] data = redirectData.split("\\?");
        String[] data2 = data[1].split("&");

        for (String s : data2) {
            if (s.contains("billplz[paid]") || s.contains("billplz%5Bpaid%5D")) {
                billplzPaid = s.split("=")[1];
            }

            if (s.contains("billplz[id]") || s.contains("billplz%5Bid%5D")) {
                billplzId = s.split("=")[1];
            }
        }

        // With no paid parameter the method returns with no popup and no event, and the WebView
        // stays on its current page because the redirect was already consumed.
        if (billplzPaid == null) {
            return;
        }

        // Boolean.valueOf gives true only for "true" in any letter case; any other value, e.g.
        // "false" or "1", takes the failure branch.
        Boolean paidStatus = Boolean.valueOf(billplzPaid);

        if (paidStatus) {
            successTopupPopup(creditTopup);

            // The parameters are added before the track call; billplzId stays null if the id
            // parameter was absent.
            MixPanel.addParameter("PaymentGateway", "Billplz");
            MixPanel.addParameter("TopUpAmount", creditTopup);
            MixPanel.addParameter("BillplzTransactionId", billplzId);
            MixPanel.track(this, MixPanel.BasicEventName.TOPUP_VERIFICATION_SUCCESS);
        } else {
            MixPanel.addParameter("TopUpAmount", creditTopup);
            MixPanel.addParameter("PaymentGateway", "Billplz");
            MixPanel.addParameter("BillplzTransactionId", billplzId);
            MixPanel.track(this, MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);

            // Both buttons finish the activity, the first after opening the dialer with the
            // support number.
            Popup.twoButtonPopup(
                    this,
                    "Credits Purchase Unsuccessful",
                    "Unable to process payment.",
                    "Call ParkEasy",
                    "Dismiss",
                    new Popup.ButtonClickListener2() {
                        @Override
                        public void onButton1Clicked() {
                            com.telvono.parkeasy_android.os.System.openDialer(BillplzCreateBillActivity.this, "+60100000000");
                            finish();
                        }

                        @Override
                        public void onButton2Clicked() {
                            finish();
                        }
                    });
        }
    }

    /**
     * Shows a full-screen, focusable PopupWindow from popup_success_topup with the top-up amount
     * filled in and both message rows hidden. Outside touches are not set to dismiss it; its OK
     * button dismisses it and finishes the activity.
     */
    private void successTopupPopup(String topupAmount) {
        BillplzCreateBillActivity currentActivity = this;

        LayoutInflater layoutInflater = (LayoutInflater) currentActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.popup_success_topup, null);

        final PopupWindow popupWindow = new PopupWindow(
                v,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);

        popupWindow.setContentView(v);
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

        TextView topupAmountView = v.findViewById(R.id.topup_amount);
        topupAmountView.setText(topupAmount);

        TextView firstRow = v.findViewById(R.id.first_row_topup_message);
        firstRow.setVisibility(View.GONE);

        TextView secondRow = v.findViewById(R.id.second_row_topup_message);
        secondRow.setVisibility(View.GONE);

        Button okButton = v.findViewById(R.id.button1);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                finish();
            }
        });
    }
}
