/*
 * States of a version-control engine run; sync-log lookups match on the SUCCESS name.
 */
package ru.ip.server.integration.vcs;

public enum VCSEngineStatus {
    SUCCESS,
    IN_PROGRESS,
    FAILED
}
