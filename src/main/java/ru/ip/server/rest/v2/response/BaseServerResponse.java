/*
 * Base response holding the fields common to every v2 reply: a fixed API version, a creation
 * timestamp, the cluster node address, a UserContext and a map of extra keys. The timestamp and
 * node address are captured once, when the object is constructed. Until setContextVars is called,
 * the UserContext fields stay null. That method pulls each value from ContextUtils for the current
 * request and adds up an unread count.
 */
package ru.ip.server.rest.v2.response;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.UserMessageUtils;

/**
 * Базовый класс ответа, который содержит минимальный набор полей, которые
 * должны присутсвовать во всех ответах
 *
 */
public class BaseServerResponse  implements ApiV2Response  {
		
    private final String apiVersion = "v2";
    /**
     * Taken at construction, not when the reply is sent; ZonedDateTime.toString gives ISO-8601
     * text with offset and zone id.
     */
    private final String generatedTimestamp = ZonedDateTime.now().toString();
    private final String clusterNodeAddress = SystemProperties.getInstance().getClusterNodeLocalAddress();
    /**
     * Created empty by the constructor and never replaced, so callers mutate this same instance.
     */
    private final UserContext userContext;
    private final Map<String, Object> addlResponseFields;

    public BaseServerResponse() {
    	userContext = new UserContext();
    	addlResponseFields = new HashMap<String, Object>();
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getGeneratedTimestamp() {
        return generatedTimestamp;
    }

    public String getClusterNodeAddress() {
        return clusterNodeAddress;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    /**
     * Дополнительные ключи ответа
     *
     * @return map, представляющий дополнительный ключ и соотвествующее ему значение
     */
    public Map<String, Object> getAddlResponseFields() {
    	return addlResponseFields;
    }
    
    /**
     * Writing the same key twice keeps only the later value, because the backing map is a HashMap;
     * keys come back in no fixed order.
     */
    public void addAddlResponseField(String fieldName, Object fieldValue){
    	addlResponseFields.put(fieldName, fieldValue);
    }
    
    /**
     * Заполнение данными из контекста
     *
     */
    @Override
	public void setContextVars() {
    	// Each value is read from ContextUtils at call time, so calling this again picks up
    	// messages or records added since the last call.
    	userContext.setMessages(ContextUtils.getMessages());
    	userContext.setAffectedRecords(ContextUtils.getAffectedRecords());
    	userContext.setAttachments(ContextUtils.getDownloadAttachments());
    	userContext.setSkipUserSettings(ContextUtils.getSkipDisplayUserSettings());
    	userContext.setFavoritesId(ContextUtils.getDisplayUserSettingsFavoritesId());
    	// The count is cached unread news plus cached user messages for the current user, e.g. 3
    	// news and 2 messages give 5. The += unboxes this Integer, so it must not be null.
    	Integer unreadNewsCount = CacheManager.getInstance().getUnreadNewsCount(ContextUtils.getCurrentUserId());
        List<EntityDTO> userMessages = UserMessageUtils.getMessagesFromCache(ContextUtils.getCurrentUserId());
        unreadNewsCount += CommonUtils.size(userMessages);
        userContext.setUnreadNewsCount(unreadNewsCount);
	}

}
