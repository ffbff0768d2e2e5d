/*
 * Abstract base holding the identifying and display fields shared by indoor and outdoor parking
 * locations, plus the Parcelable handling for them. Subclasses supply the location type and a
 * detail object. Each subclass's writeToParcel and Parcel constructor call into this class first,
 * so the base 13-string array is always the first block in the parcel. The locationName value is
 * stored as zoneName, both in the constructor and in setLocationName. The country field is neither
 * written to nor read from the parcel.
 */
package com.telvono.parkeasy_android.entities.location;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Location implements Parcelable {
    protected String zoneId;
    protected String bayId;
    protected String address;
    protected String areaName;
    protected String zoneName;
    protected String zoneInfo3;
    protected String bayImageId;
    protected String bayImageUrl;
    protected String baySignageUrl;
    protected String entranceImageId;
    protected String entranceImageUrl;
    protected String referenceLocationId;
    protected String physicalBarrier;
    protected String country;
    /**
     * Length of the string array written by writeToParcel. It must equal the 13 used by the Parcel
     * constructor, because Parcel.readStringArray requires the written length to match the target
     * array.
     */
    private int PARCEL_ARRAY_SIZE = 13;

    /**
     * Leaves every string field null.
     */
    protected Location() {

    }

    /**
     * IndoorLocation and OutdoorLocation each return a fixed constant here, INDOOR or OUTDOOR
     * respectively.
     */
    public abstract LocationType getLocationType();

    public abstract LocationDetail getLocationDetail();

    /**
     * Stores the arguments as given with no validation, so null values are kept and later
     * parcelled as null entries.
     */
    public Location(String zoneId, String bayId, String address, String areaName,
             String locationName, String zoneInfo3,
             String bayImageId, String bayImageUrl,
             String baySignageUrl, String entranceImageId,
             String entranceImageUrl, String referenceLocationId, String physicalBarrier) {
        this.zoneId = zoneId;
        this.bayId = bayId;
        this.address = address;
        this.areaName = areaName;
        this.zoneName = locationName;
        this.zoneInfo3 = zoneInfo3;
        this.bayImageId = bayImageId;
        this.bayImageUrl = bayImageUrl;
        this.baySignageUrl = baySignageUrl;
        this.entranceImageId = entranceImageId;
        this.entranceImageUrl = entranceImageUrl;
        this.referenceLocationId = referenceLocationId;
        this.physicalBarrier = physicalBarrier;
        this.country = country;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getBayId() {
        return bayId;
    }

    public String getAddress() {
        return address;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getZoneInfo3() {
        return zoneInfo3;
    }

    public String getBayImageId() {
        return bayImageId;
    }

    public String getBayImageUrl() {
        return bayImageUrl;
    }

    public String getBaySignageUrl() {
        return baySignageUrl;
    }

    public String getEntranceImageId() {
        return entranceImageId;
    }

    public String getEntranceImageUrl() {
        return entranceImageUrl;
    }

    protected void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    protected void setBayId(String bayId) {
        this.bayId = bayId;
    }

    protected void setAddress(String address) {
        this.address = address;
    }

    protected void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    protected void setLocationName(String locationName) {
        this.zoneName = locationName;
    }

    protected void setZoneInfo3(String zoneInfo3) {
        this.zoneInfo3 = zoneInfo3;
    }

    protected void setBayImageId(String bayImageId) {
        this.bayImageId = bayImageId;
    }

    protected void setBayImageUrl(String bayImageUrl) {
        this.bayImageUrl = bayImageUrl;
    }

    protected void setBaySignageUrl(String baySignageUrl) {
        this.baySignageUrl = baySignageUrl;
    }

    protected void setEntranceImageId(String entranceImageId) {
        this.entranceImageId = entranceImageId;
    }

    protected void setEntranceImageUrl(String entranceImageUrl) {
        this.entranceImageUrl = entranceImageUrl;
    }

    protected void setReferenceLocationId(String referenceLocationId) {
        this.referenceLocationId = referenceLocationId;
    }

    protected void setPhysicalBarrier(String physicalBarrier) {
        this.physicalBarrier = physicalBarrier;
    }

    protected void setCountry(String country) {
        this.country = country;
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The slot order here is the parcel format, from index 0 zoneId to index 12
        // physicalBarrier. The Parcel constructor reads by the same indexes, so adding or
        // reordering a field means changing both methods and the array size together.
        String[] temp = new String[PARCEL_ARRAY_SIZE];
        temp[0] = zoneId;
        temp[1] = bayId;
        temp[2] = address;
        temp[3] = areaName;
        temp[4] = zoneName;
        temp[5] = zoneInfo3;
        temp[6] = bayImageId;
        temp[7] = bayImageUrl;
        temp[8] = baySignageUrl;
        temp[9] = entranceImageId;
        temp[10] = entranceImageUrl;
        temp[11] = referenceLocationId;
        temp[12] = physicalBarrier;
        dest.writeStringArray(temp);
    }

    /**
     * Reads the 13-string block written by writeToParcel and assigns each slot through the
     * protected setters; for example, data[0] becomes zoneId and data[4] becomes zoneName via
     * setLocationName.
     */
    public Location(Parcel in) {
        String data[] = new String[13];
        in.readStringArray(data);
        String locationId = data[0];
        String bayId = data[1];
        String address = data[2];
        String areaName = data[3];
        String locationName = data[4];
        String zoneInfo3 = data[5];
        String bayImageId = data[6];
        String bayImageUrl = data[7];
        String signageImageUrl = data[8];
        String entranceImageId = data[9];
        String entranceImageUrl = data[10];
        String referenceLocationId = data[11];
        String physicalBarrier = data[12];
        setZoneId(locationId);
        setBayId(bayId);
        setAddress(address);
        setAreaName(areaName);
        setLocationName(locationName);
        setZoneInfo3(zoneInfo3);
        setBayImageId(bayImageId);
        setBayImageUrl(bayImageUrl);
        setBaySignageUrl(signageImageUrl);
        setEntranceImageId(entranceImageId);
        setEntranceImageUrl(entranceImageUrl);
        setReferenceLocationId(referenceLocationId);
        setPhysicalBarrier(physicalBarrier);
    }
}
