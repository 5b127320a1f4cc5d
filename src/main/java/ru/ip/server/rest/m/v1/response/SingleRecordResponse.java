package ru.ip.server.rest.m.v1.response;

import java.util.Map;

/**
 * Mobile response holding one record as a client field map.
 */
public class SingleRecordResponse extends BaseResponse {

	/**
	 * Null until setContents, which stores the map as given.
	 */
	private Map<String, Object> contents;

	public SingleRecordResponse() {
	}

	public Map<String, Object> getContents() {
		return contents;
	}

	public void setContents(Map<String, Object> contents) {
		this.contents = contents;
	}
}
