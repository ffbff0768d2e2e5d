/*
 * Adds the shared toolbar to an activity built on FragmentActivity: a credit area that shows
 * either a sign-in layout or the signed-in user's balance, plus a notification bar fed by an
 * app-wide notification manager. The setContentView override sets everything up and has to run
 * before any toolbar or notification method. First super inflates the layout, then
 * setupCustomToolbar caches views and click handlers, and then an auth listener and a notification
 * listener are registered. On a successful auth change, the auth listener subscribes to that
 * user's credit manager and copies each balance into the credit text. onDestroy takes all three
 * listeners off their managers again.
 */
package com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthManager;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthenticationChangeListener;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotification;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotificationListener;
import com.telvono.parkeasy_android.custom_activities.parkeasy_toolbar_activity.parkeasy_notification.ParkeasyNotificationManager;
import com.telvono.parkeasy_android.entities.CreditBalance;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.managers.CreditBalanceApi;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.threading.ThreadingUtils;

/**
 * Because the class implements both toolbar contracts, the view click handlers call its own
 * methods, which subclasses may override.
 */
public class ExtendedFragmentActivity extends FragmentActivity implements CreditBarInterface, NotificationBarUserInterface
{
    private static final String TAG = "ExtendedFragmentActivity";

    /**
     * Assigned in setContentView. Tapping the bar or its close button before then would
     * dereference null.
     */
    ParkeasyNotificationManager notificationManager;
    /**
     * The listener fields hold the exact objects that were registered, so onDestroy can unregister
     * them.
     */
    ParkeasyNotificationListener notificationListener;
    AuthenticationChangeListener authChangeListener;
    /**
     * Null until a sign-in succeeds. Afterwards it points at the credit manager of the most
     * recently signed-in user.
     */
    CreditBalanceApi.CreditBalanceManager creditBalanceManager;
    AsyncResult<CreditBalance> creditBalanceListener;

    /**
     * Filled by setupCustomToolbar. Each reference stays null if its id is absent from the
     * inflated layout.
     */
    FrameLayout customBar;
    ImageView notification_x_button;
    LinearLayout notification_bar;
    TextView notification_bar_textview;

    LinearLayout signin, creditTextViewLayout;
    TextView creditTextView;

