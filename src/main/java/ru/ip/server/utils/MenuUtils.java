/*
 * Creates menu records and resolves menu subtrees. The mode-based addMenu derives a label with
 * getDisplayName and a link with getHref. It then calls the base addMenu, which picks the menu
 * type and inserts the record at once. The mass methods run that for each active, non-abstract
 * entity type matched by an SQL condition.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class MenuUtils {

	static Log log = Log.getLogger(MenuUtils.class.getName());
	
	private MenuUtils() {
	}
	
	/**
	 * A null, empty or "#" link makes a group, and anything else makes an item. Every menu gets
	 * the condition "true".
	 */
	public static void addMenu(Integer parentMenuId, String displayName, String href) {
		String menuType = "item";
		if (href == null || href.isEmpty() || href.equals("#")) {
			menuType = "group";
		}
		EntityDTO menu = new EntityDTO(EntityNameConstants.MENU);
		menu.set("PARENTMENUID", parentMenuId);
		menu.set("MENUNAME", displayName);
		menu.set("MENUTYPE", menuType);
		menu.set("HREF", href);
		menu.set("IFCONDITION", "true");
		log.info("menu: " + menu.toString());
		menu.doInsert();
	}
	
	public static void addMenu(Integer parentMenuId, String displayName, Integer entityTypeId, String mode) {
		addMenu(parentMenuId, getDisplayName(displayName, mode), getHref(entityTypeId, mode));
	}

	/**
	 * For example, entity type 12 gives "addRow(12)" for add/new, "search(12)" for search and
	 * "#/entity/12" for list. Any other mode gives "#", which makes addMenu create a group.
	 */
	public static String getHref(Integer entityTypeId, String mode) {
		if ("add".equals(mode) || "new".equals(mode)) {
			return "addRow(" + entityTypeId + ")";
		} else if ("search".equals(mode)) {
			return "search(" + entityTypeId + ")";
		} else if ("list".equals(mode)) {
			return "#/entity/" + entityTypeId;
		} else {
			return "#";
		}
	}

	/**
	 * An unrecognized mode yields "#" as the label as well.
	 */
	public static String getDisplayName(String displayName, String mode) {
		if ("add".equals(mode) || "new".equals(mode)) {
			return "Создать " + displayName;
		} else if ("search".equals(mode)) {
			return "Поиск в " + displayName;
		} else if ("list".equals(mode)) {
			return displayName;
		} else {
			return "#";
		}
	}
	
	
	public static void massAddEntityMenuByQuery(Integer parentMenuId, String etSql) {
		// The caller's condition is wrapped in parentheses so that an OR inside it cannot bypass
		// the active and non-abstract filter.
		List<EntityDTO> etList = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("("+etSql+") and isActive=1 and isAbstract=0").getRecordList();
		for (EntityDTO entity: etList) {
			Integer etId = entity.getAsInteger("entityTypeId");
			String etNm = entity.getAsString("displayName");
			// Three menus are inserted per entity type: create, search and list.
			addMenu(parentMenuId, etNm, etId, "add");
			addMenu(parentMenuId, etNm, etId, "search");
			addMenu(parentMenuId, etNm, etId, "list");
		}
	}
	
	public static void massAddEntityMenuByQuery(Integer parentMenuId, String etSql, String mode) {
		List<EntityDTO> etList = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("("+etSql+") and isActive=1 and isAbstract=0").getRecordList();
		for (EntityDTO entity: etList) {
			Integer etId = entity.getAsInteger("entityTypeId");
			String etNm = entity.getAsString("displayName");
			addMenu(parentMenuId, etNm, etId, mode);
		}
	}
	
	/**
	 * Возвращает список menuid для определенного меню, которое также содержит все его под-меню и под-под-меню и т.д
	 * @param rootMenuId = MENUID для родительского меню, список вложенностей которого нужно выяснить
	 * @return список menuid корневого меню и всех вложенных меню
	 */
	public static List<Integer> getMenuStructure(Integer rootMenuId) {
		List<Integer> menuIds = new ArrayList<>();
		// The result lists the root first, then each child's full subtree in depth-first order.
		// Each node costs one query.
		menuIds.add(rootMenuId);
		List<Integer> dependMenuIds = QueryUtils.select("menuId").from(EntityNameConstants.MENU).where("parentmenuid="+rootMenuId).getIntegerList();
		for (Integer dependMenuId: dependMenuIds) {
			menuIds.addAll(getMenuStructure(dependMenuId));
		}
		return menuIds;
	}

}
