/*
 * Holds a parsed list of areas, each with its zones. It finds a zone, or the area that contains
 * it, by location id with a linear scan over every zone in list order, returning the first match
 * or null.
 */
package com.telvono.parkeasy_android.helpers.zone_data;

import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Area;
import com.telvono.parkeasy_android.entities.Zone;

import java.util.List;

public class ZoneData {
    private static final String TAG = ZoneData.class.getName();
    private List<Area> areaList;

    /**
     * Instances are built by ZoneDataManager in this package, from either fetched or stored JSON.
     */
    protected ZoneData(List<Area> areaList) {
        this.areaList = areaList;
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    /**
     * A null locationId simply matches nothing here, because equals is called on each zone's id.
     */
    public Zone getZone(String locationId){
        for(Area area : areaList)
           for(Zone zone: area.getZoneList())
               if(zone.getLocationId().equals(locationId))
                   return zone;
        return null;
    }

    public Area getArea(String locationId) {
        for(Area area : areaList)
            for(Zone zone: area.getZoneList()) {
                // Unlike getZone, this method needs a non-null locationId, because the log line
                // calls equals on it for every zone visited.
                Log.v(TAG, "iterator, area: " + area.getName() +", zone: "+zone.getLocationId() + ", input: " + locationId+", equal?: " +locationId.equals(zone.getLocationId()) );
                if (zone.getLocationId().equals(locationId))
                    return area;
            }
        return null;
    }
}
