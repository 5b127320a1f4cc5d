/*
 * Periodic system job whose every run calls CleanupUtils.cleanupEmailOut, and which is skipped
 * while Hibernate is down.
 */
package ru.ip.server.deamon.maintanance;

import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.maintenance.CleanupUtils;

public class CleanEmailOutJob extends SystemJob {

	public CleanEmailOutJob(Long wakeUpInterval) {
		super(wakeUpInterval, true);
	}

	@Override
	public void processCode() {
		CleanupUtils.cleanupEmailOut();
	}

}
