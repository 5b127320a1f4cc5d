/*
 * Grouping state for paged data: a GroupState plus a list of groups. Both fields are null until
 * set.
 */
package ru.ip.server.rest.v2.request;

import java.util.List;

public class PagingGroups {
    private GroupState state;
    private List<PagingGroup> groups;

    public GroupState getState() {
        return state;
    }

    public void setState(GroupState state) {
        this.state = state;
    }

    public List<PagingGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<PagingGroup> groups) {
        this.groups = groups;
    }
}
