/*
 * Models the pricing of a parking location and turns it into display rows. Instances come from a
 * Firebase DataSnapshot, from the protected constructor for older data, or from Gson through the
 * SerializedName fields. Both constructors set type to one of the entries in values. Hourly prices
 * are kept as the raw comma-separated string and also split into one entry per hour. compare
 * checks two charges for the same type, hourly entries, reservation price and cap. getPriceList
 * and getHourlyChargesBreakdown build the ordered title-to-value rows that are displayed.
 */
package com.telvono.parkeasy_android.entities;

import androidx.annotation.StringDef;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.annotations.SerializedName;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.generic_class_interface.OrderedMap;
import com.telvono.parkeasy_android.utils.Regex;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;
import java.util.UnknownFormatConversionException;

/**
 * {@link Charges} hold pricing tier of a parking location
 */
public class Charges extends GsonCompatible {
    private static final String TAG = "Charges";

    public static final String ONE_OFF = "one-off";
    public static final String HOURLY_CHARGE = "hourly";
    /**
     * getChargeType and chargeTypeValidation check entries in this order; any type string outside
     * this array counts as unknown.
     */
    public static final String[] values = {HOURLY_CHARGE, ONE_OFF};

    /**
     * possible errors in price estimation
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Error{
    }
    public static final int INVALID_ELAPSED_TIME = -1;
    @StringDef({HOURLY_CHARGE, ONE_OFF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type{}

    /* data from firebase */
    @SerializedName("TableTitle")
    private String tableTitle;
    @SerializedName("TimeUnit")
    private String timeUnit;
    @SerializedName("Amount")
    private String reservationPrice;
    @SerializedName("HourlyCharges")
    private String[] subsequentHourCharges;
    /**
     * Marked transient, so Gson skips it: JSON output omits it, and objects read from JSON leave
     * it null even when HourlyCharges is present.
     */
    private transient String subsequentHourChargesRaw;
    @SerializedName("MaximumCap")
    private String priceCap;
    @SerializedName("PromotionalText")
    private String promotionalText;
    @SerializedName("Type")
    private String type;


    /* new data from newer firebase*/
    @SerializedName("TitleRow1")
    private String titleRow1;
    @SerializedName("TitleRow2")
    private String titleRow2;
    @SerializedName("TitleRow3")
    private String titleRow3;
    @SerializedName("TitleRow4")
    private String titleRow4;
    @SerializedName("ValueRow1")
    private String valueRow1;
    @SerializedName("ValueRow2")
    private String valueRow2;
    @SerializedName("ValueRow3")
    private String valueRow3;
    @SerializedName("ValueRow4")
    private String valueRow4;

    /**
     * Copies whichever optional title, value and time unit children exist; a missing child leaves
     * its field null.
     */
    public Charges(DataSnapshot data) {
        if(data.hasChild("TableTitle")){
            tableTitle = data.child("TableTitle").getValue().toString();
        }
        if(data.hasChild("TitleRow1")){
            titleRow1 = data.child("TitleRow1").getValue().toString();
        }
        if(data.hasChild("TitleRow2")){
            titleRow2 = data.child("TitleRow2").getValue().toString();
        }
        if(data.hasChild("TitleRow3")){
            titleRow3 = data.child("TitleRow3").getValue().toString();
        }
        if(data.hasChild("TitleRow4")){
            titleRow4 = data.child("TitleRow4").getValue().toString();
        }
        if(data.hasChild("ValueRow1")){
            valueRow1 = data.child("ValueRow1").getValue().toString();
        }
        if(data.hasChild("ValueRow2")){
            valueRow2 = data.child("ValueRow2").getValue().toString();
        }
        if(data.hasChild("ValueRow3")){
            valueRow3 = data.child("ValueRow3").getValue().toString();
        }
        if(data.hasChild("ValueRow4")){
            valueRow4 = data.child("ValueRow4").getValue().toString();
        }
        if(data.hasChild("TimeUnit")){
            timeUnit = data.child("TimeUnit").getValue().toString();
        }

        // Reject and throw exception
        if(!data.hasChild("Amount")){
            throw new IllegalArgumentException("Input is not CHARGES datasnapshot");
        }

        reservationPrice = data.child("Amount").getValue().toString();
        // The hourly type depends only on HourlyCharges being present, so an hourly snapshot
        // without MaximumCap ends up hourly with a null cap and null hour entries.
        type = data.hasChild("HourlyCharges") ? HOURLY_CHARGE : ONE_OFF;

        // Hourly rate with a daily cap
        if (data.hasChild("MaximumCap") && data.hasChild("HourlyCharges")){
            priceCap = data.child("MaximumCap").getValue().toString();
            // Splitting on commas gives one entry per hour, so "2,1,1,3" becomes
            // ["2","1","1","3"]; the unsplit string is kept alongside it for
            // getSubsequentHourChargesRaw.
            subsequentHourCharges = data.child("HourlyCharges").getValue().toString().split(",");
            subsequentHourChargesRaw = data.child("HourlyCharges").getValue().toString();

            if (data.hasChild("PromotionalText")){
                promotionalText = data.child("PromotionalText").getValue().toString();
            }

        // One-off rate
        }else {
            // Both stay null here, and the breakdown later renders that as dash rows.
            priceCap = null;
            subsequentHourCharges = null;
            if (data.hasChild("PromotionalText")){
                promotionalText = data.child("PromotionalText").getValue().toString();
            }
        }
    }

