package ru.ip.server.rest.v2.response.wizard;

/**
 * Status of a wizard step relative to the current position, as sent to the client.
 */
public enum WizardStepStatus {

    NOT_VISITED,

    VISITED,

    CURRENT,

    // шаг, в который произошел возврат
    ROLLBACK;
}
