/*
 * Runs the credit top-up screen for a signed-in user: six fixed amounts, a 6% tax line and a
 * total, paid either with a saved card through Stripe or by online banking through a Billplz bill
 * page. The card-number label is shared state: it shows either the saved card's digits or a
 * gateway label, and its text decides which payment route the pay and change-option buttons take.
 * For cards, the server is asked for a client secret, Stripe confirms the payment, the outcome
 * arrives through onActivityResult, and the server verifies the intent and returns the new
 * balance. For online banking, the server creates a bill and its page is opened in another
 * activity. On each resume the chosen payment method is applied from a shared singleton, and the
 * balance is taken from MainActivity.Credits or synced from the server.
 */
package com.telvono.parkeasy_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.GsonBuilder;
import com.telvono.parkeasy_android.AddCardToPurchase;
import com.telvono.parkeasy_android.BillplzCreateBillActivity;
import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.PaymentMethodInterface;
import com.telvono.parkeasy_android.PaymentMethodInterfaceImpl;
import com.telvono.parkeasy_android.PaymentMethodsActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.SignIn;
import com.telvono.parkeasy_android.authentication.AuthManagerImpl;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_view.ParkeasyProgressDialog;
import com.telvono.parkeasy_android.custom_view.Popup;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.CreditBalance;
import com.telvono.parkeasy_android.enums.CardBrands;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.fragments.wrapper.ParkeasyFragmentManager;
import com.telvono.parkeasy_android.fragments.wrapper.SignInRequiredFragment;
import com.telvono.parkeasy_android.generic_class_interface.ResultCallback;
import com.telvono.parkeasy_android.helpers.Connectivity;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.helpers.SharedPref;
import com.telvono.parkeasy_android.managers.PaymentApi;
import com.telvono.parkeasy_android.managers.StripePaymentManager;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Regex;
import com.telvono.parkeasy_android.utils.UrlBuilder;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers wired in onViewCreated share the amount fields and the card label below. onCreate must
 * run its signed-in branch before any card payment, because stripe and paymentSession are only
 * built there.
 */
public class AddCredits extends SignInRequiredFragment {

    private static final String TAG = "AddCredits";
    /**
     * Credits holds the balance as text: a numeric MainActivity.Credits, or whatever
     * decodeCreditBalance returns (null on any failure). It is also sent to the payment-methods
     * screen as "total_credits".
     */
    String Credits,jsonStr;

    /**
     * The six amount buttons are matched to amounts by position in trigger_price, so price1 to
     * price6 must stay in the same order as its amount table.
     */
    Button price1;
    Button price2;
    Button price3;
    Button price4;
    Button price5;
    Button price6;
    Button payNow_button;
    Button changeOption_button, shareReferral_button;
    TextView referralCode;
    boolean referralCodeFound;

    /**
     * Its background switches between a card-brand drawable and the online-banking drawable, and
     * its height is set from a matching dimension each time.
     */
    ImageView cardBrand_imageView;
    /**
     * Shows the saved card's last four digits or a gateway label. Its text is read back by the
     * change-option button, the pay button and onFragmentResume to choose the payment route, so
     * any text other than the two labels sends payment to Stripe.
     */
    TextView cardNumber_textView;
    /**
     * Set only from a server entry flagged most_recent_paid. It stays null otherwise, and then no
     * last-four parameter is added when paying by card.
     */
    String cardLast4Digits = null;

    // referral system
    String referralCodeFromSharedPref = null;

    /**
     * Pre-tax amount from trigger_price, such as 30 for the third button. It stays 0 until a
     * button is tapped and feeds the analytics and the success popup.
     */
    double selectedCreditAmount = 0;
    /**
     * Tax at 6% of the chosen amount, such as 1.8 for 30.
     */
    double sst_amount = 0;
    /**
     * Chosen amount plus tax, such as 31.8 for 30. The text shown from it is what the server
     * receives as transaction_amount.
     */
    double total_topup_amount = 0;
    TextView textView_subtotalTopupAmount, textView_sstAmount, textView_totalTopupAmount;

    /**
     * Becomes true on the first amount tap and is never set back in this class. The pay button and
     * both purchase methods refuse to proceed while it is false.
     */
    boolean amountSelected = false;

    // stripe
    private PaymentSession paymentSession;
    /**
     * Created in onCreate only for a signed-in user. It confirms card payments and turns activity
     * results into PaymentIntentResult callbacks.
     */
    private Stripe stripe;

    /**
     * Gateway name read from the shared payment-method singleton on resume. Only "Billplz" and
     * "Stripe" change the display.
     */
    String selectedPaymentGateway = null;
    /**
     * Obtained through getInstance, so a method chosen on another screen shows up here on the next
     * resume. It also supplies the card id used when confirming.
     */
    private PaymentMethodInterface selectedPaymentMethodInfo;
    /**
     * Label text that sends the pay button to the card-entry screen instead of charging a saved
     * card.
     */
    private final String CREDIT_CARD_LABEL = "Credit/Debit Card";
    /**
     * Label text that sends the pay button down the Billplz path.
     */
    private final String ONLINE_BANKING_LABEL = "Online Banking";

