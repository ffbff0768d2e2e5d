/*
 * Lets the user choose how to pay: a saved card, online banking, or adding a new card. Each time
 * the screen resumes it fetches the saved cards through PaymentApi and lists them. Choosing a row
 * or the online-banking button writes the choice into the shared PaymentMethodInterfaceImpl
 * singleton and finishes, so the calling screen reads the result from there, not from an intent
 * result. If no cards come back, stored payment info in SharedPref is cleared under the conditions
 * below.
 */
package com.telvono.parkeasy_android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.custom_view.SavedCardsListViewCustomAdapter;
import com.telvono.parkeasy_android.entities.Card;
import com.telvono.parkeasy_android.generic_class_interface.ResultCallback;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.managers.PaymentApi;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodsActivity extends AppCompatActivity {

    ListView savedCards_listView;
    Button addNewCard_button, selectOnlineBanking_button;
    String creditBalanceInString, selectedCreditAmountInString = null;
    PaymentMethodInterface selectedPaymentMethodInfo;

    @Override
    protected void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);

        setContentView(R.layout.activity_select_payment_method);

        // This is the same singleton instance the caller reads after this activity finishes.
        selectedPaymentMethodInfo = PaymentMethodInterfaceImpl.getInstance();

        // grab data from previous activity
        Intent oldIntent = getIntent();
        // Price and credit balance come in as strings under the "price" and "total_credits"
        // extras.
        selectedCreditAmountInString = oldIntent.getStringExtra("price");
        creditBalanceInString = oldIntent.getStringExtra("total_credits");

        // Top toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_select_payment_method);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // assigning buttons
        addNewCard_button = findViewById(R.id.add_card_button);
        selectOnlineBanking_button = findViewById(R.id.select_online_banking_button);
        savedCards_listView = findViewById(R.id.saved_card_list_view);

        // back button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        addNewCard_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // AddNewCard is started without waiting for a result; on return, onResume reloads
                // the list, so a newly added card shows up.
                Intent intent = new Intent(view.getContext(), AddNewCard.class);
                startActivity(intent);
            }
        });

        selectOnlineBanking_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Online banking uses the Billplz gateway with no method id and no card, which
                // also leaves the stored expiry values null.
                selectedPaymentMethodInfo.setPaymentMethodInfo("Billplz", null, null);
                finish();
            }
        });

    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onResume(){
        // Running on every resume keeps the list in step with cards added or removed on other
        // screens.
        setupPaymentMethodListView();
        super.onResume();
    }

    private void setupPaymentMethodListView(){
        PaymentApi.retrievePaymentMethods(this, new ResultCallback<ArrayList<JSONObject>>() {
            @Override
            public void onSuccess(ArrayList<JSONObject> jsonObjectsList) {
                // The list is only made visible when at least one card is returned; with zero
                // cards its visibility is left unchanged.
                if(jsonObjectsList.size() > 0) {
                    savedCards_listView.setVisibility(View.VISIBLE);

                    // fill the cards into listview
                    final SavedCardsListViewCustomAdapter listViewCustomAdapter = new SavedCardsListViewCustomAdapter(getApplicationContext(), jsonObjectsList);
                    savedCards_listView.setAdapter(listViewCustomAdapter);

                    // adding listener for each item
                    savedCards_listView.setOnItemClickListener((parent, view, position, id) -> {
                        JSONObject jo = (JSONObject)listViewCustomAdapter.getItem(position);
                        try {
                            // Builds a Card from the row's JSON fields: last_4_digits,
                            // expiry_month, expiry_year and brand.
                            Card card = new Card.Builder().setNumber(jo.getString("last_4_digits")).setExpiryMonth((Integer) jo.get("expiry_month")).setExpiryYear((Integer) jo.get("expiry_year")).setBrand(jo.getString("brand")).create();
                            // Stripe is the gateway for saved cards, and the row's "id" becomes
                            // the payment method id; if parsing fails, the singleton keeps its
                            // previous choice, but the activity still finishes.
                            selectedPaymentMethodInfo.setPaymentMethodInfo("Stripe", jo.getString("id"), card);
                        }
                        catch (JSONException e) {
                            // parsing error
                        }

                        // return to previous activity
                        finish();
                    });
                }
                else {
                    // if the previously linked card is no longer available under user, clear payment method info
                    String paymentGateway = SharedPref.getPaymentMethodId(getApplicationContext());
                    // Clearing happens only when a stored value exists, is not "Billplz" and a
                    // card's last four digits are stored, so an online-banking choice survives an
                    // empty card list.
                    if (paymentGateway != null) {
                        if (!paymentGateway.equals("Billplz")) {
                            if (SharedPref.getCardLast4Digits(getApplicationContext()) != null) {
                                SharedPref.clearAllPaymentMethodInfo(getApplicationContext());
                            }
                        }
                    }
                }
            }
            // A failed retrieval leaves the list and the stored payment info as they were.
            @Override
            public void onError(String exceptionMsg) {
            }
        });
    }


}
