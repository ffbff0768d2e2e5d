/*
 * Holds one past reservation as mall, date and status strings, which the reservations adapter
 * shows in the past-ticket layout because getCellType returns PAST_TICKET.
 */
package com.telvono.parkeasy_android.custom_view.b2c_listviewadapter;

public class B2CPastTicket implements ReservationListViewCell {

        public B2CPastTicket(String ticketMall, String ticketDate, String ticketStatus) {
            this.ticketMall = ticketMall;
            this.ticketDate = ticketDate;
            this.ticketStatus = ticketStatus;
        }

        /**
         * These fields are public and also have setters, so callers can change them either way;
         * the adapter reads them through the getters each time it builds a row.
         */
        public String ticketMall;
        public String ticketDate;
        public String ticketStatus;

        public String getTicketMall() {
            return ticketMall;
        }

        public void setTicketMall(String ticketMall) {
            this.ticketMall = ticketMall;
        }

        public String getTicketDate() {
            return ticketDate;
        }

        public void setTicketDate(String ticketDate) {
            this.ticketDate = ticketDate;
        }

        public String getTicketStatus() {
            return ticketStatus;
        }

        public void setTicketStatus(String ticketStatus) {
            this.ticketStatus = ticketStatus;
        }

        @Override
        public int getCellType() {
            return ReservationsListViewAdapter.PAST_TICKET;
        }

    }
