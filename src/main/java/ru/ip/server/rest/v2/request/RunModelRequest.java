/*
 * Names a model to run against one record of a table, with its arguments as a string and a remote
 * address. The values are set only through the five-argument constructor, and only getters are
 * provided.
 */
package ru.ip.server.rest.v2.request;

public class RunModelRequest {

    private String tableName;
    private Integer recordId;
    private String modelName;
    private String modelArgs;
    private String remoteAddress;

    /**
     * Leaves every field null.
     */
    public RunModelRequest() {
    }

    /**
     * The last argument, endpointAddress, is stored as remoteAddress.
     */
    public RunModelRequest(String tableName, Integer recordId, String modelName, String modelArgs, String endpointAddress) {
        this.tableName = tableName;
        this.recordId = recordId;
        this.modelName = modelName;
        this.modelArgs = modelArgs;
        this.remoteAddress = endpointAddress;
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getRecordId() {
        return recordId;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelArgs() {
        return modelArgs;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
