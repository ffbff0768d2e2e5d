/*
 * Holds two call permissions and their phone numbers, with no setters. It does not extend
 * FirebaseEntity, so FirebaseBranch rejects it.
 */
package com.telvono.parkeasy_android.firebase_database.firebase_child_entity;

/**
 * This class is to represent if a cellular call is allowed
 */
public class CellularCall {
    private boolean thirdPartyPermission;
    private String thirdPartyPhoneNumber;
    private boolean firstPartyPermission;
    private String firstPhoneNumber;


    /**
     * The argument order differs from the field order: both booleans come first, with first party
     * before third party in each pair.
     */
    protected CellularCall(boolean firstPartyPermission, boolean thirdPartyPermission, String firstPhoneNumber, String thirdPartyPhoneNumber) {
        this.thirdPartyPermission = thirdPartyPermission;
        this.thirdPartyPhoneNumber = thirdPartyPhoneNumber;
        this.firstPartyPermission = firstPartyPermission;
        this.firstPhoneNumber = firstPhoneNumber;
    }

    public boolean isThirdPartyPermission() {
        return thirdPartyPermission;
    }

    public String getThirdPartyPhoneNumber() {
        return thirdPartyPhoneNumber;
    }

    public boolean isFirstPartyPermission() {
        return firstPartyPermission;
    }

    public String getFirstPhoneNumber() {
        return firstPhoneNumber;
    }


    /**
     * True only when both permissions are granted; the phone numbers are not checked, so null
     * numbers still give true.
     */
    public boolean isCellularCallPossible() {
        return firstPartyPermission && thirdPartyPermission;
    }
}
