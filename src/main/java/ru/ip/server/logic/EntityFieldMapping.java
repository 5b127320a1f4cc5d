/*
 * Loads the active field-mapping rows for one pair of source and destination entity types. It
 * applies them as scripts that copy or compute values from a source entity into a destination
 * entity. The constructor runs one query on ENTITYFIELDMAPPING and wraps each row in a
 * FieldMapping. processInitializationMapping and processUpdateMapping keep the rows flagged onInit
 * or onUpdate. Each kept row runs through JavaInterpreter with both entities bound under SOURCE
 * and DESTINATION.
 */
package ru.ip.server.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityFieldMapping {

    /**
     * These are the variable names a mapping script uses to reach the two entities.
     */
    public static final String SOURCE = "source";
    public static final String DESTINATION = "destination";

    private final Integer sourceEntityTypeId;
    private final Integer destinationEntityTypeId;
    private final List<FieldMapping> fieldMappingList;

    public EntityFieldMapping(Integer sourceEntityTypeId, Integer destinationEntityTypeId) {
        this.sourceEntityTypeId = sourceEntityTypeId;
        this.destinationEntityTypeId = destinationEntityTypeId;
        this.fieldMappingList = new ArrayList<>();
        // Only rows with isActive=1 are read. The list is fixed once the object is built, so later
        // changes to mapping records do not reach this instance.
        List<EntityDTO> fieldMapList = QueryUtils.select()
                .from(EntityNameConstants.ENTITYFIELDMAPPING)
                .where("sourceEntityTypeId=" + this.sourceEntityTypeId + " and destinationEntityTypeId=" + this.destinationEntityTypeId + " and isActive=1")
                .getRecordList();
        for (EntityDTO fieldMap : fieldMapList) {
            this.fieldMappingList.add(new FieldMapping(fieldMap));
        }
    }

    public void processInitializationMapping(EntityDTO source, EntityDTO destination) {
        // A row whose onInit was empty got true from setData, so it runs here on initialization.
        this.processMapping(this.fieldMappingList.stream().filter(FieldMapping::getOnInit).collect(Collectors.toList()), source, destination);
    }

    public void processUpdateMapping(EntityDTO source, EntityDTO destination) {
        this.processMapping(this.fieldMappingList.stream().filter(FieldMapping::getOnUpdate).collect(Collectors.toList()), source, destination);
    }

    /**
     * Scripts run in list order, which is the order the query returned. Each one gets a new
     * ServerDTO with both entities set, so a script can change destination but sees no variables
     * set by earlier scripts in this call.
     */
    private void processMapping(List<FieldMapping> mappingList, EntityDTO source, EntityDTO destination) {
        for (FieldMapping fieldMap : mappingList) {
            ServerDTO serverDTO = new ServerDTO();
            serverDTO.set(SOURCE, source);
            serverDTO.set(DESTINATION, destination);
            JavaInterpreter.evalBase(fieldMap.getMappingScript(), serverDTO, null);
        }
    }

    /**
     * Holds one mapping row: the source and destination field names, the script to run, and
     * whether it applies on initialization, on update or both.
     */
    static class FieldMapping {
        private String sourceFieldName;
        private String destinationFieldName;
        private String mappingScript;
        private Boolean onInit;
        private Boolean onUpdate;

        FieldMapping(EntityDTO fieldMap) {
            this.setData(fieldMap);
        }

        private void setData(EntityDTO fieldMap) {
            this.sourceFieldName = fieldMap.getAsString("sourceFieldName");
            this.destinationFieldName = fieldMap.getAsString("destinationFieldName");
            this.mappingScript = fieldMap.getAsString("mappingCalculation");
            // true and false are passed as the defaults for onInit and onUpdate, so by default a
            // row applies at initialization but not on update.
            this.onInit = fieldMap.getAsBooleanNullSub("onInit", true);
            this.onUpdate = fieldMap.getAsBooleanNullSub("onUpdate", false);

            if (CommonUtils.isEmpty(this.mappingScript)) {
                // When the row has no script, a plain copy is generated. For example, source
                // "price" and destination "cost" give destination.set("cost",
                // source.get("price"));.
                this.mappingScript = "destination.set(\"" + this.destinationFieldName + "\", " + SOURCE + ".get(\"" + this.sourceFieldName + "\"" + "));";
            }
        }

        public String getSourceFieldName() {
            return sourceFieldName;
        }

        public String getDestinationFieldName() {
            return destinationFieldName;
        }

        public String getMappingScript() {
            return mappingScript;
        }

        public Boolean getOnInit() {
            return onInit;
        }

        public Boolean getOnUpdate() {
            return onUpdate;
        }

        @Override
        public String toString() {
            // The onInit and onUpdate flags are left out of this text.
            return "FieldMapping [sourceFieldName=" + sourceFieldName + ", destinationFieldName=" + destinationFieldName + ", mappingScript=" + mappingScript + "]";
        }

    }

    @Override
    public String toString() {
        return "EntityFieldMapping [sourceEntityTypeId=" + sourceEntityTypeId + ", destinationEntityTypeId=" + destinationEntityTypeId + ", fieldMappingList="
                + fieldMappingList + "]";
    }
}
