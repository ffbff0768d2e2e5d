package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.stripe.android.Confirmations;
import com.telvono.parkeasy_android.enums.Url;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {

    private BackendServer backend;
    private TestApp app;

    @Before
    public void startBackend() {
        backend = AppHost.start();
        app = TestApp.signedIn("+60176543210", "Siti Aziz");
    }

    @After
    public void stopBackend() {
        app.end();
        Confirmations.answerPaid(false);
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }

    @Test
    public void aCardAddedIsListedWithTheSavedCards() {
        ActivityController<PaymentMethodsActivity> methods = paymentMethods();
        assertEquals(List.of(), cards(methods.get()));
        methods.get().findViewById(R.id.add_card_button).performClick();
        AddNewCard addNewCard = AppHost.next(methods.get(), AddNewCard.class);
        fillCard(addNewCard, "5555555555554444", "08");
        addNewCard.findViewById(R.id.save_card_button).performClick();

        AppHost.waitUntil("the card is saved", () -> AppHost.visibleTexts(addNewCard).contains("Save Card Successful"));
        TestApp.tap(addNewCard, "Ok, got it.");
        assertTrue(addNewCard.isFinishing());
        TestApp.showAgain(methods);
        AppHost.waitUntil("the card is listed", () -> cards(methods.get()).equals(List.of("4444")));
    }

    @Test
    public void aCardStripeRefusesIsNotSaved() {
        AddNewCard addNewCard = Robolectric.buildActivity(AddNewCard.class).setup().get();
        fillCard(addNewCard, "4242424242424242", "13");
        addNewCard.findViewById(R.id.save_card_button).performClick();

        AppHost.waitUntil("the error popup shows", () -> AppHost.visibleTexts(addNewCard).contains("Save Card Unsuccessful"));
        assertEquals(List.of(), cards(paymentMethods().get()));
    }

    @Test
    public void aSavedCardChosenPaysTheTopUp() {
        Confirmations.answerPaid(true);
        saveCard("4000056655665556");
        ActivityController<PaymentMethodsActivity> methods = paymentMethods();
        AppHost.waitUntil("the card is listed", () -> cards(methods.get()).equals(List.of("5556")));
        ListView list = methods.get().findViewById(R.id.saved_card_list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(methods.get().isFinishing());
        app.backToMain();
        assertEquals("5556", TestApp.text(app.main, R.id.payment_method_card_number_text_view));

        app.main.findViewById(R.id.price1).performClick();
        app.main.findViewById(R.id.pay_now_button).performClick();
        AppHost.waitUntil("the top-up succeeds", () -> AppHost.visibleTexts(app.main).contains("balance is 20 credit(s)!"));
        TestApp.tap(app.main, "Ok, got it!");
        assertEquals("ParkEasy", app.main.getToolbar().getTitle().toString());
        AppHost.waitUntil("the toolbar shows the new balance", () -> app.balances().get(0).equals("20.00"));
    }

    @Test
    public void aSavedCardIsDeleted() {
        saveCard("4242424242424242");
        ActivityController<PaymentMethodsActivity> methods = paymentMethods();
        AppHost.waitUntil("the card is listed", () -> cards(methods.get()).equals(List.of("4242")));
        ListView list = methods.get().findViewById(R.id.saved_card_list_view);
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit_payment_method_details_button).performClick();
        ManageCard manageCard = AppHost.next(methods.get(), ManageCard.class);
        assertTrue(AppHost.visibleTexts(manageCard).containsAll(List.of("**** **** **** 4242", "12", "30")));
        manageCard.findViewById(R.id.delete_card_button).performClick();

        AppHost.waitUntil("the card is deleted", () -> AppHost.visibleTexts(manageCard).contains("Delete Card Successful"));
        TestApp.tap(manageCard, "Ok, got it.");
        assertTrue(manageCard.isFinishing());
        assertEquals(List.of(), cards(paymentMethods().get()));
    }

    /** Opens Add Credit from the drawer, then its payment methods, and lets them load. */
    private ActivityController<PaymentMethodsActivity> paymentMethods() {
        app.openFromDrawer(R.id.add_credits);
        app.main.findViewById(R.id.change_option_button).performClick();
        ActivityController<PaymentMethodsActivity> methods = TestApp.next(app.main, PaymentMethodsActivity.class);
        AppHost.pass(1000);
        return methods;
    }

    /** Saves a card as Add New Card does (the path aCardAddedIsListedWithTheSavedCards takes). */
    private static void saveCard(String number) {
        AddNewCard addNewCard = Robolectric.buildActivity(AddNewCard.class).setup().get();
        fillCard(addNewCard, number, "12");
        addNewCard.findViewById(R.id.save_card_button).performClick();
        AppHost.waitUntil("the card is saved", () -> AppHost.visibleTexts(addNewCard).contains("Save Card Successful"));
    }

    private static void fillCard(AddNewCard screen, String number, String month) {
        ((EditText) screen.findViewById(R.id.edittext_cardno)).setText(number);
        ((EditText) screen.findViewById(R.id.edittext_month)).setText(month);
        ((EditText) screen.findViewById(R.id.edittext_year)).setText("30");
        ((EditText) screen.findViewById(R.id.edittext_cvv)).setText("123");
    }

    /** The last four digits of the cards the screen lists. */
    private static List<String> cards(PaymentMethodsActivity methods) {
        ListView list = methods.findViewById(R.id.saved_card_list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> cards = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && adapter != null && i < adapter.getCount(); i++) {
            cards.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.card_number_text_view)).getText().toString());
        }
        return cards;
    }
}
