/*
 * Collects a new card's number, expiry and CVC, charges the amount passed in the "price" extra
 * through Stripe, and then asks the backend to confirm the credit top-up. Text watchers keep the
 * card number in 4-4-4-4 form and move focus between the fields as each one fills or empties. Once
 * all 16 digits are in, the number field shows a brand icon. Tapping purchase runs
 * confirmCardInfo, which validates the fields, builds cardInfo and posts the amount to the payment
 * endpoint; decodeCreatePaymentIntentResult then passes the returned client secret to
 * StripePaymentManager. Stripe results reaching onActivityResult go to PaymentResultCallback,
 * which on success calls verifyPaymentIntentResult and ends in the success popup showing the new
 * balance. The progress dialog shown at the start is dismissed by the failure handlers of both
 * HTTP requests and when verification responds.
 */
package com.telvono.parkeasy_android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.GsonBuilder;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.entities.Card;
import com.telvono.parkeasy_android.entities.CreditBalance;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.managers.StripePaymentManager;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Regex;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.StripeIntent;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCardToPurchase extends AppCompatActivity{
    /**
     * Sixteen digits plus three dividers give the 19 characters of a complete entry such as "1234
     * 5678 9012 3456". Reaching TOTAL_SYMBOLS moves focus to the month field and triggers brand
     * detection.
     */
    private static final int TOTAL_DIGITS = 16;
    private static final int TOTAL_SYMBOLS = 19;
    /**
     * With a modulo of 5, every fifth character (indexes 4, 9 and 14) must be the divider, so each
     * group holds four digits. DIVIDER_POSITION is that group size, used when the string is
     * rebuilt.
     */
    private static final int DIVIDER_MODULO = 5;
    private static final int DIVIDER_POSITION = DIVIDER_MODULO - 1;
    private static final char DIVIDER = ' ';

    int cardNumberPreviousLength = 0;

    double finalTotalCreditDouble = 0.00;

    EditText card_number_editText;
    EditText month_number_editText;
    EditText year_number_editText;
    EditText cvv_number_editText;
    TextView total_cost_textview;
    TextView powered_by_textview;




    /**
     * Filled in confirmCardInfo from processedCardNumber and sent as an analytics parameter.
     */
    private String lastFourDigits = "";
    private String prevNonce = "";

    double priceFromAddCreditInteger = 0.00;
    String priceFromAddCreditString = null;
    /**
     * The 16 digits with the dividers removed. It is set as a side effect of validateCardInput and
     * read right after by confirmCardInfo, so it is null until the first successful validation.
     */
    String processedCardNumber = null;
    Button purchaseCreditButton = null;

    double totalBalanceFromAddCreditDouble = 0.00;
    String totalBalanceFromAddCreditString = null;



    private User user;
    private PaymentSession paymentSession;
    private Stripe stripe;
    /**
     * Built on each confirmed purchase and read again by decodeCreatePaymentIntentResult when the
     * server answers, so it holds the card for the request in flight.
     */
    private Card cardInfo;
    /**
     * Set by the payment session listener once the session reports it is ready to charge.
     */
    public  String stripePaymentMethodId;






    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_to_purchase);

        // Get a reference to the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_add_card);
        setSupportActionBar(toolbar);

        // Show the up caret
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false); // Disable the default title element here (for centered title)

        // Set the color of the title
        toolbar.setTitleTextColor(getResources().getColor(R.color.parkeasyBgblue));

        // Handle interactions with the up caret
        toolbar.setNavigationOnClickListener((view) -> onBackPressed());

        // The launching intent must carry a numeric "price" string, because Double.valueOf throws
        // on a null or non-numeric value. The same string is also kept as is for display and for
        // the request.
        priceFromAddCreditInteger = Double.valueOf(priceFromAddCreditString = getIntent().getStringExtra("price"));

        card_number_editText = (EditText)findViewById(R.id.edittext_cardno);
        year_number_editText = (EditText)findViewById(R.id.edittext_year);
        month_number_editText = (EditText)findViewById(R.id.edittext_month);
        cvv_number_editText = (EditText)findViewById(R.id.edittext_cvv);
        total_cost_textview = findViewById(R.id.total_price);
        total_cost_textview.setText(priceFromAddCreditString);
        powered_by_textview = (TextView)findViewById(R.id.powered_by);
        purchaseCreditButton = (Button)findViewById(R.id.purchase_with_card_button);

        // User Information
        UserManager userManager = UserManager.getInstance(AddCardToPurchase.this);
        this.user = userManager.getUser(AuthSessionImpl.getCurrentAuthSession(AddCardToPurchase.this));

        //Payment Object Creation
        stripe = new Stripe(this, PaymentConfiguration.getInstance(this).getPublishableKey());
        paymentSession = StripePaymentManager.getInstance().createPaymentSession(this);
        // The button lookup above must come before this call, because setupPaymentSession enables
        // purchaseCreditButton.
        setupPaymentSession();

        // tl:dr: This logic format's the users card number, month, and year. It also draws credit card brand logos (Visa,
        // Master) based on the corresponding numbers in the card number input box.
        card_number_editText.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires when the field reaches 19 characters, including the change made by
                // the reformatting in afterTextChanged, and moves the cursor on to the month.
                if(s.length() == TOTAL_SYMBOLS) {//size as per your requirement
                    month_number_editText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable input) {

                // Any stray character, misplaced space or overlong text fails the check, and the
                // whole text is rebuilt from its first 16 digits. The replace fires this watcher
                // again, but the rebuilt text passes the check, so the recursion stops there.
                // Example: typing a fifth digit into "1234" gives "12345", which fails at index 4
                // and becomes "1234 5".
                if (!isInputCorrect(input, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER)) {
                    input.replace(0, input.length(), buildCorrectString(getDigitArray(input, TOTAL_DIGITS), DIVIDER_POSITION, DIVIDER));
                }
                // Only a complete entry is inspected. At 19 characters the text is in checked
                // form, so splitting on spaces yields four groups of four digits.
                if(input.length() == TOTAL_SYMBOLS){

                    String cardArr[] = card_number_editText.getText().toString().split(" ");
                    String completeCardNo = cardArr[0] + cardArr[1] + cardArr[2] + cardArr[3];

                    // A leading 4 selects the Visa icon, a prefix from 51 to 55 selects the
                    // Mastercard icon, and anything else shows the blank card. The icon is set
                    // only while the number is complete.
                    if(completeCardNo.matches("^4\\d{0,15}$")){//VISA
                        card_number_editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.card_visa, 0);
                    }
                    else if(completeCardNo.matches("^5[1-5]\\d{0,14}$")){//MASTER
                        card_number_editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.card_master, 0);
                    }
                    else{
                        card_number_editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.card_blank, 0);
                    }
                }
            }

        });

        month_number_editText.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing two characters moves on to the year, and clearing the field moves back to
                // the card number. This way the fields act as one chained input.
                if(s.length() == 2) {//size as per your requirement
                    year_number_editText.requestFocus();
                }
                if (s.length() == 0){
                    card_number_editText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable input) {
            }

        });

        year_number_editText.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same chaining for the year: two characters move on to the CVC, and an empty
                // field returns to the month.
                if(s.length() == 2) {//size as per your requirement
                    cvv_number_editText.requestFocus();
                }
                if (s.length() == 0){
                    month_number_editText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable input) {

            }

        });

        cvv_number_editText.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the CVC returns to the year. Reaching three characters hides the
                // keyboard instead of moving focus, because this is the last field.
                if (s.length() == 0){
                    year_number_editText.requestFocus();
                }
                if(s.length() == 3) {//size as per your requirement

                    hideSoftKeyBoard();
                }
            }

            @Override
            public void afterTextChanged(Editable input) {

            }

        });

        powered_by_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Popup.oneButtonPopup(AddCardToPurchase.this,"Transaction Fee","Standard processing fee charged by our payment processor - Braintree, PayPal.", "Ok, got it");

            }
        });

        purchaseCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmCardInfo(view);
            }
        });


    }

    /**
     * Each time the screen returns to the foreground, later analytics events are tagged with this
     * page's name.
     */
    @Override
    public void onResume(){
        super.onResume();

        // Super properties
        MixPanel.superProperties(AddCardToPurchase.this, "Page", "AddCard");

    }

    //region Card Utility Methods
    /**
     *
     * @param input - Our EditText text string
     * @param lengthWithDivider - Max lengthWithDivider of all digits and dividers of the card number (possible dynamic var). Visa's is 19.
     * @param dividerModulo - This is how frequently we want to divide the text into numbers. Thus getting 4-4-4-4.
     * @param divider - This is the divider we want to divide the credit card number by.
     * @return - verifies if the input matches the requirements.
     */
    public boolean isInputCorrect(Editable input, int lengthWithDivider, int dividerModulo, char divider) {
        // The result starts true only when the length is within the limit, and then one check per
        // character is ANDed in. A position whose (i + 1) is a multiple of dividerModulo must hold
        // the divider; every other position must hold a digit. With 19 and 5, "1234 5678" passes,
        // "12345" fails at index 4, and "1234-5678" fails on the dash. Empty input passes.
        boolean isCorrect = input.length() <= lengthWithDivider; // check size of entered string
        for (int i = 0; i < input.length(); i++) { // check that every element is right
            isCorrect &= (i > 0) && ((i + 1) % dividerModulo == 0)
                    ? divider == input.charAt(i)
                    : Character.isDigit(input.charAt(i));
        }
        return isCorrect;
    }

    /**
     * Appends each non-zero digit, and after the digit at index i where (i + 1) is a multiple of
     * dividerPosition, appends a divider, except after the array's last slot. Unfilled slots hold
     * zero and are skipped. Sixteen digits get dividers after indexes 3, 7 and 11, giving 19
     * characters with no trailing space. Input "1234567890" gives "1234 5678 90".
     */
    public String buildCorrectString(char[] digits, int dividerPosition, char divider) {
        final StringBuilder formatted = new StringBuilder();

        for (int i = 0; i < digits.length; i++) {
            if (digits[i] != 0) {
                formatted.append(digits[i]);
                if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0)) {
                    formatted.append(divider);
                }
            }
        }

        return formatted.toString();
    }

    /**
     * Copies digits in order, dropping spaces and any other characters, until size digits have
     * been taken. Further digits are discarded, so a 17th typed digit is lost on rebuild. Slots
     * left unfilled keep the char default of zero, which buildCorrectString skips.
     */
    public char[] getDigitArray(final Editable s, final int size) {
        char[] digits = new char[size];
        int index = 0;
        for (int i = 0; i < s.length() && index < size; i++) {
            char current = s.charAt(i);
            if (Character.isDigit(current)) {
                digits[index] = current;
                index++;
            }
        }
        return digits;
    }
    //endregion





    public void hideSoftKeyBoard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(AddCardToPurchase.INPUT_METHOD_SERVICE);

        // isAcceptingText tells whether an editor is connected. The shown caller is the CVC
        // watcher, so the focused view is that field when the window token is read.
        if(imm.isAcceptingText()) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void confirmCardInfo(View v){
        // The dialog goes up before validation. On invalid input it is dismissed right away; on
        // valid input it stays open until a request callback closes it.
        ParkeasyProgressDialog.show(AddCardToPurchase.this, "Processing Payment...");

        // Validation also fills processedCardNumber, which every following step depends on.
        if(validateCardInput()){
            // Parse last 4 digits of the selected card
            if(processedCardNumber.length() > 4) {
                // With 16 digits this keeps the last four, for example "3456" from
                // "1234567890123456". The else branch passes shorter values through unchanged.
                lastFourDigits = processedCardNumber.substring(processedCardNumber.length() - 4);
            } else {
                lastFourDigits = processedCardNumber;
            }

            // Records the method, last four digits and amount, then sends the confirm event before
            // any network call is made.
            MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
            MixPanel.addParameter(MixPanel.Parameter.LAST_4_DIGITS.getName(), lastFourDigits);
            MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), priceFromAddCreditString);
            MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.CONFIRM_PURCHASE_CREDIT);

            // Month and year are parsed from the two-character fields as integers, so "09" becomes
            // 9. The card is stored in cardInfo so the server callback can use it later.
            cardInfo = new Card.Builder()
                            .setNumber(processedCardNumber)
                            .setExpiryMonth(Integer.parseInt(month_number_editText.getText().toString()))
                            .setExpiryYear(Integer.parseInt(year_number_editText.getText().toString()))
                            .setCvc(cvv_number_editText.getText().toString())
                            .create();
            // Sends the original price string from the intent, not the parsed double.
            createPaymentIntent(priceFromAddCreditString);
        } else {
            ParkeasyProgressDialog.dismiss();
        }
    }

    private boolean validateCardInput(){
        // Only lengths are checked, in the order card, month, year, CVC, and only the first
        // failing field gets a toast. A length of 19 means the card field holds the complete
        // 4-4-4-4 form.
        if (card_number_editText.length() != 19) {
            Toast.makeText(AddCardToPurchase.this, "Please insert a valid credit card number", Toast.LENGTH_SHORT).show();
            return false;
        } else if (month_number_editText.length() != 2) {
            Toast.makeText(AddCardToPurchase.this, "Invalid MM", Toast.LENGTH_SHORT).show();
            return false;
        } else if (year_number_editText.length() != 2) {
            Toast.makeText(AddCardToPurchase.this, "Invalid YY", Toast.LENGTH_SHORT).show();
            return false;
        } else if (cvv_number_editText.length() != 3) {
            Toast.makeText(AddCardToPurchase.this, "Invalid cvv", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            String cardArr[] = card_number_editText.getText().toString().split(" ");
            // Joining the four groups yields the bare digits, so "1234 5678 9012 3456" becomes
            // "1234567890123456".
            this.processedCardNumber = cardArr[0] + cardArr[1] + cardArr[2] + cardArr[3];
            return true;
        }
    }






    /*                                                                                        *//*
    ***************************************************************************************************
    ***************************************************************************************************

                                             Http Request
           ParkEasy create a payment intent when the user buy ParkEasy credit with new card

    ***************************************************************************************************
    ***************************************************************************************************
     *//*                                                                                        */
    private void createPaymentIntent(String priceFromAddCreditString){

        // The server creates the payment intent. A successful response is parsed in
        // decodeCreatePaymentIntentResult. A request failure instead dismisses the dialog, shows
        // the error popup and logs the failure event.
        ParkeasyHttpHandler httpHandler = new ParkeasyHttpHandler(Url.MAKE_PAYMENT, new ParkeasyHttpHandler.ParkeasyRestResponse() {
            @Override
            public void onRequestSuccess(String responseString) {
                decodeCreatePaymentIntentResult(responseString);
            }

            @Override
            public void onRequestFail(Result.Error error) {
                ParkeasyProgressDialog.dismiss();
                topupErrorPopup();

                MixPanel.addParameter("PaymentGateway", "Stripe");
                // The field is named explicitly because the method parameter of the same name
                // shadows it. Both hold the same price string here.
                MixPanel.addParameter("TopUpAmount", AddCardToPurchase.this.priceFromAddCreditString);
                MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.STRIPE_CREATE_PAYMENT_INTENT_FAIL);

            }
        }).timeout(9999999).requestMethod(HttpRequestHandler.HttpMethod.POST);

        // The POST carries the current auth session along with the amount and the gateway name as
        // parameters.
        httpHandler.putAuthSession(AuthManagerImpl.getInstance(AddCardToPurchase.this).getAuthSession());
        httpHandler.putParameter("transaction_amount", priceFromAddCreditString);
        httpHandler.putParameter("payment_gateway" , "Stripe");
        httpHandler.makeRequest();
    }

    public void decodeCreatePaymentIntentResult(String responseString){
        if (responseString != null) {
            try {
                // Both Status and ClientSecret must be present in the response. A missing key
                // throws JSONException, which takes the same failure route as a non-success
                // status.
                JSONObject resultInfo = new JSONObject(responseString);
                String status = resultInfo.getString("Status");
                String clientSecret = resultInfo.getString("ClientSecret");

                // Only an exact "Success" passes the client secret and the cardInfo saved in
                // confirmCardInfo to StripePaymentManager. In that case the progress dialog stays
                // open while the Stripe result is awaited.
                if (status.equals("Success")){
                    StripePaymentManager.getInstance().confirmPaymentAndSaveCard(AddCardToPurchase.this, cardInfo, stripe, clientSecret);

                    MixPanel.addParameter("PaymentGateway", "Stripe");
                    MixPanel.addParameter("TopUpAmount", priceFromAddCreditString);
                    MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.STRIPE_CREATE_PAYMENT_INTENT_SUCCESS);


                }else{
                    ParkeasyProgressDialog.dismiss();
                    topupErrorPopup();

                    MixPanel.addParameter("PaymentGateway", "Stripe");
                    MixPanel.addParameter("TopUpAmount", priceFromAddCreditString);
                    MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.STRIPE_CREATE_PAYMENT_INTENT_FAIL);

                }

            } catch (JSONException e) {
                ParkeasyProgressDialog.dismiss();
                topupErrorPopup();

                MixPanel.addParameter("PaymentGateway", "Stripe");
                MixPanel.addParameter("TopUpAmount", priceFromAddCreditString);
                MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.STRIPE_CREATE_PAYMENT_INTENT_FAIL);

            }

        }
    }

    /**
     * Shows a two-button popup. The first button opens the dialer with a fixed number, and the
     * second button's handler does nothing extra.
     */
    public void topupErrorPopup(){
        //show an error popup to inform the user that top up has failed.
        Popup.twoButtonPopup(AddCardToPurchase.this, "Credits Purchase Unsuccessful", "Unable to process payment.", "Call ParkEasy", "Dismiss", new Popup.ButtonClickListener2() {
            @Override
            public void onButton1Clicked() {
                com.telvono.parkeasy_android.os.System.openDialer(AddCardToPurchase.this, "+60100000000");
            }

            @Override
            public void onButton2Clicked() {

            }
        });
    }

    /**
     * Verify payment intent result to determine whether ParkEasy credits has been deducted or not
     * @param paymentIntentId, payment intent id created before
     */
    public void verifyPaymentIntentResult(String paymentIntentId){

        // Read once and captured by the callback, so the same session signs the request and also
        // looks up the user whose balance is updated.
        AuthSession authSession = AuthManagerImpl.getInstance(this).getAuthSession();

        ParkeasyHttpHandler httpHandler = new ParkeasyHttpHandler(Url.VERIFY_PAYMENT_INTENT_RESULT, new ParkeasyHttpHandler.ParkeasyRestResponse() {
            @Override
            public void onRequestSuccess(String responseString) {
                // Any HTTP success dismisses the dialog first. The body must then contain both
                // Status and CreditBalance, or the catch shows the error popup instead.
                ParkeasyProgressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    jsonObject.getString("Status");
                    String credit = jsonObject.getString("CreditBalance");

                    topupSuccessPopup(credit);

                    // The new balance string is shown to the user and also stored locally as a
                    // CreditBalance after conversion to a double.
                    UserManager.getInstance(AddCardToPurchase.this).getUser(authSession).getCreditBalanceManager()
                            .writeCreditBalance(new CreditBalance(Regex.convertNumberStringToDouble(credit)));

                    MixPanel.addParameter("CreditsAvailable", credit);
                    MixPanel.addParameter("TopUpAmount", priceFromAddCreditString);
                    MixPanel.addParameter("PaymentGateway", "Stripe");
                    MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.TOPUP_VERIFICATION_SUCCESS);

                } catch (JSONException e) {
                    ParkeasyProgressDialog.dismiss();
                    topupErrorPopup();

                    MixPanel.addParameter("PaymentGateway", "Stripe");
                    MixPanel.addParameter("TopUpAmount", priceFromAddCreditString);
                    MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);
                }
            }

            @Override
            public void onRequestFail(Result.Error error) {
                ParkeasyProgressDialog.dismiss();
                topupErrorPopup();

                MixPanel.addParameter("PaymentGateway", "Stripe");
                MixPanel.addParameter("TopUpAmount", priceFromAddCreditString);
                MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);
            }
        }).timeout(9999999).requestMethod(HttpRequestHandler.HttpMethod.POST);

        httpHandler.putAuthSession(authSession);
        httpHandler.putParameter("payment_intent_id" , paymentIntentId);
        // This screen always sends is_new_card as "true", together with the intent id that Stripe
        // reported.
        httpHandler.putParameter("is_new_card", "true");
        httpHandler.makeRequest();
    }

    public void topupSuccessPopup(String credit){
        LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.popup_success_topup, null);

        // create the popup window
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        // The window fills the screen, takes focus and ignores outside touches, so it stays until
        // its button is pressed.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(popupView);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        TextView topupAmount = popupView.findViewById(R.id.topup_amount);
        // The top-up amount shown is the original price string from the intent.
        topupAmount.setText(priceFromAddCreditString);

        TextView input = popupView.findViewById(R.id.first_row_topup_message);
        TextView input2 = popupView.findViewById(R.id.second_row_topup_message);
        input2.setText("balance is " + credit + " credit(s)!");

        input2.setVisibility(View.GONE);
        Button dismiss = popupView.findViewById(R.id.button1);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Publishes the new balance through MainActivity's static Credits field, then
                // closes this screen and the popup.
                MainActivity.Credits = credit;
                AddCardToPurchase.this.finish(); // close this screen after clicking the popup
                popupWindow.dismiss();
            }
        });

    }


    //region PaymentSession Stuff
    private void setupPaymentSession() {
        // The payment method id is recorded only when the session reports it is ready to charge.
        // The communication and error callbacks take no action.
        paymentSession.init(
                new PaymentSession.PaymentSessionListener() {
                    @Override
                    public void onPaymentSessionDataChanged(@NonNull PaymentSessionData data) {
                        PaymentMethod paymentMethod = data.getPaymentMethod();
                        if (data.isPaymentReadyToCharge()) {
                            stripePaymentMethodId = paymentMethod.id;
                        }
                    }

                    @Override
                    public void onCommunicatingStateChanged(boolean isCommunicating) {
                    }

                    @Override
                    public void onError(int errorCode, @NonNull String errorMessage) {
                    }
                }
        );

        // The purchase button is enabled only once the session has been initialised.
        purchaseCreditButton.setEnabled(true);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stripe checks its own request codes and reports payment-confirmation outcomes to
        // PaymentResultCallback.
        stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(this));
    }

    /**
     * Holds the activity through a weak reference, and each callback returns without action if the
     * activity has been collected.
     */
    private final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        @NonNull private final WeakReference<AddCardToPurchase> activityRef;

        PaymentResultCallback(@NonNull AddCardToPurchase activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final AddCardToPurchase activity = activityRef.get();
            if (activity == null) {
                return;
            }

            final PaymentIntent paymentIntent = result.getIntent();
            final StripeIntent.Status status = paymentIntent.getStatus();
            // Succeeded leads to backend verification, and when Stripe returned a payment method,
            // its id, last four digits and brand name are also saved to shared preferences.
            // RequiresPaymentMethod means the payment did not go through, so the error popup is
            // shown and the failure is logged.
            if (status == StripeIntent.Status.Succeeded) {
                new GsonBuilder().setPrettyPrinting().create();

                verifyPaymentIntentResult(paymentIntent.getId());

                // remember the payment method of the new card
                if (paymentIntent.getPaymentMethodId() != null) {
                    SharedPref.setPaymentMethodInfo(AddCardToPurchase.this, paymentIntent.getPaymentMethodId(), paymentIntent.getPaymentMethod().card.last4, paymentIntent.getPaymentMethod().card.brand.name());
                }

            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                // Payment failed
                activity.topupErrorPopup();

                MixPanel.addParameter("PaymentGateway", "Stripe");
                MixPanel.addParameter("TopUpAmount", priceFromAddCreditString);
                MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);


            }
        }

        @Override
        public void onError(@NonNull Exception e) {
            final AddCardToPurchase activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Any exception reported by Stripe is treated as a failed top-up, with the error popup
            // and the verification-failure event.
            activity.topupErrorPopup();

            MixPanel.addParameter("PaymentGateway", "Stripe");
            MixPanel.addParameter("TopUpAmount", priceFromAddCreditString);
            MixPanel.track(AddCardToPurchase.this, MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);


        }
    }

    //endregion





}
