/*
 * Catalogues failure reasons and failed user actions. ErrorCause pairs a short code with a
 * readable message, and its codes are grouped by prefix: "a" for general failures, "f" for
 * Firebase verification failures, and "9999" for WTF. ErrorEvent pairs a readable event name with
 * the Funnel that the failed action belongs to, so a report can name both the failure and the flow
 * it interrupted.
 */
package com.telvono.parkeasy_android.event_report;

public class ErrorCode {

    /**
     * Two causes can share a message: DIGIT_NOT_LOGGED_IN and FIREBASE_PHONE_NOT_LOGGED_IN both
     * read "Phone number not verified", so only the code tells them apart.
     */
    public enum ErrorCause {
        //<editor-fold desc="general">
        JSON_EXCEPTION("a1", "JSON exception"),
        TIME_OUT("a2", "Timeout, post request failed"),
        SERVLET_CRASH("a3", "Unresponsive server"),
        FACEBOOK_NOT_LOGGED_IN("a4", "Facebook unauthenticated"),
        DIGIT_NOT_LOGGED_IN("a5", "Phone number not verified"),
        FIREBASE_PHONE_NOT_LOGGED_IN("a6","Phone number not verified"),
        //</editor-fold>

        //<editor-fold desc="Firebase">
        FIREBASE_ID_TOKEN_MISSING("f1", "Unable to get Firebase Id Token"),
        INVALID_FIREBASE_CREDENTIAL("f2", "Invalid Firebase Credential"),
        INVALID_PHONE_NUMBER("f3", "Invalid Phone Number"),
        INTERRUPTED("f4", "User interrupted / cancelled verification process"),
        TOO_MANY_REQUEST("f5", "Request spamming detected"),
        /**
         * "f99" sits apart from the numbered Firebase codes f1 to f5 as the catch-all for
         * unrecognised Firebase errors.
         */
        UNKNOWN_FIREBASE_ERROR("f99", "Unknown Firebase Server Error"),
        //</editor-fold>

        WTF("9999", "SYSTEMATIC CODING ERROR!!!");

        /**
         * Short code such as "f3"; it is the only field that isEqual compares.
         */
        private String code;
        private String message;

        ErrorCause(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getCode() {
            return this.code;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * Compares only the code, exactly and case-sensitively: TIME_OUT.isEqual("a2") is true,
         * while "A2" or the message text gives false. A null argument returns false.
         */
        public boolean isEqual(String comparison) {
            return this.code.equals(comparison);
        }
    }

    /**
     * Each failed action maps to one Funnel. Parker actions map to CHECK_IN and leaver actions to
     * CHECK_OUT; subscription and reservation failures map to RESERVE, top-up to ADD_CREDIT and
     * ticket payment to PAY_TICKET.
     */
    public enum ErrorEvent {
        // parker
        CHECK_IN_FAILED("Check-In Failed", Funnel.CHECK_IN),
        PARKER_CANCEL_SEARCH_FAILED("Parker Cancel Request Failed", Funnel.CHECK_IN),
        PARKER_ACCEPT_FAILED("Parker Accept Match Failed", Funnel.CHECK_IN),
        PARKER_REJECT_FAILED("Parker Reject Match Failed", Funnel.CHECK_IN),
        REQUEST_MATCH_STATUS_FAILED("Parker Request Leaver Response Failed", Funnel.CHECK_IN),
        PARKER_REPORT_SUCCESS_EXCHANGE_FAILED("Parker Report Success Exchange Failed", Funnel.CHECK_IN),
        PARKER_REPORT_FAIL_EXCHANGE_FAILED("Parker Report Fail Exchange Failed", Funnel.CHECK_IN),
        PARKER_CANCEL_EXCHANGE_FAILED("Parker Cancel Exchange Failed", Funnel.CHECK_IN),
        PARKER_RATE_LEAVER_FAILED("Parker Rate Leaver Failed", Funnel.CHECK_IN),
        // leaver
        CHECK_OUT_FAILED("Check-Out Failed", Funnel.CHECK_OUT),
        LEAVER_CANCEL_OFFER_FAILED("Leaver Cancel Request Failed", Funnel.CHECK_OUT),
        LEAVER_ACCEPT_FAILED("Leaver Accept Match Failed", Funnel.CHECK_OUT),
        LEAVER_REJECT_FAILED("Leaver Reject Failed", Funnel.CHECK_OUT),
        LEAVER_REPORT_SUCCESS_EXCHANGE_FAILED("Leaver Report Success Exchange Failed", Funnel.CHECK_OUT),
        LEAVER_REPORT_FAIL_EXCHANGE_FAILED("Leaver Report Fail Exchange Failed", Funnel.CHECK_OUT),
        LEAVER_CANCEL_EXCHANGE_FAILED("Leaver Cancel Exchange Failed", Funnel.CHECK_OUT),
        LEAVER_REQUEST_MATCH_OUTCOME_FAILED("Leaver Request Match Outcome Failed", Funnel.CHECK_OUT),
        LEAVER_RATE_PARKER_FAILED("Leaver Rate Parker Failed", Funnel.CHECK_OUT),
        // reserve
        SUBSCRIBE_FAILED("Subscribe Failed", Funnel.RESERVE),
        UNSUBSCRIBE_FAILED("Unsubscribe Failed", Funnel.RESERVE),
        RESERVATION_FAILED("Reservation Failed", Funnel.RESERVE),
        // add credit
        TOP_UP_VERIFICATION_FAILED("TopUp Verfication Failed", Funnel.ADD_CREDIT),
        // Pay Parking Ticket
        PAY_TICKET_FAILED("Pay Parking Ticket Failed", Funnel.PAY_TICKET)
        ;


        private String eventName;
        /**
         * Groups the event under a flow; the Funnel's toString gives its display name, e.g.
         * CHECK_IN prints "Check-In Process".
         */
        private Funnel funnel;

        ErrorEvent(String eventName, Funnel funnel) {
            this.eventName = eventName;
            this.funnel = funnel;
        }

        public String getEventName() {
            return this.eventName;
        }

        public Funnel getFunnel() {
            return this.funnel;
        }
    }
}
