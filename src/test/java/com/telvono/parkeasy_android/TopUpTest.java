/*
 * Drives the top-up screens through their own buttons and checks the amounts, popups and balances
 * that result. Every test starts from startSignedIn, so each balance counts from the sign-up's 10
 * credits: a 30-credit top-up costs 31.80 and ends at 40.00. The private helpers chain the
 * navigation. paymentMethods opens the saved-card list, payWithNewCard and billForThirtyCredits
 * reach a payment screen, and settle and redirect replay the bill page's link before the app's
 * WebView client sees the result. Paid answers are switched on per test through
 * Confirmations.answerPaid or Bills.answerPaid.
 */
package com.telvono.parkeasy_android;

import static com.telvono.parkeasy_android.AppHost.balances;
import static com.telvono.parkeasy_android.AppHost.tap;
import static com.telvono.parkeasy_android.AppHost.text;
import static com.telvono.parkeasy_android.AppHost.type;
import static com.telvono.parkeasy_android.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.stripe.android.Confirmations;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Bills;

/**
 * Topping up the credit from Add Credit (a new card, a saved card, online banking), and the saved
 * cards of Payment Methods. The Stripe stand-in answers unpaid unless a test has it answer paid.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    /**
     * As a JUnit rule, AppHost runs its setup and teardown around each test method.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Set in startSignedIn and used by every helper; activities opened later are reached from it
     * through AppHost.next or AppHost.open.
     */
    private MainActivity main;

    /** A user who signed up before the app started, with the sign-up's 10 credits. */
    @Before
    public void startSignedIn() {
        AppHost.signUp(RuntimeEnvironment.getApplication(), "+60187654321", "Lee Wong", "user@example.com");
        // startApp runs after signUp so MainActivity finds the stored user on its first start.
        main = AppHost.startApp();
    }

    @Test
    public void aNewCardPaysTheTopUpAndTheBalanceGrows() {
        // Switched on before paying, because payWithNewCard already clicks
        // purchase_with_card_button and the confirmation follows from that click.
        Confirmations.answerPaid(true);
        AddCardToPurchase addCard = payWithNewCard();

        AppHost.waitUntil("the top-up succeeds", () -> visibleTexts(addCard).contains("Top-up Successful!"));
        // The success popup repeats the charged total: 30.00 plus 1.80 tax gives 31.80.
        assertTrue(visibleTexts(addCard).contains("31.80"));
        tap(addCard, "Ok, got it!");
        // Dismissing the success popup also finishes the purchase screen.
        assertTrue(addCard.isFinishing());
        AppHost.showAgain(main);
        // showAgain resumes MainActivity so it shows the new balance: 10 sign-up credits plus the
        // 30 bought give 40.00 in both balance texts.
        AppHost.waitUntil("the new balance shows", () -> balances(main).equals(List.of("40.00", "40.00")));
    }

    @Test
    public void anUnpaidConfirmationShowsTheErrorPopup() {
        // There is no answerPaid call here, so the confirmation comes back unpaid.
        AddCardToPurchase addCard = payWithNewCard();

        AppHost.waitUntil("the error popup shows", () -> visibleTexts(addCard).contains("Credits Purchase Unsuccessful"));
        // The extra 500 ms give a late balance update time to show, and the first balance must
        // still read the sign-up's 10.00.
        AppHost.pass(500);
        assertEquals("10.00", balances(main).get(0));
    }

    @Test
    public void anIncompleteCardIsRefusedWithoutLeavingTheProgressUp() {
        AppHost.openPage(main, R.id.add_credits);
        // price3 is the 30-credit choice, as the subtotal check in payWithNewCard shows.
        main.findViewById(R.id.price3).performClick();
        main.findViewById(R.id.pay_now_button).performClick();
        AddCardToPurchase addCard = AppHost.next(main, AddCardToPurchase.class);
        // A four-digit number is not a whole card, so the purchase must stop before any progress
        // popup appears.
        fillCard(addCard, "4242", "12");

        addCard.findViewById(R.id.purchase_with_card_button).performClick();
        AppHost.pass(500);
        // After 500 ms the progress text must not be showing.
        assertFalse(visibleTexts(addCard).contains("Processing Payment..."));

        // AddNewCard is opened directly to check that its save button refuses the same short card.
        AddNewCard addNewCard = AppHost.open(AddNewCard.class, new Intent(main, AddNewCard.class));
        fillCard(addNewCard, "4242", "12");
        addNewCard.findViewById(R.id.save_card_button).performClick();
        AppHost.pass(500);
        // The progress text is matched by its opening words only, so any ending after "Saving
        // card" still counts as shown.
        assertFalse(visibleTexts(addNewCard).stream().anyMatch(text -> text.startsWith("Saving card")));
    }

    @Test
    public void onlineBankingPaysOnTheBillPage() throws IOException {
        // The bill settles as paid only because of this switch; anUnpaidBillShowsTheErrorPopup
        // follows the same pay link without it.
        Bills.answerPaid(true);
        BillplzCreateBillActivity bill = billForThirtyCredits();
        // settle fetches the bill page and follows its pay link; redirect then hands the returned
        // Location to the WebView client, as a page load would.
        redirect(bill, settle(bill, "pay"));

        // There is no waitUntil here: the 200 ms that redirect lets pass must be enough for the
        // popup and its 31.80 total to show.
        assertTrue(visibleTexts(bill).containsAll(List.of("Top-up Successful!", "31.80")));
        tap(bill, "Ok, got it!");
        assertTrue(bill.isFinishing());
        AppHost.showAgain(main);
        AppHost.waitUntil("the new balance shows", () -> balances(main).equals(List.of("40.00", "40.00")));
    }

    @Test
    public void anUnpaidBillShowsTheErrorPopup() throws IOException {
        BillplzCreateBillActivity bill = billForThirtyCredits();
        // This is the same pay link as in onlineBankingPaysOnTheBillPage, but without
        // Bills.answerPaid(true) the bill comes back unpaid.
        redirect(bill, settle(bill, "pay"));

        assertTrue(visibleTexts(bill).contains("Credits Purchase Unsuccessful"));
        tap(bill, "Dismiss");
        // Dismiss on the error popup finishes the bill screen as well.
        assertTrue(bill.isFinishing());
    }

    @Test
    public void aCardAddedIsListedWithTheSavedCards() {
        PaymentMethodsActivity methods = paymentMethods();
        // A fresh user has no saved cards, so cards returns an empty list.
        assertEquals(List.of(), cards(methods));
        methods.findViewById(R.id.add_card_button).performClick();
        AddNewCard addNewCard = AppHost.next(methods, AddNewCard.class);
        // Month 08 with fillCard's fixed year 30 gives a valid expiry.
        fillCard(addNewCard, "5555555555554444", "08");
        addNewCard.findViewById(R.id.save_card_button).performClick();

        AppHost.waitUntil("the card is saved", () -> visibleTexts(addNewCard).contains("Save Card Successful"));
        tap(addNewCard, "Ok, got it.");
        assertTrue(addNewCard.isFinishing());
        AppHost.showAgain(methods);
        // The list shows only the last four digits, so 5555555555554444 appears as 4444.
        AppHost.waitUntil("the card is listed", () -> cards(methods).equals(List.of("4444")));
    }

    @Test
    public void aCardStripeRefusesIsNotSaved() {
        AddNewCard addNewCard = AppHost.open(AddNewCard.class, new Intent(main, AddNewCard.class));
        // 13 is not a month, so the save is refused and the error popup must show.
        fillCard(addNewCard, "4242424242424242", "13");
        addNewCard.findViewById(R.id.save_card_button).performClick();

        AppHost.waitUntil("the error popup shows", () -> visibleTexts(addNewCard).contains("Save Card Unsuccessful"));
        // paymentMethods reopens the list, which must still be empty after the refused save.
        assertEquals(List.of(), cards(paymentMethods()));
    }

    @Test
    public void aSavedCardChosenPaysTheTopUp() {
        Confirmations.answerPaid(true);
        // saveCard goes through AddNewCard before the list is opened, so the list loads with the
        // card already in it.
        saveCard("4000056655665556");
        PaymentMethodsActivity methods = paymentMethods();
        AppHost.waitUntil("the card is listed", () -> cards(methods).equals(List.of("5556")));
        ListView list = methods.findViewById(R.id.saved_card_list_view);
        // Builds the first row's view and clicks it at position 0 with id 0, as a tap on the row
        // would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Choosing a card finishes the list and records the choice in the
        // PaymentMethodInterfaceImpl singleton read next.
        assertTrue(methods.isFinishing());
        PaymentMethodInterface chosen = PaymentMethodInterfaceImpl.getInstance();
        // The recorded expiry is what saveCard typed: month 12 and year 30.
        assertEquals(Arrays.asList(12, 30), Arrays.asList(chosen.getExpiryMonth(), chosen.getExpiryYear()));
        AppHost.showAgain(main);
        // Back on Add Credit, the chosen card's last four digits label the payment method.
        assertEquals("5556", text(main, R.id.payment_method_card_number_text_view));

        // With price1 the balance goes from the sign-up's 10 to the 20 the success text reports,
        // so this choice buys 10 credits.
        main.findViewById(R.id.price1).performClick();
        main.findViewById(R.id.pay_now_button).performClick();
        // No second screen opens: a saved card pays from MainActivity itself, so the popup is
        // looked for there.
        AppHost.waitUntil("the top-up succeeds", () -> visibleTexts(main).contains("balance is 20 credit(s)!"));
        tap(main, "Ok, got it!");
        // Tapping Ok puts the app's title back on the toolbar in place of the page title.
        assertEquals("ParkEasy", main.getToolbar().getTitle().toString());
        AppHost.waitUntil("the toolbar shows the new balance", () -> balances(main).get(0).equals("20.00"));
    }

    @Test
    public void aSavedCardIsDeleted() {
        saveCard("4242424242424242");
        PaymentMethodsActivity methods = paymentMethods();
        AppHost.waitUntil("the card is listed", () -> cards(methods).equals(List.of("4242")));
        ListView list = methods.findViewById(R.id.saved_card_list_view);
        // The edit button is inside the row, so the row is built from the adapter and its button
        // is clicked directly.
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit_payment_method_details_button).performClick();
        ManageCard manageCard = AppHost.next(methods, ManageCard.class);
        // ManageCard shows the masked number with only the last four digits, plus the expiry that
        // saveCard typed.
        assertTrue(visibleTexts(manageCard).containsAll(List.of("**** **** **** 4242", "12", "30")));
        manageCard.findViewById(R.id.delete_card_button).performClick();

        AppHost.waitUntil("the card is deleted", () -> visibleTexts(manageCard).contains("Delete Card Successful"));
        tap(manageCard, "Ok, got it.");
        assertTrue(manageCard.isFinishing());
        // A newly opened paymentMethods list must come up empty after the delete.
        assertEquals(List.of(), cards(paymentMethods()));
    }

    /** Picks 30 credits in Add Credit (from the drawer), then pays now with a newly typed card. */
    private AddCardToPurchase payWithNewCard() {
        // openPage uses the add_credits drawer item to switch MainActivity to Add Credit.
        AppHost.openPage(main, R.id.add_credits);
        main.findViewById(R.id.price3).performClick();
        // price3 sets a 30.00 subtotal; the tax line is 6% of it, 1.80, and the total is 30.00 +
        // 1.80 = 31.80.
        assertEquals(List.of("30.00", "1.80", "31.80"), List.of(text(main, R.id.subtotal_topup_amount),
                text(main, R.id.sst_amount), text(main, R.id.total_price)));
        main.findViewById(R.id.pay_now_button).performClick();

        // With no method chosen, pay now opens AddCardToPurchase; billForThirtyCredits shows that
        // online banking opens the bill screen instead.
        AddCardToPurchase addCard = AppHost.next(main, AddCardToPurchase.class);
        fillCard(addCard, "4242424242424242", "12");
        addCard.findViewById(R.id.purchase_with_card_button).performClick();
        return addCard;
    }

    /** Chooses online banking as the payment method, then pays 30 credits now. */
    private BillplzCreateBillActivity billForThirtyCredits() {
        PaymentMethodsActivity methods = paymentMethods();
        // Choosing online banking finishes the list, and once MainActivity shows again the payment
        // method reads Online Banking.
        methods.findViewById(R.id.select_online_banking_button).performClick();
        assertTrue(methods.isFinishing());
        AppHost.showAgain(main);
        assertEquals("Online Banking", text(main, R.id.payment_method_card_number_text_view));

        main.findViewById(R.id.price3).performClick();
        main.findViewById(R.id.pay_now_button).performClick();
        // With online banking chosen, pay now starts the bill screen instead of AddCardToPurchase.
        return AppHost.next(main, BillplzCreateBillActivity.class);
    }

    /** Opens Add Credit from the drawer, then its payment methods, and lets them load. */
    private PaymentMethodsActivity paymentMethods() {
        AppHost.openPage(main, R.id.add_credits);
        // change_option_button on Add Credit leads to PaymentMethodsActivity.
        main.findViewById(R.id.change_option_button).performClick();
        PaymentMethodsActivity methods = AppHost.next(main, PaymentMethodsActivity.class);
        AppHost.pass(1000);
        return methods;
    }

    /** Saves a card as Add New Card does (the path aCardAddedIsListedWithTheSavedCards takes). */
    private void saveCard(String number) {
        AddNewCard addNewCard = AppHost.open(AddNewCard.class, new Intent(main, AddNewCard.class));
        // Month 12 with fillCard's year 30 is the expiry that the saved-card tests read back as 12
        // and 30.
        fillCard(addNewCard, number, "12");
        addNewCard.findViewById(R.id.save_card_button).performClick();
        AppHost.waitUntil("the card is saved", () -> visibleTexts(addNewCard).contains("Save Card Successful"));
    }

    /** Types the card's number, expiry (month, year 30) and CVV on AddNewCard or AddCardToPurchase. */
    private static void fillCard(Activity screen, String number, String month) {
        // Both screens use the same four field ids, so one helper fills either; the year is always
        // 30 and the CVV always 123.
        type(screen, R.id.edittext_cardno, number);
        type(screen, R.id.edittext_month, month);
        type(screen, R.id.edittext_year, "30");
        type(screen, R.id.edittext_cvv, "123");
    }

    /** The last four digits of the cards the screen lists. */
    private static List<String> cards(PaymentMethodsActivity methods) {
        ListView list = methods.findViewById(R.id.saved_card_list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> cards = new ArrayList<>();
        // The loop condition also covers the empty cases: a hidden list or a missing adapter gives
        // an empty list instead of an error, so a screen without cards compares equal to
        // List.of().
        for (int i = 0; list.getVisibility() == View.VISIBLE && adapter != null && i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter, and its card_number_text_view is
            // read.
            cards.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.card_number_text_view)).getText().toString());
        }
        return cards;
    }

    /**
     * Follows the bill page's pay or cancel link as the page would: the backend settles the bill
     * and answers with the redirect to the app's redirect URL.
     */
    private static String settle(BillplzCreateBillActivity bill, String link) throws IOException {
        // The bill page address is the one the WebView last loaded, as Robolectric's shadow
        // records it.
        String billPage = shadowOf((WebView) bill.findViewById(R.id.billplz_webview)).getLastLoadedUrl();
        String html;
        // The page is fetched over a real connection and read whole as UTF-8 so its links can be
        // searched.
        try (InputStream in = new URL(billPage).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the href of the anchor whose id is the given link, and expects the id attribute
        // to come right before href.
        Matcher href = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(html);
        // The page HTML is the failure message, so a missing link shows what was served.
        assertTrue(html, href.find());
        HttpURLConnection connection = (HttpURLConnection) new URL(href.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header come back to the test.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The WebView is about to load the redirect: its client sees the URL first. */
    @SuppressWarnings("deprecation")
    private static void redirect(BillplzCreateBillActivity bill, String url) {
        WebView webView = bill.findViewById(R.id.billplz_webview);
        // shouldOverrideUrlLoading must return true, meaning the app's client handles this URL
        // itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // The 200 ms let the result popup that the client brings up appear.
        AppHost.pass(200);
    }
}
