package com.telvono.parkeasy_android;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import backend.BackendServer;

/**
 * The drawer's memberships page of a signed-in user. One signed-in test a class: the app's sign-in
 * listeners live as long as the process, so a second sign-up would reach the first test's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MembershipsTest {

    @Test
    public void theUsersMembershipsAreListedAndAFailedRefreshEmptiesTheList() {
        BackendServer backend = AppHost.start();
        AppHost.signUp(RuntimeEnvironment.getApplication(), "+60123456789", "Aina", "aina@mail.example");
        MainActivity main = AppHost.startApp();
        main.getNavigationView().getMenu().performIdentifierAction(R.id.memberships, 0);

        AppHost.waitUntil("the memberships are listed", () -> AppHost.visibleTexts(main).contains("EV Charging Club"));
        assertTrue(AppHost.visibleTexts(main).containsAll(
                List.of("Season Parking", "Mid Valley Megamall B2", "31 Dec 2027", "30 Jun 2023", "Expired")));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_memberships_layout);
        backend.stop();
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        ListView list = main.findViewById(R.id.membership_list_view);
        AppHost.waitUntil("the list is emptied", () -> list.getAdapter().isEmpty());
    }
}
