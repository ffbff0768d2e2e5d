package com.telvono.parkeasy_android.custom_activities;

import android.os.Bundle;

import com.telvono.parkeasy_android.R;

/**
 * A CustomActivity that slides in from the right when it starts and slides out to the right when
 * it finishes, while the screen behind it slides the other way.
 */
public class AppCompatActivityWithSlidingAnimation extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
