/*
 * Base class for pages reached from the navigation drawer: it turns lifecycle and show/hide
 * changes into onFragmentResume and onFragmentPause calls. On resume it sets the toolbar title and
 * checked drawer item from the "name" and "naviDrawerIndexId" arguments that
 * ParkeasyFragmentManager puts in each page's bundle. It also records whether the view state has
 * been restored.
 */
package com.telvono.parkeasy_android.fragments.wrapper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.OnBackPressed;

public class NavigationDrawerFragment extends Fragment implements FragmentInterface, OnBackPressed {

    /**
     * Set from the host in both onAttach and onCreate; onFragmentResume checks it for null before
     * use.
     */
    private FragmentActivity containerActivity;
    private Tracker tracker;
    private static final String TAG = "NavigationDrawerFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerActivity = (FragmentActivity) getActivity();
    }

    public void onBackPressed() {

    }

    /**
     * Enables or disables the item and sets its icon fully opaque (alpha 255) or fully transparent
     * (alpha 0), so a disabled item shows no icon; item.getIcon() must not be null.
     */
    public void setMenuItem(MenuItem item, boolean enable) {
        item.setEnabled(enable);
        if (enable) {
            item.getIcon().setAlpha(255);
        } else {
            // disabled
            item.getIcon().setAlpha(0);
        }

    }

    public FragmentActivity getContainerActivity() {
        return containerActivity;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof Activity) {
            containerActivity = (FragmentActivity) activity;
        }
    }

    public void onFragmentPause() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pages kept hidden by the manager still resume with the activity, so only the visible
        // page reports a resume or pause here.
        if (!isHidden()) {
            onFragmentPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onFragmentResume();
        }
    }

    /**
     * The manager switches pages with show and hide, so a cached page learns here that it became
     * visible or hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onFragmentResume();
        } else {
            onFragmentPause();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs the "name" and "naviDrawerIndexId" arguments; for example, the Help page gets the
     * title "Help" and checks R.id.need_help in the drawer.
     */
    public void onFragmentResume() {
        com.telvono.parkeasy_android.os.System.hideKeyboard(getActivity());
        MixPanel.superProperties(getActivity(), "Page", getArguments().getString("name"));
        String tittle = getArguments().getString("name");
        if (containerActivity != null) {
            containerActivity.setToolbarTitle(tittle);
        }
        int naviIndex = getArguments().getInt("naviDrawerIndexId");
        if (containerActivity != null) {
            containerActivity.getNavigationView().setCheckedItem(naviIndex);
        }
    }

    /**
     * True from onViewStateRestored until onDestroyView, while the view exists and its saved state
     * has been applied.
     */
    private boolean isRootLayoutReady;

    public boolean isRootLayoutReady() {
        return isRootLayoutReady;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.v(TAG, "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
        isRootLayoutReady = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isRootLayoutReady = false;
    }
}
