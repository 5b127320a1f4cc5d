/*
 * Lists the data sets that the schedule endpoint returns. Each constant pairs a response key with
 * a no-argument call on the library class whose result is an SQL query. The controller visits the
 * constants in declaration order.
 */
package ru.ip.server.rest.custom.wps;

public enum WindowsPlanScheduleDataEnum {
	
    TASKS("tasks", "getTasksQuery()"),
    TASKS_AGGREGATES("tasksAggregates", "getTasksAggregatesQuery()"),
    TASKS_MACHINES("tasksMachines", "getTasksMachinesQuery()"),
    TURNOUTS("turnouts", "getTurnoutsQuery()"),
    TURNOUTS_AGGREGATES("turnoutsAggregates", "getTurnoutsAggregatesQuery()"),
    TURNOUTS_MACHINES("turnoutsMachines", "getTurnoutsMachinesQuery()");
	
	private final String paramName;
	
	private final String method;
	
	WindowsPlanScheduleDataEnum(String paramName, String method) {
		this.method = method;
		this.paramName = paramName;
	}
	
	public String getMethod() {
		return this.method;
	}
	
	public String getParamName() {
		return this.paramName;
	}
	
}
