/*
 * Shows a page of extra services in a WebView inside a drawer screen, adding the signed-in user's
 * UUID to the request when there is one. A progress dialog covers the load until a page finishes.
 * Any link the page tries to follow opens in a separate activity instead of this view. A tracking
 * event is recorded each time the view is built.
 */
package com.telvono.parkeasy_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.telvono.parkeasy_android.CollaboratedMoreServiceActivity;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.fragments.wrapper.NavigationDrawerFragment;

public class MoreServices extends NavigationDrawerFragment {

    WebView myWebView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more_services, container, false);
        myWebView = v.findViewById(R.id.more_services_webview);
        AuthSession authSession = AuthManagerImpl.getInstance(getContext()).getAuthSession();

        ParkeasyProgressDialog.show(getContainerActivity(), "Loading ...");
        // The userid parameter starts empty, so signed-out users and sessions without a UUID still
        // get the page. Only a signed-in session with a non-empty UUID gets its UUID appended.
        String url = "https://www.parking-services.example/more-services?source=parkeasy-android&userid=";
        if(MainActivity.signedIn(getActivity()) && authSession.getUuid() != null && !authSession.getUuid().isEmpty()) {
             url = "https://www.parking-services.example/more-services?source=parkeasy-android&userid=" + authSession.getUuid();
        }

        WebSettings webSettings = myWebView.getSettings();
        // JavaScript and DOM storage are turned on so the served page can run its scripts and keep
        // local storage.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        myWebView.loadUrl(url);

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Every navigation the page starts is handed to CollaboratedMoreServiceActivity,
                // with its address in the "url" extra. Returning true stops this WebView from
                // loading that address itself, so this view stays on the start page.
                Intent libreOfficeOpener = new Intent(view.getContext(), CollaboratedMoreServiceActivity.class);
                libreOfficeOpener.putExtra("url", request.getUrl().toString());
                startActivity(libreOfficeOpener);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Closes the dialog opened before loadUrl; without this the loading dialog stays
                // over the screen.
                ParkeasyProgressDialog.dismiss();
            }
        });
        MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.MORE_SERVICES_SELECTED);
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // On every return to this screen the toolbar switches to a plain text title and the credit
        // bar is hidden, because other screens such as MyReservations make it visible.
        getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.TEXT);
        getContainerActivity().setCreditBarLayoutVisibility(View.GONE);


    }

}
