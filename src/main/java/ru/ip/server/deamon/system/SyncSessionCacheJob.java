/*
 * System job that calls SessionManager.syncCacheWithDB on each run, and is skipped while Hibernate
 * is reported down.
 */
package ru.ip.server.deamon.system;

import ru.ip.server.security.SessionManager;

public class SyncSessionCacheJob extends SystemJob{

	public SyncSessionCacheJob(Long wakeUpIntervalSec) {
		super(wakeUpIntervalSec, true);
	}

	@Override
	public void processCode() {
		SessionManager.syncCacheWithDB();
	}

}
