package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.fragments.wrapper.ParkeasyFragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account settings page of the drawer, for a user who signed up before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends AccountTestBase {

    @Test
    public void theProfileSavesANewNameAndShowsTheServersRefusalOfAnEmptyOne() {
        openAccountSettings();

        type(main, R.id.acc_name, "");
        click(main, "Save");
        AppHost.waitUntil("the refusal shows", () -> AppHost.visibleTexts(main).contains("Missing user_name."));
        click(main, "Ok, got it.");

        type(main, R.id.acc_name, "Aina Rahman");
        assertEquals(View.VISIBLE, main.findViewById(R.id.update_user_profile_button).getVisibility());
        click(main, "Save");
        AppHost.waitUntil("the profile is saved", () -> AppHost.visibleTexts(main).contains("Profile Updated"));
        assertEquals("Aina Rahman", AuthManagerImpl.getInstance(main).getAuthSession().getProfile().getName());
    }

    @Test
    public void theCallPermissionSwitchTellsTheServerAndFlipsBackWhenItCannot() {
        openAccountSettings();
        SwitchCompat calls = main.findViewById(R.id.gsm_mode_switch);
        assertTrue(calls.isChecked());

        calls.performClick();
        AppHost.waitUntil("the server's answer shows", () -> text(main, R.id.toolbar_notification_text)
                .equals("Our staff will not call you on your phone."));
        assertFalse(AuthManagerImpl.getInstance(main).getAuthSession().getCellularCallPermission());

        backend.stop();
        calls.performClick();
        AppHost.waitUntil("the failure shows", () -> AppHost.visibleTexts(main).contains("Oops!"));
        assertFalse(calls.isChecked());
        assertFalse(AuthManagerImpl.getInstance(main).getAuthSession().getCellularCallPermission());
    }

    @Test
    public void signingOutReturnsToTheLandingPageSignedOut() {
        openAccountSettings();

        click(main, "Sign Out");
        click(main, "Yes");
        assertFalse(MainActivity.signedIn(main));
        assertTrue(ParkeasyFragmentManager.isShowing(ParkeasyFragmentManager.LandingFragment));
        assertEquals(View.VISIBLE, main.findViewById(R.id.credit_bar_sign_in_layout).getVisibility());
    }

    @Test
    public void aConfirmedDeletionRemovesTheAccountAndSignsOut() {
        openAccountSettings();

        click(main, "Delete Account");
        click(main, "Confirm");
        AppHost.waitUntil("the deletion is confirmed", () -> AppHost.visibleTexts(main).contains("Account deleted"));
        assertFalse(MainActivity.signedIn(main));
        assertTrue(ParkeasyFragmentManager.isShowing(ParkeasyFragmentManager.LandingFragment));
    }

    private void openAccountSettings() {
        AppHost.signUp(app, "+60123456789", "Aina", "aina@mail.example.com");
        main = AppHost.startApp();
        main.getNavigationView().getMenu().performIdentifierAction(R.id.account_settings, 0);
        AppHost.pass(200);
        assertEquals("Aina", text(main, R.id.acc_name));
    }
}
