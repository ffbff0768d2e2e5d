/*
 * Part of the backend stand-in (see BackendServer): credit purchases through Stripe (intents the
 * Stripe stand-in confirms) and through a Billplz stand-in whose bill pages this server serves,
 * saved payment methods and Stripe ephemeral keys. Like every billing stand-in here, the Billplz
 * bank answers each payment unpaid; only test code makes it pay.
 */
package backend;

import static backend.BackendServer.amount;
import static backend.BackendServer.number;
import static backend.BackendServer.ok;
import static backend.BackendServer.text;

import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.StripeIntent;

import backend.BackendServer.Fail;
import backend.BackendServer.Form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Payments {

    /** A Stripe payment intent or a Billplz bill: what the user pays, and the credits it buys. */
    private static final class Purchase {
        final String id;
        final Accounts.User user;
        final BigDecimal paid, credits;
        String state = "due";
        String secret;

        Purchase(String id, Accounts.User user, BigDecimal paid, BigDecimal credits) {
            this.id = id;
            this.user = user;
            this.paid = paid;
            this.credits = credits;
        }
    }

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Purchase> intents = new HashMap<>();
    private final Map<String, Purchase> bills = new HashMap<>();
    private int intentNumber;

    Payments(BackendServer server) {
        this.server = server;
    }

    /**
     * transaction_amount is the price paid, sales tax included ("31.80" for 30 credits at 6%);
     * the credits bought are that amount without the tax.
     */
    JsonObject purchase(Form form) {
        Accounts.User user = server.accounts.user(form);
        BigDecimal paid = number(form.need("transaction_amount"));
        if (paid.signum() <= 0) throw new Fail("Please choose an amount to top up.", "p1");
        BigDecimal taxed = BigDecimal.valueOf(100).add(number(text(server.seed, "SalesTaxPercent")));
        BigDecimal credits = paid.multiply(BigDecimal.valueOf(100)).divide(taxed, 2, RoundingMode.HALF_UP);

        String gateway = form.need("payment_gateway");
        if (gateway.equals("Stripe")) {
            Purchase intent = new Purchase("pi_" + ++intentNumber, user, paid, credits);
            intent.secret = intent.id + "_secret_" + randomText(24);
            intents.put(intent.id, intent);
            JsonObject reply = ok("Payment intent created.");
            reply.addProperty("ClientSecret", intent.secret);
            return reply;
        }
        if (gateway.equals("Billplz")) {
            Purchase bill = new Purchase(randomText(8).toLowerCase(Locale.ROOT), user, paid, credits);
            bills.put(bill.id, bill);
            JsonObject reply = ok("Bill created.");
            reply.addProperty("BillplzCreateBillUrl", server.url("billplz/bills/" + bill.id));
            reply.addProperty("BillplzRedirectUrl", server.url("billplz/redirect"));
            reply.addProperty("BillplzTransactionId", bill.id);
            return reply;
        }
        throw new Fail("Unsupported payment gateway " + gateway + ".", "p1");
    }

    /** Credits an intent once the Stripe stand-in reports it paid. */
    JsonObject verifyPaymentIntent(Form form) {
        Accounts.User user = server.accounts.user(form);
        Purchase intent = intents.get(form.need("payment_intent_id"));
        if (intent == null || intent.user != user) throw new Fail("Payment not found.", "p2");
        if (!intent.state.equals("due")) throw new Fail("This payment has already been credited.", "p4");
        PaymentIntent paymentIntent = Stripe.retrievePaymentIntent(intent.id);
        if (paymentIntent == null || paymentIntent.getStatus() != StripeIntent.Status.Succeeded)
            throw new Fail("Your payment has not been completed.", "p3");

        intent.state = "paid";
        user.credit = user.credit.add(intent.credits);
        String paymentMethodId = paymentIntent.getPaymentMethodId();
        if (paymentMethodId != null) {
            if ("true".equals(form.get("is_new_card"))) user.paymentMethods.add(paymentMethodId);
            user.lastPaymentMethodId = paymentMethodId;
        }
        JsonObject reply = ok(amount(intent.credits) + " credit(s) added.");
        reply.addProperty("CreditChange", amount(intent.credits));
        reply.addProperty("CreditBalance", amount(user.credit));
        return reply;
    }

    /**
     * The key is made up here with random text and a test-mode secret prefix, not created through
     * Stripe's API as a real ephemeral key is, so no Stripe service knows its id or secret.
     */
    JsonObject ephemeralKey(Form form) {
        Accounts.User user = server.accounts.user(form);
        long now = System.currentTimeMillis() / 1000;
        JsonObject customer = new JsonObject();
        customer.addProperty("id", "cus_" + user.id.replace("-", ""));
        customer.addProperty("type", "customer");
        JsonObject key = new JsonObject();
        key.addProperty("id", "ephkey_" + randomText(24));
        key.addProperty("object", "ephemeral_key");
        key.add("associated_objects", BackendServer.array(Collections.singletonList(customer)));
        key.addProperty("created", now);
        key.addProperty("expires", now + 3600);
        key.addProperty("livemode", false);
        key.addProperty("secret", "ek_test_" + randomText(32));
        JsonObject reply = ok("Ephemeral key created for API version " + form.need("api_version") + ".");
        reply.addProperty("EphemeralKey", key.toString());
        return reply;
    }

    //region payment methods

    JsonObject saveCard(Form form) {
        Accounts.User user = server.accounts.user(form);
        String id = form.need("payment_method_id");
        if (Stripe.retrievePaymentMethod(id) == null) throw new Fail("This card is not known to Stripe.", "p5");
        user.paymentMethods.add(id);
        if (user.lastPaymentMethodId.isEmpty()) user.lastPaymentMethodId = id;
        return ok("Card saved.");
    }

    JsonObject deleteCard(Form form) {
        Accounts.User user = server.accounts.user(form);
        String id = form.need("payment_method_id");
        if (!user.paymentMethods.remove(id)) throw new Fail("Card not found.", "p6");
        if (user.lastPaymentMethodId.equals(id)) user.lastPaymentMethodId = "";
        return ok("Card deleted.");
    }

    /** The saved cards as Stripe knows them now; PaymentMethodId is the one paid with last, or "". */
    JsonObject paymentMethods(Form form) {
        Accounts.User user = server.accounts.user(form);
        List<JsonObject> cards = new ArrayList<>();
        for (String id : user.paymentMethods) {
            PaymentMethod method = Stripe.retrievePaymentMethod(id);
            if (method == null || method.card == null) continue;
            JsonObject card = new JsonObject();
            card.addProperty("id", id);
            card.addProperty("last_4_digits", method.card.last4);
            card.addProperty("brand", method.card.brand == null ? "Unknown" : method.card.brand.name());
            card.addProperty("expiry_month", method.card.expiryMonth);
            card.addProperty("expiry_year", method.card.expiryYear);
            cards.add(card);
        }
        JsonObject reply = ok("Success");
        reply.add("PaymentMethods", BackendServer.array(cards));
        reply.addProperty("PaymentMethodId", user.lastPaymentMethodId);
        return reply;
    }

    //endregion

    //region Billplz bill pages

    /**
     * Serves billplz/bills/<id> (the bill page, with a pay and a cancel link), .../pay and
     * .../cancel (settle the bill, paid only where billsPaid is set, then redirect to the redirect URL with billplz[id] and
     * billplz[paid]) and billplz/redirect. Returns {redirect location, html}; both null when
     * there is no such page.
     */
    /** Whether the Billplz bank pays a bill: never, unless a test (backend.Bills) sets it. */
    static boolean billsPaid = false;

    String[] billplz(String path) {
        String[] parts = path.split("/");
        if (parts.length == 1 && parts[0].equals("redirect"))
            return new String[]{null, "<!DOCTYPE html><html><body><p>Returning to ParkEasy...</p></body></html>"};
        Purchase bill = parts.length >= 2 && parts[0].equals("bills") ? bills.get(parts[1]) : null;
        if (bill == null || parts.length > 3) return new String[]{null, null};
        String page = server.url("billplz/bills/" + bill.id);
        if (parts.length == 2) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Bill " + bill.id + "</title></head><body>"
                    + "<h1>ParkEasy credits</h1><p>Bill " + bill.id + ": RM " + bill.paid.setScale(2, RoundingMode.HALF_UP)
                    + " for " + amount(bill.credits) + " credit(s)</p><p>Status: " + bill.state + "</p>"
                    + (bill.state.equals("due") ? "<p><a id=\"pay\" href=\"" + page + "/pay\">Pay now</a></p>"
                    + "<p><a id=\"cancel\" href=\"" + page + "/cancel\">Cancel</a></p>" : "")
                    + "</body></html>";
            return new String[]{null, html};
        }
        if (parts[2].equals("pay") && bill.state.equals("due") && billsPaid) {
            bill.state = "paid";
            bill.user.credit = bill.user.credit.add(bill.credits);
        } else if (parts[2].equals("pay") && bill.state.equals("due")) {
            bill.state = "unpaid";
        } else if (parts[2].equals("cancel") && bill.state.equals("due")) {
            bill.state = "cancelled";
        } else if (!parts[2].equals("pay") && !parts[2].equals("cancel")) {
            return new String[]{null, null};
        }
        return new String[]{server.url("billplz/redirect") + "?billplz%5Bid%5D=" + bill.id
                + "&billplz%5Bpaid%5D=" + bill.state.equals("paid"), null};
    }

    //endregion

    private String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        return text.toString();
    }
}
