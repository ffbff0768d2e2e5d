/*
 * Drawer page that may only be used while signed in: each time it becomes visible, through resume
 * or being un-hidden, it checks the sign-in state and, if not signed in, opens the Sign In page
 * through ParkeasyFragmentManager.
 */
package com.telvono.parkeasy_android.fragments.wrapper;

import com.telvono.parkeasy_android.MainActivity;

public class SignInRequiredFragment extends NavigationDrawerFragment {
    @Override
    public void onResume() {
        super.onResume();
        if(!isHidden()) {
            // Sign In is shown without changing showingFragment, so the manager can return to this
            // page after sign-in.
            if(!MainActivity.signedIn(getActivity())) {
                ParkeasyFragmentManager.showFragment(getActivity(), ParkeasyFragmentManager.SignInFragment);

            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden) {
            if(!MainActivity.signedIn(getActivity())) {
                ParkeasyFragmentManager.showFragment(getActivity(), ParkeasyFragmentManager.SignInFragment);

            }
        }
    }
}
