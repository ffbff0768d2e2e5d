package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.stripe.android.Confirmations;
import com.telvono.parkeasy_android.enums.Url;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    private BackendServer backend;
    private TestApp app;

    @Before
    public void startBackend() {
        backend = AppHost.start();
        app = TestApp.signedIn("+60187654321", "Lee Wong");
    }

    @After
    public void stopBackend() {
        app.end();
        Confirmations.answerPaid(false);
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    @Test
    public void theBalanceShowsInTheToolbarAndTheDrawer() {
        AppHost.waitUntil("the balance shows", () -> app.balances().equals(List.of("10.00", "10.00")));
    }

    @Test
    public void aNewCardPaysTheTopUpAndTheBalanceGrows() {
        Confirmations.answerPaid(true);
        AddCardToPurchase addCard = payWithNewCard();

        AppHost.waitUntil("the top-up succeeds", () -> AppHost.visibleTexts(addCard).contains("Top-up Successful!"));
        assertTrue(AppHost.visibleTexts(addCard).contains("31.80"));
        TestApp.tap(addCard, "Ok, got it!");
        assertTrue(addCard.isFinishing());
        app.backToMain();
        AppHost.waitUntil("the new balance shows", () -> app.balances().equals(List.of("40.00", "40.00")));
    }

    @Test
    public void anUnpaidConfirmationShowsTheErrorPopup() {
        AddCardToPurchase addCard = payWithNewCard();

        AppHost.waitUntil("the error popup shows",
                () -> AppHost.visibleTexts(addCard).contains("Credits Purchase Unsuccessful"));
        AppHost.pass(500);
        assertEquals("10.00", app.balances().get(0));
    }

    @Test
    public void onlineBankingPaysOnTheBillPage() throws IOException {
        BillplzCreateBillActivity bill = billForThirtyCredits();
        redirect(bill, settle(bill, "pay"));

        assertTrue(AppHost.visibleTexts(bill).containsAll(List.of("Top-up Successful!", "31.80")));
        TestApp.tap(bill, "Ok, got it!");
        assertTrue(bill.isFinishing());
        app.backToMain();
        AppHost.waitUntil("the new balance shows", () -> app.balances().equals(List.of("40.00", "40.00")));
    }

    @Test
    public void aCancelledBillShowsTheErrorPopup() throws IOException {
        BillplzCreateBillActivity bill = billForThirtyCredits();
        redirect(bill, settle(bill, "cancel"));

        assertTrue(AppHost.visibleTexts(bill).contains("Credits Purchase Unsuccessful"));
        TestApp.tap(bill, "Dismiss");
        assertTrue(bill.isFinishing());
    }

    /** Picks 30 credits in Add Credit (from the drawer), then pays now with a newly typed card. */
    private AddCardToPurchase payWithNewCard() {
        app.openFromDrawer(R.id.add_credits);
        app.main.findViewById(R.id.price3).performClick();
        assertEquals(List.of("30.00", "1.80", "31.80"), List.of(TestApp.text(app.main, R.id.subtotal_topup_amount),
                TestApp.text(app.main, R.id.sst_amount), TestApp.text(app.main, R.id.total_price)));
        app.main.findViewById(R.id.pay_now_button).performClick();

        AddCardToPurchase addCard = AppHost.next(app.main, AddCardToPurchase.class);
        ((EditText) addCard.findViewById(R.id.edittext_cardno)).setText("4242424242424242");
        ((EditText) addCard.findViewById(R.id.edittext_month)).setText("12");
        ((EditText) addCard.findViewById(R.id.edittext_year)).setText("30");
        ((EditText) addCard.findViewById(R.id.edittext_cvv)).setText("123");
        addCard.findViewById(R.id.purchase_with_card_button).performClick();
        return addCard;
    }

    /** Chooses online banking as the payment method, then pays 30 credits now. */
    private BillplzCreateBillActivity billForThirtyCredits() {
        app.openFromDrawer(R.id.add_credits);
        app.main.findViewById(R.id.change_option_button).performClick();
        PaymentMethodsActivity methods = AppHost.next(app.main, PaymentMethodsActivity.class);
        methods.findViewById(R.id.select_online_banking_button).performClick();
        assertTrue(methods.isFinishing());
        app.backToMain();
        assertEquals("Online Banking", TestApp.text(app.main, R.id.payment_method_card_number_text_view));

        app.main.findViewById(R.id.price3).performClick();
        app.main.findViewById(R.id.pay_now_button).performClick();
        return AppHost.next(app.main, BillplzCreateBillActivity.class);
    }

    /**
     * Follows the bill page's pay or cancel link as the page would: the backend settles the bill
     * and answers with the redirect to the app's redirect URL.
     */
    private static String settle(BillplzCreateBillActivity bill, String link) throws IOException {
        String billPage = shadowOf((WebView) bill.findViewById(R.id.billplz_webview)).getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(billPage).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher href = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, href.find());
        HttpURLConnection connection = (HttpURLConnection) new URL(href.group(1)).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The WebView is about to load the redirect: its client sees the URL first. */
    @SuppressWarnings("deprecation")
    private static void redirect(BillplzCreateBillActivity bill, String url) {
        WebView webView = bill.findViewById(R.id.billplz_webview);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        AppHost.pass(200);
    }
}
