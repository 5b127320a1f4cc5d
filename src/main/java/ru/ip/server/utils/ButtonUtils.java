/*
 * Button helpers: one copies an entity type's button relation rows to another type once; the other
 * maps a view type to a display type and returns the cached buttons for it.
 */
package ru.ip.server.utils;

import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityButtons;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.presentation.ViewType;

public class ButtonUtils {

	private static final Log log = Log.getLogger(ButtonUtils.class.getName());

	private ButtonUtils() {
	}

	/**
	 * copyEntityButtonList - copy buttonList from one entityType to another
	 */
	public static void copyEntityButtonList(Integer fromEntityTypeId, Integer toEntityTypeId) {
		log.info(" ----------------------- copyButtonList " + fromEntityTypeId + " -> " + toEntityTypeId + " -------------------");
		// Any existing button row on the target skips the whole copy, so buttons are never merged
		// and a second call does nothing.
		if (QueryUtils.isExist(EntityNameConstants.ENTITYBUTTON, "entityTypeId=" + toEntityTypeId)) {
			log.trace("EntityType " + toEntityTypeId + " already has related buttons. Skipping copy from " + fromEntityTypeId);
			return;
		}
		List<EntityDTO> eButtonRelationList = QueryUtils.select().from(EntityNameConstants.ENTITYBUTTON).where("entityTypeId=" + fromEntityTypeId).getRecordList();
		for (EntityDTO eButton : eButtonRelationList) {
			// Each source row is cloned, pointed at the target type and inserted as a new row.
			EntityDTO newButton = eButton.clone();
			newButton.set("entityTypeId", toEntityTypeId);
			newButton.doInsert();
		}
	}

	/**
	 * Return EntityButtons in current context
	 */
	public static EntityButtons getEntityButtons(Integer entityTypeId, ViewType viewType, Boolean isOpenForm) {
		// Stays EMPTY for view types that are neither single-record nor list types.
		DisplayType displayType = DisplayType.EMPTY;
		if (ViewType.isSingleRecordType(viewType)) {
			// isOpenForm is unboxed here, so it must not be null for single-record views; true
			// maps to CREATE and false to EDIT.
			displayType = isOpenForm ? DisplayType.CREATE : DisplayType.EDIT;
		} else if (ViewType.isListType(viewType)) {
			displayType = DisplayType.SEARCH_LIST;
		}
		return CacheManager.getInstance().getEntityButton(entityTypeId, displayType);
	}

}
