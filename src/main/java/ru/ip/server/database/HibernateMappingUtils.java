package ru.ip.server.database;

import ru.ip.server.utils.CommonUtils;

/**
 * Содержит методы, возвращающие части имени класса
 * по-умолчанию классы генерируются с именем в нижнем регистре
 * текстовые классы генерируются в пакете с именем: ru.textclass.$workspace
 */
public class HibernateMappingUtils {
	/**
	 * A utility class that is never instantiated. Reflection that calls this constructor fails
	 * loudly.
	 */
	private HibernateMappingUtils() {
		throw new IllegalStateException("HibernateMappingUtils");
	}	
	public static String getTextClassPackageName(String workspaceName) {
		// The whole package name, including the workspace part, is lowercased.
		return CommonUtils.toLowerCase("ru.textclass." + workspaceName);
	}
	public static String getTextClassName(String tableName) {
		return CommonUtils.toLowerCase(tableName);
	}
	public static String getTextClassFullName(String workspaceName, String tableName) {
		return getTextClassPackageName(workspaceName)
				+ "."
				+ getTextClassName(tableName);
	}
}
