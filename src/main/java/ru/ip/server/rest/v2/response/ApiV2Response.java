/*
 * Contract for v2 responses whose implementers fill themselves from the current request context
 * through setContextVars.
 */
package ru.ip.server.rest.v2.response;

public interface ApiV2Response {
	
	void setContextVars();

}
