package ru.ip.server.security;

/**
 * A record written during the request (entity type id and record id). The session context
 * collects them for the response, and a client sends them back in display data requests.
 */
public class AffectedRecord {
    /**
     * Integer, so an id missing from a client's request stays null rather than becoming 0.
     */
    private Integer entityTypeId;
    private Integer entityId;

    /**
     * The no-argument constructor and setters let the record be filled from a client's display
     * data request.
     */
    public AffectedRecord() {
    }

    public AffectedRecord(Integer entityTypeId, Integer entityId) {
        this.entityTypeId = entityTypeId;
        this.entityId = entityId;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    @Override
    public String toString() {
        return "AffectedRecord{" +
                "entityTypeId=" + entityTypeId +
                ", entityId=" + entityId +
                '}';
    }
}
