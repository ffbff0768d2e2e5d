/*
 * Holds one present reservation for the reservations list: the mall, the booking timestamp and the
 * arrival window as strings, plus a countdown text that the list shows in the row's timer field.
 * Its cell type makes the adapter choose the active-ticket layout.
 */
package com.telvono.parkeasy_android.custom_view.b2c_listviewadapter;

public class B2CActiveTicket implements ReservationListViewCell {

        String ticketMall;
        String bookingTimestamp;
        String arriveWithinInMinute;
        /**
         * The constructor does not set this, so it stays null until setCountDownText is called,
         * and the row's timer text shows empty until then.
         */
        String countDownText;

        public B2CActiveTicket(String ticketMall, String bookingTimestamp, String arriveWithinInMinute) {
            this.ticketMall = ticketMall;
            this.bookingTimestamp = bookingTimestamp;
            this.arriveWithinInMinute = arriveWithinInMinute;

        }

        public String getTicketMall() {
            return ticketMall;
        }

        public void setTicketMall(String ticketMall) {
            this.ticketMall = ticketMall;
        }

        public String getBookingTimestamp() {
            return bookingTimestamp;
        }

        public void setBookingTimestamp(String bookingTimestamp) {
            this.bookingTimestamp = bookingTimestamp;
        }

        public String getArriveWithinInMinute() {
            return arriveWithinInMinute;
        }

        public void setArriveWithinInMinute(String arriveWithinInMinute) {
            this.arriveWithinInMinute = arriveWithinInMinute;
        }

        public String getCountDownText() {
            return countDownText;
        }

        public void setCountDownText(String countDownText) {
            this.countDownText = countDownText;
        }

        @Override
        public int getCellType() {
            return ReservationsListViewAdapter.ACTIVE_TICKET;
        }
    }
