/*
 * Marks the start of present reservations in the reservations list; the adapter's
 * SEPERATOR_PRESENT branch inflates its layout but does not read this title.
 */
package com.telvono.parkeasy_android.custom_view.b2c_listviewadapter;

public class PresentSeperator implements ReservationListViewCell {

    public PresentSeperator(String seperatorTitle) {
        this.seperatorTitle = seperatorTitle;
    }
    public String seperatorTitle;

    public String getSeperatorTitle() {
        return seperatorTitle;
    }

    public void setSeperatorTitle(String seperatorTitle) {
        this.seperatorTitle = seperatorTitle;
    }

    @Override
    public int getCellType() {
        return ReservationsListViewAdapter.SEPERATOR_PRESENT;
    }
}
