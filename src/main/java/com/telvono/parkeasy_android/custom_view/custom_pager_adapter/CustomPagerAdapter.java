/*
 * Supplies ViewPager pages from an array of PagerEnum entries, one page per entry, inflating each
 * entry's layout and reading its title from the entry's title string resource. Each inflated
 * layout is both added to the pager and returned as the page key, so isViewFromObject can match
 * pages by identity. Inflated pages are kept by position for getViewGroup, and an optional
 * listener is told about each page as it is inflated.
 */
package com.telvono.parkeasy_android.custom_view.custom_pager_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.telvono.parkeasy_android.custom_view.custom_pager_adapter.pager_enum.PagerEnum;

public class CustomPagerAdapter extends PagerAdapter {

    /**
     * Indexed by position; an entry stays null until that page is first instantiated, and
     * destroyItem does not clear it.
     */
    private ViewGroup[] pageViewGroups;
    private Context mContext;
    private PagerEnum[] pagerEnum;
    private PageRendererListener pageRendererListener;

    public CustomPagerAdapter(Context context, PagerEnum[] pagerEnum) {
        this(context, pagerEnum, null);
    }

    public CustomPagerAdapter(Context context, PagerEnum[] pagerEnum, PageRendererListener pageRendererListener) {
        mContext = context;
        this.pagerEnum = pagerEnum;
        this.pageViewGroups = new ViewGroup[pagerEnum.length];
        this.pageRendererListener = pageRendererListener;
    }

    public ViewGroup getViewGroup(int position) {
        return pageViewGroups[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        PagerEnum customPagerEnum = pagerEnum[position];
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false so the layout gets its params from the container without being
        // attached; the next line adds it explicitly.
        ViewGroup layout = (ViewGroup) inflater.inflate(customPagerEnum.getLayoutResId(), collection, false);
        collection.addView(layout);
        pageViewGroups[position] = layout;
        if (pageRendererListener != null) {
            pageRendererListener.onItemInstantiated(layout, position);
        }
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pagerEnum.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        PagerEnum customPagerEnum = pagerEnum[position];
        return mContext.getString(customPagerEnum.getTitleResId());
    }
}
