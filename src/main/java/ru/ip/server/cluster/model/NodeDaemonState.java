/*
 * Holds a daemon's name and state string, both set once in the constructor and only readable
 * afterwards.
 */
package ru.ip.server.cluster.model;

public class NodeDaemonState {

    private final String name;
    private final String state;

    public NodeDaemonState(String daemonName, String state) {
        this.name = daemonName;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }
}
