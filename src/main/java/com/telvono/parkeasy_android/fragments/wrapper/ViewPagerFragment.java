/*
 * Base class for pages shown in a view pager, on the platform android.app.Fragment, that turns
 * changes to the user-visible hint into onFragmentResume and onFragmentPause calls. It also holds
 * the host activity for subclasses.
 */
package com.telvono.parkeasy_android.fragments.wrapper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.telvono.parkeasy_android.custom_activities.FragmentActivity;

public class ViewPagerFragment extends Fragment implements FragmentInterface{
    private FragmentActivity containerActivity;
    /**
     * The last visibility reported; null until the first setUserVisibleHint call.
     */
    private Boolean historyVisibility;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerActivity = (FragmentActivity) getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The first call always reports, and repeated calls with the same value are ignored; for
        // example, the sequence true, true, false resumes once and pauses once.
        boolean changeOccur = historyVisibility == null || isVisibleToUser != historyVisibility;
        if(changeOccur) {
            if(isVisibleToUser) {
                onFragmentResume();
            }
            else {
                onFragmentPause();
            }
            historyVisibility = isVisibleToUser;
        }
    }

    public void onFragmentResume() {

    }

    public void onFragmentPause() {

    }

    public FragmentActivity getContainerActivity() {
        return containerActivity;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if(activity instanceof Activity) {
            containerActivity = (FragmentActivity) activity;
        }
    }
}
