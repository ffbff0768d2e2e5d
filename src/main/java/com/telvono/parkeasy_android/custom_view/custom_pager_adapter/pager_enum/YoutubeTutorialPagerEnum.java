/*
 * Two pages for the pager adapter, each binding a title string resource to a layout resource,
 * shown in declaration order.
 */
package com.telvono.parkeasy_android.custom_view.custom_pager_adapter.pager_enum;

import com.telvono.parkeasy_android.R;

public enum YoutubeTutorialPagerEnum implements PagerEnum {

    PAGE1(R.string.page1, R.layout.popup_video_tutorial_help_page_parker),
    PAGE2(R.string.page2, R.layout.popup_video_tutorial_help_page_leaver);

    private int mTitleResId;

    private int mLayoutResId;

    /**
     * Ids are stored as given and read back by the PagerEnum getters.
     */
    YoutubeTutorialPagerEnum(int titleResId, int layoutResId) {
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
