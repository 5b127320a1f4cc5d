/*
 * Read-only holder for one favorites entry: a display user settings id, a display id, the
 * favorite's name, and a table and view name, with getters but no setters.
 */
package ru.ip.server.rest.v2.response.favorites;

public final class FavoritesItemResponse {
    private Integer displayUserSettingsId;
    private Integer displayId;
    private String favoritesName;
    private String tableName;
    private String viewName;

    /**
     * Leaves all five fields null, and the class has no setters to fill them later.
     */
    public FavoritesItemResponse() {
    }

    public FavoritesItemResponse(Integer displayUserSettingsId,
                                 Integer displayId,
                                 String favoritesName,
                                 String tableName,
                                 String viewName) {
        this.displayUserSettingsId = displayUserSettingsId;
        this.displayId = displayId;
        this.favoritesName = favoritesName;
        this.tableName = tableName;
        this.viewName = viewName;
    }

    public Integer getDisplayUserSettingsId() {
        return displayUserSettingsId;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getFavoritesName() {
        return favoritesName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getViewName() {
        return viewName;
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes and ids bare, so a null string prints as
        // 'null' while a null id prints as null.
        return "FavoritesItemResponse{" +
                "displayUserSettingsId=" + displayUserSettingsId +
                ", displayId=" + displayId +
                ", favoritesName='" + favoritesName + '\'' +
                ", tableName='" + tableName + '\'' +
                ", viewName='" + viewName + '\'' +
                '}';
    }
}
