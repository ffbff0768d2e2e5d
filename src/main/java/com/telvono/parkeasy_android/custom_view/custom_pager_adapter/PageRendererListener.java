/*
 * Callback that receives each page layout right after it is inflated and added.
 */
package com.telvono.parkeasy_android.custom_view.custom_pager_adapter;

import android.view.ViewGroup;

public interface PageRendererListener {

    void onItemInstantiated(ViewGroup layout, int position);
}
