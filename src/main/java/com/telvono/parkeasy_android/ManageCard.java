/*
 * Shows one saved card and lets the user delete it. onCreate fills the masked number, the
 * zero-padded expiry and the brand icon from intent extras, and keeps the payment method id for
 * later. The delete button sends a POST with that id and the current auth session. Both request
 * callbacks close the progress dialog first. The JSON reply, or a network failure, then leads to a
 * success or error popup and a matching MixPanel event.
 */
package com.telvono.parkeasy_android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.enums.CardBrands;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageCard extends AppCompatActivity {

    TextView last_4_digits_text_field, year_number_text_field, month_number_text_field;
    Button deleteCardButton = null;
    /**
     * paymentMethodId is the only request parameter in deleteCard; cardBrand only selects the icon
     * drawn beside the card number.
     */
    private String paymentMethodId, cardBrand;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_card);

        Toolbar toolbar = findViewById(R.id.toolbar_manage_card);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitleTextColor(getResources().getColor(R.color.parkeasyBgblue));

        // back button
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        this.last_4_digits_text_field = findViewById(R.id.card_number_last_4_digits);
        this.year_number_text_field = findViewById(R.id.card_expiry_year);
        this.month_number_text_field = findViewById(R.id.card_expiry_month);
        this.deleteCardButton = findViewById(R.id.delete_card_button);

        user = UserManager.getInstance(this).getUser(AuthSessionImpl.getCurrentAuthSession(this));

        // get card info from the intent
        Intent oldIntent = getIntent();
        // Only the last four digits come from the caller, so the rest is a fixed mask; "4242"
        // shows as "**** **** **** 4242".
        last_4_digits_text_field.setText("**** **** **** " + oldIntent.getStringExtra("last_4_digits"));
        String expiryMonth = oldIntent.getStringExtra("expiry_month");
        // Pads one-digit months so the field always shows two digits: "3" becomes "03", while "11"
        // is left unchanged.
        expiryMonth = (expiryMonth.length() == 1) ? "0" + expiryMonth : expiryMonth;
        String expiryYear = oldIntent.getStringExtra("expiry_year");
        month_number_text_field.setText(expiryMonth);
        year_number_text_field.setText(expiryYear);

        // set card icon based on card type
        cardBrand = oldIntent.getStringExtra("card_brand");
        paymentMethodId = oldIntent.getStringExtra("payment_method_id");
        // The drawable id from CardBrands goes in the end (right) slot of the number field, with
        // the other three slots set to 0 (no drawable).
        int cardIconId = CardBrands.getImageCode(cardBrand);
        last_4_digits_text_field.setCompoundDrawablesWithIntrinsicBounds(0, 0, cardIconId, 0);

        // delete button on click
        deleteCardButton.setOnClickListener(view->{
            deleteCard();
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        MixPanel.superProperties(this, "Page", this.getClass().getName());
    }

    /**
     * The progress dialog stays up until one of the two callbacks runs, and each callback
     * dismisses it before showing a popup.
     */
    private void deleteCard(){
        ParkeasyProgressDialog.show(this, "Deleting card ... ");

        ParkeasyHttpHandler parkeasyHttpHandler = new ParkeasyHttpHandler(Url.DELETE_CARD, new ParkeasyHttpHandler.ParkeasyRestResponse() {
            @Override
            public void onRequestSuccess(String response) {
                ParkeasyProgressDialog.dismiss();
                // The HTTP call worked, but the body still decides the outcome, so success is only
                // reported after decodeDeleteCardPostResult reads the Status field.
                decodeDeleteCardPostResult(response);
            }

            @Override
            public void onRequestFail(Result.Error error) {
                ParkeasyProgressDialog.dismiss();
                // A transport failure gives the user the same popup and sends the same
                // DELETE_CARD_FAIL event as a server-side "not Success" reply.
                deleteCardErrorPopup();
                sendDeleteCardErrorMixpanelEvent();
            }
        }).timeout(9999999).requestMethod(HttpRequestHandler.HttpMethod.POST);
        // The auth session and the payment_method_id parameter must be attached before
        // makeRequest, because they make up the body of this POST.
        parkeasyHttpHandler.putAuthSession(AuthManagerImpl.getInstance(this).getAuthSession());
        parkeasyHttpHandler.putParameter("payment_method_id", this.paymentMethodId);
        parkeasyHttpHandler.makeRequest();
    }

    private void decodeDeleteCardPostResult(String response){
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // getString throws JSONException when "Status" is missing, so a reply without it
                // takes the catch branch below.
                String status = json.getString("Status");
                // The comparison is exact and case-sensitive: only "Success" counts, and any other
                // value, such as "success", is handled as a failure.
                if (status.equals("Success")) {
                    deleteCardSuccessPopup();
                    sendDeleteCardSuccessMixpanelEvent();
                }
                else{
                    deleteCardErrorPopup();
                    sendDeleteCardErrorMixpanelEvent();
                }
            } catch (JSONException e) {
                deleteCardErrorPopup();
                sendDeleteCardErrorMixpanelEvent();
            }
        }
    }

    private void sendDeleteCardSuccessMixpanelEvent(){
        // This reads the text field, not the raw extra, so the event value includes the mask, for
        // example "**** **** **** 4242".
        MixPanel.addParameter(MixPanel.Parameter.LAST_4_DIGITS.getName(), last_4_digits_text_field.getText().toString());
        MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
        MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Stripe");
        MixPanel.track(ManageCard.this, MixPanel.BasicEventName.DELETE_CARD_SUCCESS);
    }

    private void sendDeleteCardErrorMixpanelEvent(){
        MixPanel.addParameter(MixPanel.Parameter.LAST_4_DIGITS.getName(), last_4_digits_text_field.getText().toString());
        MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
        MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Stripe");
        MixPanel.track(ManageCard.this, MixPanel.BasicEventName.DELETE_CARD_FAIL);
    }

    public void deleteCardSuccessPopup() {
        Popup.oneButtonPopup(this, "Delete Card Successful", "Your card has been deleted.", "Ok, got it.", new Popup.ButtonClickListener1() {
            @Override
            public void onButtonClicked() {
                // After a successful delete, confirming the popup leaves this screen the same way
                // the toolbar back arrow does.
                onBackPressed();
            }
        });
    }

    public void deleteCardErrorPopup() {
        Popup.twoButtonPopup(this, "Delete Card Unsuccessful", "Sorry. Unable to delete your card.", "Call ParkEasy", "Dismiss", new Popup.ButtonClickListener2() {
            @Override
            public void onButton1Clicked() {
                // The first button opens the phone dialer with this fixed number; the second
                // button below has no action of its own.
                com.telvono.parkeasy_android.os.System.openDialer(ManageCard.this, "+60100000000");
            }
            @Override
            public void onButton2Clicked() {}
        });
    }
}
