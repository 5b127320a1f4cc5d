/*
 * Response that defaults kmTableName and kmEntityTypeId to fixed values and carries an index tree
 * and a tag list that callers set. It extends BaseServerResponse directly, so it has no display
 * metadata or access.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;

public class KMArticlesResponse extends  BaseServerResponse {

	private String kmTableName;
	private Integer kmEntityTypeId;
	/**
	 * Each tree node is a loose string-keyed map; this class does not fix its keys.
	 */
	private List<Map<String, Object>> indexTree;
	private List<String> availableTags;
	
	public KMArticlesResponse() {
		// Both defaults can be overwritten through the setters; the type id comes from
		// EntityNameConstants.KM_ARTICLE.
		this.kmTableName ="km_article";
		this.kmEntityTypeId = EntityNameConstants.KM_ARTICLE;
	}
	
	public String getKmTableName() {
		return kmTableName;
	}
	public void setKmTableName(String kmTableName) {
		this.kmTableName = kmTableName;
	}
	public Integer getKmEntityTypeId() {
		return kmEntityTypeId;
	}
	public void setKmEntityTypeId(Integer kmEntityTypeId) {
		this.kmEntityTypeId = kmEntityTypeId;
	}
	public List<Map<String, Object>> getIndexTree() {
		return indexTree;
	}
	public void setIndexTree(List<Map<String, Object>> indexTree) {
		this.indexTree = indexTree;
	}
	public List<String> getAvailableTags() {
		return availableTags;
	}
	public void setAvailableTags(List<String> availableTags) {
		this.availableTags = availableTags;
	}

}
