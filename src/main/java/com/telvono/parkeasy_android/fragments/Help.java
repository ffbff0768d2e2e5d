/*
 * Drives the help screen. Four tappable text rows open an email composer, the phone dialer, the
 * FAQ activity and the B2C tutorial. Each tutorial is a full-screen PopupWindow holding a
 * ViewPager, which CustomPagerAdapter fills from a pager enum's values. A row of dot views named
 * circle1_vid, circle2_vid and so on is repainted in onPageSelected to mark the current page.
 * trigger_tutorial shows a selector popup that opens either tutorial. Closing the P2P tutorial
 * returns to that selector, while closing the B2C tutorial simply dismisses it.
 */
package com.telvono.parkeasy_android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.Tracker;
import com.telvono.parkeasy_android.FaqActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_view.AutoResizeTextView;
import com.telvono.parkeasy_android.custom_view.custom_pager_adapter.CustomPagerAdapter;
import com.telvono.parkeasy_android.custom_view.custom_pager_adapter.PageRendererListener;
import com.telvono.parkeasy_android.custom_view.custom_pager_adapter.pager_enum.LandingFragmentB2CTutorialPagerEnum;
import com.telvono.parkeasy_android.custom_view.custom_pager_adapter.pager_enum.LandingFragmentTutorialPagerEnum;
import com.telvono.parkeasy_android.fragments.wrapper.NavigationDrawerFragment;

public class Help extends NavigationDrawerFragment {