    /**
     * Only inflates the layout. Views are looked up later in onViewCreated, through the activity's
     * view tree rather than this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_credits, container, false);

        return view;
    }

    /**
     * Stripe objects are made only when signed in. If not, stripe and paymentSession stay null and
     * the card route has nothing to confirm with.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MainActivity.signedIn(getActivity())) {
            selectedPaymentMethodInfo = PaymentMethodInterfaceImpl.getInstance();
            // Initialize the Stripe SDK
            stripe = new Stripe(getContext(),
                    PaymentConfiguration.getInstance(getActivity()).getPublishableKey());
            // The session is created for this fragment, and setupPaymentSession must come after it
            // because it calls init on this object.
            paymentSession = StripePaymentManager.getInstance().createPaymentSession(this);
            setupPaymentSession();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lookups go through getActivity(), so these ids must be unique across the whole activity
        // hierarchy, not just this fragment's layout.
        textView_subtotalTopupAmount = (TextView) getActivity().findViewById(R.id.subtotal_topup_amount);
        textView_sstAmount = (TextView) getActivity().findViewById(R.id.sst_amount);
        textView_totalTopupAmount = (TextView) getActivity().findViewById(R.id.total_price);

        referralCodeFound = false;
        referralCode = (TextView)  getActivity().findViewById(R.id.referral_promo_code_textview_in_add_credit);

        cardBrand_imageView = (ImageView) getActivity().findViewById(R.id.payment_method_card_brand_image_view);
        cardNumber_textView = (TextView) getActivity().findViewById(R.id.payment_method_card_number_text_view);

        changeOption_button = (Button) getActivity().findViewById(R.id.change_option_button);
        // Records the current method for analytics, reading it from the label the same way
        // onFragmentResume does, then opens the payment-methods screen.
        changeOption_button.setOnClickListener(view1 -> {
            if (cardNumber_textView.getText().equals(CREDIT_CARD_LABEL)) {
                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "None");
            } else if (cardNumber_textView.getText().equals(ONLINE_BANKING_LABEL)) {
                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Online Banking");
            } else {
                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
            }
            MixPanel.track(getContext(), MixPanel.BasicEventName.CHANGE_PAYMENT_OPTION);

            Intent PaymentMethodsActivity = new Intent(view1.getContext(), PaymentMethodsActivity.class);
            // Sends the pre-tax subtotal text, such as "30.00", not the taxed total. Credits may
            // still be null if the balance has not loaded.
            PaymentMethodsActivity.putExtra("price", textView_subtotalTopupAmount.getText());
            PaymentMethodsActivity.putExtra("total_credits", Credits);
            startActivity(PaymentMethodsActivity);
        });

        // Fills the label from shared preferences or the server before the first resume runs.
        // onFragmentResume may then overwrite it from the singleton.
        displaySelectedPaymentMethodDetails();

        payNow_button = (Button) getActivity().findViewById(R.id.pay_now_button);
        // Routes by label text: the card label opens card entry with the taxed total, the
        // online-banking label starts a Billplz bill, and any other text, normally a card's last
        // four digits, charges the saved card through Stripe. Analytics are tracked after each
        // route starts.
        payNow_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(amountSelected == true) {
                    if(cardNumber_textView.getText().equals(CREDIT_CARD_LABEL)){
                        Intent addCardToPurchase = new Intent(view.getContext(), AddCardToPurchase.class);
                        // The taxed total, such as "31.80", not the subtotal.
                        addCardToPurchase.putExtra("price", textView_totalTopupAmount.getText().toString());
                        startActivity(addCardToPurchase);

                        MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "None");
                        MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                        MixPanel.track(getContext(), MixPanel.BasicEventName.CONFIRM_PURCHASE_CREDIT);
                    } else if(cardNumber_textView.getText().equals(ONLINE_BANKING_LABEL)){
                        triggerPurchaseWithBillplz(view);

                        MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Online Banking");
                        MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                        MixPanel.track(getContext(), MixPanel.BasicEventName.CONFIRM_PURCHASE_CREDIT);
                    } else {
                        triggerPurchaseWithStripe(view);

                        if (cardLast4Digits != null) {
                            MixPanel.addParameter(MixPanel.Parameter.LAST_4_DIGITS.getName(), cardLast4Digits);
                        }
                        MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
                        MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                        MixPanel.track(getContext(), MixPanel.BasicEventName.CONFIRM_PURCHASE_CREDIT);
                    }
                } else {
                    if (isAdded()) { // only show the toast while the fragment is attached to an activity
                        Toast.makeText(getActivity(), "Please specify amount", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The ids are also rebuilt by name in trigger_price, so renaming them in the layout breaks
        // both places.
        price1 = (Button) getActivity().findViewById(R.id.price1);
        price2 = (Button) getActivity().findViewById(R.id.price2);
        price3 = (Button) getActivity().findViewById(R.id.price3);
        price4 = (Button) getActivity().findViewById(R.id.price4);
        price5 = (Button) getActivity().findViewById(R.id.price5);
        price6 = (Button) getActivity().findViewById(R.id.price6);

        // All six buttons share one handler, which finds the pressed button by comparing view ids.
        price1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_price(view);
            }
        });

        price2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_price(view);
            }
        });

        price3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_price(view);
            }
        });

        price4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_price(view);
            }
        });

        price5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_price(view);
            }
        });

        price6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trigger_price(view);
            }
        });

        setHasOptionsMenu(true);

        // referral system
        shareReferral_button = (Button) getActivity().findViewById(R.id.share_promo_code_button_in_add_credit);
        // Shares the promo code stored in shared preferences together with a referral link that
        // carries it as query parameter "c". With no stored code, only a toast is shown.
        shareReferral_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // have a valid promo code
                if (SharedPref.getPromoCode(getActivity()) != null) {
                    String promoCode = SharedPref.getPromoCode(getContainerActivity());
                    String referral_link = new UrlBuilder("https://www.parking-app.example/refer").putParameter("c", promoCode).build();
                    Log.v(TAG, "referral link: "+referral_link);

                    MixPanel.addParameter("ReferralCode", SharedPref.getPromoCode(getContainerActivity()));
                    MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.ATTEMPT_TO_SHARE_REFERRAL);

                    // The code appears both inside the message and in the link appended to it.
                    String messageBody = "I've used this app a few times to park and it's pretty cool. If you wanna try it, use this code for free credits - " + promoCode +  ". ";

                    // The full text and the bare link are passed separately, so the share helper
                    // can use either.
                    com.telvono.parkeasy_android.os.System.shareReferralCode(getActivity(), messageBody + referral_link, referral_link);
                } else {
                    Toast.makeText(getActivity(), "No valid referral promo code downloaded", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        if (MainActivity.signedIn(getActivity())) {
            // The label checked here still holds whatever the previous visit or
            // displaySelectedPaymentMethodDetails left in it.
            if (cardNumber_textView.getText().equals(CREDIT_CARD_LABEL)) {
                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "None");
            } else if (cardNumber_textView.getText().equals(ONLINE_BANKING_LABEL)) {
                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Online Banking");
            } else {
                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
            }
            MixPanel.track(getActivity(), MixPanel.BasicEventName.REQUEST_ADD_CREDIT);

            getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.TEXT);
            getContainerActivity().setCreditBarLayoutVisibility(View.VISIBLE);

            // Any exception in this block, including one from card info that is not set, is only
            // logged. The balance step below still runs.
            try {
                selectedPaymentGateway = selectedPaymentMethodInfo.getPaymentGateway();

                // When the singleton holds no gateway, the display falls back to shared
                // preferences or the server list.
                if (selectedPaymentGateway != null) {
                    // if selected payment gateway is Billplz, then make changes to the ui
                    if (selectedPaymentGateway.equals("Billplz")) {
                        // Setting this label sends the next pay tap to the Billplz path.
                        cardNumber_textView.setText(ONLINE_BANKING_LABEL);

                        // The height is changed on the view's existing layout params object, then
                        // the drawable is swapped.
                        ViewGroup.LayoutParams params = cardBrand_imageView.getLayoutParams();
                        params.height = (int) getResources().getDimension(R.dimen.online_banking_image_view_height);
                        cardBrand_imageView.setBackgroundResource(R.drawable.online_banking);

                        MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Online Banking");
                        MixPanel.track(getContext(), MixPanel.BasicEventName.SELECTED_PAYMENT_OPTION);
                    } else if (selectedPaymentGateway.equals("Stripe")) {
                        // The card number replaces the label. Since it matches neither label
                        // constant, the next pay tap charges this card through Stripe.
                        cardNumber_textView.setText(selectedPaymentMethodInfo.getCardInfo().getNumber());

                        ViewGroup.LayoutParams params = cardBrand_imageView.getLayoutParams();
                        params.height = (int) getResources().getDimension(R.dimen.credit_card_image_view_height);
                        // The brand string from the card info is mapped to a drawable resource id.
                        int drawableValue = CardBrands.getImageCode(selectedPaymentMethodInfo.getCardInfo().getBrand());
                        cardBrand_imageView.setBackgroundResource(drawableValue);

                        MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
                        MixPanel.addParameter(MixPanel.Parameter.LAST_4_DIGITS.getName(), selectedPaymentMethodInfo.getCardInfo().getNumber());
                        MixPanel.track(getContext(), MixPanel.BasicEventName.SELECTED_PAYMENT_OPTION);
                    }
                } else {
                    displaySelectedPaymentMethodDetails();
                }
            } catch (Exception e) {
                android.util.Log.d(TAG, "onFragmentResume --- error : " + e.getMessage());
            }

            // MainActivity.Credits is a shared cache. A value that is not numeric is ignored, and
            // Credits keeps its earlier value with no sync.
            if(MainActivity.Credits != null) {
                String credit_var = MainActivity.Credits;
                if(Regex.isNumeric(credit_var)) {
                    Credits = credit_var;
                }
            } else {
                // show popup before retrieving
                ParkeasyProgressDialog.show(getActivity(), "Loading Credit Balance...");
                // The progress dialog shown just above is dismissed by updateCreditBalance's
                // callbacks or its session check.
                updateCreditBalance();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The stored payment-method id is either the "Billplz" marker written by the Billplz purchase,
     * or a card id. A card id triggers a server refresh only when last four digits are also
     * stored. With no stored id the server list is always fetched.
     */
    public void displaySelectedPaymentMethodDetails() {
        if (MainActivity.signedIn(getActivity())) {
            // If a selected payment id is in shared pref, no need to retrieve again.
            String selectedPaymentGateway = SharedPref.getPaymentMethodId(getContext());
            if (selectedPaymentGateway != null) {

                // if selected payment gateway is billplz
                if (selectedPaymentGateway.equals("Billplz")) {
                    cardNumber_textView.setText(ONLINE_BANKING_LABEL);

                    ViewGroup.LayoutParams params = cardBrand_imageView.getLayoutParams();
                    params.height = (int) getResources().getDimension(R.dimen.online_banking_image_view_height);
                    cardBrand_imageView.setBackgroundResource(R.drawable.online_banking);
                } else {
                    // if selected payment gateway is stripe, then credit card is selected and get it.
                    if (SharedPref.getCardLast4Digits(getContext()) != null) {
                        retrievePaymentMethodsFromParkeasyServer();
                    }
                }
            } else {
                retrievePaymentMethodsFromParkeasyServer();
            }
        }
    }

