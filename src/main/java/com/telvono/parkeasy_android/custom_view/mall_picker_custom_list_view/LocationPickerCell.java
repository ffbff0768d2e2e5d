/*
 * Describes one picker row, either an area header or a zone entry, marked by the AREA or ZONE
 * constant. It holds the area and, for zones, the zone the row shows.
 */
package com.telvono.parkeasy_android.custom_view.mall_picker_custom_list_view;

import androidx.annotation.IntDef;

import com.telvono.parkeasy_android.entities.Area;
import com.telvono.parkeasy_android.entities.Zone;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LocationPickerCell {

    @IntDef({AREA, ZONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public static final int AREA = 0;
    public static final int ZONE = 1;
    private int cellType;
    private Area area;
    private Zone zone;

    /**
     * Only the first vararg zone is kept and any others are ignored; passing none, as area rows
     * can, leaves zone null.
     */
    public LocationPickerCell(int cellType, Area area, Zone... zone) {
        this.cellType = cellType;
        this.area = area;
        if (zone.length > 0) this.zone = zone[0];
    }

    public int getCellType() {
        return cellType;
    }

    public Area getArea() {
        return area;
    }

    public Zone getZone() {
        return zone;
    }
}
