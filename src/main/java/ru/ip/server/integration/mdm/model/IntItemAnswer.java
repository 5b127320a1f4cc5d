/*
 * Collects the outcome of processing one incoming item. The result code, description and success
 * flag come from an MDMResultCode, per-catalog responses accumulate in a list, and
 * getOuterCatalogsResponse wraps that list for output. Fields are public and mutable.
 */
package ru.ip.server.integration.mdm.model;

import java.util.ArrayList;
import java.util.List;

public class IntItemAnswer {

    public String gid;
    public String outerCatalogId;
    public List<OuterCatalogResponse> outerCatalogsResponse;
    public Integer resultCode;
    public Boolean result;
    public String description;
    public Integer internalId;
    public String logMessage;
    public String processResult;

    /**
     * The log message starts equal to the result description, so it has content even if addToLog
     * is never called.
     */
    public IntItemAnswer(String gid, String outerCatalogId, MDMResultCode mdmResultCode) {
        this.gid = gid;
        this.outerCatalogId = outerCatalogId;
        this.resultCode = mdmResultCode.getResultCode();
        this.description = mdmResultCode.getDescription();
        this.result = mdmResultCode.getResult();
        this.logMessage = this.description;
    }

    public IntItemAnswer(MDMResultCode mdmResultCode) {
        this.resultCode = mdmResultCode.getResultCode();
        this.description = mdmResultCode.getDescription();
        this.result = mdmResultCode.getResult();
        this.logMessage = this.description;
    }

    /**
     * Replaces the log message rather than appending to it.
     */
    public void addToLog(String msg) {
        this.logMessage = msg;
    }

    public void setInternalId(Integer internalId) {
        this.internalId = internalId;
    }

    public void setProcessResult(String processResult) {
        this.processResult = processResult;
    }

    public void setOuterCatalogsResponse(List<OuterCatalogResponse> outerCatalogsResponse) {
        this.outerCatalogsResponse = outerCatalogsResponse;
    }

    /**
     * Creates the list on first use, so items can be added after either constructor without
     * calling setOuterCatalogsResponse first.
     */
    public void addOuterCatalogResponse(OuterCatalogResponse item) {
        if (outerCatalogsResponse == null) {
            this.outerCatalogsResponse = new ArrayList<>();
        }
        outerCatalogsResponse.add(item);
    }

    public List<OuterCatalogResponse> getOuterCatalogsResponseAsList() {
        return outerCatalogsResponse;
    }

    /**
     * Builds a new wrapper around the same list on every call. getOuterCatalogsResponseAsList
     * returns the list itself, which is null until something is added or set.
     */
    public OuterCatalogsResponse getOuterCatalogsResponse() {
        return new OuterCatalogsResponse(outerCatalogsResponse);
    }
}
