/*
 * Reports "connected" when a trivial select 1 query returns a value, and "error" if any exception
 * is thrown.
 */
package ru.ip.server.cluster.service;

import ru.ip.server.utils.QueryUtils;

public class NodeDBConnectionStatusService {
    public String getDatabaseConnectionStatus() {
        try {
            QueryUtils.selectSql("select 1").getSingleObject();
            return "connected";
        } catch (Exception e){
            return "error";
        }
    }
}
