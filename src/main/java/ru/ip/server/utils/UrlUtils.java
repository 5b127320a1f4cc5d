/*
 * Builds links to entity records and pulls URLs out of text. A full link is the system base URL
 * plus "/#/<view>/<id>", where the view is the default list display description that CacheManager
 * holds for the entity type. A short link is a relative "#/entity/<type>/edit/<id>" fragment.
 * getUrls collects http, https, ftp and file URLs found in free text.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;

public class UrlUtils {

	private UrlUtils(){}

	public static String getBaseUrl() {
		return SystemUtils.getBaseURL();
	}

	/**
	 * A null or empty entity yields just the base URL; otherwise the value of its key field is
	 * used as the record id.
	 */
	public static String getUrlToRecord(EntityDTO entity) {
		if(entity==null || entity.isEmpty()) {
			return SystemUtils.getBaseURL();
		}
		return getUrlToRecord(entity.getEntityTypeId(), entity.getAsInteger(entity.getKeyName()));
	}

	/**
	 * With either id null the base URL comes back unchanged; for type 5, id 42 and view name
	 * "tasks" the result is base + "/#/tasks/42".
	 */
	public static String getUrlToRecord(Integer entityTypeId, Integer entityId) {
		StringBuilder urlSb = new StringBuilder(SystemUtils.getBaseURL());
		if(entityTypeId!=null && entityId!=null) {
			Integer ddId = CacheManager.getInstance().getDefaultDisplayDescriptionId(entityTypeId, ViewType.LIST);
			DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(ddId);
			urlSb.append("/#/").append(dd.getViewName()).append("/").append(entityId);
		}
		return urlSb.toString();
	}


	/**
	 * When the table has no entity description the result is plain text such as "orders #7", not a
	 * link.
	 */
	public static String getShortUrlToRecord(String tableName, Integer entityId){
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
		if(eDescription == null || eDescription.isEmpty()) {
			return tableName + " #"+ entityId;
		}
		return getShortUrlToRecord(eDescription.getEntityTypeId(), entityId);
	}

	public static String getShortUrlToRecord(Integer entityTypeId, Integer entityId){
		StringBuilder sb = new StringBuilder();
		sb.append("#/entity/")
		.append(entityTypeId)
		.append("/edit/")
		.append(entityId);
		return sb.toString();
	}

	/**
	 * The last character class excludes '.', ',', ';', '!', '?' and ':', so a URL that ends a
	 * sentence keeps no trailing dot; text must be non-null because Pattern.matcher rejects null.
	 */
	public static List<String> getUrls(String text){
		List<String> urls = new ArrayList<>();
		final Pattern URL_PATTERN = Pattern.compile(
				"\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
		Matcher matcher = URL_PATTERN.matcher(text);
		while (matcher.find()) {
			urls.add(matcher.group(0));
		}
		return urls;
	}

}
