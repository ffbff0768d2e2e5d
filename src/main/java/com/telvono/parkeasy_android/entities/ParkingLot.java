/*
 * Holds one parking lot as a lot number, level, four corner coordinates kept as strings, a toggle
 * string, a type and two availability codes. The twelve-argument constructor sets the geometry;
 * the three-argument one sets only lot, level and availability, leaving coordinates, toggle and
 * type null, so coordinate getters then throw. Availability codes are "av", "na" and "x", and
 * AvailabilityFinal is flipped between them by toggleAvailabilityFinal.
 */
package com.telvono.parkeasy_android.entities;

public class ParkingLot {

    private String LotNo, Level, Availability, AvailabilityFinal, Toggle, Lat1, Lng1, Lat2, Lng2, Lat3, Lng3, Lat4, Lng4, Type;

    /**
     * Parameters give latitude then longitude per corner, l1 and l2 for the first through l7 and
     * l8 for the fourth. Each must parse as a double or the constructor throws
     * NumberFormatException. A new lot starts with Availability "x" and AvailabilityFinal "na".
     */
    public ParkingLot(String b1, String b2, String l1, String l2, String l3, String l4, String l5, String l6, String l7, String l8, String b3, String type) {
        this.LotNo = b1;
        this.Level = b2;
        this.Lat1 = l1;
        this.Lng1 = l2;
        this.Lat2 = l3;
        this.Lng2 = l4;
        this.Lat3 = l5;
        this.Lng3 = l6;
        this.Lat4 = l7;
        this.Lng4 = l8;
        this.Toggle = b3;
        this.Availability = "x";
        this.AvailabilityFinal = "na";
        double maxLat = Math.max(Math.max(Double.parseDouble(l1), Double.parseDouble(l3)), Math.max(Double.parseDouble(l5), Double.parseDouble(l7)));
        double minLat = Math.min(Math.min(Double.parseDouble(l1), Double.parseDouble(l3)), Math.min(Double.parseDouble(l5), Double.parseDouble(l7)));
        double maxLng = Math.max(Math.max(Double.parseDouble(l2), Double.parseDouble(l4)), Math.max(Double.parseDouble(l6), Double.parseDouble(l8)));
        double minLng = Math.min(Math.min(Double.parseDouble(l2), Double.parseDouble(l4)), Math.min(Double.parseDouble(l6), Double.parseDouble(l8)));
        this.Type = type;
    }

    /**
     * AvailabilityFinal becomes the opposite of the given code: "av" gives "na", "na" gives "av",
     * and "x" gives "av". Any other code leaves AvailabilityFinal null, so a later
     * toggleAvailabilityFinal throws NullPointerException.
     */
    public ParkingLot(String b1, String l8, String doublecontrol) {
        this.LotNo = b1;
        this.Level = l8;
        this.Availability = doublecontrol;
        if (doublecontrol.equals("av")) {
            AvailabilityFinal = "na";
        } else if (doublecontrol.equals("na")) {
            AvailabilityFinal = "av";
        } else if (doublecontrol.equals("x")) {
            this.Availability = "x";
            this.AvailabilityFinal = "av";
        }
    }

    public String getLotNo() {
        return LotNo;
    }

    public String getLevel() {
        return Level;
    }

    public String getToggleStatus() {
        return Toggle;
    }

    public String getType() {
        return Type;
    }

    /**
     * Each coordinate getter parses the stored string on every call instead of caching a double.
     */
    public double getLat1() {
        return Double.parseDouble(Lat1);
    }

    public double getLng1() {
        return Double.parseDouble(Lng1);
    }

    public double getLat2() {
        return Double.parseDouble(Lat2);
    }

    public double getLng2() {
        return Double.parseDouble(Lng2);
    }

    public double getLat3() {
        return Double.parseDouble(Lat3);
    }

    public double getLng3() {
        return Double.parseDouble(Lng3);
    }

    public double getLat4() {
        return Double.parseDouble(Lat4);
    }

    public double getLng4() {
        return Double.parseDouble(Lng4);
    }

    /**
     * Entries are interleaved per corner, lat1, lng1, lat2, lng2 and so on, eight in all.
     */
    public double[] getLatLngArray() {
        double latlng[] = new double[8];
        latlng[0] = this.getLat1();
        latlng[1] = this.getLng1();
        latlng[2] = this.getLat2();
        latlng[3] = this.getLng2();
        latlng[4] = this.getLat3();
        latlng[5] = this.getLng3();
        latlng[6] = this.getLat4();
        latlng[7] = this.getLng4();
        return latlng;
    }

    public double[] getLatArray() {
        double lats[] = new double[4];
        lats[0] = this.getLat1();
        lats[1] = this.getLat2();
        lats[2] = this.getLat3();
        lats[3] = this.getLat4();
        return lats;
    }

    public double[] getLngArray() {
        double lngs[] = new double[4];
        lngs[0] = this.getLng1();
        lngs[1] = this.getLng2();
        lngs[2] = this.getLng3();
        lngs[3] = this.getLng4();
        return lngs;
    }

    public String getAvailability() {
        return Availability;
    }

    public String getAvailabilityFinal() {
        return AvailabilityFinal;
    }

    public void ToggleStatus(String toggle) {
        this.Toggle = toggle;
    }

    public void setAvailability(String s) {
        this.Availability = s;
    }

    public void setAvailabilityFinal(String af) {
        this.AvailabilityFinal = af;
    }

    /**
     * Flips "av" and "na"; "x" becomes "av", and any other value is left unchanged.
     */
    public void toggleAvailabilityFinal() {
        if (AvailabilityFinal.equals("av")) {
            AvailabilityFinal = "na";
        } else if (AvailabilityFinal.equals("na")) {
            AvailabilityFinal = "av";
        } else if (AvailabilityFinal.equals("x")) {
            AvailabilityFinal = "av";
        }
    }

}