    TextView feedback_text,call_us, faq_text,htw_text;
    /**
     * Selector popup created by trigger_tutorial, kept in a field so its button listeners can
     * dismiss it; each call replaces it with a new window.
     */
    PopupWindow popup_info;
    Tracker mTracker;
    public static Boolean isParkerVid = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Create Views
        setHasOptionsMenu(true);
        // Each lookup goes through the activity, so the fragment layout must already be attached,
        // which holds in onActivityCreated.
        feedback_text = (TextView) getActivity().findViewById(R.id.feedback_email_textview);
        feedback_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_feedback_email();
            }
        });

        //Create Feature call us
        call_us = (TextView)getActivity().findViewById(R.id.call_us_button);
        call_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_call_hotline();
            }
        });

        //Create Feature FAQ
        faq_text = (TextView)getActivity().findViewById(R.id.faq_textview);
        faq_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_faq();
            }
        });

        //Create Feature HTW
        htw_text = (TextView)getActivity().findViewById(R.id.htw_textview);
        htw_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_b2c_tutorial();
            }
        });

    }

    public void trigger_feedback_email() {
        // ACTION_SENDTO with a mailto: URI lets only apps that handle email addresses respond to
        // this intent.
        Intent email = new Intent(Intent.ACTION_SENDTO);

        email.setData(Uri.parse("mailto:feedback@support.example"));
        try {
            startActivity(email);
        } catch (ActivityNotFoundException e) {
            // No email app is installed; the tap does nothing.
        }
    }

    public void trigger_call_hotline() {
        // Fully qualified because the simple name System would resolve to java.lang.System; the
        // container activity is passed as the context for opening the dialer.
        com.telvono.parkeasy_android.os.System.openDialer(getContainerActivity(), "+60123456789");
    }

    public void trigger_faq() {
        Intent i = new Intent(getActivity(), FaqActivity.class);
        startActivity(i);
    }

    /**
     * Shows a full-screen selector with a close button and two buttons that open the P2P or B2C
     * tutorial. Each choice first shows the tutorial popup, then dismisses the selector.
     */
    public void trigger_tutorial() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = layoutInflater.inflate(R.layout.popup_help_page_tutorial_selector, null); // inflating popup layout
        popup_info = new PopupWindow(
                popUpView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Focusable lets the popup receive key input, including back; outside touches do not
        // dismiss it.
        popup_info.setTouchable(true);
        popup_info.setFocusable(true);
        popup_info.setOutsideTouchable(false);
        // Set content view
        popup_info.setContentView(popUpView);

        Button close_btn = (Button)popUpView.findViewById(R.id.button1);
        Button p2p_share_btn = (Button)popUpView.findViewById(R.id.help_parkeasy_share_btn);
        Button b2_reserve_btn = (Button)popUpView.findViewById(R.id.help_parkeasy_resv_btn);

        //Triggers
        popup_info.showAtLocation(popUpView, Gravity.NO_GRAVITY, 0, 0);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup_info.dismiss();
            }
        });

        p2p_share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Help.this.trigger_p2p_tutorial();
                popup_info.dismiss();
            }
        });

        b2_reserve_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Help.this.trigger_b2c_tutorial();
                popup_info.dismiss();
            }
        });

    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.TEXT);
        getContainerActivity().setCreditBarLayoutVisibility(View.GONE);
    }

    /**
     * Builds the P2P tutorial popup. CustomPagerAdapter gets one page per
     * LandingFragmentTutorialPagerEnum value and calls onItemInstantiated as pages are created;
     * only page 0 has its text replaced, with styled HTML.
     */
    public void trigger_p2p_tutorial() {
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUpView = layoutInflater.inflate(R.layout.popup_landing_page_p2p_tutorial_no_cb, null); // inflating popup layout
        TextView title = (TextView) popUpView.findViewById(R.id.title);
        final PopupWindow popup_p2p = new PopupWindow(
                popUpView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        popup_p2p.setTouchable(true);
        popup_p2p.setFocusable(true);
        popup_p2p.setOutsideTouchable(false);
        popup_p2p.setContentView(popUpView);

        Button close_btn = (Button)popUpView.findViewById(R.id.button1);

        final ViewPager myViewPager = (ViewPager) popUpView.findViewById(R.id.viewpager_landing_page_tutorial);
        LandingFragmentTutorialPagerEnum[] list = LandingFragmentTutorialPagerEnum.values();
        CustomPagerAdapter adapter = new CustomPagerAdapter(getActivity(), list, new PageRendererListener() {
            @Override
            public void onItemInstantiated(ViewGroup container, int position) {

                if (position == 0) {
                    //Page 0
                    AutoResizeTextView textView = (AutoResizeTextView) container.findViewById(R.id.p2p_tut_text1);
                    // Html.fromHtml turns the font color and b tags into coloured and bold spans
                    // on the auto-resizing text view.
                    textView.setText(Html.fromHtml("<font color=\'#4A4A4A\'>ParkEasy connects</font> <font color='#38399C'><b>Parkers</b></font> <font color='#4A4A4A'>with</font> <font color='#00BA64'><b>Leavers</b></font> <font color='#4A4A4A'>to exchange parking.</font>"));
                }
            }
        });

        myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Repaints five dots, circle1_vid to circle5_vid, looked up by name inside the
                // popup. The dot at index position is filled and the rest get white centres;
                // selecting page 2, for example, fills circle3_vid. ViewPager does not report the
                // first page when the adapter is set, so the initial dot state comes from the
                // layout.
                int numOfCircle = 5;
                for(int i = 0; i < numOfCircle; i++){
                    String name = "circle"+(i+1)+"_vid";
                    int id = getResources().getIdentifier(name,"id",getActivity().getPackageName());
                    View v = popUpView.findViewById(id);
                    if(position == i){
                        v.setBackgroundResource(R.drawable.blue_circle);
                    }
                    else{
                        v.setBackgroundResource(R.drawable.blue_circle_white_center);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        myViewPager.setAdapter(adapter);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reopens the selector popup before dismissing this one, so closing the P2P
                // tutorial brings the user back to the tutorial choice.
                Help.this.trigger_tutorial();
                popup_p2p.dismiss();
            }
        });

        popup_p2p.showAtLocation(popUpView, Gravity.NO_GRAVITY, 0, 0);

    }

    /**
     * Same structure as trigger_p2p_tutorial, but with pages from
     * LandingFragmentB2CTutorialPagerEnum, purple dots, and a close button that only dismisses the
     * popup.
     */
    public void trigger_b2c_tutorial() {
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUpView = layoutInflater.inflate(R.layout.popup_landing_page_b2c_tutorial_no_cb, null); // inflating popup layout
        TextView title = (TextView) popUpView.findViewById(R.id.title);
        final PopupWindow popup_b2c = new PopupWindow(
                popUpView,
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        popup_b2c.setTouchable(true);
        popup_b2c.setFocusable(true);
        popup_b2c.setOutsideTouchable(false);
        popup_b2c.setContentView(popUpView);

        Button close_btn = (Button)popUpView.findViewById(R.id.button1);

        final ViewPager myViewPager = (ViewPager) popUpView.findViewById(R.id.viewpager_landing_page_b2c_tutorial);
        LandingFragmentB2CTutorialPagerEnum[] list = LandingFragmentB2CTutorialPagerEnum.values();
        CustomPagerAdapter adapter = new CustomPagerAdapter(getActivity(), list, new PageRendererListener() {
            @Override
            public void onItemInstantiated(ViewGroup container, int position) {

                if (position == 0) {
                    //Page 0
                    AutoResizeTextView textView = (AutoResizeTextView) container.findViewById(R.id.b2c_tut_text1);
                    // Only page 0 gets HTML text; the one font tag colours the word Reserve.
                    textView.setText(Html.fromHtml("ParkEasy <font color='#4A156A'>Reserve</font> allows you to reserve a parking bay in select locations before you arrive."));
                }
            }
        });

        myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Four dots, circle1_vid to circle4_vid; position 0 fills circle1_vid in purple
                // and leaves the other three white-centred.
                int numOfCircle = 4;
                for(int i = 0; i < numOfCircle; i++){
                    String name = "circle"+(i+1)+"_vid";
                    int id = getResources().getIdentifier(name,"id",getActivity().getPackageName());
                    View v = popUpView.findViewById(id);
                    if(position == i){
                        v.setBackgroundResource(R.drawable.purple_circle);
                    }
                    else{
                        v.setBackgroundResource(R.drawable.purple_circle_white_center);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        myViewPager.setAdapter(adapter);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the P2P tutorial, closing here does not reopen the selector.
                popup_b2c.dismiss();
            }
        });

        popup_b2c.showAtLocation(popUpView, Gravity.NO_GRAVITY, 0, 0);

    }
}
