/*
 * Represents a parking location inside a structure, adding zone, level, pillar, entrance and an
 * entrance coordinate to Location's shared fields. Parcelling writes three blocks in a fixed
 * order: the base 13-string array, a 16-string array and a latitude/longitude pair. The Parcel
 * constructor reads them back in that same order.
 */
package com.telvono.parkeasy_android.entities.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvono.parkeasy_android.utils.LatLngProcessor;

import org.json.JSONObject;

public class IndoorLocation extends Location {
    /**
     * Must be non-null, with a non-null coordinate, when writeToParcel runs, since both are
     * dereferenced there without checks.
     */
    IndoorLocationDetail locationDetail;

    public IndoorLocation(String zoneId, String bayId, String address, String areaName,
                          String locationName, String zoneInfo3,
                          String bayImageId, String bayImageUrl,
                          String baySignageUrl, String entranceImageId,
                          String entranceImageUrl, String referenceLocationId, String physicalBarrier,
                          IndoorLocationDetail locationDetail) {
        super(zoneId, bayId, address, areaName, locationName, zoneInfo3, bayImageId, bayImageUrl,
                baySignageUrl, entranceImageId, entranceImageUrl, referenceLocationId, physicalBarrier);
        this.locationDetail = locationDetail;
    }

    @Override
    public LocationType getLocationType() {
        return LocationType.INDOOR;
    }

    @Override
    public IndoorLocationDetail getLocationDetail() {
        return locationDetail;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base fields first, then the detail fields in slots 12..15, then the entrance coordinate
        super.writeToParcel(out, flags);
        // Slots 0..11 repeat base fields that the reader discards, yet the length must stay 16
        // because Parcel.readStringArray needs the stored length to equal the length of its target
        // array.
        String[] temp = new String[16];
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
        temp[12] = locationDetail.getZone();
        temp[13] = locationDetail.getLevel();
        temp[14] = locationDetail.getPillar();
        temp[15] = locationDetail.getEntrance();
        out.writeStringArray(temp);

        // Latitude goes in slot 0 and longitude in slot 1, matching how the Parcel constructor
        // rebuilds the coordinate.
        double pillarCoordinate[] = new double[2];
        pillarCoordinate[0] = locationDetail.getCoordinate().getLatitude();
        pillarCoordinate[1] = locationDetail.getCoordinate().getLongitude();
        out.writeDoubleArray(pillarCoordinate);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public IndoorLocation createFromParcel(Parcel in) {
            return new IndoorLocation(in);
        }

        public IndoorLocation[] newArray(int size) {
            return new IndoorLocation[size];
        }
    };

    /**
     * super(in) consumes the base block first, so the reads in this constructor line up with the
     * blocks written by writeToParcel.
     */
    public IndoorLocation(Parcel in) {
        super(in);
        String data[] = new String[16];
        in.readStringArray(data);
        // Only slots 12..15 are used; for example, zone "B" written at slot 12 and level "2" at
        // slot 13 rebuild a detail with zone "B" and level "2".
        String zone = data[12];
        String level = data[13];
        String pillar = data[14];
        String entrance = data[15];

        double pillarCoordinate[] = new double[2];
        in.readDoubleArray(pillarCoordinate);
        LatLngProcessor.Coordinate coordinate = new LatLngProcessor.Coordinate(pillarCoordinate[0],
                pillarCoordinate[1]);
        this.locationDetail = new IndoorLocationDetail(
                zone,
                level,
                pillar,
                entrance,
                coordinate
        );
    }

    public static IndoorLocation create(JSONObject json) {
        return null;
    }

}
