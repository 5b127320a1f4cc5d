/*
 * Background thread that drains the text-index queue about every 30 seconds until it is
 * interrupted. It runs under the system workspace's context and skips a run while the database
 * layer is down. One failed run is logged and does not end the loop.
 */
package ru.ip.server.search.text;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;

public class TextIndexThread extends Thread {
    private static final Log log = Log.getLogger(TextIndexThread.class.getName());
    private static final Long WAKEUP_INTERVAL = 30_000L;

    @Override
    public void run() {
        log.info("Running daemon process: 'TextIndexThread', wakeupInterval: " + WAKEUP_INTERVAL + ", thread: " + currentThread().getId());

        // Set once before the loop, so every processQueue call on this thread runs in the system
        // context.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);

        while (!isInterrupted()) {
            try {
                // While Hibernate is not up, no tasks are read. They wait in the table for a later
                // pass.
                if(ServerContext.getInstance().isHibernateUp()) {
                    TextIndexQueue.processQueue();
                }
                else {
                    log.warn("HibernateUtil is DOWN. Try next time...");
                }
            } catch (Exception e) {
                log.error("Failed to process queue", e);
            }

            try {
                sleep(WAKEUP_INTERVAL);
            } catch (Exception e) {
                log.error("Failed to reschedule next run.", e);
                // A sleep interrupted by InterruptedException clears the interrupt flag. Setting
                // it again makes isInterrupted() true, so the while loop exits.
                Thread.currentThread().interrupt();
            }
        }
    }
}
