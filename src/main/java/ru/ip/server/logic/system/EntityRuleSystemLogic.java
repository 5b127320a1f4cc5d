/*
 * Checks entitytyperule records before they are saved. A rule, a table and an event type must all
 * be set, and the event type must suit whether the cached rule runs on the client. A client rule
 * with a non-UI event gets its event replaced, plus a warning; a server rule with a UI event is
 * rejected.
 */
package ru.ip.server.logic.system;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.EventType;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.utils.ContextUtils;

@SystemTableName(name = "entitytyperule")
public class EntityRuleSystemLogic implements SystemLogicInterface {

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		// The required-field checks come first, so the later getAsInteger calls read values that
		// are set.
		if (entityDTO.isFieldEmpty("ruleId")) {
			throw new ValidationException("Укажите Правило");
		}
		if (entityDTO.isFieldEmpty("entityTypeId")) {
			throw new ValidationException("Укажите Таблицу");
		}
		if (entityDTO.isFieldEmpty("eventId")) {
			throw new ValidationException("Укажите Тип события");
		}
		Integer eventId = entityDTO.getAsInteger("eventId");
		// The rule's client/server flag comes from the CacheManager cache, not from the record.
		Rule rule = CacheManager.getInstance().getRule(entityDTO.getAsInteger("ruleId"));

		if (rule.getUI() && !EventType.isUIEvent(eventId)) {
			// The record is changed before it is saved, and the warning keeps the original event
			// id for the user.
			entityDTO.set("eventId", EventType.UI_ON_DATA_CHANGE);
			ContextUtils.addMessage(new Message("Для правила, выполняемого на клиенте, тип события " +
					eventId + " был заменен на " + EventType.UI_ON_DATA_CHANGE, MessageType.WARNING));
		} else if (Boolean.FALSE.equals(rule.getUI()) && EventType.isUIEvent(eventId)) {
			throw new ValidationException("Серверное правило " + rule.getRuleId() + 
					" несовместимо с типом события " + eventId);
		}
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {

	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
		// Updates rerun every insert check, so they can also rewrite eventId on the new record.
		beforeInsert(entityDTO);

	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

	}

}
