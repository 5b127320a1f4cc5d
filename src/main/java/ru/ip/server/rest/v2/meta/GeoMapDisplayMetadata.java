/*
 * Map display metadata. In FULL mode the constructor copies the names of the latitude, longitude,
 * value and value description fields, plus the map center and scale, then attaches the entity
 * description together with those four field names. In SIMPLE mode, and through the no-argument
 * constructor, every map field stays null.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;

public class GeoMapDisplayMetadata extends DisplayMetadata {

    private String latitudeField;
    private String longitudeField;
    private String valueField;
    private String valueDescField;
    /**
     * Map center coordinates and scale, taken as they are from the DisplayDescription; null in
     * SIMPLE mode.
     */
    private Double centerLatitude;
    private Double centerLongitude;
    private Double scale;

    public GeoMapDisplayMetadata() {
    }

    public GeoMapDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        if (metadataMode == DisplayMetadataMode.FULL) {
            latitudeField = displayDescription.getLatitudeField();
            longitudeField = displayDescription.getLongitudeField();
            valueField = displayDescription.getValueField();
            valueDescField = displayDescription.getValueDescField();
            centerLatitude = displayDescription.getCenterLatitude();
            centerLongitude = displayDescription.getCenterLongitude();
            scale = displayDescription.getScale();
            // The fixed-size list holds whatever the getters returned, nulls included, and is
            // passed to setEntity together with the key field.
            List<String> fieldNames = Arrays.asList(
                    latitudeField,
                    longitudeField,
                    valueField,
                    valueDescField);
            setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField(), fieldNames);
        }
    }

    public String getLatitudeField() {
        return latitudeField;
    }

    public String getLongitudeField() {
        return longitudeField;
    }

    public String getValueField() {
        return valueField;
    }

    public String getValueDescField() {
        return valueDescField;
    }

    public Double getCenterLatitude() {
        return centerLatitude;
    }

    public Double getCenterLongitude() {
        return centerLongitude;
    }

    public Double getScale() {
        return scale;
    }
}
