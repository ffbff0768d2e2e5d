/*
 * Holds one parking reservation as a flat set of string fields and converts it between a server
 * JSON object, an Android Parcel, named columns exposed through the overridden getColumns, setter
 * and getter, and a Location object. The JSON constructor reads required and optional keys, builds
 * an IndoorLocation or OutdoorLocation from the location keys, and then copies that object back
 * into the fields through setLocation. getLocation works in the other direction and rebuilds a new
 * Location from the fields on each call. The parcel code uses one fixed index order and the column
 * code uses one set of names, so a new field must be added to both, to the copy constructor and to
 * the JSON constructor. Typed getters parse the stored text on demand, and isValid combines
 * status, charge type and booking time.
 */
package com.telvono.parkeasy_android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvono.parkeasy_android.config.TimerConfig;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.location.IndoorLocation;
import com.telvono.parkeasy_android.entities.location.IndoorLocationDetail;
import com.telvono.parkeasy_android.entities.location.Location;
import com.telvono.parkeasy_android.entities.location.LocationType;
import com.telvono.parkeasy_android.entities.location.OutdoorLocation;
import com.telvono.parkeasy_android.entities.location.OutdoorLocationDetail;
import com.telvono.parkeasy_android.enums.ReservationStatus;
import com.telvono.parkeasy_android.helpers.WorldTime;
import com.telvono.parkeasy_android.helpers.database.helper.DatabaseEntity;
import com.telvono.parkeasy_android.utils.LatLngProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class Reservation extends DatabaseEntity implements Parcelable {

    /**
     * Every constructor of this class passes this value to the DatabaseEntity constructor, so all
     * reservations are created with the same name.
     */
    private static final String DB_NAME = "Reservation_Database_10Apr2023";

    /**
     * Tag for the debug lines that isValid writes.
     */
    private static final String TAG = "ReservationEntity";

    /**
     * Android rebuilds parcelled reservations through this static field. createFromParcel
     * delegates to the Parcel constructor, where the read order is defined, and newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<Reservation> CREATOR
            = new Parcelable.Creator<Reservation>() {
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };

    /**
     * Length of the string array on both sides of parcelling. It equals the number of fields, at
     * indices 0 to 47. readStringArray fills an array the caller has sized, so writer and reader
     * must agree on this length. A new field needs a larger value here and the same new index in
     * writeToParcel and in the Parcel constructor.
     */
    private int PARCEL_ARRAY_SIZE = 48;

    /**
     * Every value is held as a String, in the form it arrived from JSON, a parcel or a column. The
     * typed getters further down parse the text when they are called, and most of them turn a null
     * field into 0.
     */
    private String bookingId;
    private String timeStamp;
    private String status;
    private String chargeType;
    private String price;
    private String priceCap;
    private String hourlyCharges;
    private String zoneId;
    private String bayNumber;
    private String bayImageId;
    private String bayImageUrl;
    private String baySignageUrl;
    private String address;
    private String areaName;
    private String locationName;
    private String locationRemarks;
    private String locationType;
    /**
     * In the JSON constructor, zone, pillar and entrance are read only for indoor locations, and
     * level for both types. lat and lng hold the coordinate as decimal text so that getLocation
     * can parse it back.
     */
    private String zone;
    private String level;
    private String pillar;
    private String entrance;
    private String lat;
    private String lng;
    private String activationTimestamp;
    private String endSessionTimestamp;
    private String activationMethod;
    private String macAddress;
    private String bluetoothKey;
    private String locationServiceType;
    private String entranceImageId;
    private String entranceImageUrl;
    private String totalCombineHourlyCharges;
    private String evChargerId;
    private String arriveWithinInMinute;
    private String referenceLocationId;
    private String priceTitle1;
    private String priceTitle2;
    private String priceTitle3;
    private String priceTitle4;
    private String priceValue1;
    private String priceValue2;
    private String priceValue3;
    private String priceValue4;
    private String physicalBarrier;
    private String energyCharges;
    private String energyAddedInKwh;
    private String energyChargingTimeInMs;
    private String parkingCharges;

    /**
     * Every field stays null until it is set, for example one column at a time through setter.
     */
    public Reservation() {
        super(DB_NAME);
    }

    /**
     * Reads the 48 strings in the same index order that writeToParcel writes them. Every slot is a
     * String, so swapping two indices on only one side raises no error and silently moves values
     * into the wrong fields.
     */
    public Reservation (Parcel in) {
        super(DB_NAME);
        String[] data = new String[PARCEL_ARRAY_SIZE];
        in.readStringArray(data);

        bookingId = data[0];
        timeStamp = data[1];
        status = data[2];
        chargeType = data[3];
        price = data[4];
        priceCap = data[5];
        hourlyCharges = data[6];
        zoneId = data[7];
        bayNumber = data[8];
        bayImageId = data[9];
        bayImageUrl = data[10];
        baySignageUrl = data[11];
        address = data[12];
        areaName = data[13];
        locationName = data[14];
        locationRemarks = data[15];
        locationType = data[16];
        zone = data[17];
        level = data[18];
        pillar = data[19];
        entrance = data[20];
        lat = data[21];
        lng = data[22];
        activationTimestamp = data[23];
        endSessionTimestamp = data[24];
        activationMethod = data[25];
        macAddress = data[26];
        bluetoothKey = data[27];
        locationServiceType = data[28];
        // entranceImageId and entranceImageUrl sit at indices 29 and 30, after the session fields
        // rather than next to the bay image fields, which matches writeToParcel.
        entranceImageId = data[29];
        entranceImageUrl = data[30];
        totalCombineHourlyCharges = data[31];
        evChargerId = data[32];
        arriveWithinInMinute = data[33];
        referenceLocationId = data[34];
        priceTitle1 = data[35];
        priceTitle2 = data[36];
        priceTitle3 = data[37];
        priceTitle4 = data[38];
        priceValue1 = data[39];
        priceValue2 = data[40];
        priceValue3 = data[41];
        priceValue4 = data[42];
        // Indices 43 to 47 come last. A new field takes the next free index on both sides,
        // together with a larger PARCEL_ARRAY_SIZE.
        physicalBarrier = data[43];
        energyCharges = data[44];
        energyAddedInKwh = data[45];
        energyChargingTimeInMs = data[46];
        parkingCharges = data[47];

    }

    /**
     * Copies each of the 48 fields from another reservation. Strings are immutable, so sharing the
     * references gives a copy whose fields can be reassigned without affecting the source. Most
     * values go through the private raw-string getters rather than the parsing ones, so nulls and
     * unparsed text pass through unchanged.
     */
    public Reservation(Reservation reservation) {
        super(DB_NAME);
        bookingId = reservation.getBookingId();
        timeStamp = reservation.getBookingTimeStamp();
        // Only status goes through ReservationStatus and back through string(). The copy therefore
        // holds the enum's own text form, not necessarily the exact string stored in the source.
        status = reservation.getStatus().string();
        chargeType = reservation.getPriceTypeString();
        price = reservation.getPriceString();
        priceCap = reservation.getPriceCapString();
        hourlyCharges = reservation.getSubsequentHourChargeString();
        energyCharges = reservation.getEnergyChargesString();
        parkingCharges = reservation.getParkingChargesString();
        totalCombineHourlyCharges = reservation.getTotalCombineHourlyChargesString();
        priceTitle1 = reservation.getPriceTitle1();
        priceTitle2 = reservation.getPriceTitle2();
        priceTitle3 = reservation.getPriceTitle3();
        priceTitle4 = reservation.getPriceTitle4();
        priceValue1 = reservation.getPriceValue1();
        priceValue2 = reservation.getPriceValue2();
        priceValue3 = reservation.getPriceValue3();
        priceValue4 = reservation.getPriceValue4();
        zoneId = reservation.getZoneId();
        bayNumber = reservation.getBayNumber();
        locationType = reservation.getLocationType();
        areaName = reservation.getAreaName();
        locationName = reservation.getLocationName();
        locationRemarks = reservation.getLocationRemarks();
        address = reservation.getAddress();
        bayImageId = reservation.getBayImageId();
        bayImageUrl = reservation.getBayImageUrl();
        baySignageUrl = reservation.getBaySignageUrl();
        // No getter exists for entranceImageId, so the field is read directly. This is allowed
        // because both objects are of the same class.
        entranceImageId = reservation.entranceImageId;
        entranceImageUrl = reservation.getEntranceImageUrl();
        zone = reservation.getZone();
        level = reservation.getLevel();
        pillar = reservation.getPillar();
        entrance = reservation.getEntrance();
        lat = reservation.getLat();
        lng = reservation.getLng();
        activationTimestamp = reservation.getActivationTimestampString();
        endSessionTimestamp = reservation.getEndSessionTimestampString();
        activationMethod = reservation.getActivationMethod();
        macAddress = reservation.getMacAddress();
        bluetoothKey = reservation.getBluetoothKey();
        locationServiceType = reservation.getLocationServiceType();
        evChargerId = reservation.getEvChargerId();
        energyAddedInKwh = reservation.getEnergyAddedInKwhString();
        energyChargingTimeInMs = reservation.getEnergyChargingTimeString();
        arriveWithinInMinute = reservation.getArriveWithinInMinute();
        referenceLocationId = reservation.getReferenceLocationId();
        physicalBarrier = reservation.getPhysicalBarrier();

    }

    /**
     * Builds a reservation from a server JSON object. A key read with a bare getString is
     * required, and a missing one throws JSONException out of the constructor. A key wrapped in
     * its own try with an empty catch is optional and leaves its field null when absent. The
     * location keys are gathered into locals, turned into an IndoorLocation or OutdoorLocation,
     * and stored into the fields by setLocation at the end.
     */
    public Reservation(JSONObject jsonObject) throws JSONException {
        super(DB_NAME);
        bookingId = jsonObject.getString("ReservationId");
        status = jsonObject.getString("Status");
        timeStamp = jsonObject.getString("ReservationTimestamp");
        price = jsonObject.getString("LocationPrice");
        chargeType = jsonObject.getString("ChargingType");
        // This must come after the chargeType assignment, because getPriceInfo builds its Charges
        // from the fields set just above. Only the "hourly" type reads MaximumCap and
        // HourlyCharges, and for that type both keys are required. Every other type sets both
        // fields to null.
        switch (getPriceInfo().getChargeType()) {
            case "hourly":
                priceCap = jsonObject.getString("MaximumCap");
                hourlyCharges = jsonObject.getString("HourlyCharges");
                break;

            default:
                priceCap = null;
                hourlyCharges = null;
                break;
        }
        // Each optional key has its own try, so one missing key does not stop the others from
        // being read. For example, a response without TotalCharges still picks up ActivationMethod
        // and the keys after it.
        try {
            totalCombineHourlyCharges = jsonObject.getString("TotalCharges");
        } catch (JSONException jsonException) {

        }
        try {
            activationMethod = jsonObject.getString("ActivationMethod");
        } catch (JSONException jsonException) {

        }

        try {
            locationServiceType = jsonObject.getString("LocationServiceType");
        } catch (JSONException jsonException) {

        }

        try {
            macAddress = jsonObject.getString("MacAddress");
        } catch (JSONException jsonException) {

        }

        try {
            bluetoothKey = jsonObject.getString("BluetoothKey");
        } catch (JSONException jsonException) {

        }

        try {
            activationTimestamp = jsonObject.getString("ActivationTimestamp");
        } catch (JSONException jsonException) {

        }

        try {
            endSessionTimestamp = jsonObject.getString("EndSessionTimestamp");
        } catch (JSONException jsonException) {

        }

        try {
            address = jsonObject.getString("Address");
        } catch (JSONException jsonException) {

        }

        try {
            evChargerId = jsonObject.getString("EVChargerId");
        } catch (JSONException jsonException) {

        }

        try {
            arriveWithinInMinute = jsonObject.getString("ArriveWithin");
        } catch (JSONException jsonException) {

        }

        try {
            referenceLocationId = jsonObject.getString("ReferenceLocationId");
        } catch (JSONException jsonException) {

        }

        try {
            physicalBarrier = jsonObject.getString("PhysicalBarrier");
        } catch (JSONException jsonException) {

        }

        try {
            energyCharges = jsonObject.getString("TotalEnergyCharges");
        } catch (JSONException jsonException) {

        }

        try {
            parkingCharges = jsonObject.getString("TotalParkingCharges");
        } catch (JSONException jsonException) {

        }

        try {
            energyAddedInKwh = jsonObject.getString("TotalEnergyInKwh");
        } catch (JSONException jsonException) {

        }

        try {
            energyChargingTimeInMs = jsonObject.getString("TotalEnergyChargingTimeInMs");
        } catch (JSONException jsonException) {

        }

        // Unlike the blocks above, the eight title and value rows share one try, so reading stops
        // at the first missing key. If TitleRow3 is absent, the first two titles are kept, and
        // titles 3 and 4 and all four values stay null.
        try {
            priceTitle1 = jsonObject.getString("TitleRow1");
            priceTitle2 = jsonObject.getString("TitleRow2");
            priceTitle3 = jsonObject.getString("TitleRow3");
            priceTitle4 = jsonObject.getString("TitleRow4");
            priceValue1 = jsonObject.getString("ValueRow1");
            priceValue2 = jsonObject.getString("ValueRow2");
            priceValue3 = jsonObject.getString("ValueRow3");
            priceValue4 = jsonObject.getString("ValueRow4");
        } catch (JSONException jsonException) {

        }


        // locationType must be a field at this point, because the switch below chooses the
        // location class from it.
        locationType = jsonObject.getString("LocationType");
        // These locals share names with fields and shadow them, so the fields are not written
        // here. The fields get their values only when setLocation copies them back from the built
        // Location.
        String bayNumber = jsonObject.getString("BayId");
        String zoneId = jsonObject.getString("MallId");
        String areaName = jsonObject.getString("AreaName");
        String locationName = jsonObject.getString("LocationName");
        String locationRemarks = jsonObject.getString("LocationRemark");
        // The PillarImage key supplies bayImageUrl, and the BayImage key supplies baySignageUrl.
        String bayImageUrl = jsonObject.getString("PillarImage");
        String baySignageUrl = jsonObject.getString("BayImage");
        String entranceImageUrl = jsonObject.getString("EntranceImageUrl");
        // Takes the optional ReferenceLocationId read above, which may be null, so it can be
        // passed to the Location constructor along with the other locals.
        String referenceLocationId = this.referenceLocationId;

        // Image ids are the file names of the image URLs without extension
        String[] splittedUrl = bayImageUrl.split("/");
        // For example, a URL whose last path segment is pillar_A12.jpg splits into pillar_A12 and
        // jpg, and index 0 is kept. A name such as a.b.jpg keeps only a, and a name without a dot
        // is kept whole. String.split drops trailing empty parts, so a URL ending in a slash uses
        // the segment before that slash.
        String[] fileName = splittedUrl[splittedUrl.length - 1].split("\\.");
        String bayImageid = fileName[0];

        String[] entranceSplittedUrl = entranceImageUrl.split("/");
        String[] entranceFileName = entranceSplittedUrl[entranceSplittedUrl.length - 1].split("\\.");
        String entranceImageId = entranceFileName[0];

        // Level is required for both location types and is read before the switch.
        level = jsonObject.getString("Level");
        Location location = null;
        // A value that LocationType maps to neither INDOOR nor OUTDOOR leaves location null.
        // setLocation then throws a NullPointerException on its first call on it.
        switch (LocationType.fromString(locationType)) {
            case INDOOR:
                // The three indoor labels share one try. A missing Zone therefore also leaves
                // pillar and entrance unset, and a missing Pillar leaves entrance unset. The
                // coordinate keys below are still required.
                try {
                    zone = jsonObject.getString("Zone");
                    pillar = jsonObject.getString("Pillar");
                    entrance = jsonObject.getString("Entrance");
                } catch (JSONException jsonException) {

                }
                // Indoor reservations take their coordinate from the entrance keys. Non-numeric
                // text makes Double.parseDouble throw a NumberFormatException, which is not caught
                // here.
                String lat = jsonObject.getString("EntranceLat");
                String lng = jsonObject.getString("EntranceLng");
                LatLngProcessor.Coordinate coordinate = new LatLngProcessor.Coordinate(
                        Double.parseDouble(lat), Double.parseDouble(lng));
                IndoorLocationDetail indoorLocationDetail = new IndoorLocationDetail(zone, level,
                        pillar, entrance, coordinate);

                location = new IndoorLocation(zoneId, bayNumber, address, areaName, locationName, locationRemarks,
                        bayImageid, bayImageUrl, baySignageUrl, entranceImageId, entranceImageUrl, referenceLocationId,
                        physicalBarrier, indoorLocationDetail);
                break;
            case OUTDOOR:
                // Outdoor reservations use the bay coordinate instead. lat, lng and coordinate
                // here are the locals declared in the indoor case, which remain in scope for the
                // rest of the switch block. These lines therefore assign locals, not the lat and
                // lng fields.
                lat = jsonObject.getString("BayLat");
                lng = jsonObject.getString("BayLng");
                coordinate = new LatLngProcessor.Coordinate(
                        Double.parseDouble(lat), Double.parseDouble(lng));
                OutdoorLocationDetail outdoorLocationDetail = new OutdoorLocationDetail(coordinate);

                location = new OutdoorLocation(zoneId, bayNumber, address, areaName, locationName, locationRemarks,
                        bayImageid, bayImageUrl, baySignageUrl, entranceImageId, entranceImageUrl, referenceLocationId,
                        physicalBarrier, outdoorLocationDetail);
                break;
        }

        // Copies the built location into the fields, including lat and lng as text. setLocation
        // does not touch referenceLocationId or physicalBarrier, so those keep the values read
        // from JSON earlier.
        setLocation(location);
    }

    /**
     * The plain setters below store raw strings without checking their format. A value that is not
     * numeric surfaces later as a NumberFormatException from the matching typed getter. For
     * example, setActivationTimestamp("abc") makes getActivationTimestamp throw.
     */
    public void setTotalCombineHourlyCharges(String totalCombineHourlyCharges) {
        this.totalCombineHourlyCharges = totalCombineHourlyCharges;
    }

    public void setActivationTimestamp(String activationTimestamp) {
        this.activationTimestamp = activationTimestamp;
    }

    public void setEndSessionTimestamp(String endSessionTimestamp) {
        this.endSessionTimestamp = endSessionTimestamp;
    }

    public void setActivationMethod(String activationMethod) {
        this.activationMethod = activationMethod;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setBluetoothKey(String bluetoothKey) {
        this.bluetoothKey = bluetoothKey;
    }

    public void setLocationServiceType(String locationServiceType) {
        this.locationServiceType = locationServiceType;
    }

    public void setEVChargerId(String evChargerId) {
        this.evChargerId = evChargerId;
    }

    public void setArriveWithinInMinute(String arriveWithinInMinute) {
        this.arriveWithinInMinute = arriveWithinInMinute;
    }

    public void setReferenceLocationId(String referenceLocationId) {
        this.referenceLocationId = referenceLocationId;
    }

    public void setPhysicalBarrier(String physicalBarrier) {
        this.physicalBarrier = physicalBarrier;
    }

    public void setParkingCharges(String parkingCharges) {
        this.parkingCharges = parkingCharges;
    }

    public void setEnergyCharges(String energyCharges) {
        this.energyCharges = energyCharges;
    }

    public void setEnergyAddedInKwh(String energyAddedInKwh) {
        this.energyAddedInKwh = energyAddedInKwh;
    }

    public void setEnergyChargingTimeInMs(String energyChargingTimeInMs) {
        this.energyChargingTimeInMs = energyChargingTimeInMs;
    }

    /**
     * Stores the enum's string form, so a null status throws a NullPointerException here.
     * getStatus converts the text back on every read.
     */
    public void setStatus(ReservationStatus status) {
        this.status = status.string();
    }

    /**
     * Flattens a Location into the fields so it can be parcelled and stored as columns.
     * locationName comes from getZoneName and locationRemarks from getZoneInfo3. getLocation
     * passes these two fields back in the same constructor positions that the JSON constructor
     * uses. A null location or a null location detail throws a NullPointerException.
     */
    public void setLocation(Location location) {
        zoneId = location.getZoneId();
        bayNumber = location.getBayId();
        areaName = location.getAreaName();
        locationName = location.getZoneName();
        locationRemarks = location.getZoneInfo3();
        address = location.getAddress();
        bayImageId = location.getBayImageId();
        bayImageUrl = location.getBayImageUrl();
        baySignageUrl = location.getBaySignageUrl();
        entranceImageId = location.getEntranceImageId();
        entranceImageUrl = location.getEntranceImageUrl();

        locationType = location.getLocationType().getType();
        zone = location.getLocationDetail().getZone();
        level = location.getLocationDetail().getLevel();
        pillar = location.getLocationDetail().getPillar();
        entrance = location.getLocationDetail().getEntrance();
        // Double.toString text parses back with Double.parseDouble to the same double, so 12.5
        // stored here returns as 12.5 from getLocation.
        lat = String.valueOf(location.getLocationDetail().getCoordinate().getLatitude());
        lng = String.valueOf(location.getLocationDetail().getCoordinate().getLongitude());

    }

    /**
     * Raw-string getters used by the copy constructor. They return the stored text without parsing
     * it.
     */
    private String getBayNumber() { return bayNumber;}

    private String getZone() { return zone; }

    private String getLevel() { return level; }

    private String getPillar() { return pillar; }

    private String getBayImageId() { return bayImageId; }

    private String getBayImageUrl() { return bayImageUrl; }

    private String getBaySignageUrl() { return baySignageUrl; }

    private String getEntranceImageUrl() { return entranceImageUrl; }

    private String getLat() { return lat; }

    private String getLng() { return lng; }

    private String getAddress() { return address;}

    private String getEntrance() {
        return this.entrance;
    }

    /**
     * The price getters return the stored strings as they are. getPriceInfo wraps the same four
     * values in a Charges object.
     */
    private String getPriceString() { return price; }

    private String getPriceTypeString() { return chargeType; }

    private String getPriceCapString() { return priceCap; }

    private String getSubsequentHourChargeString() { return hourlyCharges; }

    private String getTotalCombineHourlyChargesString() { return totalCombineHourlyCharges; }

    /**
     * The four title and value rows, as read from TitleRow1 through ValueRow4. A row is null when
     * the JSON lacked it or when reading stopped at an earlier missing row.
     */
    public String getPriceTitle1() { return priceTitle1; }

    public String getPriceTitle2() { return priceTitle2; }

    public String getPriceTitle3() { return priceTitle3; }

    public String getPriceTitle4() { return priceTitle4; }

    public String getPriceValue1() { return priceValue1; }

    public String getPriceValue2() { return priceValue2; }

    public String getPriceValue3() { return priceValue3; }

    public String getPriceValue4() { return priceValue4; }

    private String getLocationType() { return locationType; }

    private String getAreaName() {return areaName; }

    private String getLocationName() { return locationName; }

    private String getLocationRemarks() { return locationRemarks; }

    private String getActivationTimestampString() { return activationTimestamp; }

    private String getEndSessionTimestampString() { return endSessionTimestamp; }

    public String getActivationMethod() { return activationMethod; }

    public String getMacAddress() { return macAddress; }

    public String getBluetoothKey() { return bluetoothKey; }

    public String getBookingId() { return bookingId;}

    public String getZoneId() { return zoneId;}

    public String getBookingTimeStamp() { return timeStamp; }

    public String getLocationServiceType() { return locationServiceType; }

    public String getEvChargerId() { return evChargerId; }

    public String getArriveWithinInMinute() { return arriveWithinInMinute; }

    public String getReferenceLocationId() { return referenceLocationId; }

    public String getPhysicalBarrier() { return physicalBarrier; }

    public String getParkingChargesString() { return parkingCharges; }

    public String getEnergyChargesString() { return energyCharges; }

    public String getEnergyAddedInKwhString() { return energyAddedInKwh; }

    public String getEnergyChargingTimeString() { return energyChargingTimeInMs; }

    /**
     * Converts the stored text to a ReservationStatus on each call; no enum value is cached.
     * isValid calls this several times per check.
     */
    public ReservationStatus getStatus() {
        return ReservationStatus.constructor(this.status);
    }

    /**
     * Parses the booking time with Long.valueOf. Unlike the optional timestamps below, there is no
     * null fallback, so a null or non-numeric timeStamp throws a NumberFormatException.
     */
    public long getTimestamp() {
        return Long.valueOf(timeStamp);
    }

    /**
     * A missing activation time reads as 0 instead of throwing, though non-numeric text still
     * throws a NumberFormatException. The end-session, charges and energy getters below follow the
     * same null-to-zero rule. For example, a reservation parsed without TotalEnergyInKwh reports
     * 0.0.
     */
    public long getActivationTimestamp() {
        return activationTimestamp != null ? Long.valueOf(activationTimestamp) : 0;
    }

    public long getEndSessionTimestamp() {
        return endSessionTimestamp != null ? Long.valueOf(endSessionTimestamp) : 0;
    }

    public double getTotalCombineHourlyCharges() {
        return totalCombineHourlyCharges != null ? Double.valueOf(totalCombineHourlyCharges) : 0.0;
    }

    public double getParkingCharges() {
        return parkingCharges != null ? Double.valueOf(parkingCharges) : 0.0;
    }

    public double getEnergyCharges() {
        return energyCharges != null ? Double.valueOf(energyCharges) : 0.0;
    }

    public double getEnergyAddedInKwh() {
        return energyAddedInKwh != null ? Double.valueOf(energyAddedInKwh) : 0.0;
    }

    /**
     * Parsed as a long, so fractional text such as 1500.5 throws a NumberFormatException instead
     * of being truncated.
     */
    public long getEnergyChargingTimeInMs() {
        return energyChargingTimeInMs != null ? Long.valueOf(energyChargingTimeInMs) : 0;
    }

    /**
     * Builds a new Location from the fields on every call, so changes made to the returned object
     * do not reach this reservation unless passed to setLocation. The argument order matches the
     * constructors used in the JSON constructor. parseDouble throws a NullPointerException for a
     * null lat or lng and a NumberFormatException for non-numeric text.
     */
    public Location getLocation() {
        switch (LocationType.fromString(locationType)) {
            case INDOOR:
                LatLngProcessor.Coordinate coordinate = new LatLngProcessor.Coordinate(
                        Double.parseDouble(lat), Double.parseDouble(lng));
                IndoorLocationDetail indoorLocationDetail = new IndoorLocationDetail(zone, level,
                        pillar, entrance, coordinate);
                return new IndoorLocation(zoneId, bayNumber, address, areaName, locationName, locationRemarks,
                        bayImageId, bayImageUrl, baySignageUrl, entranceImageId, entranceImageUrl, referenceLocationId,
                        physicalBarrier, indoorLocationDetail);
            case OUTDOOR:
                coordinate = new LatLngProcessor.Coordinate(
                        Double.parseDouble(lat), Double.parseDouble(lng));
                OutdoorLocationDetail outdoorLocationDetail = new OutdoorLocationDetail(coordinate);
                return new OutdoorLocation(zoneId, bayNumber, address, areaName, locationName, locationRemarks,
                        bayImageId, bayImageUrl, baySignageUrl, entranceImageId, entranceImageUrl, referenceLocationId,
                        physicalBarrier, outdoorLocationDetail);
            // Any other type throws IllegalAccessError. This is an Error, not an Exception, so a
            // surrounding catch (Exception) does not catch it.
            default:
                throw new IllegalAccessError("Unknown location type");
        }
    }

    /**
     * Creates a new Charges from chargeType, price, priceCap and hourlyCharges on each call, with
     * null as the fifth argument. The JSON constructor relies on chargeType being set before it
     * calls this.
     */
    public Charges getPriceInfo() {
        return new Charges(this.chargeType, this.price, this.priceCap, this.hourlyCharges, null);
    }

    /**
     * Decides from status, charge type and booking time whether the reservation still counts. An
     * unclaimed or activated reservation passes inside the time window. After the window, an
     * activated or charging reservation passes only when its charge type is hourly. Any other
     * status returns false. For example, a non-hourly activated booking older than
     * TimerConfig.HOUR is invalid, and a non-hourly charging booking is invalid at any age.
     */
    public boolean isValid() {
        Log.d(TAG,"id: " + bookingId + ", status: " + status + ", charge type: " + chargeType);
        boolean valid = false;
        try {
            // Unclaimed or activated reservations stay valid for one hour after booking
            if ((getStatus() == ReservationStatus.UNCLAIMED || getStatus() == ReservationStatus.ACTIVATED)
                    && Long.valueOf(getBookingTimeStamp()) + TimerConfig.HOUR > WorldTime.currentTimeMillis()) {
                valid = true;
            } else if ("hourly".equals(getPriceInfo().getChargeType()) && getStatus() == ReservationStatus.ACTIVATED) {
                valid = true;
            } else if ("hourly".equals(getPriceInfo().getChargeType()) && getStatus() == ReservationStatus.CHARGING) {
                valid = true;
            }
            return valid;
        } catch (Exception e) {
            Log.d(TAG,"id: " + bookingId + ", status: " + status + ", error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Lists the column names for this entity, and setter and getter must use the same strings.
     * Several names differ from the fields they map to: mall holds zoneId, zoneInfo3 holds
     * locationRemarks, and arriveWithin holds arriveWithinInMinute. entranceWebviewUrl has no case
     * in setter or getter, so it reads as null and writes to it are ignored.
     */
    @Override
    public String[] getColumns() {
        return new String[] { "BookingId", "timeStamp", "status", "chargeType",
                "price", "priceCap", "hourlyCharges", "mall", "bayNumber", "address", "bayImageId",
                "bayImageUrl", "baySignageUrl", "entranceImageId", "entranceImageUrl",
                "entranceWebviewUrl", "areaName", "locationName", "zoneInfo3", "locationType",
                "zone", "level", "pillar", "entrance", "lat", "lng", "activationTimestamp",
                "endSessionTimestamp", "activationMethod", "macAddress", "bluetoothKey",
                "locationServiceType", "energyCharges", "parkingCharges",
                "totalCombineHourlyCharges", "evChargerId", "energyAddedInKwh",
                "energyChargingTimeInMs", "arriveWithin", "referenceLocationId", "priceTitle1", "priceTitle2",
                "priceTitle3", "priceTitle4", "priceValue1", "priceValue2", "priceValue3", "priceValue4",
                "physicalBarrier" };
    }

    /**
     * Assigns one column's value to its field by name. The switch matches exact, case-sensitive
     * strings, so BookingId with its capital B must match getColumns. An unknown key is ignored
     * without error, and a null key throws a NullPointerException at the switch.
     */
    @Override
    public void setter(String key, String value) {
        switch (key) {
            case "BookingId":
                this.bookingId = value;
                break;
            case "timeStamp":
                this.timeStamp = value;
                break;
            case "chargeType":
                this.chargeType = value;
                break;
            case "status":
                this.status = value;
                break;
            case "price":
                this.price = value;
                break;
            case "priceCap":
                this.priceCap = value;
                break;
            case "hourlyCharges":
                this.hourlyCharges = value;
                break;
            case "mall":
                this.zoneId = value;
                break;
            case "bayNumber":
                this.bayNumber = value;
                break;
            case "address":
                this.address = value;
                break;
            case "bayImageId":
                this.bayImageId = value;
                break;
            case "bayImageUrl":
                this.bayImageUrl = value;
                break;
            case "baySignageUrl":
                this.baySignageUrl = value;
                break;
            case "entranceImageId":
                this.entranceImageId = value;
                break;
            case "entranceImageUrl":
                this.entranceImageUrl = value;
                break;
            case "locationType":
                this.locationType = value;
                break;
            case "areaName":
                this.areaName = value;
                break;
            case "locationName":
                this.locationName = value;
                break;
            case "zoneInfo3":
                this.locationRemarks = value;
                break;
            case "zone":
                this.zone = value;
                break;
            case "level":
                this.level = value;
                break;
            case "pillar":
                this.pillar = value;
                break;
            case "entrance":
                this.entrance = value;
                break;
            case "lat":
                this.lat = value;
                break;
            case "lng":
                this.lng = value;
                break;
            case "activationTimestamp":
                this.activationTimestamp = value;
                break;
            case "endSessionTimestamp":
                this.endSessionTimestamp = value;
                break;
            case "activationMethod":
                this.activationMethod = value;
                break;
            case "macAddress":
                this.macAddress = value;
                break;
            case "bluetoothKey":
                this.bluetoothKey = value;
                break;
            case "locationServiceType":
                this.locationServiceType = value;
                break;
            case "energyCharges":
                this.energyCharges = value;
                break;
            case "parkingCharges":
                this.parkingCharges = value;
                break;
            case "totalCombineHourlyCharges":
                this.totalCombineHourlyCharges = value;
                break;
            case "evChargerId":
                this.evChargerId = value;
                break;
            case "energyAddedInKwh":
                this.energyAddedInKwh = value;
                break;
            case "energyChargingTimeInMs":
                this.energyChargingTimeInMs = value;
                break;
            case "arriveWithin":
                this.arriveWithinInMinute = value;
                break;
            case "referenceLocationId":
                this.referenceLocationId = value;
                break;
            case "priceTitle1":
                this.priceTitle1 = value;
                break;
            case "priceTitle2":
                this.priceTitle2 = value;
                break;
            case "priceTitle3":
                this.priceTitle3 = value;
                break;
            case "priceTitle4":
                this.priceTitle4 = value;
                break;
            case "priceValue1":
                this.priceValue1 = value;
                break;
            case "priceValue2":
                this.priceValue2 = value;
                break;
            case "priceValue3":
                this.priceValue3 = value;
                break;
            case "priceValue4":
                this.priceValue4 = value;
                break;
            case "physicalBarrier":
                this.physicalBarrier = value;
                break;
        }
    }

    /**
     * Returns a field's raw string by column name, mirroring setter. A key with no case falls
     * through to null, which is the same result as an unset field, so callers cannot tell the two
     * apart.
     */
    @Override
    public String getter(String key) {
        switch (key) {
            case "BookingId":
                return this.bookingId;
            case "timeStamp":
                return this.timeStamp;
            case "chargeType":
                return this.chargeType;
            case "status":
                return this.status;
            case "price":
                return this.price;
            case "priceCap":
                return this.priceCap;
            case "hourlyCharges":
                return this.hourlyCharges;
            case "mall":
                return this.zoneId;
            case "bayNumber":
                return this.bayNumber;
            case "address":
                return this.address;
            case "bayImageId":
                return this.bayImageId;
            case "bayImageUrl":
                return this.bayImageUrl;
            case "baySignageUrl":
                return this.baySignageUrl;
            case "entranceImageId":
                return this.entranceImageId;
            case "entranceImageUrl":
                return this.entranceImageUrl;
            case "locationType":
                return this.locationType;
            case "areaName":
                return this.areaName;
            case "locationName":
                return this.locationName;
            case "zoneInfo3":
                return this.locationRemarks;
            case "zone":
                return this.zone;
            case "level":
                return this.level;
            case "pillar":
                return this.pillar;
            case "entrance":
                return this.entrance;
            case "lat":
                return this.lat;
            case "lng":
                return this.lng;
            case "activationTimestamp":
                return this.activationTimestamp;
            case "endSessionTimestamp":
                return this.endSessionTimestamp;
            case "activationMethod":
                return this.activationMethod;
            case "macAddress":
                return this.macAddress;
            case "bluetoothKey":
                return this.bluetoothKey;
            case "locationServiceType":
                return this.locationServiceType;
            case "energyCharges":
                return this.energyCharges;
            case "parkingCharges":
                return this.parkingCharges;
            case "totalCombineHourlyCharges":
                return this.totalCombineHourlyCharges;
            case "evChargerId":
                return this.evChargerId;
            case "energyAddedInKwh":
                return this.energyAddedInKwh;
            case "energyChargingTimeInMs":
                return this.energyChargingTimeInMs;
            case "arriveWithin":
                return this.arriveWithinInMinute;
            case "referenceLocationId":
                return this.referenceLocationId;
            case "priceTitle1":
                return this.priceTitle1;
            case "priceTitle2":
                return this.priceTitle2;
            case "priceTitle3":
                return this.priceTitle3;
            case "priceTitle4":
                return this.priceTitle4;
            case "priceValue1":
                return this.priceValue1;
            case "priceValue2":
                return this.priceValue2;
            case "priceValue3":
                return this.priceValue3;
            case "priceValue4":
                return this.priceValue4;
            case "physicalBarrier":
                return this.physicalBarrier;
        }
        return null;
    }

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Packs every field into one string array in the fixed index order and writes it as a single
     * entry; flags are not used. Null fields are written as null entries and read back as null, so
     * unset optional fields stay unset after the round trip.
     */
    public void writeToParcel(Parcel dest, int flags) {
        String[] data = new String[PARCEL_ARRAY_SIZE];
        data[0] = bookingId;
        data[1] = timeStamp;
        data[2] = status;
        data[3] = chargeType;
        data[4] = price;
        data[5] = priceCap;
        data[6] = hourlyCharges;
        data[7] = zoneId;
        data[8] = bayNumber;
        data[9] = bayImageId;
        data[10] = bayImageUrl;
        data[11] = baySignageUrl;
        data[12] = address;
        data[13] = areaName;
        data[14] = locationName;
        data[15] = locationRemarks;
        data[16] = locationType;
        data[17] = zone;
        data[18] = level;
        data[19] = pillar;
        data[20] = entrance;
        data[21] = lat;
        data[22] = lng;
        data[23] = activationTimestamp;
        data[24] = endSessionTimestamp;
        data[25] = activationMethod;
        data[26] = macAddress;
        data[27] = bluetoothKey;
        data[28] = locationServiceType;
        // Indices 29 and 30 match the Parcel constructor, which reads the entrance image fields
        // from the same slots.
        data[29] = entranceImageId;
        data[30] = entranceImageUrl;
        data[31] = totalCombineHourlyCharges;
        data[32] = evChargerId;
        data[33] = arriveWithinInMinute;
        data[34] = referenceLocationId;
        data[35] = priceTitle1;
        data[36] = priceTitle2;
        data[37] = priceTitle3;
        data[38] = priceTitle4;
        data[39] = priceValue1;
        data[40] = priceValue2;
        data[41] = priceValue3;
        data[42] = priceValue4;
        data[43] = physicalBarrier;
        data[44] = energyCharges;
        data[45] = energyAddedInKwh;
        data[46] = energyChargingTimeInMs;
        data[47] = parkingCharges;
        dest.writeStringArray(data);
    }
}
