/*
 * Names each backend endpoint by its path and builds the full URL each time getUrl is called. The
 * base is chosen in this order: the system property, then an environment set through
 * setEnvironment, then staging in test mode, otherwise production. The environment field is
 * static, so one setEnvironment call changes the base for every constant at once, and that call
 * only takes effect in debug mode.
 */
package com.telvono.parkeasy_android.enums;

import com.telvono.parkeasy_android.debug.Mode;

public enum  Url {

    //<editor-fold desc="authentication request">
    SIGN_IN("signInJSON"),
    SIGN_UP("signUpJSON"),
    SIGN_OUT("signOutJSON"),
    UPDATE_USER_PROFILE("updateUserProfile"),
    DELETE_USER_ACCOUNT("deleteUserAccount"),
    APP_VERSIONING_DETAIL("forceUpdateJSON"),
    //</editor-fold>

    //<editor-fold desc="data request">
    GENERAL_LOCATION_LIST("retrieveLocationList"),
    CUSTOM_LOCATION_LIST("retrieveCustomLocationList"),
    FEEDBACK("feedbackJSON2"),
    FEEDBACK_CANCEL_RESERVATION("feedbackCancelReservation"),
    REPORT_SUCCESSFUL_PARKING("updateParkingClaimStatus"),
    DOWNLOAD_DATABASE("mallDatabaseJSON"),
    MAKE_PAYMENT("purchaseCredits"),
    REQUEST_BRAINTREE_TOKEN("braintreeClientToken2"),
    REQUEST_STRIPE_EPHEMERAL_KEY("requestEphemeralKey"),
    STRIPE_PAYMENT_RESULT_RETURN_URL("receiveStripePaymentResult"),
    SAVE_CARD("saveCard"),
    DELETE_CARD("deleteCard"),
    RETRIEVE_PAYMENT_METHODS("retrievePaymentMethods"),
    VERIFY_PAYMENT_INTENT_RESULT("verifyPaymentIntentResult"),
    REQUEST_REFERRAL_CODE("requestPromoCodeJSON2"),
    CLAIM_PROMO_CODE("claimPromoCodeJSON2"),
    UPDATE_FCM_TOKEN("updateFcmIdJSON"),
    UPDATE_CAR_DETAIL("updateCarDetailsJSON"),
    UPDATE_GSM_PERMISSION("GSMCallPermissionJSON"),
    SYNC_CREDIT("userCreditBalanceJSON2"),
    REFRESH_SESSION("createCustomTokenJSON"),
    REFRESH_FIREBASE_NODE("requestRefreshJSON"),
    //</editor-fold>

    //<editor-fold desc="reservation request">
    MAKE_RESERVATION("makeReservationJSON"),
    ACTIVATE_RESERVATION("reservationActivateJSON"),
    CANCEL_RESERVATION("cancelReservation"),
    SYNC_RESERVATION("reservationSyncJSON"),
    AVAILABILITY_SUBSCRIPTION("notificationSubscribeJSON"),
    REPORT_SUCCESS_CLAIM("/reservationSuccessJSON"),
    END_HOURLY_CHARGE_SESSION("/manualEndSessionJSON"),
    //</editor-fold>

    //<editor-fold desc="EV related">
    REQUEST_PARKING_FEE("/requestParkingFeeJSON"),
    CONFIRM_TICKET_PAYMENT("/confirmTicketPaymentJSON"),
    CANCEL_TICKET_PAYMENT("/cancelTicketPaymentJSON"),
    CHANGE_CHARGING_STATE("/changeEVChargingStateJSON"),
    RETRIEVE_MEMBERSHIP_INFO("/retrieveMembershipInfo")
    //</editor-fold>

    //<editor-fold desc="variables">
    ;
    /**
     * Each environment holds a base URL ending in "/", so appending a path such as "signInJSON"
     * gives the full address.
     */
    public enum Environment{
        SECURED_PRODUCTION("https://production.service.example/"),
        SECURED_SANDBOX("https://sandbox.service.example/"),
        SECURED_STAGING("https://staging.service.example/");

        private String prefix;
        Environment(String prefix){
            this.prefix = prefix;
        }
        public String getEnvironment(){
            return prefix;
        }
    }

    /**
     * Stays null until setEnvironment runs in debug mode; while it is null, getUrl falls back to
     * the mode-based choice.
     */
    private static Environment environment;
    /**
     * Production is the base used when no property, no explicit environment and no test mode
     * applies.
     */
    private static final Environment DEFAULT_ENVIRONMENT = Environment.SECURED_PRODUCTION;
    /**
     * A system property holding a base URL (ending in "/"); when set, every Url resolves against
     * it instead of an Environment, for instance against a local replacement of the backend.
     */
    public static final String BASE_URL_PROPERTY = "parkeasy.backend.url";
    /**
     * Path relative to the base, appended as it is with no separator added, so the base must
     * supply the trailing slash.
     */
    private String url;
    //</editor-fold>

    Url(String url){
        this.url = url;
    }

    //<editor-fold desc="getters">
    /**Get the corresponding url depend on current development mode and variants*/
    public String getUrl(){
        // Read on every call, so setting or clearing the property takes effect at once. With the
        // property set to a base B, SIGN_IN resolves to B followed by "signInJSON".
        String baseUrl = java.lang.System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl != null) return baseUrl + url;
        // An environment chosen through setEnvironment overrides the test-mode and production
        // defaults but not the system property.
        if (environment != null) return getUrl(environment);
        else{
            // Test mode resolves to staging and everything else to production; sandbox is reached
            // only through setEnvironment.
            if (Mode.isTest()) {
                return getUrl(Environment.SECURED_STAGING);
            }else{
                return getUrl(DEFAULT_ENVIRONMENT);
            }
        }
    }
    /**
     * Joins the environment's base and this constant's path, e.g. SECURED_STAGING with SIGN_OUT
     * gives the staging base followed by "signOutJSON".
     */
    private String getUrl(Environment environment){
        if (environment != null)  return environment.getEnvironment() + url;
        else return "http://legacy.service.example/" + url;
    }
    //</editor-fold>

    //<editor-fold desc="setters">
    public static void setEnvironment(Environment environment){
        // Outside debug mode the call has no effect and the mode-based default stays in force. In
        // debug mode, passing null clears the choice and restores that default order.
        if (Mode.isDebug()) Url.environment = environment;
    }
    //</editor-fold>
}
