/*
 * Carries named arguments in a map, with two fixed keys: "record" for the current entity and
 * "oldrecord" for the saved one. Typed getters read a value by name and convert it through
 * CastUtils. setRecord also keeps the record's entity type id and key value in fields, and
 * toString prints these above the arguments.
 */
package ru.ip.server;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;

public class ServerDTO {
    private final Map<String, Object> arguments;

    private Integer recordEntityTypeId;
    private Integer recordEntityId;

    public ServerDTO() {
        this.arguments = new HashMap<>();
    }

    public ServerDTO(EntityDTO entityDTO) {
        this.arguments = new HashMap<>();
        setRecord(entityDTO);
    }

    public ServerDTO(EntityDTO entityDTO, EntityDTO savedRecord) {
        this.arguments = new HashMap<>();
        setRecord(entityDTO);
        setSavedRecord(savedRecord);
    }

    /**
     * The given map is stored, not copied, so later set calls also change the caller's map, and
     * the caller's changes show here.
     */
    public ServerDTO(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void set(String argName, Object argValue) {
        arguments.put(argName, argValue);
    }

    public void set(Map<String, Object> argMap) {
        // A null or empty map does nothing; otherwise existing keys are overwritten by the
        // incoming values.
        if (argMap == null || argMap.isEmpty()) {
            return;
        }

        arguments.putAll(argMap);
    }

    public Object get(String argName) {
        return arguments.get(argName);
    }

    public Integer getAsInteger(String argName) {
        return CastUtils.getIntegerValue(get(argName));
    }

    public Double getAsDouble(String argName) {
        return CastUtils.getDoubleValue(get(argName));
    }

    public Boolean getAsBoolean(String argName) {
        return CastUtils.getBooleanValue(get(argName));
    }

    public String getAsString(String argName) {
        return CastUtils.getStringValue(get(argName));
    }

    public EntityDTO getAsEntityDTO(String argName) {
        // The cast throws ClassCastException when the stored value is not an EntityDTO; a missing
        // key gives null.
        return (EntityDTO) get(argName);
    }

    public EntityDTO getRecord() {
        return getAsEntityDTO("record");
    }

    public EntityDTO getSavedRecord() {
        return getAsEntityDTO("oldrecord");
    }

    public void setRecord(EntityDTO entityDTO) {
        // A null record leaves the type id and entity id from any earlier call as they were, but
        // the "record" key is still set to null below.
        if (entityDTO != null) {
            recordEntityTypeId = entityDTO.getEntityTypeId();

            // The entity id is read only from a non-empty DTO, through its key field; an empty DTO
            // keeps the earlier id or null.
            if (!entityDTO.isEmpty()) {
                recordEntityId = entityDTO.getAsInteger(entityDTO.getKeyName());
            }
        }

        set("record", entityDTO);
    }

    public void setSavedRecord(EntityDTO savedRecord) {
        set("oldrecord", savedRecord);
    }

    public Integer getRecordEntityTypeId() {
        return recordEntityTypeId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Environment\n");
        sb.append("  entityTypeId: ").append(recordEntityTypeId).append("\n");
        sb.append("  entityId: ").append(recordEntityId).append("\n");

        for (Map.Entry<String, Object> argumentPair : arguments.entrySet()) {
            // Null values print as the word NULL.
            if (argumentPair.getValue() != null) {
                sb.append("   ")
                        .append(argumentPair.getKey())
                        .append(": ")
                        .append(argumentPair.getValue())
                        .append("\n");
            } else {
                sb.append("   ").append(argumentPair.getKey()).append(": ").append("NULL").append("\n");
            }
        }

        return sb.toString();
    }
}
