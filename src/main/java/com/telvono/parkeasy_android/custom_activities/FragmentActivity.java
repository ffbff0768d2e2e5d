/*
 * Activity base that adds toolbar, title, credit bar and navigation drawer handling, and routes
 * fragment navigation through ParkeasyFragmentManager with itself as the host. setupToolbar and
 * setNavigationView only call findViewById, so they must run after the layout is set, and the
 * toolbar and drawer methods use the views they stored.
 */
package com.telvono.parkeasy_android.custom_activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.telvono.parkeasy_android.fragments.wrapper.ParkeasyFragmentManager;

public class FragmentActivity extends CustomActivity {
    private final String TAG = "FragmentActivity";

    private ImageView parkeasyTextLogo;
    private TextView toolbarTitle;
    private Toolbar toolbar;

    private NavigationView navigationView;
    private View headerView;

    private LinearLayout creditBarLayout;
    private LinearLayout notificationBarLayout;

    public enum ToolbarTitleStyle{
        IMAGE, TEXT
    }

    /**
     * Created with the activity; the inner adapter passes FragmentActivity.this, so every call
     * through it targets this activity's fragments.
     */
    private FragmentAdapter handler = new FragmentAdapter();

    public FragmentActivity(){

    }

    public FragmentAdapter getFragmentHandler(){
        return handler;
    }

    public class FragmentAdapter {

        public FragmentAdapter(){

        }

        public void showFragment(String fragment) {
            ParkeasyFragmentManager.showFragment(FragmentActivity.this, fragment);
        }
        public void showPreviousFragment(){
            ParkeasyFragmentManager.showPreviousFragment(FragmentActivity.this);
        }
        public void resetFragmentContainer(){
            ParkeasyFragmentManager.clearAllFragment(FragmentActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        // Fragments are cleared before super.onDestroy, so the manager's clear runs while the
        // activity is not yet destroyed.
        ParkeasyFragmentManager.clearAllFragment(this);
        super.onDestroy();
    }

    public void setNavigationView(int drawerViewId){
        navigationView = findViewById(drawerViewId);
    }

    public void setupToolbar(int toolbarId, int toolbarTitleId, int parkeasyTextLogoId, int creditBarLayoutId, int notificationBarLayoutId){
        toolbar = findViewById(toolbarId);
        toolbarTitle = findViewById(toolbarTitleId);
        parkeasyTextLogo = findViewById(parkeasyTextLogoId);

        creditBarLayout = findViewById(creditBarLayoutId);
        notificationBarLayout = findViewById(notificationBarLayoutId);
    }

    public void setToolbarTitle(CharSequence title){
        // Both title targets are null-checked, so this is harmless before setupToolbar or with a
        // layout that lacks either view.
        if(toolbar!=null){
            toolbar.setTitle(title);
        }
        if(toolbarTitle!=null){
            toolbarTitle.setText(title);
        }
    }

    public void swapToolbarTitleStyle(ToolbarTitleStyle titleStyle){
        // INVISIBLE rather than GONE keeps the hidden view's space, so the toolbar layout does not
        // shift when the style swaps. Both views must already have been found by setupToolbar.
        switch (titleStyle){
            case TEXT:
                parkeasyTextLogo.setVisibility(View.INVISIBLE);
                toolbarTitle.setVisibility(View.VISIBLE);
                break;
            case IMAGE:
                parkeasyTextLogo.setVisibility(View.VISIBLE);
                toolbarTitle.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void setCreditBarLayoutVisibility(int visibility){
        creditBarLayout.setVisibility(visibility);
    }

    public void setupNavigationDrawer(int headerLayoutId){
        // If setNavigationView was not called first, no header is inflated and getDrawerHeaderView
        // keeps returning null.
        if(navigationView!=null){
            headerView = navigationView.inflateHeaderView(headerLayoutId);
        }
    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    public NavigationView getNavigationView(){
        return navigationView;
    }

    public View getDrawerHeaderView(){
        return headerView;
    }
}
