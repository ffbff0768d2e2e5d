/*
 * Describes one parking zone read from JSON, with SerializedName mapping each service key to a
 * field. The two transient image ids are skipped by Gson, so the constructor sets them for objects
 * built in code, while getZoneImageId and getEntranceImageUrl derive them on first call for
 * objects Gson fills. Entrance latitude and longitude stay strings until getEntranceCoordinate
 * converts them.
 */
package com.telvono.parkeasy_android.entities;

import com.google.gson.annotations.SerializedName;
import com.telvono.parkeasy_android.utils.LatLngProcessor;

public class Zone extends GsonCompatible {

    @SerializedName("LocationId")
    private String locationId;
    @SerializedName("ZoneName")
    private String locationName;
    @SerializedName("ZoneInfo1")
    private String[] zoneInfo1;
    @SerializedName("ZoneInfo2")
    private String[] zoneInfo2;
    @SerializedName("ZoneImageUrl")
    private String zoneImageUrl;
    @SerializedName("ServiceType")
    private String serviceType;
    @SerializedName("EntranceLatitude")
    private String latitude;
    @SerializedName("EntranceLongitude")
    private String longitude;
    @SerializedName("ReservationType")
    private String reservationType;
    @SerializedName("ReferenceLocationId")
    private String referenceLocationId;
    @SerializedName("EntranceImageUrl")
    private String entranceImageUrl;
    @SerializedName("Country")
    private String country;

    private transient String zoneImageId;
    private transient String entranceImageId;

    /**
     * Both image URLs must be non-null, since split is called on them here.
     */
    public Zone(String locationId, String locationName, String[] zoneInfo1, String[] zoneInfo2, String latitude, String longitude, String zoneImageUrl, String serviceType, String reservationType, String entranceImageUrl, String referenceLocationId, String country) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.zoneInfo1 = zoneInfo1;
        this.zoneInfo2 = zoneInfo2;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoneImageUrl = zoneImageUrl;
        this.serviceType = serviceType;
        this.reservationType = reservationType;
        this.entranceImageUrl = entranceImageUrl;
        this.referenceLocationId = referenceLocationId;
        this.country = country;
        // The id is the last path segment cut at its first dot, so "images/lot.jpg" gives "lot"
        // and "a/b.c.png" gives "b". A URL with no slash uses the whole string.
        String[] slashSeparatedString = zoneImageUrl.split("/");
        this.zoneImageId = slashSeparatedString[slashSeparatedString.length - 1].split("\\.")[0];
        slashSeparatedString = entranceImageUrl.split("/");
        this.entranceImageId = slashSeparatedString[slashSeparatedString.length - 1].split("\\.")[0];
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String[] getZoneInfo1() {
        return zoneInfo1;
    }

    public String[] getZoneInfo2() {
        return zoneInfo2;
    }

    public String getZoneImageUrl() {
        return zoneImageUrl;
    }

    public String getZoneImageId() {
        // Checking the URL for null lets JSON without ZoneImageUrl leave the id null instead of
        // throwing.
        if (zoneImageId == null && this.zoneImageUrl != null) {
            String[] slashSeparatedString = this.zoneImageUrl.split("/");
            this.zoneImageId = slashSeparatedString[slashSeparatedString.length - 1].split("\\.")[0];
        }
        return zoneImageId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getReferenceLocationId() {
        return referenceLocationId;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Returns the default Coordinate when either string is null; otherwise both must be numeric,
     * or Double.valueOf throws NumberFormatException.
     */
    public LatLngProcessor.Coordinate getEntranceCoordinate() {
        if (latitude != null && longitude != null)
            return new LatLngProcessor.Coordinate(Double.valueOf(latitude),
                    Double.valueOf(longitude));
        return new LatLngProcessor.Coordinate();
    }

    public String getReservationType() {
        return reservationType;
    }

    /**
     * Returns the entrance image id, not entranceImageUrl itself, derived by the same last-segment
     * rule as getZoneImageId and stored on first call.
     */
    public String getEntranceImageUrl() {
        if (entranceImageId == null && this.entranceImageUrl != null) {
            String[] slashSeparatedString = this.entranceImageUrl.split("/");
            this.entranceImageId = slashSeparatedString[slashSeparatedString.length - 1].split("\\.")[0];
        }
        return entranceImageId;
    }
}
