/*
 * Enumerates the two location kinds, each paired with a display string.
 */
package com.telvono.parkeasy_android.entities.location;

public enum LocationType {
    INDOOR("Indoor"),
    OUTDOOR("Outdoor");
    private String type;

    LocationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches case-insensitively against that string, so "INDOOR" yields INDOOR; null or unknown
     * input throws IllegalArgumentException.
     */
    public static LocationType fromString(String type) {
        for (LocationType t : LocationType.values()) {
            if (t.getType().equalsIgnoreCase(type))
                return t;
        }
        throw new IllegalArgumentException("No such location type: " + type);
    }
}
