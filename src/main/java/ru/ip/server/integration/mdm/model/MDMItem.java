package ru.ip.server.integration.mdm.model;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Контейнер для получаемых данных
 *
 */
public class MDMItem {

    private String outerCatalogId;
    private String gid;
    
    /**
     * The map is keyed by property identifier.
     */
    private Map<String, MDMProperty> propertyMap;

    public MDMItem() {

    }

    /**
     * Конструктор, заполняющий все поля сразу
     * 
     * @param outerCatalogId - идентификатор внешнего каталога
     * @param gid - внешний идентификатор записи из MDM
     * @param propertyMap - таблица соответствия идентификаторов свойств и самих свойств
     */
    public MDMItem(String outerCatalogId, String gid, Map<String, MDMProperty> propertyMap) {
        this.outerCatalogId = outerCatalogId;
        this.gid = gid;
        // The map is stored as passed, without copying.
        this.propertyMap = propertyMap;
    }

    public String getOuterCatalogId() {
        return outerCatalogId;
    }

    public String getGid() {
        return gid;
    }

    public Map<String, MDMProperty> getPropertyMap() {
        return propertyMap;
    }

    public void setOuterCatalogId(String outerCatalogId) {
        this.outerCatalogId = outerCatalogId;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setPropertyMap(Map<String, MDMProperty> propertyMap) {
        this.propertyMap = propertyMap;
    }

    @Override
    public String toString() {
        // This throws NullPointerException when propertyMap is null, which is the case after the
        // no-argument constructor.
        return "MDMItem [outerCatalogId=" + outerCatalogId + ", gid=" + gid + ", propertyMap=\n    " + StringUtils.join(propertyMap.values(), "\n    ") + "]";
    }

}
