/*
 * Request body for updating metadata. It holds the base and search form definitions as strings,
 * plus the browser's time zone offset.
 */
package ru.ip.server.rest.v2.request;

public class MetadataUpdateRequest {

    /**
     * Public as well as exposed through a getter and setter, so it can be read or written either
     * way.
     */
    public String baseFormDefinition;
    public String searchFormDefinition;
    /**
     * Boxed, so it is null when the client gives no offset.
     */
    private Integer browserTimeZoneOffset;

    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    public void setBaseFormDefinition(String baseFormDefinition) {
        this.baseFormDefinition = baseFormDefinition;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public void setSearchFormDefinition(String searchFormDefinition) {
        this.searchFormDefinition = searchFormDefinition;
    }

    public Integer getBrowserTimeZoneOffset() {
        return browserTimeZoneOffset;
    }

    public void setBrowserTimeZoneOffset(Integer browserTimeZoneOffset) {
        this.browserTimeZoneOffset = browserTimeZoneOffset;
    }
}
