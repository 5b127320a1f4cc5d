/*
 * System job that calls SessionManager.invalidateExpiredSessions on each run; passing true makes
 * SystemJob skip the run while Hibernate is reported down.
 */
package ru.ip.server.deamon.system;

import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionManager;

public class InvalidateExpiredSessionsJob extends SystemJob {
	final static Log log = Log.getLogger(InvalidateExpiredSessionsJob.class.getName());

	public InvalidateExpiredSessionsJob(Long wakeUpInterval) {
		super(wakeUpInterval, true);
	}

	@Override
	public void processCode() {
		SessionManager.invalidateExpiredSessions();
	}

}
