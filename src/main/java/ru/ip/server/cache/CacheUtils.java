/*
 * Builds and splits the composite string keys several caches use: values are joined with ";" and
 * case-normalized, so workspace 5 and "Main" give the tag "5;Main" before normalization.
 */
package ru.ip.server.cache;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.utils.CommonUtils;

public class CacheUtils {
	private CacheUtils() {	}
	public static String getTagByKeys(final Object key1, final Object key2){
		return CommonUtils.toSystemCase(StringUtils.join(new Object[] {key1, key2}, ";"));		
	}
	public static String getTagByKeys(final List<Object> keys){
		return CommonUtils.toSystemCase(StringUtils.join(keys, ";"));		
	}
	
	public static String[] getKeysByTag(final String tag){
		return tag.split(";");
	}
}
