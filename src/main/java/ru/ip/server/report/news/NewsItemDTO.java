/*
 * Collects the data of one news item through setters and hands it out as a single ordered map.
 * Apart from toMap, relatedEntityTypeId is the only value with a getter, so callers read
 * everything else from the map. No setter checks or converts its argument.
 */
package ru.ip.server.report.news;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One item of the news feed (record created or changed, comment, publication, push message), as
 * filled by NewsUtils and returned to the client as a map.
 */
public class NewsItemDTO {

    private NewsType newsType;
    private Integer entityTypeId;
    private Integer entityId;
    private Integer parentEntityId;
    private Integer relatedEntityTypeId;
    private Integer relatedEntityId;
    private String relatedEntityDisplayName;
    private String body;
    private String description;
    private String level;
    private String colorCode;
    private Integer createdById;
    private String createdByName;
    private Timestamp createdTime;
    /**
     * Both flags start as false rather than null, so an item whose setOnTop or setNew is never
     * called still reports false in the map; passing null to those setters puts null back.
     */
    private Boolean isOnTop = false;
    private Boolean isNew = false;

    public void setNewsType(NewsType newsType) {
        this.newsType = newsType;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    public void setParentEntityId(Integer parentEntityId) {
        this.parentEntityId = parentEntityId;
    }

    public Integer getRelatedEntityTypeId() {
        return relatedEntityTypeId;
    }

    public void setRelatedEntityTypeId(Integer relatedEntityTypeId) {
        this.relatedEntityTypeId = relatedEntityTypeId;
    }

    public void setRelatedEntityId(Integer relatedEntityId) {
        this.relatedEntityId = relatedEntityId;
    }

    public void setRelatedEntityDisplayName(String relatedEntityDisplayName) {
        this.relatedEntityDisplayName = relatedEntityDisplayName;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public void setCreatedById(Integer createdById) {
        this.createdById = createdById;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public void setCreatedTime(Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    public void setOnTop(Boolean isOnTop) {
        this.isOnTop = isOnTop;
    }

    public void setNew(Boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * All fields keyed by their names (the two flags as isOnTop and isNew), unset ones as null.
     */
    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps the keys in the order they are put below, so the client always
        // gets them in this fixed order, and each of the sixteen keys is present even when its
        // value is null.
        Map<String, Object> map = new LinkedHashMap<>();
        // The NewsType object goes in as it is, not converted to text; its written form depends on
        // how the response is serialised.
        map.put("newsType", newsType);
        map.put("entityTypeId", entityTypeId);
        map.put("entityId", entityId);
        map.put("parentEntityId", parentEntityId);
        map.put("relatedEntityTypeId", relatedEntityTypeId);
        map.put("relatedEntityId", relatedEntityId);
        map.put("relatedEntityDisplayName", relatedEntityDisplayName);
        map.put("body", body);
        map.put("description", description);
        map.put("level", level);
        map.put("colorCode", colorCode);
        map.put("createdById", createdById);
        map.put("createdByName", createdByName);
        // The Timestamp is put in as it is; no date formatting happens here.
        map.put("createdTime", createdTime);
        map.put("isOnTop", isOnTop);
        map.put("isNew", isNew);
        return map;
    }
}
