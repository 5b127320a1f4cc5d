/*
 * Holds one field mapping of a display relation: a field of the dependent display, plus the way
 * its filter value is taken from a parent record. setContents copies the record's columns,
 * system-casing both field names and using CONSTANT when the calculation type column is empty.
 * getDependFieldValue chooses the value by calculation type, and getDependQueryPart wraps it in an
 * SQL equality condition on the dependent field. DisplayRelation joins these conditions across all
 * of its entries.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.ServerDTO;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DisplayRelationEntry {
    private static final Log log = Log.getLogger(DisplayRelationEntry.class);
    /**
     * Passed as the third argument of JavaInterpreter.evalBase whenever a CALCULATION expression
     * is evaluated.
     */
    public static final String CALCULATED_FIELD_NAME = "fieldValue";

    @JsonIgnore
    private Integer displayRelationId;
    @JsonIgnore
    private Integer parentDisplayId;
    @JsonIgnore
    private Integer dependDisplayId;

    private String dependFieldName;
    private String parentFieldName;
    private DSRFieldCalculationtType dependFieldCalculationType;
    /**
     * The expression source is kept out of JSON output, while its calculation type is still
     * serialized.
     */
    @JsonIgnore
    private String dependFieldCalculation;
    private String dependFieldDefaultValue;

    public DisplayRelationEntry(Integer displaySettingsRelationEntryId) {
        setContents(QueryUtils.getRecordById("DisplayRelationEntry", displaySettingsRelationEntryId));
    }

    public DisplayRelationEntry(EntityDTO entityDTO) {
        setContents(entityDTO);
    }

    private void setContents(EntityDTO entityDTO) {
        displayRelationId = entityDTO.getAsInteger("displaySettingsRelationId");
        parentDisplayId = entityDTO.getAsInteger("parentDisplaySettingsId");
        dependDisplayId = entityDTO.getAsInteger("dependDisplaySettingsId");
        dependFieldName = CommonUtils.toSystemCase(entityDTO.getAsString("dependField"));
        parentFieldName = CommonUtils.toSystemCase(entityDTO.getAsString("parentField"));
        // The raw column goes through emptySub with CONSTANT's name as the substitute, so a row
        // with no type behaves as a constant that ignores the parent record.
        dependFieldCalculationType = DSRFieldCalculationtType.fromString(
                CommonUtils.emptySub(entityDTO.getAsString("dependFieldCalculationType"), DSRFieldCalculationtType.CONSTANT.getName())
        );
        dependFieldCalculation = entityDTO.getAsString("dependFieldCalculation");
        dependFieldDefaultValue = entityDTO.getAsString("defaultValue");
    }

    public Integer getDisplayRelationId() {
        return displayRelationId;
    }

    public Integer getParentDisplayId() {
        return parentDisplayId;
    }

    public Integer getDependDisplayId() {
        return dependDisplayId;
    }

    public String getParentFieldName() {
        return parentFieldName;
    }

    public String getDependFieldName() {
        return dependFieldName;
    }

    public DSRFieldCalculationtType getDependFieldCalculationType() {
        return dependFieldCalculationType;
    }

    public String getDependFieldCalculation() {
        return dependFieldCalculation;
    }

    public String getDependFieldDefaultValue() {
        return dependFieldDefaultValue;
    }

    @Deprecated
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("depend_field", dependFieldName);
        // The value is the enum object itself, not its name string.
        map.put("depend_field_calculdation_type", dependFieldCalculationType);
        map.put("depend_field_default_value", dependFieldDefaultValue);
        map.put("parent_field", parentFieldName);
        return map;
    }

    public Object getDependFieldValue(EntityDTO parentEntityDTO) {
        // Enum constants are compared by identity. CONSTANT returns the stored default whatever
        // the parent is. PARENT_FIELD and PARENT_QUERY_FIELD both read the parent record.
        // CALCULATION evaluates the stored expression against the parent wrapped in a ServerDTO.
        // Any other type, including null, logs a warning and gives null.
        if (dependFieldCalculationType == DSRFieldCalculationtType.CONSTANT) {
            return getDependFieldDefaultValue();
        } else if (dependFieldCalculationType == DSRFieldCalculationtType.PARENT_FIELD
                || dependFieldCalculationType == DSRFieldCalculationtType.PARENT_QUERY_FIELD) {
            // Reads the parent record under the system-cased parentFieldName set in setContents.
            return parentEntityDTO.get(parentFieldName);
        } else if (dependFieldCalculationType == DSRFieldCalculationtType.CALCULATION) {
            return JavaInterpreter.evalBase(this.dependFieldCalculation, new ServerDTO(parentEntityDTO),
                    DisplayRelationEntry.CALCULATED_FIELD_NAME);
        }
        log.warn("Unknown calculation type: " + dependFieldCalculationType);
        return null;
    }

    public String getDependQueryPart(EntityDTO parentEntityDTO) {
        // The value is passed with SystemDataType.STRING whatever its Java type, so an Integer 42
        // read from the parent goes in as a string-typed value compared against dependFieldName.
        return SQLUtils.equal(dependFieldName, SystemDataType.STRING, getDependFieldValue(parentEntityDTO));
    }

    @Override
    public String toString() {
        return "DisplayRelationEntry [displayRelationId=" + displayRelationId + ", dependFieldName=" + dependFieldName
                + ", parentFieldName=" + parentFieldName + ", dependFieldCalculationType=" + dependFieldCalculationType
                + ", dependFieldCalculation=" + dependFieldCalculation + ", defaultValue=" + dependFieldDefaultValue + "]";
    }

}
