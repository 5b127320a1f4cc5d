package ru.ip.server.integration.mdm.model;

/**
 * Описание Reference
 *
 */
public class MDMReference {
    /**
     * Название таблицы, из которой пришла запись
     */
    private String tableName;
    /**
     * Идентификатор записи в MDM
     */
    private String gid;
    /**
     * Внешнее название записи в MDM
     */
    private String name;
    /**
     * Идентификатор каталога, содержащего запись в MDM
     */
    private String extCatalogId;

    public MDMReference() {

    }

    /**
     * Основной конструктор
     * 
     * @param tableName - Название таблицы, из которой пришла запись
     * @param gid - Идентификатор записи в MDM
     * @param name - Внешнее название записи в MDM
     * @param extCatalogId - Идентификатор каталога, содержащего запись в MDM
     */
    public MDMReference(String tableName, String gid, String name, String extCatalogId) {
        // All fields are stored as passed, without trimming or checks.
        this.tableName = tableName;
        this.gid = gid;
        this.name = name;
        this.extCatalogId = extCatalogId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtCatalogId() {
        return extCatalogId;
    }

    public void setExtCatalogId(String extCatalogId) {
        this.extCatalogId = extCatalogId;
    }

    @Override
    public String toString() {
        return "MDMReference [tableName=" + tableName + ", gid=" + gid + ", name=" + name + ", extCatalogId=" + extCatalogId + "]";
    }

}
