/*
 * Builds one flat list of reservation rows from hourly charging, active and past tickets, with
 * title rows marking the present and past groups, and renders each row by its cell type. The
 * constructor fixes the order once. getItemViewType reads an item's getCellType, and getView
 * switches on it to inflate the matching layout and fills it by casting the item to its class.
 */
package com.telvono.parkeasy_android.custom_view.b2c_listviewadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.IntDef;

import com.telvono.parkeasy_android.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class ReservationsListViewAdapter extends BaseAdapter {
    private List<ReservationListViewCell> fullList = new ArrayList<ReservationListViewCell>();
    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Source-only annotation marking ints that must be one of the cell type constants; it has no
     * effect at run time.
     */
    @Retention( RetentionPolicy.SOURCE )
    @IntDef( {
            ACTIVE_TICKET,
            PAST_TICKET,
            SEPERATOR_PAST,
            SEPERATOR_PRESENT,
            HOURLY_CHARGING_TICKET})
    public @interface CellType {
    }

    public static final int HOURLY_CHARGING_TICKET = -1;
    public static final int ACTIVE_TICKET = 0;
    public static final int PAST_TICKET = 1;
    public static final int SEPERATOR_PAST = 2;
    public static final int SEPERATOR_PRESENT = 3;


    public ReservationsListViewAdapter(Activity a, List<HourlyChargingTicket> hourlyChargingTickets, List<B2CActiveTicket> activeTicketArr , List<B2CPastTicket> pastTicketArr) {
        activity = a;

        // Rows go in this order: present separator, hourly charging tickets, active tickets, past
        // separator, past tickets. Both separators appear only when there is at least one hourly
        // or active ticket. With 1 hourly, 2 active and 3 past tickets the list has 8 rows; with
        // no present tickets and 2 past tickets it has just the 2 past rows.
        if((hourlyChargingTickets.size() + activeTicketArr.size() ) != 0) {
            fullList.add(new PresentSeperator("Present Reservations"));
        }
        for(int i = 0; i < hourlyChargingTickets.size(); i++){
            fullList.add( hourlyChargingTickets.get(i));
        }

        for(int i = 0; i < activeTicketArr.size(); i++){
            fullList.add( activeTicketArr.get(i));
        }


        // This uses the same condition as the present separator, so past tickets get no heading
        // when they are the only rows.
        if((hourlyChargingTickets.size() + activeTicketArr.size() ) != 0) {
            fullList.add(new PastSeperator("Past Reservations"));
        }

        for(int i = 0; i < pastTicketArr.size(); i++){
            fullList.add( pastTicketArr.get(i));
        }


        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return fullList.size();
    }

    @Override
    public ReservationListViewCell getItem(int position) {
        return fullList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return fullList.get(position).getCellType();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        // Each branch inflates a new view with the parent passed and attachToRoot false, so the
        // layout's parameters apply without adding the view to the list; convertView is used only
        // in the default branch.
        switch (getItemViewType(position)){
            case HOURLY_CHARGING_TICKET:
                vi = inflater.inflate(R.layout.component_ticket_active_item, parent, false);
                TextView mallHourlyCharging = (TextView) vi.findViewById(R.id.my_rsvp_mall);
                TextView hourlyCharging = (TextView) vi.findViewById(R.id.my_rsvp_timer);
                mallHourlyCharging.setText(((HourlyChargingTicket)fullList.get(position)).getTicketMall());
                // Hourly charging rows reuse the active-ticket layout and show the fixed word
                // "Active" where active tickets show their countdown.
                hourlyCharging.setText("Active");
                break;
            case ACTIVE_TICKET:
                vi  = inflater.inflate(R.layout.component_ticket_active_item, parent, false);
                TextView mall = (TextView) vi.findViewById(R.id.my_rsvp_mall);
                TextView countDown = (TextView) vi.findViewById(R.id.my_rsvp_timer);
                mall.setText(((B2CActiveTicket)fullList.get(position)).getTicketMall());
                countDown.setText(((B2CActiveTicket)fullList.get(position)).getCountDownText());
                break;
            case PAST_TICKET:
                vi = inflater.inflate(R.layout.component_ticket_past_item, parent, false);
                TextView mallPast = (TextView) vi.findViewById(R.id.mall_text);
                TextView date = (TextView) vi.findViewById(R.id.date_text);
                TextView status = (TextView) vi.findViewById(R.id.status_text);
                mallPast.setText(((B2CPastTicket)fullList.get(position)).getTicketMall());
                date.setText(((B2CPastTicket)fullList.get(position)).getTicketDate());
                status.setText(((B2CPastTicket)fullList.get(position)).getTicketStatus());
                break;

            case SEPERATOR_PAST:
                vi = inflater.inflate(R.layout.component_ticket_past_seperator_item, parent, false);
                // The title is applied only when it is not null; otherwise the text view is left
                // as inflated.
                if (((PastSeperator)fullList.get(position)).getSeperatorTitle() != null) {
                    TextView seperator = (TextView) vi.findViewById(R.id.seperator_text);
                    seperator.setText(((PastSeperator)fullList.get(position)).getSeperatorTitle());
                }
                break;
            case SEPERATOR_PRESENT:
                // Present separator rows show the layout as inflated, and the item's title is not
                // applied.
                vi = inflater.inflate(R.layout.component_ticket_present_seperator_item, parent, false);
                break;
            default:
                // A type outside the listed constants returns convertView, which may be null.
                vi = convertView;
        }
        return vi;
    }
}
