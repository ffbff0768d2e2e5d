/*
 * Computes the great-circle distance in metres between two latitude/longitude points held as
 * Coordinate values, using the haversine formula on a sphere.
 */
package com.telvono.parkeasy_android.utils;

/**
 * Geographic coordinates and the distance between them.
 */
public class LatLngProcessor {

    /**
     * Mean Earth radius; every distance scales with it, so one degree of latitude comes out as 2 ×
     * 6371000 × atan2(sin 0.008727, cos 0.008727) ≈ 111195 m.
     */
    private static final double EARTH_RADIUS_METRES = 6371000;

    /**
     * Great-circle (haversine) distance in metres.
     */
    public static double distanceCalculator(Coordinate from, Coordinate to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        // Longitude differences are taken in degrees, then converted.
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The atan2 form of the central angle stays accurate for both very close and nearly
        // opposite points.
        return 2 * EARTH_RADIUS_METRES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static class Coordinate {
        private double latitude;
        private double longitude;

        /**
         * The "no location" value: 0, 0.
         */
        public Coordinate() {
            this(0, 0);
        }

        public Coordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * "latitude, longitude", as the GPSLocation analytics value.
         */
        @Override
        public String toString() {
            return latitude + ", " + longitude;
        }
    }
}