    /** Compatibility wrapper (to use this Charges class with older data) */
    protected Charges(String type, String reservationPrice, String priceCap, String subsequentHourChargesRaw, String promotionalText){
        // An unrecognised or null type falls back to one-off instead of failing.
        String chargeType = chargeTypeValidation(type);
        this.type = chargeType;
        this.reservationPrice = reservationPrice;
        this.priceCap = priceCap;
        // A null raw string leaves the split array null, and compare and getHourlyChargesBreakdown
        // treat that as having no hourly entries.
        this.subsequentHourCharges = subsequentHourChargesRaw != null ? subsequentHourChargesRaw.split(",") : null;
        this.promotionalText = promotionalText;
        this.subsequentHourChargesRaw = subsequentHourChargesRaw;
    }

    public int getReservationPrice(){
        // The stored amount string is converted through the Regex helper on every call, and
        // compare uses this converted number rather than the raw text.
        return Regex.convertNumberStringToInteger(reservationPrice); }

    public String[] getSubsequentHourCharges(){
        return subsequentHourCharges;
    }

    public String getPriceCap(){
        return priceCap;
    }

    public String getSubsequentHourChargesRaw(){
        return subsequentHourChargesRaw;
    }

    public String getPromotionalText() { return promotionalText; }

    public String getTableTitle(){
        return tableTitle;
    }

    public String getTimeUnit(){
        return timeUnit;
    }

    public String getTitleRow1() {
        return titleRow1;
    }

    public String getTitleRow2() {
        return titleRow2;
    }

    public String getTitleRow3() {
        return titleRow3;
    }

    public String getTitleRow4() {
        return titleRow4;
    }

    public String getValueRow1() {
        return valueRow1;
    }

    public String getValueRow2() {
        return valueRow2;
    }

    public String getValueRow3() {
        return valueRow3;
    }

    public String getValueRow4() {
        return valueRow4;
    }


    /**
     * Returns the matching constant from values, or throws UnknownFormatConversionException when
     * type is null or unknown, as it can be after Gson reads an unexpected Type.
     */
    public String getChargeType(){
        for(String option : values){
            if(option.equals(type)) return option;
        }
        throw new UnknownFormatConversionException("Unknown charge type: " + type);
    }

    /**
     * Two charges match when they have the same type, the same hourly entries compared as exact
     * strings in order, the same converted reservation price and the same cap, where two null caps
     * count as equal.
     */
    public boolean compare(Charges pricing){
        if(null == pricing) return false;
        // getChargeType on the other charge throws if its type is unknown, rather than returning
        // false.
        if(!type.equals(pricing.getChargeType())) return false;

        // Hour entries are checked only for hourly charges where at least one side has them; a
        // null side or a length mismatch means the charges differ. Entries are compared as exact
        // text, so "1" and "1.0" do not match.
        if(HOURLY_CHARGE.equals(type) && (subsequentHourCharges != null || pricing.getSubsequentHourCharges() != null)){
            if (subsequentHourCharges == null || pricing.getSubsequentHourCharges() == null ||
                    subsequentHourCharges.length != pricing.getSubsequentHourCharges().length) return false;
            for (int i = 0; i < subsequentHourCharges.length; i++){
                if(!subsequentHourCharges[i].equals(pricing.getSubsequentHourCharges()[i])) return false;
            }
        }

        return getReservationPrice() == pricing.getReservationPrice() &&
                Objects.equals(priceCap, pricing.getPriceCap());
    }

