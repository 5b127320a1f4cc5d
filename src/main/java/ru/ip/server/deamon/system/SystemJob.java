/*
 * Base class for periodic jobs. isExpired compares the current time with nextWakeup, and
 * setNextWakeup pushes that time forward by wakeUpInterval. processJob runs the subclass's
 * processCode unless checkHibernate is set and ServerContext reports Hibernate down. Any exception
 * from processCode is logged and not propagated.
 */
package ru.ip.server.deamon.system;

import java.sql.Timestamp;

import ru.ip.server.ServerContext;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public abstract class SystemJob {
	final static Log log = Log.getLogger(SystemJob.class.getName());

	private Timestamp nextWakeup;
	private Long wakeUpInterval;
	private Boolean checkHibernate = true;

	/**
	 * nextWakeup starts at construction time, so a new job is due as soon as that moment has
	 * passed. checkHibernate is unboxed in isRequieredDBConnectionDown, so a null value there
	 * throws NullPointerException.
	 */
	public SystemJob(Long wakeUpIntervalSec, Boolean checkHibernate) {
		nextWakeup = CommonUtils.getCurrentTimestamp();
		this.wakeUpInterval = wakeUpIntervalSec;
		this.checkHibernate = checkHibernate;
	}

	public final Boolean isExpired() {
    	return CommonUtils.getCurrentTimestamp().after(nextWakeup);
    }

	public abstract void processCode();

	public void processJob() {
		if (isRequieredDBConnectionDown()) {
			log.warn("Hibernate is down. Skip " + getClass().getName() + " task.");

			return;
		}

		try {
			processCode();
		} catch (Exception e) {
			log.error("Failed to execute " + getClass().getName() + " task.", e);
		}
	}

	private Boolean isRequieredDBConnectionDown() {
		return checkHibernate && !ServerContext.getInstance().isHibernateUp();
	}

    /**
     * The interval is added to the time of this call, not to the previous wakeup, so time spent in
     * the job shifts the schedule later.
     */
    public final void setNextWakeup() {
    	this.nextWakeup = CommonUtils.addTime(CommonUtils.getCurrentTimestamp(), wakeUpInterval);
    }

}
