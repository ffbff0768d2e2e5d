/*
 * Contract giving the pager adapter a page's title and layout resources.
 */
package com.telvono.parkeasy_android.custom_view.custom_pager_adapter.pager_enum;

public interface PagerEnum {

    int getTitleResId();

    int getLayoutResId();

}
