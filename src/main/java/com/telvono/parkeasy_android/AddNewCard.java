/*
 * Collects a card number, expiry month, two-digit year and three-digit CVV, keeps the number shown
 * as four space-separated groups of four digits, and saves the card in two remote steps. The text
 * watchers reformat the number and move focus from field to field as each one fills or empties.
 * The save button runs confirmCardInfo, which validates the fields, builds cardInfo and calls
 * saveCard. saveCard turns cardInfo into a Stripe PaymentMethod, then posts only that method's id
 * to the SAVE_CARD endpoint, and decodeSaveCardPostResult reads the reply. A progress dialog stays
 * up from the tap until one of these paths ends, and the success and failure paths each show a
 * popup and log a Mixpanel event.
 */
package com.telvono.parkeasy_android;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.entities.Card;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.generic_class_interface.ResultCallback;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.managers.StripePaymentManager;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewCard extends AppCompatActivity {

    /**
     * Separator placed between groups in the displayed card number; the split(" ") calls below
     * rely on it being a space.
     */
    private static final char DIVIDER = ' ';
    /**
     * Length of a complete formatted number: 16 digits plus 3 separators, e.g. "4242 4242 4242
     * 4242".
     */
    private static final int TOTAL_SYMBOLS = 19;
    /**
     * Most digits kept from any input; getDigitArray drops everything after the sixteenth digit.
     */
    private static final int TOTAL_DIGITS = 16;
    /**
     * Applied to the formatted text: every index i with (i + 1) % 5 == 0, that is 4, 9 and 14,
     * must hold the separator.
     */
    private static final int DIVIDER_MODULO = 5;
    /**
     * Applied to the bare digits: a separator follows digit indices 3, 7 and 11, so each group is
     * four digits long.
     */
    private static final int DIVIDER_POSITION = DIVIDER_MODULO - 1;

    EditText card_number_editText, year_number_editText, month_number_editText, cvv_number_editText;
    String priceFromAddCreditString = null, processedCardNumber = null;
    Button saveCardButton = null;

    private Stripe stripe;
    /**
     * Built by confirmCardInfo and read by saveCard, so it holds the card from the latest save
     * attempt.
     */
    private Card cardInfo;
    private User user;

    /**
     * Set by confirmCardInfo before saveCard runs, and read by both Mixpanel event methods.
     */
    private String lastFourDigits = "";

    private String currentCardBrand;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_card);

        Toolbar toolbar =  findViewById(R.id.toolbar_add_card);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitleTextColor(getResources().getColor(R.color.parkeasyBgblue));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        card_number_editText = findViewById(R.id.edittext_cardno);
        year_number_editText = findViewById(R.id.edittext_year);
        month_number_editText = findViewById(R.id.edittext_month);
        cvv_number_editText = findViewById(R.id.edittext_cvv);
        saveCardButton = findViewById(R.id.save_card_button);

        user = UserManager.getInstance(this).getUser(AuthSessionImpl.getCurrentAuthSession(this));

        // The Stripe client takes its publishable key from PaymentConfiguration, which must
        // already be initialised when this activity is created.
        stripe = new Stripe(this, PaymentConfiguration.getInstance(this).getPublishableKey());

        card_number_editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Move on to the month field once the card number is complete
                if ( s.length() == TOTAL_SYMBOLS )
                {
                    month_number_editText.requestFocus();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Rewrites the text whenever it breaks the layout rules. Because replace on the
            // Editable fires this watcher again, the second pass sees correct text and stops.
            // Example: pasting "4242424242424242" fails the check, the digits are regrouped to
            // "4242 4242 4242 4242", and that 19-character text then gets a brand icon.
            @Override
            public void afterTextChanged(Editable s)
            {
                // Check input
                if (!isInputCorrect(s, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER))
                {
                    // Display correct input
                    s.replace(0, s.length(), buildCorrectString(getDigitArray(s, TOTAL_DIGITS), DIVIDER_POSITION, DIVIDER));
                }

                // The brand icon is chosen only once the number is complete; shorter input keeps
                // whichever icon was set last.
                if ( s.length() == TOTAL_SYMBOLS )
                {
                    // At 19 characters that passed the layout check, splitting on the space gives
                    // exactly four groups.
                    String[] cardNumberDigits = card_number_editText.getText().toString().split(" ");
                    String cardNumber = cardNumberDigits[0] + cardNumberDigits[1] + cardNumberDigits[2] + cardNumberDigits[3];

                    // A leading 4 gets the Visa icon and 51 to 55 the Mastercard icon; any other
                    // prefix, e.g. 34, falls back to the blank icon.
                    if ( cardNumber.matches("^4\\d{0,15}$") )
                    {
                        card_number_editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.card_visa, 0);
                    }
                    else if ( cardNumber.matches("^5[1-5]\\d{0,14}$") )
                    {
                        card_number_editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.card_master, 0);
                    }
                    else
                    {
                        card_number_editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.card_blank, 0);
                    }

                }
            }
        });

        // Month field: two characters move focus to the year, and clearing it sends focus back to
        // the card number, so backspacing walks back through the fields.
        month_number_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ( s.length() == 2 )
                {
                    year_number_editText.requestFocus();
                }

                if ( s.length() == 0 )
                {
                    card_number_editText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Year field: two characters move on to the CVV, and clearing it returns to the month.
        year_number_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ( s.length() == 2 )
                {
                    cvv_number_editText.requestFocus();
                }

                if ( s.length() == 0 )
                {
                    month_number_editText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // CVV field: emptying it returns to the year, and the third character closes the keyboard
        // because this is the last field.
        cvv_number_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ( s.length() == 0 )
                {
                    year_number_editText.requestFocus();
                }

                if ( s.length() == 3 )
                {
                    hideSoftKeyBoard();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping save starts the whole validate-and-save chain in confirmCardInfo.
        saveCardButton.setOnClickListener((view) -> {
            confirmCardInfo(view);
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers "AddCard" as the Page value with Mixpanel each time the screen comes back to
        // the front.
        MixPanel.superProperties(this, "Page", "AddCard");
    }

    /**
     * Checks the formatted text against the layout: no longer than size, the separator at every
     * index where (i + 1) % dividerPosition == 0, and a digit everywhere else. Empty text passes.
     * Example: "1234 5" passes, while "12345" fails because index 4 holds a digit instead of a
     * space.
     */
    private boolean isInputCorrect(Editable s, int size, int dividerPosition, char divider) {
        boolean isCorrect = s.length() <= size;
        // Starts from the length check and ANDs in each character's check, so a single bad
        // character makes the whole result false.
        for (int i = 0; i < s.length(); i++)
        {
            // Check that every element is right.
            if(i > 0 && (i + 1) % dividerPosition == 0)
            {
                // Your inputted element must be a divider.
                isCorrect &= divider == s.charAt(i);
            }
            else {
                // Your element must be a number.
                isCorrect &= Character.isDigit(s.charAt(i));
            }
        }
        return isCorrect;
    }

    /**
     * Rebuilds the display text from a digit array, adding the separator after every
     * dividerPosition digits. Unfilled slots hold char 0 and are skipped. Example with "12345":
     * indices 0 to 3 give "1234", index 3 adds a space, index 4 adds "5", giving "1234 5"; with
     * exactly four digits the result ends in a space, "1234 ".
     */
    private String buildCorrectString(char[] digits, int dividerPosition, char divider) {
        final StringBuilder formatted = new StringBuilder();

        for (int i = 0; i < digits.length; i++) {
            if (digits[i] != 0) {
                formatted.append(digits[i]);
                // The upper bound stops a separator after the sixteenth digit (index 15, where (15
                // + 1) % 4 == 0), which keeps a full number at 19 characters.
                if ((i > 0) && (i < (digits.length - 1))
                        && (((i + 1) % dividerPosition) == 0)) {
                    formatted.append(divider);
                }
            }
        }

        return formatted.toString();
    }

    /**
     * Copies the first size digits of s, in order, into a fresh array, skipping spaces and every
     * other non-digit; slots past the last digit keep the default char 0, which buildCorrectString
     * treats as empty.
     */
    private char[] getDigitArray(final Editable s, final int size) {
        char[] digitArray = new char[size];
        int index = 0;
        for (int i = 0; i < s.length() && index < size; i++) {
            char current = s.charAt(i);
            if (Character.isDigit(current)) {
                digitArray[index] = current;
                index++;
            }
        }
        return digitArray;
    }

    /**
     * Closes the soft keyboard for the window of the focused view, and does so only while the
     * keyboard is accepting text.
     */
    private void hideSoftKeyBoard() {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if(inputMethodManager.isAcceptingText())
        {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Shows the progress dialog, validates, derives lastFourDigits and cardInfo, then hands off to
     * saveCard. When validation fails the dialog is dismissed here; when it passes, the callbacks
     * in saveCard dismiss it.
     */
    public void confirmCardInfo(View view)
    {
        ParkeasyProgressDialog.show(this, "Saving card ... ");
        if (validateCardInput())
        {
            // processedCardNumber is set by the validateCardInput call just above, so that call
            // must come first. Example: "4242 4242 4242 1234" gives "4242424242421234" and
            // lastFourDigits "1234".
            if (processedCardNumber.length() > 4)
            {
                lastFourDigits = processedCardNumber.substring(processedCardNumber.length() - 4);
            }
            else
            {
                lastFourDigits = processedCardNumber;
            }

            // Month and year are parsed from the two typed digits, e.g. "07" and "27" become 7 and
            // 27; the CVC stays a string.
            cardInfo = new Card.Builder()
                    .setNumber(processedCardNumber)
                    .setExpiryMonth(Integer.parseInt(month_number_editText.getText().toString()))
                    .setExpiryYear(Integer.parseInt(year_number_editText.getText().toString()))
                    .setCvc(cvv_number_editText.getText().toString())
                    .create();

            saveCard();
        }
        else
        {
            ParkeasyProgressDialog.dismiss();
        }
    }

    /**
     * Checks the fields in the order card, month, year, CVV and toasts only the first problem;
     * only lengths are checked here, because the card watcher already keeps the number in
     * digit-group form. On success it also stores the number with its spaces removed in
     * processedCardNumber, which confirmCardInfo reads next.
     */
    private boolean validateCardInput()
    {

        // 19 equals TOTAL_SYMBOLS, i.e. a complete 16-digit number.
        if (card_number_editText.length() != 19)
        {
            Toast.makeText(this, "Please insert a valid credit card number", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (month_number_editText.length() != 2)
        {
            Toast.makeText(this, "Invalid MM", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (year_number_editText.length() != 2)
        {
            Toast.makeText(this, "Invalid YY", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (cvv_number_editText.length() != 3)
        {
            Toast.makeText(this, "Invalid cvv", Toast.LENGTH_SHORT).show();
            return false;
        }
        else
        {
            String[] cardNumberDigits = card_number_editText.getText().toString().split(" ");
            processedCardNumber = cardNumberDigits[0] + cardNumberDigits[1] + cardNumberDigits[2] + cardNumberDigits[3];

            return true;
        }

    }

    /**
     * StripePaymentManager first turns cardInfo into a PaymentMethod using this screen's Stripe
     * client, and only on success is the method's id posted to the SAVE_CARD endpoint, so the raw
     * card details are not part of that request. A failure at either step dismisses the dialog,
     * shows the error popup and logs the fail event.
     */
    private void saveCard()
    {
        StripePaymentManager.getInstance().createPaymentMethod(cardInfo, stripe, new ResultCallback<PaymentMethod>() {

            @Override
            public void onSuccess(PaymentMethod paymentMethod) {
                // The request is built inside the success callback because it needs
                // paymentMethod.id.
                ParkeasyHttpHandler parkeasyHttpHandler = new ParkeasyHttpHandler(
                        Url.SAVE_CARD,
                        new ParkeasyHttpHandler.ParkeasyRestResponse() {
                            @Override
                            public void onRequestSuccess(String response) {
                                // Dismissed before decoding, so the dialog is gone whichever popup
                                // follows.
                                ParkeasyProgressDialog.dismiss();
                                decodeSaveCardPostResult(response, paymentMethod);
                            }

                            @Override
                            public void onRequestFail(Result.Error error) {
                                ParkeasyProgressDialog.dismiss();
                                saveCardErrorPopup();
                                sendSaveCardErrorMixpanelEvent();
                            }
                        })
                        .timeout(9999999)
                        .requestMethod(HttpRequestHandler.HttpMethod.POST);

                parkeasyHttpHandler.putAuthSession(AuthManagerImpl.getInstance(AddNewCard.this).getAuthSession());

                //Parameter
                parkeasyHttpHandler.putParameter("payment_method_id", paymentMethod.id);


                parkeasyHttpHandler.makeRequest();
            }

            @Override
            public void onError(String errorMessage) {

                ParkeasyProgressDialog.dismiss();

                saveCardErrorPopup();
                sendSaveCardErrorMixpanelEvent();
            }
        });
    }

    /**
     * Treats the reply as success only when it is JSON whose "Status" is exactly "Success"
     * (case-sensitive). Any other status, a missing key or text that is not JSON takes the error
     * path; a null reply shows no popup and logs no event.
     */
    private void decodeSaveCardPostResult(String result, PaymentMethod paymentMethod)
    {
        if (result != null)
        {
            try {
                JSONObject responseObj = new JSONObject(result);
                String status = responseObj.getString("Status");

                if (status.equals("Success"))
                {
                    // The card is stored as the local payment method only when none is stored yet;
                    // a card added later does not replace one already stored.
                    if ( SharedPref.getPaymentMethodId(this) == null )
                    {
                        // Stores the id, last four digits and brand name as Stripe reports them,
                        // not as typed on this screen.
                        SharedPref.setPaymentMethodInfo(this, paymentMethod.id, paymentMethod.card.last4, paymentMethod.card.brand.name());
                    }

                    saveCardSuccessPopup();
                    sendSaveCardSuccessMixpanelEvent();
                }
                else
                {
                    saveCardErrorPopup();
                    sendSaveCardErrorMixpanelEvent();
                }
            }
            catch (JSONException e) {
                saveCardErrorPopup();
                sendSaveCardErrorMixpanelEvent();
            }
        }

    }

    /**
     * Both event methods send the same three parameters, added before track is called; only the
     * event name differs.
     */
    private void sendSaveCardSuccessMixpanelEvent()
    {
        MixPanel.addParameter(MixPanel.Parameter.LAST_4_DIGITS.getName(), lastFourDigits);
        MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
        MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Stripe");
        MixPanel.track(this, MixPanel.BasicEventName.SAVE_CARD_SUCCESS);
    }

    private void sendSaveCardErrorMixpanelEvent()
    {
        MixPanel.addParameter(MixPanel.Parameter.LAST_4_DIGITS.getName(), lastFourDigits);
        MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
        MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Stripe");
        MixPanel.track(this, MixPanel.BasicEventName.SAVE_CARD_FAIL);
    }

    /**
     * On success the single button leaves the screen through onBackPressed.
     */
    public void saveCardSuccessPopup()
    {
        Popup.oneButtonPopup(
                this,
                "Save Card Successful",
                "Your card has been saved.",
                "Ok, got it.",
                new Popup.ButtonClickListener1()
                {
                    @Override
                    public void onButtonClicked()
                    {
                        onBackPressed();
                    }
                });
    }

    /**
     * The first button opens the phone dialer with the support number; the second has no action of
     * its own.
     */
    public void saveCardErrorPopup()
    {
        Popup.twoButtonPopup(
                this,
                "Save Card Unsuccessful",
                "Unable to save your card. Please try another card.",
                "Call ParkEasy",
                "Dismiss",
                new Popup.ButtonClickListener2()
                {
                    @Override
                    public void onButton1Clicked()
                    {
                        com.telvono.parkeasy_android.os.System.openDialer(AddNewCard.this, "+60100000000");
                    }

                    @Override
                    public void onButton2Clicked()
                    {

                    }
                });
    }
}
