/*
 * Carries the year, month and branch filter of a schedule request and turns them into named query
 * bindings.
 */
package ru.ip.server.rest.custom.wps;

import java.util.HashMap;
import java.util.Map;

public class WindowsPlanScheduleRequest {
	
	/**
	 * The names are lower-cased, so the year binds as pyear; queries must use these lower-case
	 * names.
	 */
	public static final String P_YEAR = "pYear".toLowerCase();
	public static final String P_MONTH = "pMonth".toLowerCase();
	public static final String P_BRANCH = "pBranch".toLowerCase();
	
	private Integer pYear;
	
	private Integer pMonth;
	
	private Integer pBranch;

	public WindowsPlanScheduleRequest() {}
	
	public WindowsPlanScheduleRequest(Integer pYear, Integer pMonth, Integer pBranch) {
		this.pYear = pYear;
		this.pMonth = pMonth;
		this.pBranch = pBranch;
	}

	/**
	 * @return the pYear
	 */
	public Integer getpYear() {
		return pYear;
	}

	/**
	 * @return the pMonth
	 */
	public Integer getpMonth() {
		return pMonth;
	}

	/**
	 * @return the pBranch
	 */
	public Integer getpBranch() {
		return pBranch;
	}
	
	/**
	 * All three keys are always put, so a field missing from the request binds as null rather than
	 * being left out.
	 */
	public Map<String, Object> getBindings() {
		HashMap<String, Object> bindings = new HashMap<String, Object>();
		bindings.put(P_YEAR, this.getpYear());
		bindings.put(P_MONTH, this.getpMonth());
		bindings.put(P_BRANCH, this.getpBranch());
		return bindings;
	}

}