    @Override
    public void setContentView(int layoutResId) {
        // The layout has to exist before setupCustomToolbar searches it for views.
        super.setContentView(layoutResId);
        setupCustomToolbar();

        final AuthManager authManager = AuthManagerImpl.getInstance(this);
        // The listener is stored in authChangeListener as it is registered, so onDestroy can pass
        // the same object back to the auth manager.
        authManager.addAuthChangeListener(authChangeListener = new AuthenticationChangeListener() {
            @Override
            public void onAuthChange(final com.telvono.parkeasy_android.generic_class_interface.Result<AuthSession> isSuccess) {

                // Every result updates the credit area: success shows the balance layout, and
                // failure restores the sign-in layout.
                showHideCreditAndSignInLayout(isSuccess.isSuccess());

                if(isSuccess.isSuccess()){
                    UserManager userManager = UserManager.getInstance(ExtendedFragmentActivity.this);
                    // A later sign-in moves the balance listener to that user's manager.
                    if (creditBalanceManager != null) creditBalanceManager.removeCreditBalanceListener(creditBalanceListener);
                    // The user comes from the auth manager's current session, not from anything
                    // inside the result object.
                    creditBalanceManager = userManager.getUser(authManager.getAuthSession()).getCreditBalanceManager();
                    creditBalanceManager.addCreditBalanceListener(creditBalanceListener = new AsyncResult<CreditBalance>() {
                        @Override
                        public void onComplete(CreditBalance creditBalance) {

                            // Without a credit text view in the layout, balance updates have
                            // nowhere to go and are skipped.
                            if(creditTextView != null) {


                                // Commas in the balance's string form become dots. For example,
                                // "3,75" is shown as "3.75".
                                String credit = creditBalance.toString();
                                if (credit.contains(",")) {
                                    credit = credit.replace(",", ".");
                                }

                                final String finalCredit = credit;
                                // Posting through runOnUiThread keeps setText on the main thread,
                                // whichever thread calls onComplete.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        creditTextView.setText(finalCredit);
                                    }
                                });
                            }

                        }
                    });
                }

            }
        });

        // Registers with the app-wide manager, so pushes made anywhere reach this activity while
        // it lives.
        notificationManager = ParkeasyNotification.getManager();
        notificationManager.addNotificationListener(notificationListener = new ParkeasyNotificationListener() {
            @Override
            public void onNotificationPushed(final String message, final int drawableID, final long duration, final boolean dismissable)
            {
                // While isVisible() is false, a push is discarded rather than saved for later.
                if(!isVisible()){
                    return;
                }

                // The UI work is placed in a ThreadingUtils codeBlock and launched with its
                // runOnUiThread.
                new ThreadingUtils(){
                    @Override
                    public void codeBlock() {
                        // Only a dismissable notification gets the close button. Otherwise the
                        // button is removed from the layout.
                        if(dismissable){
                            notification_x_button.setVisibility(View.VISIBLE);
                        }
                        else{
                            notification_x_button.setVisibility(View.GONE);
                        }

                        notification_bar_textview.setText(message);
                        // The bar's background is swapped for the drawable resource passed with
                        // each push.
                        notification_bar.setBackgroundResource(drawableID);

                        // Here the slide-in plays only when the bar was GONE. A push onto a bar
                        // that is already showing replaces its content without animating again.
                        if(notification_bar.getVisibility() == View.GONE){
                            notification_bar.setVisibility(View.VISIBLE);
                            Animation animationSlideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_top_to_bottom);
                            notification_bar.startAnimation(animationSlideIn);
                        }

                    }
                }.runOnUiThread();




            }

            @Override
            public void onNotificationRemoved() {


                // Tested before posting. A bar that is GONE or INVISIBLE, or an activity that is
                // not visible, makes removal a no-op.
                if(!isVisible() || notification_bar.getVisibility() != View.VISIBLE){
                    return;
                }

                new ThreadingUtils(){
                    @Override
                    public void codeBlock() {
                        // Visibility drops to GONE first, and then the slide-out animation runs on
                        // the bar.
                        notification_bar.setVisibility(View.GONE);
                        Animation animationSlideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_bottom_to_top);
                        notification_bar.startAnimation(animationSlideOut);
                    }
                }.runOnUiThread();

            }
        });


    }

    /**
     * The listeners added in setContentView hold this activity, so they leave the app-wide
     * managers with it.
     */
    @Override
    protected void onDestroy() {
        AuthManagerImpl.getInstance(getApplicationContext()).removeAuthChangeListener(authChangeListener);
        // Either manager may never have been obtained if setContentView did not run or no sign-in
        // succeeded, hence the checks.
        if (notificationManager != null) notificationManager.removeNotificationListener(notificationListener);
        if (creditBalanceManager != null) creditBalanceManager.removeCreditBalanceListener(creditBalanceListener);
        super.onDestroy();
    }

    /**
     * Shows or hides the entire custom toolbar. customBar must already be set by setContentView,
     * or this throws.
     */
    @Override
    public void showCustomToolbar(){
        customBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCustomToolbar(){
        customBar.setVisibility(View.GONE);
    }

    /**
     * Makes the sign-in and credit layouts mutually exclusive. A missing layout is skipped.
     */
    private void showHideCreditAndSignInLayout(boolean signedIn){
        if(signedIn){
            if(signin != null) signin.setVisibility(View.GONE);
            if(creditTextViewLayout != null) creditTextViewLayout.setVisibility(View.VISIBLE);
        }
        else{
            if(signin != null) signin.setVisibility(View.VISIBLE);
            if(creditTextViewLayout != null) creditTextViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the toolbar views and attaches click handlers that call this class's methods.
     * notification_bar, notification_x_button, signin and creditTextViewLayout get listeners
     * without null checks, so the layout must define all four ids.
     */
    private void setupCustomToolbar(){
        customBar = (FrameLayout) findViewById(R.id.custom_toolbar);

        signin = (LinearLayout) findViewById(R.id.credit_bar_sign_in_layout);
        creditTextViewLayout = (LinearLayout) findViewById(R.id.credit_bar_credits_layout);
        creditTextView = (TextView) findViewById(R.id.credit_bar_credits);

        notification_bar_textview = (TextView) findViewById(R.id.toolbar_notification_text);
        notification_bar = (LinearLayout)  findViewById(R.id.toolbar_notification_layout);
        notification_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNotificationClicked(v);
            }
        });
        notification_x_button = (ImageView) findViewById(R.id.toolbar_notification_x);
        notification_x_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNotificationCancelClicked();
            }
        });

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolbarSignInClicked(view);
            }
        });
        creditTextViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolbarCreditClicked(view);
            }
        });
    }

    /**
     * No-op defaults. Subclasses fill them in to handle taps on the sign-in and credit areas.
     */
    @Override
    public void onToolbarSignInClicked(View v){}

    @Override
    public void onToolbarCreditClicked(View v){}

    /**
     * Both notification taps, on the bar and on its close button, go straight to the shared
     * notification manager.
     */
    @Override
    public void onNotificationClicked(View v) {
        notificationManager.onClick(v);
    }

    @Override
    public void onNotificationCancelClicked() {
        notificationManager.dismiss();
    }
}
