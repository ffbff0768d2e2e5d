/*
 * Common read-only view of a location's detail: four text labels and one coordinate.
 */
package com.telvono.parkeasy_android.entities.location;

import com.telvono.parkeasy_android.utils.LatLngProcessor;

public interface LocationDetail {
     String getEntrance();

     String getZone();

     String getLevel();

     String getPillar();

     LatLngProcessor.Coordinate getCoordinate();
}
