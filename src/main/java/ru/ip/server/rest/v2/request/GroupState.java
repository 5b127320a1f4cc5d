/*
 * Expansion states for grouped rows. Each state is either for single groups or for all groups.
 */
package ru.ip.server.rest.v2.request;

public enum GroupState {
    EXPANDED,
    EXPANDED_ALL,
    COLLAPSED,
    COLLAPSED_ALL,
}
