/*
 * Holds the mall of an hourly charging reservation; its cell type makes the reservations adapter
 * show the mall with the fixed text "Active" in the active-ticket layout.
 */
package com.telvono.parkeasy_android.custom_view.b2c_listviewadapter;

public class HourlyChargingTicket implements  ReservationListViewCell{

    String ticketMall;

    public HourlyChargingTicket(String ticketMall) {
        this.ticketMall = ticketMall;
    }

    public String getTicketMall() {
        return ticketMall;
    }


    @Override
    public int getCellType() {
        return ReservationsListViewAdapter.HOURLY_CHARGING_TICKET;
    }
}
