/*
 * Pairs a remote node address with a single-record request, for a button action sent to another
 * node. The values are set only through the two-argument constructor.
 */
package ru.ip.server.rest.v2.request;

public class ExternalButtonRequest {

    private String remoteNodeAddress;
    private SingleRecordRequest singleRecordRequest;

    /**
     * Leaves both fields null.
     */
    public ExternalButtonRequest() {
    }

    public ExternalButtonRequest(String aRemoteNodeAddress, SingleRecordRequest aSingleRecordRequest) {
        remoteNodeAddress = aRemoteNodeAddress;
        singleRecordRequest = aSingleRecordRequest;
    }

    public String getRemoteNodeAddress() {
        return remoteNodeAddress;
    }

    public SingleRecordRequest getSingleRecordRequest() {
        return singleRecordRequest;
    }
}
