/*
 * Four pager pages, each pairing a title string resource with the layout to inflate; declaration
 * order sets page order.
 */
package com.telvono.parkeasy_android.custom_view.custom_pager_adapter.pager_enum;

import com.telvono.parkeasy_android.R;

public enum LandingFragmentB2CTutorialPagerEnum implements PagerEnum {

    PAGE2(R.string.page2, R.layout.popup_landing_page_b2c_tut_1),
    PAGE3(R.string.page3, R.layout.popup_landing_page_b2c_tut_2),
    PAGE4(R.string.page4, R.layout.popup_landing_page_b2c_tut_3),
    PAGE5(R.string.page5, R.layout.popup_landing_page_b2c_tut_4);

    /**
     * Both ids are fixed per constant at construction and only read back through the PagerEnum
     * getters.
     */
    private int mTitleResId;

    private int mLayoutResId;

    LandingFragmentB2CTutorialPagerEnum(int titleResId, int layoutResId) {
        mTitleResId = titleResId;
        mLayoutResId = layoutResId;
    }

    @Override
    public int getTitleResId() {
        return mTitleResId;
    }

    @Override
    public int getLayoutResId() {
        return mLayoutResId;
    }
}
