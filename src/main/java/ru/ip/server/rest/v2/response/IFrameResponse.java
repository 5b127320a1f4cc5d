/*
 * Display-bound response adding an external URL. Metadata comes from the CommonRecordResponse
 * constructor, and externalUrl stays null until it is set.
 */
package ru.ip.server.rest.v2.response;

import ru.ip.server.presentation.DisplayDescription;

public class IFrameResponse  extends CommonRecordResponse {
	
	private String externalUrl;
	public IFrameResponse(DisplayDescription displayDescription) {
        super(displayDescription);
	}
	public String getExternalUrl() {
		return externalUrl;
	}
	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}
	

}
