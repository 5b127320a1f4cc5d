/*
 * Base type for batch response entries, holding a package-visible data map that each subclass's
 * constructor assigns.
 */
package ru.ip.server.rest.v2.xapi.batch;

import java.util.Map;

public abstract class BatchResponseItem {

    Map<String, Object> data;

    public Map<String, Object> getData(){
       return data;
    }
}
