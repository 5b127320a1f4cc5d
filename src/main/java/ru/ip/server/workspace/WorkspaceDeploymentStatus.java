package ru.ip.server.workspace;

/**
 * A reserved workspace moves from AVAILABLE to IN_USE when it is assigned to a client.
 */
@SuppressWarnings("unused")
public enum WorkspaceDeploymentStatus {
    /**
     * Новый рабочий контур
     */
    NEW,

    /**
     * Рабочий контур в процессе развертывания
     */
    DEPLOYING,

    /**
     * Резервированный рабочий контур. Последующий шаг - выделение для клиента - перевод в статус IN_USE
     */
    AVAILABLE,

    /**
     * Рабочий контур выделен и в использовании
     */
    IN_USE
}