    /**
     * Asks the server for bound cards. The label, shared prefs and cardLast4Digits all follow the
     * entry flagged most_recent_paid. Entries missing a field are skipped, and an empty list clears the
     * stored method. Errors leave the display unchanged.
     */
    private void retrievePaymentMethodsFromParkeasyServer() {
        // The callback fires after the request completes, so it may overwrite a label that
        // onFragmentResume already set from the singleton.
        PaymentApi.retrievePaymentMethods(getContext(), new ResultCallback<ArrayList<JSONObject>>() {

            @Override
            public void onSuccess(ArrayList<JSONObject> result) {
                if(result.size() > 0) {

                    // Every entry is checked. If several are flagged most_recent_paid, the last
                    // one in the list wins the label and preferences.
                    for (int index = 0; index < result.size(); index++) {
                        try {
                            String cardId = result.get(index).getString("id");
                            String cardLast4Digits = result.get(index).getString("last_4_digits");
                            String cardBrand = result.get(index).getString("brand");
                            Boolean isLatest = result.get(index).getBoolean("most_recent_paid");

                            // Unboxes the flag. getBoolean throws for a value it can't read as
                            // boolean, so that entry is skipped like one that lacks a field.
                            if(isLatest == true) {
                                // save last 4 digits of card to object
                                AddCredits.this.cardLast4Digits = cardLast4Digits;

                                // Showing digits instead of a label makes the next pay tap use the
                                // Stripe route.
                                cardNumber_textView.setText(cardLast4Digits);

                                int drawableValue = CardBrands.getImageCode(cardBrand);
                                ViewGroup.LayoutParams params = cardBrand_imageView.getLayoutParams();
                                params.height = (int) getResources().getDimension(R.dimen.credit_card_image_view_height);
                                cardBrand_imageView.setBackgroundResource(drawableValue);

                                // set selected card info in shared pref
                                SharedPref.setPaymentMethodInfo(getContext(), cardId, cardLast4Digits, cardBrand);
                            }
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    // no card has been bound yet, so clear shared pref which may contain outdated info
                    SharedPref.clearAllPaymentMethodInfo(getContext());
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    public void topupErrorPopup() {
        // Dismisses the progress dialog first so the error popup is not left under it. Several
        // callers dismiss it again before calling here.
        ParkeasyProgressDialog.dismiss();

        Popup.twoButtonPopup(getActivity(),
                "Credits Purchase Unsuccessful", "Unable to process payment.",
                "Call ParkEasy", "Dismiss",
                new Popup.ButtonClickListener2() {
                    @Override
                    public void onButton1Clicked() {
                        // Opens the phone dialer with the support number filled in. The second
                        // button does nothing extra.
                        com.telvono.parkeasy_android.os.System.openDialer(getContext(), "+60100000000");
                    }

                    @Override
                    public void onButton2Clicked() { }
                });
    }

    /**
     * Shows the full-screen success popup with the pre-tax amount and the balance returned by
     * verification. Its button stores that balance in MainActivity.Credits, so the next resume
     * reads the cache instead of syncing, and then switches fragments.
     */
    public void topupSuccessPopup(String creditBalance) {
        ParkeasyProgressDialog.dismiss();

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        View popupView = layoutInflater.inflate(R.layout.popup_success_topup, null);
        final PopupWindow mpopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The popup takes input focus, and touches outside it do not dismiss it.
        mpopup.setTouchable(true);
        mpopup.setFocusable(true);
        mpopup.setOutsideTouchable(false);

        mpopup.setContentView(popupView);

        mpopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        TextView successTopupAmount = popupView.findViewById(R.id.topup_amount);
        // Prints the double as-is, so 30 shows as "30.0".
        successTopupAmount.setText(String.valueOf(selectedCreditAmount));

        TextView firstRowTopupSuccessMessage = popupView.findViewById(R.id.first_row_topup_message);

        TextView secondRowTopupSuccessMessage = popupView.findViewById(R.id.second_row_topup_message);
        secondRowTopupSuccessMessage.setText("balance is " + creditBalance + " credit(s)!");

        Button button1 = popupView.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Numeric balance text here passes the isNumeric check in onFragmentResume on the
                // next visit.
                MainActivity.Credits = creditBalance;

                getContainerActivity().getFragmentHandler().showFragment("ParkEasy");

                mpopup.dismiss();
            }
        });
    }

    /**
     * Shows the progress dialog, checks the network, then asks the server for a payment intent for
     * the taxed total. A successful reply starts Stripe confirmation. On that path the dialog
     * stays up until verification or the error popup dismisses it.
     */
    private void triggerPurchaseWithStripe(View v) {
        ParkeasyProgressDialog.show(getActivity(), "Processing Payment...");
        if(!Connectivity.isNetworkAvailable(getActivity())) {
            ParkeasyProgressDialog.dismiss();
            oneButtonPopup("No Internet", getString(R.string.errormsg_no_internet_try_again), "Ok, got it");
        } else {
            // Checked again here so the request is never sent without a chosen amount.
            if (amountSelected == true) {
                ParkeasyHttpHandler parkeasyHttpHandler = new ParkeasyHttpHandler(Url.MAKE_PAYMENT,
                        new ParkeasyHttpHandler.ParkeasyRestResponse() {

                            @Override
                            public void onRequestSuccess(String rawData) throws JSONException {
                                JSONObject jsonObject;

                                    jsonObject = new JSONObject(rawData);
                                    String paymentIntentClientSecret = jsonObject.getString("ClientSecret");

                                // A method chosen this session takes priority and is then saved to
                                // shared preferences, so later visits show it without the
                                // singleton. Otherwise the id stored from an earlier purchase or
                                // server refresh is used.
                                if (selectedPaymentMethodInfo.getPaymentMethodId() != null) {
                                    StripePaymentManager.getInstance()
                                            .confirmPaymentWithPaymentMethodId(AddCredits.this, stripe,
                                                    selectedPaymentMethodInfo.getPaymentMethodId(),
                                                    paymentIntentClientSecret
                                            );

                                    // save selected card info in shared pref
                                    SharedPref.setPaymentMethodInfo(
                                            v.getContext(),
                                            selectedPaymentMethodInfo.getPaymentMethodId(),
                                            selectedPaymentMethodInfo.getCardInfo().getNumber(),
                                            selectedPaymentMethodInfo.getCardInfo().getBrand());
                                } else {
                                    StripePaymentManager.getInstance()
                                            .confirmPaymentWithPaymentMethodId(AddCredits.this, stripe,
                                                    SharedPref.getPaymentMethodId(getContext()),
                                                    paymentIntentClientSecret
                                            );
                                }
                                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
                                MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Stripe");
                                MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                                // Tracked once confirmation has been started, before its result is
                                // known.
                                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.STRIPE_CREATE_PAYMENT_INTENT_SUCCESS);
                            }

                            @Override
                            public void onRequestFail(com.telvono.parkeasy_android.generic_class_interface.Result.Error error) {
                                // The error popup dismisses the dialog as well.
                                ParkeasyProgressDialog.dismiss();

                                topupErrorPopup();

                                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
                                MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Stripe");
                                MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.STRIPE_CREATE_PAYMENT_INTENT_FAIL);
                            }
                        }).timeout(9999999)
                        .requestMethod(HttpRequestHandler.HttpMethod.POST);

                parkeasyHttpHandler.putAuthSession(AuthManagerImpl.getInstance(getActivity()).getAuthSession());
                // The amount sent is the label's text, such as "31.80", so it must match the total
                // shown.
                parkeasyHttpHandler.putParameter("transaction_amount", textView_totalTopupAmount.getText().toString());
                parkeasyHttpHandler.putParameter("payment_gateway", "Stripe");

                parkeasyHttpHandler.makeRequest();

                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Card");
                MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Stripe");
                MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                // Tracked right after the request is issued, whatever its outcome.
                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.SELECTED_CREDIT_AMOUNT);
            } else {
                if (isAdded()){
                    Toast.makeText(getActivity(), "Please specify amount", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Same flow as the Stripe route but for online banking. The network check runs before any
     * progress dialog is shown, and analytics are tracked before the request.
     */
    private void triggerPurchaseWithBillplz(View v) {
        if(!Connectivity.isNetworkAvailable(getActivity())) {
            oneButtonPopup("No Internet", getString(R.string.errormsg_no_internet_try_again), "Ok, got it");
        } else {
            if (amountSelected == true) {
                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Online Banking");
                MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Billplz");
                MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                MixPanel.track(getContainerActivity(), MixPanel.BasicEventName.SELECTED_CREDIT_AMOUNT);

                ParkeasyProgressDialog.show(getActivity(), "Processing Payment...");

                ParkeasyHttpHandler parkeasyHttpHandler = new ParkeasyHttpHandler(Url.MAKE_PAYMENT,
                        new ParkeasyHttpHandler.ParkeasyRestResponse() {
                            @Override
                            public void onRequestSuccess(String rawData) {
                                // cancel processing payment screen
                                ParkeasyProgressDialog.dismiss();

                                // to load the url to billplz create bill (payment) page
                                decodePurchaseWithBillplzResult(v, rawData);

                                // Stores the "Billplz" marker as the method id with no card data,
                                // which displaySelectedPaymentMethodDetails checks on the next
                                // visit. It is written even if the reply reports a failure.
                                SharedPref.setPaymentMethodInfo(v.getContext(), "Billplz", null, null);
                            }

                            @Override
                            public void onRequestFail(com.telvono.parkeasy_android.generic_class_interface.Result.Error error) {
                                // cancel processing payment screen
                                ParkeasyProgressDialog.dismiss();

                                topupErrorPopup();

                                MixPanel.addParameter(MixPanel.Parameter.CURRENT_PAYMENT_METHOD.getName(), "Online Banking");
                                MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Billplz");
                                MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                                MixPanel.track(getContext(), MixPanel.BasicEventName.BILLPLZ_CREATE_A_BILL_FAIL);
                            }
                        }).timeout(9999999)
                        .requestMethod(HttpRequestHandler.HttpMethod.POST);

                parkeasyHttpHandler.putAuthSession(AuthManagerImpl.getInstance(v.getContext()).getAuthSession());
                // Sends the taxed total text, as the Stripe route does.
                parkeasyHttpHandler.putParameter("transaction_amount", textView_totalTopupAmount.getText().toString());
                parkeasyHttpHandler.putParameter("payment_gateway", "Billplz");

                parkeasyHttpHandler.makeRequest();
            } else {
                if (isAdded()){
                    Toast.makeText(getActivity(), "Please specify amount", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * A success reply must carry the bill page URL, the redirect URL and the transaction id. If
     * any is absent, getString throws and the error popup appears. A null body shows nothing, and
     * the caller has already dismissed the dialog.
     */
    private void decodePurchaseWithBillplzResult(View v, String rawData) {
        if (rawData != null) {
            try {
                JSONObject jsonObject = new JSONObject(rawData);
                String status = jsonObject.getString("Status");

                if (status.equals("Success")) {
                    String billplzBillPageUrl = jsonObject.getString("BillplzCreateBillUrl");
                    String billplzRedirectUrl = jsonObject.getString("BillplzRedirectUrl");
                    String billplzTransactionId = jsonObject.getString("BillplzTransactionId");

                    android.util.Log.d(TAG, "decodeMakePaymentResult: billplz webview url : " + billplzBillPageUrl);
                    android.util.Log.d(TAG, "decodeMakePaymentResult: billplz redirect url : " + billplzRedirectUrl);

                    // The bill page activity receives both URLs, the taxed total and the
                    // transaction id.
                    Intent billplzCreateBillActivity = new Intent(v.getContext(), BillplzCreateBillActivity.class);
                    billplzCreateBillActivity.putExtra("url", billplzBillPageUrl);
                    billplzCreateBillActivity.putExtra("redirect_url", billplzRedirectUrl);
                    billplzCreateBillActivity.putExtra("transaction_amount", textView_totalTopupAmount.getText().toString());
                    billplzCreateBillActivity.putExtra("transaction_id", billplzTransactionId);
                    startActivity(billplzCreateBillActivity);

                    MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Billplz");
                    MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                    MixPanel.track(getContext(), MixPanel.BasicEventName.BILLPLZ_CREATE_A_BILL_SUCCESS);
                } else {
                    topupErrorPopup();
                    MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Billplz");
                    MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                    MixPanel.track(getContext(), MixPanel.BasicEventName.BILLPLZ_CREATE_A_BILL_FAIL);
                }
            } catch (JSONException e) {
                topupErrorPopup();

                MixPanel.addParameter(MixPanel.Parameter.PAYMENT_GATEWAY.getName(), "Billplz");
                MixPanel.addParameter(MixPanel.Parameter.TOP_UP_AMOUNT.getName(), String.valueOf(selectedCreditAmount));
                MixPanel.track(getContext(), MixPanel.BasicEventName.BILLPLZ_CREATE_A_BILL_FAIL);
            }
        }
    }

    // if topup amount is success, show top up success popup
    private void verifyPaymentIntentResult(String paymentIntentId) {
        // Read once and used both to sign the request and to find the user whose stored balance is
        // updated.
        AuthSession authSession = AuthManagerImpl.getInstance(getContext()).getAuthSession();

        ParkeasyHttpHandler parkeasyHttpHandler = new ParkeasyHttpHandler(Url.VERIFY_PAYMENT_INTENT_RESULT,
                new ParkeasyHttpHandler.ParkeasyRestResponse() {

                    @Override
                    public void onRequestSuccess(String rawData) {
                        // Dismissed before parsing so every outcome below starts with the dialog
                        // gone.
                        ParkeasyProgressDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(rawData);
                            String status = jsonObject.getString("Status");
                            // Read before the status check, so a failure reply without
                            // CreditBalance goes to the catch block and ends in the same error
                            // popup.
                            String creditBalance = jsonObject.getString("CreditBalance");

                            if (!status.equals("Success")) {
                                topupErrorPopup();
                                MixPanel.track(getContext(), MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);
                                return;
                            }

                            // The popup appears first, then the balance is converted to a double
                            // and written to the user's credit balance store.
                            topupSuccessPopup(creditBalance);

                            // to store the credit balance
                            UserManager.getInstance(getContext()).getUser(authSession).getCreditBalanceManager()
                                    .writeCreditBalance(new CreditBalance(Regex.convertNumberStringToDouble(creditBalance)));

                            MixPanel.track(getContext(), MixPanel.BasicEventName.TOPUP_VERIFICATION_SUCCESS);
                        } catch (JSONException e) {
                            ParkeasyProgressDialog.dismiss();

                            topupErrorPopup();

                            MixPanel.track(getContext(), MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);
                        }
                    }

                    @Override
                    public void onRequestFail(com.telvono.parkeasy_android.generic_class_interface.Result.Error error) {
                        ParkeasyProgressDialog.dismiss();
                        topupErrorPopup();

                        MixPanel.track(getContext(), MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);
                    }
                }).timeout(9999999)
                .requestMethod(HttpRequestHandler.HttpMethod.POST);

        parkeasyHttpHandler.putAuthSession(authSession);
        parkeasyHttpHandler.putParameter("payment_intent_id", paymentIntentId);
        // This screen always sends "false". New-card entry is handed to AddCardToPurchase instead.
        parkeasyHttpHandler.putParameter("is_new_card", "false");

        parkeasyHttpHandler.makeRequest();
    }

    /**
     * Resolves the ids price1 to price6 by name and compares each with the pressed view. The match
     * sets the amount, tax and total and is painted as selected, and the other five are painted as
     * unselected. A view matching none repaints all six as unselected but keeps the earlier
     * amounts.
     */
    private void trigger_price(View v) {
        List<String> priceRaw = new ArrayList<>();

        for (int i=0;i<6;i++) {
            String a = "price"+(i+1);
            priceRaw.add(a);
        }

        // Position i here belongs to button price(i+1). For example, tapping price3 selects 30.
        int[] priceRawInt = {10, 20, 30, 50, 100, 200};

        for (int i=0;i<priceRaw.size();i++) {
            int r = getResources().getIdentifier(priceRaw.get(i), "id", getActivity().getPackageName());
            if (v.getId() == r) {
                amountSelected = true;

                selectedCreditAmount = priceRawInt[i];

                // The multiplication is done in int, then divided as a double: 30 * 6 = 180, and
                // 180 / 100.00 = 1.8, so the total is 31.8. For 200 the tax is 12.0 and the total
                // 212.0.
                sst_amount = priceRawInt[i] * 6 / 100.00;
                total_topup_amount = priceRawInt[i] + sst_amount;

                // The total text shown here is later sent as transaction_amount, so it is
                // formatted with a fixed locale.
                textView_subtotalTopupAmount.setText(String.format("%.2f", (double)priceRawInt[i]));
                // With a dot decimal separator, 30 shows as "30.00" and "1.80".
                textView_sstAmount.setText(String.format("%.2f", sst_amount));
                textView_totalTopupAmount.setText(String.format(Locale.US, "%.2f", total_topup_amount));

                // The selected button gets white text and the filled blue background.
                Button mButton = (Button) getActivity().findViewById(r);
                mButton.setTextColor(Color.parseColor("#ffffff"));
                mButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.blue_box));
            } else {
                    // Every other button gets the outlined style back, which clears a previous
                    // selection.
                    Button mButton = (Button) getActivity().findViewById(r);
                    mButton.setTextColor(Color.parseColor("#38399C"));
                    mButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.white_content_blue_line_box));
            }
        }
    }

    /**
     * The caller shows the progress dialog first. This method syncs the balance with a 15-second
     * POST when a session exists, and shows popups on failure or when there is no session. If the
     * user is not signed in, it opens the sign-in screen instead.
     */
    public void updateCreditBalance() {
        if (MainActivity.signedIn(getActivity())) {
            ParkeasyHttpHandler parkeasyHttpHandler = new ParkeasyHttpHandler(Url.SYNC_CREDIT,
                    new ParkeasyHttpHandler.ParkeasyRestResponse() {
                        @Override
                        public void onRequestSuccess(String rawData) {
                            // decodeCreditBalance sets Credits too. This assignment keeps the same
                            // value.
                            Credits = decodeCreditBalance(rawData);
                            ParkeasyProgressDialog.dismiss();
                        }

                        @Override
                        public void onRequestFail(final com.telvono.parkeasy_android.generic_class_interface.Result.Error error) {
                            jsonStr = null;
                            ParkeasyProgressDialog.dismiss();

                            // isAdded guards getActivity, which returns null once the fragment is
                            // detached.
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        oneButtonPopup("Unexpected Error", error.getErrorMessage(), "Ok, got it");
                                    }
                                });
                            }
                        }
                    });

            AuthSession authSession = AuthManagerImpl.getInstance(getActivity()).getAuthSession();

            // Without a session no request is made, and the dialog is dismissed on the UI thread.
            if (authSession != null) {
                parkeasyHttpHandler.putAuthSession(authSession);
                parkeasyHttpHandler
                        .timeout(15000)
                        .requestMethod(HttpRequestHandler.HttpMethod.POST)
                        .makeRequest();
            } else if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ParkeasyProgressDialog.dismiss();
                    }
                });
                oneButtonPopup("Fail To Sync Credit(s)", "Invalid Credentials", "Ok, got it");
            }
        } else {
            Intent SignInIntent = new Intent(getContainerActivity(), SignIn.class);
            startActivity(SignInIntent);
        }
    }

    /**
     * Clears Credits first, so only a "Success" status leaves it non-null, holding the Message
     * text as the balance. Other statuses pop up the server's message. Bad JSON or a null body
     * return null with no popup.
     */
    String decodeCreditBalance(String rawData) {
        JSONObject jsonObject = null;
        // A one-element array lets the anonymous Runnables read a value assigned after they are
        // declared.
        final String[] message = {null};
        Credits = null;

        if (rawData != null) {
            try {
                jsonObject = new JSONObject(rawData);
                String status = jsonObject.getString("Status");

                if (status != null) {
                    if (status.equals("Success")) {
                        message[0] = jsonObject.getString("Message");
                        Credits = message[0];
                    } else {
                        Credits = null;
                        message[0] = jsonObject.getString("Message");
                        // The popup is posted to the UI thread because this runs from the request
                        // callback.
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ParkeasyProgressDialog.dismiss();
                                    oneButtonPopup("Unexpected error", "" + message[0],"Ok, got it");
                                }
                            });
                        }
                    }
                } else {
                    Credits = null;
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ParkeasyProgressDialog.dismiss();
                                oneButtonPopup("Server Not Reachable", getString(R.string.errormsg_server_not_reachable), "Ok, got it");
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                Credits = null;
                e.printStackTrace();
            }
        }
        return Credits;
    }

    public void oneButtonPopup(String t, String m, String b) {
        // Same popup with no dismiss listener.
        oneButtonPopup(t, m, b, null);
    }

    /**
     * Shows a full-screen popup with a title, a message and one button. Pressing the button closes
     * the popup and switches to another fragment, so every caller, including the no-internet and
     * sync errors, leaves this screen that way.
     */
    public void oneButtonPopup(String t, String m, String b, PopupWindow.OnDismissListener l) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
            View popupView = layoutInflater.inflate(R.layout.popup_one_button, null);
            final PopupWindow mpopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

            mpopup.setTouchable(true);
            mpopup.setFocusable(true);
            mpopup.setOutsideTouchable(false);

            mpopup.setContentView(popupView);
            // Set before showing, so the listener also fires if the popup closes in some other
            // way.
            mpopup.setOnDismissListener(l);
            mpopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            TextView title = (TextView) popupView.findViewById(R.id.title);
            TextView message = (TextView) popupView.findViewById(R.id.message);
            title.setText(t);
            message.setText(m);

            Button button1 = (Button) popupView.findViewById(R.id.button1);
            button1.setText(b);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpopup.dismiss();
                    ParkeasyFragmentManager.showFragment(getActivity(), "ParkEasy");
                }
            });
            if (l != null) {
                mpopup.setOnDismissListener(l);
            }
    }

    // stripe
    private void setupPaymentSession() {
        // The listener does not act on session data or errors. Payment runs through the explicit
        // confirm call and onActivityResult instead.
        paymentSession.init(new PaymentSession.PaymentSessionListener() {
            @Override
            public void onPaymentSessionDataChanged(PaymentSessionData data) {
                data.getPaymentMethod();
                data.isPaymentReadyToCharge();
            }

            @Override
            public void onCommunicatingStateChanged(boolean isCommunicating) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle the result of the Stripe payment confirmation
        stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(this));
    }

    /**
     * Holds the fragment through a WeakReference, and both handlers return early once it has been
     * cleared. The error popup and analytics run on the enclosing instance, while verification
     * goes through the referenced one.
     */
    private final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        private final WeakReference<AddCredits> activityRef;

        PaymentResultCallback(AddCredits activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(PaymentIntentResult result) {
            final AddCredits activity = activityRef.get();
            if (activity == null) {
                return;
            }

            PaymentIntent paymentIntent = result.getIntent();
            // Only Succeeded leads to server verification. Any other status, such as one still
            // needing action or one that was canceled, shows the error popup and is tracked as a
            // failed verification.
            StripeIntent.Status status = paymentIntent.getStatus();
            // Only a succeeded intent is checked with the server. Any other status shows the
            // error popup.
            if (status == StripeIntent.Status.Succeeded) {
                // Payment completed successfully
                new GsonBuilder().setPrettyPrinting().create();
                // Verification dismisses the progress dialog and shows either the success popup
                // with the new balance or the error popup.
                activity.verifyPaymentIntentResult(paymentIntent.getId());
            } else {
                topupErrorPopup();

                MixPanel.addParameter("PaymentGateway", "Stripe");
                MixPanel.addParameter("TopUpAmount", String.valueOf(selectedCreditAmount));
                MixPanel.track(getContext(), MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);
            }
        }

        @Override
        public void onError(Exception e) {
            // A failed confirmation is reported the same way as a status other than Succeeded.
            final AddCredits activity = activityRef.get();

            if (activity == null) {
                return;
            }
            // Payment request failed
            topupErrorPopup();

            MixPanel.addParameter("PaymentGateway", "Stripe");
            MixPanel.addParameter("TopUpAmount", String.valueOf(selectedCreditAmount));
            MixPanel.track(getContext(), MixPanel.BasicEventName.TOPUP_VERIFICATION_FAIL);
        }
    }
}
