/*
 * Detail for outdoor locations that carries only a coordinate.
 */
package com.telvono.parkeasy_android.entities.location;

import com.telvono.parkeasy_android.utils.LatLngProcessor;

public class OutdoorLocationDetail implements LocationDetail {
    private LatLngProcessor.Coordinate coordinate;

    public OutdoorLocationDetail(LatLngProcessor.Coordinate coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * The four label getters return the fixed placeholder "-", so code that reads details through
     * LocationDetail also gets a non-null label for outdoor locations.
     */
    public String getEntrance() {
        return "-";//no use
    }
    public String getZone() {
        return "-";//no use
    }
    public String getLevel() {
        return "-";//no use
    }
    public String getPillar() {
        return "-";//no use
    }

    public LatLngProcessor.Coordinate getCoordinate() {
        return coordinate;
    }
}
