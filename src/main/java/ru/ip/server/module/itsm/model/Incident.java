/*
 * Holds the incident table name as a shared constant.
 */
package ru.ip.server.module.itsm.model;

public class Incident {

    public final static String INCIDENT_TABLE_NAME = "incident";

}
