/*
 * Reads and deletes per-user messages kept in the "usermessage" entity, backed by
 * UserMessageCache. Whether that entity exists in the system workspace is looked up once and
 * remembered in a static flag. The database read and the flush do nothing without the entity,
 * while the cache read does not consult the flag.
 */
package ru.ip.server.utils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.ip.server.Constants;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.cache.UserMessageCache;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;

/**
 * Чтение и удаление сообщений пользователей
 */
public class UserMessageUtils {

	/**
	 * Null means not yet checked; set on first use and then kept for the rest of the process.
	 */
	private static Boolean isUserMessagesEnabled = null;

	private UserMessageUtils() {}

	private static boolean getUserMessagesEnabled() {
		if(isUserMessagesEnabled==null) {
			Optional<EntityDescription> entityDescription = EntityDescriptionCache.getInstance().findEntityDescription(Constants.SYSTEM_WORKSPACE_ID, "usermessage");
			isUserMessagesEnabled = entityDescription.isPresent();
		}
		return isUserMessagesEnabled;
	}

	public static List<EntityDTO> getMessagesFromCache(Integer userId) {
		if(userId==null) {
			return Collections.emptyList();
		}
		// Returns whatever the cache holds for the user.
		return UserMessageCache.getInstance().get(userId);
	}

	public static List<EntityDTO> getMessagesFromDB(Integer userId) {
		if(userId==null || !getUserMessagesEnabled()) {
			return Collections.emptyList();
		}
		return QueryUtils.select().from("usermessage")
				.where("userId=:_u_id")
				.bind("_u_id", userId).getRecordList();
	}

	/**
	 * The cache entry is removed after the delete, so a cache read that follows does not serve
	 * rows just deleted.
	 */
	public static void flushMessages(Integer userId) {
		if(!getUserMessagesEnabled()) {
			return;
		}
		BatchWriteUtils.deleteRecordsByQuery("usermessage",
				"userId=:_u_id", Collections.singletonMap("_u_id", userId));
		UserMessageCache.getInstance().remove(userId);
	}

}
