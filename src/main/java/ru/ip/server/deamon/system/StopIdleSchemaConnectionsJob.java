/*
 * System job that asks the SessionFactoryCache singleton to clean up on each run; it passes false,
 * so it runs even while Hibernate is down.
 */
package ru.ip.server.deamon.system;

import ru.ip.server.database.SessionFactoryCache;
import ru.ip.server.logging.Log;

public class StopIdleSchemaConnectionsJob extends SystemJob {
	final static Log log = Log.getLogger(StopIdleSchemaConnectionsJob.class.getName());

	public StopIdleSchemaConnectionsJob(Long wakeUpInterval) {
		super(wakeUpInterval, false);
	}

	@Override
	public void processCode() {
		SessionFactoryCache.getInstance().cleanUp();
	}

}
