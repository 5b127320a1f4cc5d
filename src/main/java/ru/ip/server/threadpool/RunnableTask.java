/*
 * Base Runnable for pool tasks. It captures the submitting thread's token and workspace when the
 * task is constructed. run then validates, installs a session context on the worker thread built
 * from the captured values, and calls the subclass body.
 */
package ru.ip.server.threadpool;

import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ContextUtils;

public abstract class RunnableTask implements Runnable {
    private static final Log log = Log.getLogger(RunnableTask.class);
    /**
     * Field initializers run inside the constructor on the submitting thread, which lets the
     * worker thread act for that caller later.
     */
    final String userToken = ContextUtils.getToken();
    final Integer workspaceId = ContextUtils.getWorkspaceId();

    abstract void runTask();

    abstract void validate();

    @Override
    public void run() {
        try {
            this.validate();
            this.setContext();
            this.runTask();
        } catch (Exception e) {
            log.error("Failed execute " + this, e);
            this.clearContext();
        }
    }

    void setContext() {
        // A null token or the token "system" leads to a system context for the captured workspace.
        if (this.userToken != null && !"system".equals(this.userToken)) {
            SessionContextHolder.setContext(this.userToken);
        } else {
            SessionContextHolder.setSystemContext(this.workspaceId);
        }
    }

    void clearContext() {
        SessionContextHolder.cleanup();
    }
}
