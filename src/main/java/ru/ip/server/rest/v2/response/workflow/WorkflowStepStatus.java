package ru.ip.server.rest.v2.response.workflow;

public enum WorkflowStepStatus {

    NOT_VISITED,

    VISITED,

    CURRENT,

    // шаг, в который произошел возврат
    ROLLBACK;
}