    /**
     * <h3>{@link #getPriceList()}</h3>
     * <br>Obtain price list of this charge object</br>
     * It gives title and value for each price tier
     * Order follows ValueRowX (1-4)
     * @return a OrderList object with title and value pairs
     */
    public OrderedMap<String,String> getPriceList(){
        // Rows keep insertion order. Row 2 is skipped when its title is null or empty, but rows 1,
        // 3 and 4 are always put, even with null titles or values.
        OrderedMap<String,String> list = new OrderedMap<>();
        list.put(titleRow1,valueRow1);
        if (titleRow2 != null && !titleRow2.isEmpty()) list.put(titleRow2,valueRow2);
        list.put(titleRow3,valueRow3);
        list.put(titleRow4,valueRow4);
        return list;
    }

    /**
     * <h3>{@link #getHourlyChargesBreakdown()}</h3>
     * <br>Obtains hourly charges breakdown</br>
     * <ul>
     *     <li>It shows the service fee
     *     <li>It shows the charge of the first hours and of subsequent hours
     *     <li>It always present max. daily charge (if any)
     * </ul>
     * @return a List of a pair of String
     */
    public OrderedMap<String,String> getHourlyChargesBreakdown(){

        // The service fee row is always put first, formatted to two decimals from the reservation
        // price.
        OrderedMap<String,String> list = new OrderedMap<>();

        list.put("Service fee",
                /* service fee */
                String.format("%.2f",
                        Regex.convertNumberStringToDouble(reservationPrice))
                        + " credit(s)"
        );
        if(null != subsequentHourCharges){
               /* charge for diff hr (starting from 1) */
                for(int i=0; i < subsequentHourCharges.length; i++){
                    String additionalHrCharge, unlimitedHrCharge;
                    // Each pass formats the current hour's entry and also the last entry, which is
                    // the rate shown for the hours after the first ones.
                    additionalHrCharge = String.format("%.2f",
                            Regex.convertNumberStringToDouble(subsequentHourCharges[i]));
                    unlimitedHrCharge = String.format("%.2f",
                            Regex.convertNumberStringToDouble(
                                    subsequentHourCharges[subsequentHourCharges.length - 1])
                    );
                    // String format issue related to locals
                    if (additionalHrCharge.contains(",")){
                        // String.format uses the default locale, which may write a decimal comma
                        // such as 2,00, so commas are swapped for points to keep the display
                        // uniform.
                        additionalHrCharge = additionalHrCharge.replace(",",".");
                    }
                    if (unlimitedHrCharge.contains(",")){
                        unlimitedHrCharge = unlimitedHrCharge.replace(",",".");
                    }
                    // The first-hours and subsequent rows are added only when i is 0, with the
                    // entry count minus one as the hour count. For entries "2,1,1,3", if the
                    // helper parses them as 2 and 3, the keys are "First 3 hour(s)" with 2.00
                    // credit(s) and "Subsequent hour(s)" with 3.00 credit(s).
                    if(i == 0){ /* first hour */
                        list.put("First " + (subsequentHourCharges.length-1) + " hour(s)",
                                additionalHrCharge + " credit(s)");
                        list.put("Subsequent hour(s)",
                                unlimitedHrCharge + " credit(s)");
                    }

                    /* count following free hours, for logging */
                    if(!subsequentHourCharges[i].equals("0")) {
                        // Counts this entry plus the run of exact "0" entries after it, for
                        // logging only: for "5,0,0,2" at i 0 the count is 3. An entry written as
                        // "0.0" does not count as a zero here.
                        int hours = 1;
                        for (int j = i + 1; j < subsequentHourCharges.length; j++) {
                            if(!subsequentHourCharges[j].equals("0")) break;
                            hours++;
                        }
                        Log.v(TAG, "length: " + subsequentHourCharges.length + ", i: " +
                                i + ", hour count " + hours + ", price: " +
                                additionalHrCharge);
                    }
                }
                /* max charge */
                String priceCapStr = String.format("%.2f",
                        Regex.convertNumberStringToDouble(priceCap));
                // String format issue related to locals
                if (priceCapStr.contains(",")){
                    priceCapStr = priceCapStr.replace(",",".");
                }
                // The cap row is added last, after all the per-hour rows.
                list.put("Max daily rate", priceCapStr + " credit(s)");
        } else { // no hourly charges
            // Without hour entries, the three rows are still present but show a dash, so one-off
            // charges keep the same table shape.
            list.put("First hour(s)","- credit(s)");
            list.put("Subsequent hour(s)","- credit(s)");
            list.put("Max daily rate","- credit(s)");
        }

        return (list.size() > 0) ? list : null;
    }

    /**
     * Used by the older-data constructor; it returns the constant from values itself, so later
     * equals checks against values match.
     */
    private String chargeTypeValidation(String type) {
        for(String validType : values){
            if(validType.equals(type)) return validType;
        }
        // Default to one-off if invalid charge type is found.
        return ONE_OFF;
    }

}
