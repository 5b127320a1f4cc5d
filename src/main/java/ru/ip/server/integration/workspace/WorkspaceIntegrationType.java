/*
 * Integration kinds, matched by name against the stored integrationType value.
 */
package ru.ip.server.integration.workspace;

public enum WorkspaceIntegrationType {

    EMAIL_OUT,
    EMAIL_IN,
    TELEGRAM

}
