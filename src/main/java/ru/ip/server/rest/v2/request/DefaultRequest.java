/*
 * Base request body holding options shared by the v2 request types. These are flags to skip user
 * settings and default filters, a favorites id, and a map of environment variables. Each field has
 * a non-null default that a setter can replace, including with null.
 */
package ru.ip.server.rest.v2.request;

import java.util.HashMap;
import java.util.Map;

public class DefaultRequest {
    /**
     * Both flags default to false, so a request that leaves them out keeps user settings and
     * default filters.
     */
    private Boolean skipUserSettings = false;
    private Boolean skipDefaultFilters = false;
    /**
     * Defaults to 0 when the request gives no favorites id.
     */
    private Integer favoritesId = 0;
    /**
     * Starts as an empty mutable map. The setter replaces the whole map rather than merging into
     * it.
     */
    private Map<String, Object> envVars = new HashMap<>();

    public Boolean getSkipUserSettings() {
        return skipUserSettings;
    }

    public void setSkipUserSettings(Boolean skipUserSettings) {
        this.skipUserSettings = skipUserSettings;
    }

    public Boolean getSkipDefaultFilters() {
        return skipDefaultFilters;
    }

    public void setSkipDefaultFilters(Boolean skipDefaultFilters) {
        this.skipDefaultFilters = skipDefaultFilters;
    }

    public Integer getFavoritesId() {
        return favoritesId;
    }

    public void setFavoritesId(Integer favoritesId) {
        this.favoritesId = favoritesId;
    }

    public Map<String, Object> getEnvVars() {
        return envVars;
    }

    public void setEnvVars(Map<String, Object> envVars) {
        this.envVars = envVars;
    }
}
