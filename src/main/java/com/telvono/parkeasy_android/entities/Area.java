/*
 * Gson-mapped parking area that holds a name and its zones, plus reservation types that are filled
 * in separately.
 */
package com.telvono.parkeasy_android.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Area extends GsonCompatible {

    @SerializedName("Area")
    private String name;
    @SerializedName("ZoneList")
    private List<Zone> zoneList;
    /**
     * This field has no SerializedName, so Gson reads and writes it under its field name; the
     * constructor leaves it null until the setter runs.
     */
    private List<String> reservationTypeList;

    public Area(String name, List<Zone> zoneList) {
        this.name = name;
        this.zoneList = zoneList;
    }

    public String getName() {
        return name;
    }

    public List<Zone> getZoneList() {
        return zoneList;
    }

    public void setReservationTypeList(List<String> reservationTypeList){
        this.reservationTypeList = reservationTypeList;
    }

    public List<String> getReservationTypeList(){
        return this.reservationTypeList;
    }
}
