/*
 * Abstract base that keeps the workspace identifier fixed at construction and exposes it to
 * subclasses such as the email services.
 */
package ru.ip.server.integration.workspace;

public abstract class AbstractWorkspaceIntegrationService implements WorkspaceIntegrationService {

    /**
     * Идентификатор пространства.
     */
    private final Integer workspaceId;

    /**
     * Package-private, so only classes in this package can subclass it; the id is stored as given,
     * null included.
     */
    AbstractWorkspaceIntegrationService(Integer workspaceId) {
        this.workspaceId = workspaceId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

}
