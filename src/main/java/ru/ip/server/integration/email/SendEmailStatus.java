/*
 * Lists the status values stored on outgoing email records, each with its stored string name.
 */
package ru.ip.server.integration.email;

public enum SendEmailStatus {
	NEW("NEW"),
	SENDING("SENDING"),
	SENT("SENT"),
	REPEAT("REPEAT"),
	FAILED("FAILED"),
;
	String name;
	SendEmailStatus (String name) {
		this.name = name;	
	}
	
	public String getName(){
		return name;
	}
}
