/*
 * Describes one entity type to unload: its entity type id, a where filter, and optionally an order
 * clause, sort position, hierarchy field and hierarchy root query. An entry is created from
 * explicit values, from a workspace and table name, or from an export-entry record.
 */
package ru.ip.server.support.transport.model;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;

public class UnloadScriptEntry {
    private Integer entityTypeId;
    private String whereQuery;
    private String orderQuery;
    private Integer sortOrder;
    private String hierarchyFieldName;
    private String hierarchyRootQuery;

    /**
     * Leaves the order, sort and hierarchy settings null.
     */
    public UnloadScriptEntry(Integer entityTypeId, String whereQuery) {
        this.entityTypeId = entityTypeId;
        this.whereQuery = whereQuery;
    }

    /**
     * Looks up the entity type id for tableName in the source workspace through the CacheManager
     * singleton before delegating.
     */
    public UnloadScriptEntry(Integer srcWorkspaceId, String tableName, String whereQuery) {
        this(CacheManager.getInstance().getEntityTypeId(srcWorkspaceId, tableName), whereQuery);
    }

    /**
     * Copies the record's fields, mapping exportQuery to whereQuery and exportOrderQuery to
     * orderQuery; the other four keep their names.
     */
    public UnloadScriptEntry(EntityDTO expEntry) {
        entityTypeId = expEntry.getAsInteger("entityTypeId");
        whereQuery = expEntry.getAsString("exportQuery");
        orderQuery = expEntry.getAsString("exportOrderQuery");
        sortOrder = expEntry.getAsInteger("sortOrder");
        hierarchyFieldName = expEntry.getAsString("hierarchyFieldName");
        hierarchyRootQuery = expEntry.getAsString("hierarchyRootQuery");
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getWhereQuery() {
        return whereQuery;
    }

    public void setWhereQuery(String whereQuery) {
        this.whereQuery = whereQuery;
    }

    public String getOrderQuery() {
        return orderQuery;
    }

    public void setOrderQuery(String orderQuery) {
        this.orderQuery = orderQuery;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getHierarchyFieldName() {
        return hierarchyFieldName;
    }

    public void setHierarchyFieldName(String hierarchyFieldName) {
        this.hierarchyFieldName = hierarchyFieldName;
    }

    public String getHierarchyRootQuery() {
        return hierarchyRootQuery;
    }

    public void setHierarchyRootQuery(String hierarchyRootQuery) {
        this.hierarchyRootQuery = hierarchyRootQuery;
    }
}
