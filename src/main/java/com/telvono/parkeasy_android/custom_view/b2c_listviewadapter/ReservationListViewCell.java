/*
 * Each list item returns a ReservationsListViewAdapter constant that picks its row layout.
 */
package com.telvono.parkeasy_android.custom_view.b2c_listviewadapter;

public interface ReservationListViewCell {
    int getCellType();
}
