/*
 * Holds the offset, length and type of a text entity in a message, as read from the message's
 * entity list in JSON.
 */
package ru.ip.server.integration.messenger;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ip.server.utils.CastUtils;

public class TelegramEntity {

	private Integer offset;
	private Integer length;
	private String type;

	public TelegramEntity() {
	}

	public TelegramEntity(Integer offset, Integer length, String type) {
		this.offset = offset;
		this.length = length;
		this.type = type;
	}

	/**
	 * Reads only the first element of the array and ignores the rest. An empty array makes
	 * getJSONObject(0) throw JSONException.
	 */
	public TelegramEntity(JSONArray entitiesJSON) {
		if (entitiesJSON != null) {
			JSONObject entityJSON = entitiesJSON.getJSONObject(0);

			if (entityJSON != null) {
				this.offset = CastUtils.getIntegerValue(entityJSON.get("offset"));
				this.length = CastUtils.getIntegerValue(entityJSON.get("length"));
				this.type = CastUtils.getStringValue(entityJSON.get("type"));
			}
		}
	}

	/**
	 * True when nothing was read, for example after construction from a null array.
	 */
	public boolean isEmpty() {
		return offset == null && length == null && type == null;
	}

	public Integer getOffset() {
		return offset;
	}

	public Integer getLength() {
		return length;
	}

	public String getType() {
		return type;
	}
}
