/*
 * Checks new user messages and refreshes that user's message cache once one is stored. Updates
 * pass through without any checks or cache refresh.
 */
package ru.ip.server.logic.system;

import ru.ip.server.cache.UserMessageCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name = "usermessage")
public class UserMessageSystemLogic implements SystemLogicInterface {

    public static final String USER_ID_FIELD = "userId";
    public static final String LEVEL_FIELD = "level";
    public static final String MESSAGE_FIELD = "message";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // Both user id and message text are required. A missing one throws before the level
        // default is applied.
        ValidationUtils.checkFieldNotEmptyOrThrowException(entityDTO, USER_ID_FIELD);
        ValidationUtils.checkFieldNotEmptyOrThrowException(entityDTO, MESSAGE_FIELD);
        // A caller-supplied level is kept; only an empty level becomes INFO.
        entityDTO.setIfEmpty(LEVEL_FIELD, MessageType.INFO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        // Refreshes the cache only for the recipient named in the inserted record.
        UserMessageCache.getInstance().refresh(entityDTO.getAsInteger(USER_ID_FIELD));
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }
}
