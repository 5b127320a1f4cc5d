/*
 * Measures milliseconds from start to stop and writes one "^"-separated TIMING line to a logger
 * named by the given class. Building a timer starts the clock. Each logged stop reports the time
 * since the last start and the gap since the previous logged stop. A positive threshold hides fast
 * runs unless a reason is given.
 */
package ru.ip.server.logging;

import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class ExecutionTimer {

  public static final String TIMING_SEPCHAR = "^";

  public static final String TIMING_PREFIX = "TIMING" + TIMING_SEPCHAR;

  /**
   * Thresholds are in milliseconds, because stop compares them with a currentTimeMillis
   * difference.
   */
  public final static Long QUERY_THRESHOLD = 500L;

  public final static Long RULE_THRESHOLD = 50L;

  private Log log;

  private String timerName;

  private String info = "";

  private Long startTime = System.currentTimeMillis();

  private Long lastStopTime;

  private Long stopTime;

  private Long threshold;

  public ExecutionTimer(String className, String name) {
    // A zero threshold means every stop is logged.
    this(className, name, 0L);
  }

  public ExecutionTimer(Class clazz, String name) {
    this(clazz.getName(), name, 0L);
  }

  public ExecutionTimer(Class clazz, String name, Long threshold) {
    this(clazz.getName(), name, threshold);
  }

  public ExecutionTimer(String clazz, String name, Long threshold) {
    this.timerName = name;
    this.threshold = threshold;
    this.log = Log.getLogger(clazz);
    start();
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public void start() {
    this.startTime = System.currentTimeMillis();
  }

  public void stop() {
    stop(null);
  }

  public void stop(String reason) {
    stopTime = System.currentTimeMillis();
    // stop does not reset startTime, so repeated stops without start measure from the same
    // starting point.
    Long executionTime = stopTime - startTime;
    // Only a stop without a reason is filtered: with threshold 500, a 120 ms run returns early
    // here, but stop("retry") still logs it. A skipped stop also leaves lastStopTime unchanged.
    if (CommonUtils.isEmpty(reason) && !CommonUtils.isEmpty(threshold) && threshold > 0L) {
      if (executionTime < threshold) {
        return;
      }
    }
    StringBuilder sb = new StringBuilder(TIMING_PREFIX);
    // The line is laid out as TIMING^contextTag^name (reason)^elapsed^sinceLastLoggedStop^info^.
    sb.append(ContextUtils.getContextTag()).append(TIMING_SEPCHAR).append(this.timerName);
    if (!CommonUtils.isEmpty(reason)) {
      sb.append(" (").append(reason).append(")");
    }
    sb.append(TIMING_SEPCHAR).append(executionTime).append(TIMING_SEPCHAR);
    if (lastStopTime != null) {
      // On the first logged stop this column is empty. After that it holds the gap between the two
      // latest logged stops.
      sb.append(stopTime - lastStopTime);
    } else {
      sb.append("");
    }
    sb.append(TIMING_SEPCHAR);
    if (info != null) {
      // Line breaks become spaces so the entry stays on one log line and its "^" fields can still
      // be split.
      sb.append(info.replace("\n", " ").replace("\r", " "));
    } else {
      sb.append("");
    }
    sb.append(TIMING_SEPCHAR);
    log.info(sb.toString());
    lastStopTime = stopTime;
  }

}
