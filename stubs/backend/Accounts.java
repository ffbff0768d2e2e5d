/*
 * Part of the backend stand-in (see BackendServer): users, sessions, profile, credits, promo and
 * referral codes, feedback and memberships, all in memory.
 */
package backend;

import static backend.BackendServer.amount;
import static backend.BackendServer.number;
import static backend.BackendServer.ok;
import static backend.BackendServer.text;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer.Fail;
import backend.BackendServer.Form;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Accounts {

    static final class User {
        final String id = UUID.randomUUID().toString();
        final String phone;
        final String promoCode;
        String facebookId, name, email, fcmId;
        boolean gsmPermission = true;
        boolean referralClaimed;
        BigDecimal credit = BigDecimal.ZERO;
        final Set<String> claimedCodes = new HashSet<>();
        final Set<String> subscriptions = new HashSet<>();
        /** Saved Stripe payment method ids, oldest first, and the one paid with last ("" for none). */
        final Set<String> paymentMethods = new LinkedHashSet<>();
        String lastPaymentMethodId = "";

        User(String phone, String promoCode) {
            this.phone = phone;
            this.promoCode = promoCode;
        }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString().replace("-", "");
        final String customToken = "ct" + UUID.randomUUID().toString().replace("-", "");
        final User user;

        Session(User user) {
            this.user = user;
        }
    }

    final List<Map<String, String>> feedback = new ArrayList<>();
    private final BackendServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int codeNumber = 1000;

    Accounts(BackendServer server) {
        this.server = server;
    }

    /**
     * The user whose session the call carries (parkeasy_user_id, session_id, session_token).
     */
    User user(Form form) {
        Session session = sessions.get(form.get("session_id"));
        if (session == null || !session.token.equals(form.get("session_token"))
                || !session.user.id.equals(form.get("parkeasy_user_id")) || !users.containsKey(session.user.id))
            throw new Fail("Your session has expired. Please sign in again.", "s1");
        return session.user;
    }

    //region sign-in

    JsonObject signIn(Form form) {
        String method = form.get("login_method");
        User user;
        if ("FACEBOOK".equals(method)) {
            form.need("facebook_token");
            user = byFacebookId(form.need("facebook_user_id"));
        } else if ("FIREBASE".equals(method)) {
            user = byPhone(verifiedPhone(form));
        } else {
            throw new Fail("Unsupported sign-in method.", "s2");
        }
        if (user == null) {
            JsonObject reply = ok("New user");
            reply.addProperty("IsNewUser", "true");
            return reply;
        }
        return session(user, "Welcome back, " + user.name + "!");
    }

    /**
     * Phone sign-up, or Facebook sign-up (the Facebook fields, then the phone fields). A Facebook
     * account is linked to the user of its verified phone number when that user has none yet.
     */
    JsonObject signUp(Form form) {
        String phone = verifiedPhone(form);
        String facebookId = null;
        if (form.all("login_method").contains("FACEBOOK")) {
            form.need("facebook_token");
            facebookId = form.need("facebook_user_id");
            if (byFacebookId(facebookId) != null)
                throw new Fail("This Facebook account is already registered. Please sign in.", "s4");
        }
        User existing = byPhone(phone);
        if (existing != null) {
            if (facebookId == null || existing.facebookId != null)
                throw new Fail("This phone number is already registered. Please sign in.", "s4");
            existing.facebookId = facebookId;
            return session(existing, "Your Facebook account is now linked.");
        }

        String name = form.need("name");
        String letters = name.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        User user = new User(phone, (letters.isEmpty() ? "PARK" : letters.substring(0, Math.min(4, letters.length()))) + codeNumber++);
        user.facebookId = facebookId;
        user.name = name;
        user.email = form.get("email") == null ? "" : form.get("email").trim();
        user.credit = number(text(server.seed, "FreeCreditsAmount"));
        users.put(user.id, user);
        return session(user, "Welcome to ParkEasy, " + name + "!");
    }

    private String verifiedPhone(Form form) {
        String phone = form.need("phone_number");
        String verified = FirebaseAuth.getInstance().verifyIdToken(form.need("id_token"));
        if (verified == null || !verified.equals(phone))
            throw new Fail("Your phone number could not be verified. Please verify it again.", "s3");
        return phone;
    }

    private JsonObject session(User user, String message) {
        Session session = new Session(user);
        sessions.put(session.id, session);
        JsonObject reply = ok(message);
        reply.addProperty("IsNewUser", "false");
        reply.addProperty("ParkeasyUserId", user.id);
        reply.addProperty("SessionId", session.id);
        reply.addProperty("SessionToken", session.token);
        reply.addProperty("CustomToken", session.customToken);
        reply.addProperty("UserName", user.name);
        reply.addProperty("Email", user.email);
        reply.addProperty("PhoneNumber", user.phone);
        reply.addProperty("IsFreeCreditsGranted", "true");
        reply.addProperty("FreeCreditsAmount", text(server.seed, "FreeCreditsAmount"));
        reply.addProperty("RefereeCreditsAmount", text(server.seed, "RefereeCreditsAmount"));
        reply.addProperty("GsmPermission", String.valueOf(user.gsmPermission));
        return reply;
    }

    User byPhone(String phone) {
        for (User user : users.values()) if (user.phone.equals(phone)) return user;
        return null;
    }

    private User byFacebookId(String facebookId) {
        for (User user : users.values()) if (facebookId.equals(user.facebookId)) return user;
        return null;
    }

    //endregion

    //region account

    JsonObject signOut(Form form) {
        user(form);
        sessions.remove(form.get("session_id"));
        return ok("Signed out.");
    }

    /** Name and email change; the phone number is the verified sign-in number and stays. */
    JsonObject updateProfile(Form form) {
        User user = user(form);
        user.name = form.need("user_name");
        user.email = form.get("user_email") == null ? "" : form.get("user_email").trim();
        return ok("Your profile has been updated.");
    }

    JsonObject deleteAccount(Form form) {
        User user = user(form);
        server.parking.cancelAll(user);
        users.remove(user.id);
        sessions.values().removeIf(session -> session.user == user);
        return ok("Your account has been deleted.");
    }

    JsonObject gsmPermission(Form form) {
        User user = user(form);
        user.gsmPermission = Boolean.parseBoolean(form.need("gsm_permission"));
        return ok(user.gsmPermission ? "Our staff may call you on your phone." : "Our staff will not call you on your phone.");
    }

    JsonObject fcmId(Form form) {
        User user = user(form);
        user.fcmId = form.need("fcm_id");
        return ok("Notification token updated.");
    }

    JsonObject creditBalance(Form form) {
        return ok(amount(user(form).credit));
    }

    //endregion

    //region promo and referral codes

    JsonObject promoCode(Form form) {
        JsonObject reply = ok("Success");
        reply.addProperty("PromoCode", user(form).promoCode);
        return reply;
    }

    JsonObject claimPromoCode(Form form) {
        User user = user(form);
        String code = form.get("promo_code") == null ? "" : form.get("promo_code").trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) throw new Fail("Please enter a promo code.", "c1");
        if (code.equals(user.promoCode)) throw new Fail("You can't claim your own referral code.", "c3");

        JsonObject reply;
        BigDecimal change;
        User referrer = null;
        for (User other : users.values()) if (other.promoCode.equals(code)) referrer = other;
        if (referrer != null) {
            if (user.referralClaimed) throw new Fail("You have already claimed a referral code.", "c4");
            user.referralClaimed = true;
            change = number(text(server.seed, "RefereeCreditsAmount"));
            referrer.credit = referrer.credit.add(number(text(server.seed, "ReferrerCreditsAmount")));
            reply = ok("Referral code claimed: " + amount(change) + " credit(s) from " + referrer.name + ".");
            reply.addProperty("PromoCodeType", "referral");
            reply.addProperty("ReferrerName", referrer.name);
            reply.addProperty("ReferrerParkeasyId", referrer.id);
        } else {
            JsonObject promo = null;
            for (JsonElement element : server.seed.getAsJsonArray("PromoCodes"))
                if (text(element.getAsJsonObject(), "Code").equalsIgnoreCase(code)) promo = element.getAsJsonObject();
            if (promo == null) throw new Fail("This promo code is not valid.", "c2");
            if (user.claimedCodes.contains(code)) throw new Fail("You have already claimed this promo code.", "c4");
            change = number(text(promo, "Credits"));
            reply = ok("Promo code claimed: " + amount(change) + " credit(s).");
            reply.addProperty("PromoCodeType", "promo");
        }
        user.claimedCodes.add(code);
        user.credit = user.credit.add(change);
        reply.addProperty("CreditChange", amount(change));
        reply.addProperty("CreditBalance", amount(user.credit));
        return reply;
    }

    //endregion

    //region feedback and memberships

    JsonObject feedback(Form form, boolean cancellation) {
        User user = user(form);
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("parkeasy_user_id", user.id);
        entry.put("type", cancellation ? "cancellation" : "feedback");
        for (String key : new String[]{"reservation_id", "rating", "feedback"})
            if (form.get(key) != null) entry.put(key, form.get(key));
        feedback.add(entry);
        return ok("Thank you for your feedback!");
    }

    /** The seed's memberships of the user's phone number; Status follows ValidUntil and today. */
    JsonObject memberships(Form form) {
        User user = user(form);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : server.seed.getAsJsonArray("Memberships")) {
            JsonObject membership = element.getAsJsonObject();
            if (!text(membership, "PhoneNumber").equals(user.phone)) continue;
            JsonObject info = new JsonObject();
            info.addProperty("MembershipName", text(membership, "MembershipName"));
            info.addProperty("LocationName", server.parking.zoneName(text(membership, "LocationId")));
            info.addProperty("ValidUntil", text(membership, "ValidUntil"));
            boolean active = !LocalDate.now().isAfter(LocalDate.parse(text(membership, "ValidUntil"), format));
            info.addProperty("Status", active ? "Active" : "Expired");
            list.add(info);
        }
        JsonObject reply = ok("Success");
        reply.add("MembershipInfoList", BackendServer.array(list));
        return reply;
    }

    //endregion
}
