/*
 * Marks where past reservations start in the reservations list; the adapter inflates the past
 * separator layout and shows this title in it when the title is not null.
 */
package com.telvono.parkeasy_android.custom_view.b2c_listviewadapter;

public class PastSeperator implements ReservationListViewCell {

        public PastSeperator(String seperatorTitle) {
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
            return ReservationsListViewAdapter.SEPERATOR_PAST;
        }
    }
