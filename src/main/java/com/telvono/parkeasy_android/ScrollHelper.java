/*
 * Sets a ListView's height to the sum of its rows' heights plus dividers, so it can sit inside a
 * scrolling parent.
 */
package com.telvono.parkeasy_android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ScrollHelper {
    public static void getListViewSize(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) { return; }

        // get listview's height
        int totalHeight = 0;
        int adapterCount = myListAdapter.getCount();
        for (int size = 0; size < adapterCount; size++) {
            // Each row is built without a recycled view and then measured with unspecified size
            // (0, 0), so its natural height is used.
            View listItem = myListAdapter.getView(size, null, myListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // set listview's layout height
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // There is one divider between each pair of rows: 3 rows of 100px with a 2px divider give
        // 300 + 2*2 = 304, and max(0, …) keeps an empty adapter at 0 rather than -2.
        int dividerHeight = myListView.getDividerHeight() * Math.max(0, adapterCount - 1);
        params.height = totalHeight + dividerHeight;
        myListView.setLayoutParams(params);
    }
}
