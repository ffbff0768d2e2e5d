/*
 * Lists the user flows and general features that events are grouped under, each with a display
 * name. toString returns that name instead of the constant name, so concatenating or logging a
 * Funnel shows, for example, "Add Credit" rather than ADD_CREDIT. The enum is package-private, so
 * only code in this package, such as ErrorEvent, can refer to it by type.
 */
package com.telvono.parkeasy_android.event_report;

enum Funnel {
    // process
    CHECK_IN("Check-In Process"),
    CHECK_OUT("Check-Out Process"),
    PROMO_CODE("Claim Promo"),
    RESERVE("Reserve"),
    PAY_TICKET("Pay Parking Ticket"),
    MY_TICKET_RESERVATION("My Ticket + Reservation"),
    ACTIVATION("Activate Ticket"),
    END_SESSION("End Session"),
    TIME_ELAPSED("Hourly Charge"),
    // general
    NAVIGATION("Navigation Helper"),
    SUGGEST_LOCATION("Suggest New Location"),
    FCM("Fcm"),
    FACEBOOK("Facebook Sign In/Sign Up"),
    DIGITS("Digits Sign In Process"),
    LOCATION_TRACKING("Location Tracking"),
    LOW_MEMORY("Low Memory"),
    FORCE_UPDATE("Suggest / Force Update"),
    REFERRAL_CODE("Sharing Referral Code"),
    REFERRAL_LINK("Referral Link"),
    SURGE_PRICING("Surge Pricing"),
    ADD_CREDIT("Add Credit"),
    MORE_SERVICES("More Services"),

    /**
     * B2C and ACT_NAV appear only in these constant names; the display names describe the two map
     * views as reservation pages.
     */
    VIEW_MAP_AT_B2C_PAGE("View Map at Reservation Page"),
    VIEW_MAP_AT_ACT_NAV_PAGE("View Map at Reservation Detail Page"),
    // Error related
    ERROR("Error");

    private String funnelName;

    Funnel(String funnelName) {
        this.funnelName = funnelName;
    }

    /**
     * Changing a funnelName changes every string built from that Funnel, since toString has no
     * other source.
     */
    @Override
    public String toString() {
        return this.funnelName;
    }
}
