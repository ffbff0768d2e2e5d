/*
 * Lists saved payment cards, one row per JSON object, showing the card's last four digits and a
 * brand image looked up through CardBrands. Each row's edit button opens ManageCard with that
 * card's id, digits, expiry and brand as intent extras. getView reads these fields from the JSON
 * object at the row's position, so each object must hold the keys read there.
 */
package com.telvono.parkeasy_android.custom_view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvono.parkeasy_android.ManageCard;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.enums.CardBrands;
import com.telvono.parkeasy_android.helpers.SharedPref;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedCardsListViewCustomAdapter extends BaseAdapter {
    LayoutInflater inflater;
    ArrayList<JSONObject> paymentMethods;
    Context ctx;

    public SavedCardsListViewCustomAdapter(Context context,  ArrayList<JSONObject> paymentMethods){
        this.ctx = context;
        this.paymentMethods = paymentMethods;
        this.inflater= LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return paymentMethods.size();
    }

    @Override
    public Object getItem(int position) {
        return paymentMethods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row with no parent on every call, ignoring convertView.
        View mView = inflater.inflate(R.layout.activity_saved_cards_list_view, null);

        ImageView brandImage = (ImageView) mView.findViewById(R.id.card_brand_image_view);
        TextView last4Digits = (TextView) mView.findViewById(R.id.card_number_text_view);
        ImageView editCardDetailsButton = (ImageView) mView.findViewById(R.id.edit_payment_method_details_button);

        // If any key below is missing or has the wrong type, a JSONException skips the rest of the
        // block, and the row is returned with only what was set before the failure.
        try {
            final String payment_method_id = paymentMethods.get(position).getString("id");
            final String stringNumber = paymentMethods.get(position).getString("last_4_digits");
            final String brandOfCard = paymentMethods.get(position).getString("brand");
            // These casts need the expiry values to be stored as Integer objects in the JSON
            // object.
            final int expiryMonth = (int)paymentMethods.get(position).get("expiry_month");
            final int expiryYear = (int)paymentMethods.get(position).get("expiry_year");
            Boolean mostRecentPaid = paymentMethods.get(position).getBoolean("most_recent_paid");

            last4Digits.setText(stringNumber);
            int imageCode = CardBrands.getImageCode(brandOfCard);

            brandImage.setBackgroundResource(imageCode);
            ImageView checkImage = (ImageView) mView.findViewById(R.id.last_payment_card_indicator);
            String currentActivePaymentMethodId = SharedPref.getPaymentMethodId(ctx) ;

            // Expiry values reach ManageCard as strings, so a month of 3 arrives as "3", with no
            // leading zero.
            final String monthString = String.valueOf(expiryMonth);
            final String yearString = String.valueOf(expiryYear);


            editCardDetailsButton.setOnClickListener((View view) -> {
                Intent manageCardActivity = new Intent(view.getContext(), ManageCard.class);
                manageCardActivity.putExtra("payment_method_id", payment_method_id);
                manageCardActivity.putExtra("last_4_digits", stringNumber);
                manageCardActivity.putExtra("expiry_month", monthString);
                manageCardActivity.putExtra("expiry_year", yearString);
                manageCardActivity.putExtra("card_brand", brandOfCard);
                // NEW_TASK lets startActivity succeed even when the view's context is not an
                // Activity.
                manageCardActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(manageCardActivity);
            });


        }
        catch (JSONException e) {
            e.printStackTrace();
        }


        return mView;
    }
}
