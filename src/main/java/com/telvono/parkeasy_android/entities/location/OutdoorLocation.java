/*
 * Represents an outdoor parking location whose only detail is a coordinate. Parcelling writes the
 * base 13-string array through Location and then a latitude/longitude pair. The Parcel constructor
 * reads them back in the same order and rebuilds the detail from that pair alone.
 */
package com.telvono.parkeasy_android.entities.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvono.parkeasy_android.utils.LatLngProcessor;

import org.json.JSONObject;

public class OutdoorLocation extends Location {
    OutdoorLocationDetail locationDetail;

    /**
     * The region argument is stored in the base zoneInfo3 field.
     */
    public OutdoorLocation(String zoneId, String bayId, String address, String areaName,
                          String locationName, String region,
                          String bayImageId, String bayImageUrl,
                          String baySignageUrl, String entranceImageId,
                          String entranceImageUrl, String referenceLocationId, String physicalBarrier,
                          OutdoorLocationDetail locationDetail) {
        super(zoneId, bayId, address, areaName, locationName, region, bayImageId, bayImageUrl,
                baySignageUrl, entranceImageId, entranceImageUrl, referenceLocationId, physicalBarrier);
        this.locationDetail = locationDetail;
    }

    @Override
    public LocationType getLocationType() {
        return LocationType.OUTDOOR;
    }

    @Override
    public OutdoorLocationDetail getLocationDetail() {
        return locationDetail;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Unlike IndoorLocation, no string array follows the base block, because the outdoor
        // detail's labels are constants. locationDetail and its coordinate must be non-null here.
        double pillarCoordinate[] = new double[2];
        pillarCoordinate[0] = locationDetail.getCoordinate().getLatitude();
        pillarCoordinate[1] = locationDetail.getCoordinate().getLongitude();
        out.writeDoubleArray(pillarCoordinate);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public OutdoorLocation createFromParcel(Parcel in) {
            return new OutdoorLocation(in);
        }

        public OutdoorLocation[] newArray(int size) {
            return new OutdoorLocation[size];
        }
    };

    public OutdoorLocation(Parcel in) {
        super(in);
        // Slot 0 is latitude and slot 1 is longitude, matching writeToParcel; this read must come
        // after super(in) has consumed the string block.
        double pillarCoordinate[] = new double[2];
        in.readDoubleArray(pillarCoordinate);
        LatLngProcessor.Coordinate coordinate = new LatLngProcessor.Coordinate(pillarCoordinate[0],
                pillarCoordinate[1]);
        this.locationDetail = new OutdoorLocationDetail(
                coordinate
        );
    }

    public static OutdoorLocation create(JSONObject json) {
        return null;
    }

}
