/*
 * Reports liveness and readiness as fixed UP strings; neither method checks any state, and
 * DOWN_STATUS is never returned here.
 */
package ru.ip.server.cluster;

public class ActuatorHealthService {

    public static final String UP_STATUS = "UP";

    public static final String DOWN_STATUS = "DOWN";

    private ActuatorHealthService() {

    }

    public static String getLivenessStatus() {
        return UP_STATUS;
    }

    public static String getReadinessStatus() {
        return UP_STATUS;
    }

}
