/*
 * Switches the single visible page in the R.id.fragment container, caching one instance per page
 * name in a static map. showFragment hides every cached page except the requested one, or builds
 * it from allFragmentClasses with its name and drawer id as arguments. It falls back to the
 * Landing page when no class can be built. showingFragment remembers the last non-Sign-In page so
 * showPreviousFragment can return to it, and clearAllFragment resets both static fields.
 */
package com.telvono.parkeasy_android.fragments.wrapper;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.fragments.AboutUs;
import com.telvono.parkeasy_android.fragments.AccountSettings;
import com.telvono.parkeasy_android.fragments.AddCredits;
import com.telvono.parkeasy_android.fragments.Help;
import com.telvono.parkeasy_android.fragments.LandingB2CFragment;
import com.telvono.parkeasy_android.fragments.Memberships;
import com.telvono.parkeasy_android.fragments.MoreServices;
import com.telvono.parkeasy_android.fragments.MyReservations;
import com.telvono.parkeasy_android.fragments.PromoCode;
import com.telvono.parkeasy_android.fragments.SignInFragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ParkeasyFragmentManager {
    /**
     * Page names double as the map keys, the fragment tags and the toolbar title passed in each
     * page's bundle.
     */
    public static final String LandingFragment = "ParkEasy";
    public static final String SignInFragment = "Sign In";
    public static final String MyReservationsFragment = "My Reservations";
    public static final String AddCreditsFragment = "Add Credit";
    public static final String AccountSettingsFragment = "Account Settings";
    public static final String FreeCreditFragment = "Free Credit";
    public static final String AboutUsFragment = "About Us";
    public static final String NeedHelpFragment = "Help";
    public static final String FeedbackFragment = "Feedback";
    public static final String MoreServicesFragment = "More Services";
    public static final String MembershipsFragment = "Memberships";
    public static final String PayTicketFragment = "Pay Ticket";


    /**
     * PayTicketFragment has no entry, so showing it takes the fallback path in showFragment.
     */
    private static final Map<String,  Class<? extends Fragment>> allFragmentClasses
            = Collections.unmodifiableMap(new HashMap<String, Class<? extends Fragment>>() {{
        put(LandingFragment, LandingB2CFragment.class);
        put(MyReservationsFragment, MyReservations.class);
        put(AddCreditsFragment, AddCredits.class);
        put(SignInFragment, SignInFragment.class);
        put(AccountSettingsFragment, AccountSettings.class);
        put(AboutUsFragment, AboutUs.class);
        put(NeedHelpFragment, Help.class);
        put(FeedbackFragment, com.telvono.parkeasy_android.fragments.FeedbackFragment.class);
        put(FreeCreditFragment, PromoCode.class);
        put(MoreServicesFragment, MoreServices.class);
        put(MembershipsFragment, Memberships.class);
    }});

    /**
     * Supplies the drawer item id that NavigationDrawerFragment checks on resume; Sign In gets a
     * literal number instead of a resource id.
     */
    private static final Map<String, Integer> allFragmentNaviDrawerIndex
            = Collections.unmodifiableMap(new HashMap<String, Integer>() {{
        put(LandingFragment, R.id.p2p);
        put(MyReservationsFragment, R.id.b2c_ticket);
        put(AddCreditsFragment, R.id.add_credits);
        put(FreeCreditFragment, R.id.promo_code);
        put(SignInFragment, -9999);
        put(AccountSettingsFragment, R.id.account_settings);
        put(AboutUsFragment, R.id.about_us);
        put(NeedHelpFragment, R.id.need_help);
        put(FeedbackFragment, R.id.feedback);
        put(MoreServicesFragment, R.id.more_services);
        put(MembershipsFragment, R.id.memberships);
    }});

    /**
     * Static, so cached pages outlive a single call; created lazily on the first showFragment.
     */
    private static Map<String, Fragment> fragmentCollection;
    /**
     * Never set to Sign In, so showPreviousFragment returns to the page shown before sign-in.
     */
    private static String showingFragment;

    /**
     * animation is either empty or holds an enter and an exit animation; with two values the
     * requested page is shown or added in a second, animated transaction instead of the first.
     * Example: a first call with "Help" finds an empty cache, builds Help with arguments "Help"
     * and R.id.need_help, adds it under tag "Help" and sets showingFragment to "Help"; a later
     * call with "About Us" hides Help and builds AboutUs the same way.
     */
    public static void showFragment(Activity activity, String name, int... animation) {
        boolean fragmentFound = false;
        if (fragmentCollection == null) {
            fragmentCollection = new HashMap<>();
        }
        Fragment selectedFragment;
        FragmentTransaction fragmentTransaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
        selectedFragment = null;
        for (String item : fragmentCollection.keySet()) {
            Fragment fragment = fragmentCollection.get(item);
            if (item.equals(name)) {

                fragmentFound = true;
                // Sign In is shown without replacing showingFragment.
                if(!name.equals(ParkeasyFragmentManager.SignInFragment)) {
                    showingFragment = name;
                }
                selectedFragment = fragment;
                if (animation.length == 0) {
                    fragmentTransaction.show(fragment);

                }
            } else {
                fragmentTransaction.hide(fragment);
            }
        }
        if (!fragmentFound) {
            Class<? extends Fragment> fragmentClass = allFragmentClasses.get(name);
            try {
                selectedFragment = fragmentClass.newInstance();
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putInt("naviDrawerIndexId", allFragmentNaviDrawerIndex.get(name));
                selectedFragment.setArguments(bundle);

                // A fragment already held by the FragmentManager under this tag but missing from
                // the cache is removed, so the container never has two pages with one tag.
                if (((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(name) != null) {

                    fragmentTransaction.remove(((FragmentActivity) activity)
                            .getSupportFragmentManager().findFragmentByTag(name));

                }
                if (animation.length == 0)
                    fragmentTransaction.add(R.id.fragment, selectedFragment, name);
                fragmentCollection.put(name, selectedFragment);
                if(!name.equals(SignInFragment)) {
                    showingFragment = name;
                }
            } catch (Exception e) {

                // Reached when the name has no class entry (fragmentClass is null) or
                // instantiation fails.
                e.printStackTrace();
                // Reuses the cached Landing page if there is one. A freshly built one is added and
                // stored in fragmentCollection.
                if(fragmentCollection.containsKey(LandingFragment)) {
                    selectedFragment = fragmentCollection.get(LandingFragment);
                    if (animation.length == 0)
                        fragmentTransaction.show(selectedFragment);
                }
                else {
                    selectedFragment = new LandingB2CFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("name", LandingFragment);
                    bundle.putInt("naviDrawerIndexId", allFragmentNaviDrawerIndex.get(LandingFragment));
                    selectedFragment.setArguments(bundle);
                    fragmentTransaction.add(R.id.fragment, selectedFragment, LandingFragment);
                    fragmentCollection.put(LandingFragment, selectedFragment);
                }

                // Marks the Landing page as found, so an animated call shows it in the second
                // transaction rather than adding it again.
                fragmentFound = true;
                showingFragment = LandingFragment;
            }
        }
        // Commits on the UI thread and tolerates a saved activity state, so callers off the main
        // thread or after onSaveInstanceState still switch pages.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
        if (animation.length > 0) {
            final FragmentTransaction transaction = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(animation[0], animation[1]);
            // A page that was not found gets added here without a tag, so a later call cannot find
            // it with findFragmentByTag.
            if(fragmentFound)
                transaction.show(selectedFragment);
            else
                transaction.add(R.id.fragment, selectedFragment);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    transaction.commitAllowingStateLoss();
                }
            });
        }
        //for removing fragments which are not in fragmentcollections
        for(String fragments : allFragmentClasses.keySet()) {
            // Removes tagged pages the cache no longer knows, such as pages left in the
            // FragmentManager after clearAllFragment reset the map.
            if(((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag(fragments) != null) {
                if(!fragmentCollection.containsKey(fragments))
                    ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction().remove(
                            ((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag(fragments))
                            .commitAllowingStateLoss();
            }
        }
    }

    /**
     * With showingFragment null, such as after clearAllFragment, the name lookup finds no class
     * and the Landing fallback is shown.
     */
    public static void showPreviousFragment(Activity activity) {
        ParkeasyFragmentManager.showFragment(activity, showingFragment);
    }

    /**
     * Compares against the last non-Sign-In page, so isShowing(SignInFragment) is never true.
     */
    public static boolean isShowing(String name) {
        if(showingFragment == null) {
            return false;
        }
        if (showingFragment.equals(name)) {
            return true;
        }
        return false;
    }
    /**
     * Removes only the fragment the container currently reports, running the removal at once;
     * other tagged pages are removed by the cleanup loop of the next showFragment call.
     */
    public static void clearAllFragment(Activity activity) {
        FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
        Fragment fragment1 = fragmentManager.findFragmentById(R.id.fragment);
        if(fragment1 != null)
        {
            fragmentManager.beginTransaction().remove(fragment1).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }

        fragmentCollection = new HashMap<>();
        showingFragment = null;
    }
}
