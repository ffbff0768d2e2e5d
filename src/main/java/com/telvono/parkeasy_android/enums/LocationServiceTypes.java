/*
 * Lists three location service kinds, each paired with the fixed type string that getType returns,
 * for example "ParkEasy-MyEVC" for PARKEASY_MYEVC.
 */
package com.telvono.parkeasy_android.enums;

public enum LocationServiceTypes {

    EV_CHARGING("EVCharging"),
    MYEVC("MyEVC"),
    PARKEASY_MYEVC("ParkEasy-MyEVC");

    private String type;

    LocationServiceTypes(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }
}
