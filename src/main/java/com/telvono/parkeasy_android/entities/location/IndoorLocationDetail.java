/*
 * Immutable value holder for an indoor location's zone, level, pillar and entrance labels and its
 * entrance coordinate, exposed through the LocationDetail contract.
 */
package com.telvono.parkeasy_android.entities.location;

import com.telvono.parkeasy_android.utils.LatLngProcessor;

public class IndoorLocationDetail implements LocationDetail {
    private String zone;
    private String level;
    private String pillar;
    private String entrance;
    private LatLngProcessor.Coordinate entranceCoordinate;

    public IndoorLocationDetail(String zone, String level, String pillar, String entrance, LatLngProcessor.Coordinate entranceCoordinate) {
        this.zone = zone;
        this.level = level;
        this.pillar = pillar;
        this.entrance = entrance;
        this.entranceCoordinate = entranceCoordinate;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getZone() {
        return zone;
    }

    public String getLevel() {
        return level;
    }

    public String getPillar() {
        return pillar;
    }

    public LatLngProcessor.Coordinate getEntranceCoordinate() {
        return entranceCoordinate;
    }

    /**
     * Satisfies LocationDetail.getCoordinate by delegating to getEntranceCoordinate, so callers
     * using the interface get the same object as direct callers.
     */
    public LatLngProcessor.Coordinate getCoordinate() {
        return getEntranceCoordinate();
    }
}
