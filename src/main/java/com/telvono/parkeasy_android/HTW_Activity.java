package com.telvono.parkeasy_android;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Hosts the tutorial pages HTW_page1..3 in a pager. The start button and the checkbox are this
 * activity's; HTW_page3 shows them and handles the start when the "loading_page" extra is present.
 * All three pages are kept, so HTW_page3 sets the controls up as soon as the tutorial opens.
 */
public class HTW_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_htw);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_htw);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new HTW_page1();
                } else if (position == 1) {
                    return new HTW_page2();
                }
                return new HTW_page3();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }
}
