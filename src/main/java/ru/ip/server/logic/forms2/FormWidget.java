package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One widget of a form section: a field, a display, a tab container or an empty area, placed on
 * the section grid at (row, col) and spanning sizeX columns and sizeY rows. The JsonProperty names
 * are the keys stored in form JSON; any other key written by the form designer is kept as it is.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FormWidget {
    /**
     * Each private field is read and written only because of its JsonProperty. order, isHidden and
     * settings have no getter or setter.
     */
    @JsonProperty("name")
    private String name;
    @JsonProperty("type")
    private FormWidgetType type;
    @JsonProperty("row")
    private Integer row;
    @JsonProperty("col")
    private Integer col;
    @JsonProperty("sizeX")
    private Integer sizeX;
    @JsonProperty("sizeY")
    private Integer sizeY;
    @JsonProperty("order")
    private Integer order;
    @JsonProperty("isHidden")
    private Boolean isHidden;
    @JsonProperty("label")
    private String label;
    @JsonProperty("settings")
    private Object settings;

    /**
     * Keys with no JsonProperty field land here in read order. The any-getter writes them back, so
     * unknown designer keys survive a round trip.
     */
    private final Map<String, Object> otherProperties = new LinkedHashMap<>();

    /**
     * Used by Jackson for deserialisation.
     */
    public FormWidget() {

    }

    /**
     * Type is left unset. Under NON_NULL the type key is omitted on write until setType is called.
     */
    public FormWidget(String name, Integer row, Integer col, Integer sizeX, Integer sizeY, Integer order,
                      Boolean isHidden, String label, Object settings) {
        this.name = name;
        this.row = row;
        this.col = col;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.order = order;
        this.isHidden = isHidden;
        this.label = label;
        this.settings = settings;
    }

    public String getName() {
        return name;
    }

    public FormWidgetType getType() {
        return type;
    }

    public void setType(FormWidgetType type) {
        this.type = type;
    }

    public Integer getRow() {
        return row;
    }

    public Integer getCol() {
        return col;
    }

    public Integer getSizeX() {
        return sizeX;
    }

    public Integer getSizeY() {
        return sizeY;
    }

    /**
     * The caption shown instead of the field's display name; null when the widget has none.
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the live map, so changes to it are written with the widget.
     */
    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @JsonAnySetter
    public void setOtherProperty(String key, Object value) {
        otherProperties.put(key, value);
    }

    /**
     * Leaves out isHidden, label, settings and the extra keys.
     */
    @Override
    public String toString() {
        return "FormWidget{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", row=" + row +
                ", col=" + col +
                ", sizeX=" + sizeX +
                ", sizeY=" + sizeY +
                ", order=" + order +
                '}';
    }
}
