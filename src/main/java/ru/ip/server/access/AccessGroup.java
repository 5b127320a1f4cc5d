/*
 * Loads one access group record by id and fills its member user ids according to the group type.
 * STATIC groups read link rows, QUERY groups run the query text stored on the record, and
 * CALCULATION groups keep an empty list. All loading happens in the constructor; if it fails, a
 * localized error is added to the current context messages and an exception is thrown, so no
 * half-loaded group is returned. hasUser and size work on the ids loaded at that time.
 */
package ru.ip.server.access;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.RecordNotFoundException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class AccessGroup {
    private static final Log log = Log.getLogger(AccessGroup.class);

    //группа, включающая всех пользователей
    public static final Integer ALL_USERS_GROUP_ID = 1;
    public static final Integer ADMINISTRATORS_GROUP_ID = 2;

    public static final String WORKSPACE_OWNERS_GROUP_NAME = "WORKSPACE_OWNERS";

    private Integer accessGroupId;
    private String displayName;
    //должны быть "static", "query" и пр.
    private String groupType;
    private String shortName;
    //все пользователи, которые в группе
    private List<Integer> userIds = new ArrayList<>();

    // Загружает группу доступа по ее ID
    public AccessGroup(Integer accessGroupId) {
        // A missing record surfaces as RecordNotFoundException, from either getRecord or the
        // emptiness check in setContents.
        try {
            EntityDTO accessGroupDTO = QueryUtils.select()
                    .from(EntityNameConstants.ACCESSGROUP)
                    .whereId(accessGroupId)
                    .getRecord();

            this.setContents(accessGroupDTO);
        } catch (RecordNotFoundException rnfe) {
            // The original exception is replaced with one that carries the localized not-found
            // message, so callers see the same text that was added to the context.
            String errorMessage = LocalizationService.getInstance()
                    .getLocalizedSystemMessage("AccessGroup.notFound", accessGroupId);
            ContextUtils.addMessage(errorMessage, MessageType.ERROR);
            throw new RecordNotFoundException(errorMessage);
        } catch (Exception t) {
            // Any other failure, such as an unknown group type or a failing query, is reported
            // with its cause and then rethrown unchanged.
            String errorMessage = LocalizationService.getInstance().getLocalizedSystemMessage("AccessGroup.calculationException", accessGroupId, ExceptionUtils.getCauseMessage(t));
            ContextUtils.addMessage(errorMessage, MessageType.ERROR);
            throw t;
        }
    }

    private void setContents(EntityDTO accessGroup) {
        // An empty record is treated as not found, and the constructor turns this into the
        // localized not-found error.
        if (CommonUtils.isEmpty(accessGroup)) {
            throw new RecordNotFoundException();
        }
        this.accessGroupId = accessGroup.getId();
        this.shortName = accessGroup.getShortName();
        this.groupType = accessGroup.getAsString("groupType");
        this.displayName = accessGroup.getAsString(FieldNameConstants.DISPLAY_NAME);

        //читаем пользователей
        AccessGroupType accessGroupType = AccessGroupType.fromString(this.groupType);
        if (accessGroupType == AccessGroupType.STATIC) {
            // Reads the userId column of every link row whose ACCESSGROUPID equals this group's
            // id.
            userIds = QueryUtils.select("userId")
                    .from(EntityNameConstants.ACCESSGROUPUSER)
                    .where("ACCESSGROUPID=:agid")
                    .bind("agid", accessGroupId)
                    .getIntegerList();
        } else if (accessGroupType == AccessGroupType.QUERY) {
            // The stored query must return a single integer column. It runs as stored, except for
            // the rewrite done by prepareAccessGroupQuery.
            userIds = QueryUtils.getIntegerList(prepareAccessGroupQuery(accessGroup.getAsString("groupQuery")));
        } else if (accessGroupType == AccessGroupType.CALCULATION) {
            // userIds keeps its initial empty list, so hasUser is false for every user.
            log.warn("NO code provided");
        } else {
            log.warn("Unknown AccessGroup Type: '" + this.groupType + "', accessGroupId=" + accessGroupId);
            throw new IllegalArgumentException("Unknown AccessGroup Type: '" + this.groupType + "', accessGroupId=" + accessGroupId);
        }
        log.info(
                "AccessGroup with shortName='" + shortName
                        + "' initialized with "
                        + CommonUtils.size(userIds) + " users.");
    }

    /**
     * Quotes the column name because user is an SQL keyword. Only the exact lowercase text with
     * single spaces is rewritten; for example, "select user as userId from t" becomes "select
     * \"user\" as userId from t". A null query is returned unchanged.
     */
    private String prepareAccessGroupQuery(String query) {
        if (query != null && query.contains("select user as userId ")) {
            query = query.replace("select user as userId ", "select \"user\" as userId ");
            log.warn("Change accessGroup " + accessGroupId + " query from 'select user as userId ...' to 'select \"user\" as userId ...'");
        }
        return query;
    }

    // Входит ли пользователь с ID
    public boolean hasUser(Integer userId) {
        // A linear scan using equals over the ids loaded by the constructor.
        return userIds.contains(userId);
    }

    public Integer getAccessGroupId() {
        return this.accessGroupId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getSignature() {
        // For example, display name "Managers" and id 7 give "Managers (7)".
        return this.displayName + " (" + this.accessGroupId + ")";
    }

    public List<Integer> getUserIds() {
        return userIds;
    }

    public String getShortName() {
        return shortName;
    }

    public Integer size() {
        // A null or empty list both give 0.
        if (userIds == null || userIds.isEmpty()) {
            return 0;
        } else {
            return userIds.size();
        }
    }

    @Override
    public String toString() {
        return "AccessGroup [accessGroupId=" + accessGroupId
                + ", groupType=" + groupType
                + ", userIds=" + userIds
                + "]";
    }
}
