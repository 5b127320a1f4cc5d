/*
 * Works out, for a Kafka setting, which users receive a record, which linked records travel with a
 * parent record, and which SQL filter selects the records a user should get initially.
 * KafkaDataSettings are handled by consumer type. USER names one user and ACCESS_GROUP names one
 * group. CALCULATED_USER and CALCULATED_ACCESS_GROUP read users or groups from fields of the
 * record itself. KafkaLinkedDataSettings have no subscribers of their own and are resolved through
 * getLinkedData instead. Besides the logger the class keeps no state; all lookups go through
 * CacheManager, the user and group utilities and QueryUtils.
 */
package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.ServerDTO;
import ru.ip.server.access.AccessCalculationUtils;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaLinkedDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.reconciliation.ReconciliationType;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.AccessGroupUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class KafkaSettingsService {

    private static final String KAFKA_SETTINGS_CALCULATION_ERROR_MESSAGE =
            "Failed %s for record %s by kafkaSettings for tableName=%s (wsId=%s): %s";
    private static final Log log = Log.getLogger(KafkaSettingsService.class);

    /**
     * Joins the users the setting itself selects with the users forced onto the record through the
     * mandatory-send table. Any failure is logged and the ids gathered so far are kept. For
     * example, if the mandatory query throws, the entity subscribers are still returned. Nulls and
     * duplicates are removed last.
     */
    public List<Integer> getAllSubscribedUserIds(KafkaSettings kafkaSettings, EntityDTO entityDTO) {
        List<Integer> userIds = new ArrayList<>();
        try {
            userIds.addAll(getEntitySubscribedUserIds(kafkaSettings, entityDTO));
            userIds.addAll(getMandatorySubscribedUsersIds(kafkaSettings.getWorkspaceId(), entityDTO.getTableName(), entityDTO.getId()));
        } catch (Exception e) {
            log.error(String.format(KAFKA_SETTINGS_CALCULATION_ERROR_MESSAGE,
                    "getAllSubscribedUserIds", entityDTO.getTag(), kafkaSettings.getTableName(), kafkaSettings.getWorkspaceId(),
                    ExceptionUtils.getCauseMessage(e)), e);
        }
        return CommonUtils.removeNullsAndDuplicates(userIds);
    }

    /**
     * Returns only the users implied by the setting and the record, never the mandatory ones.
     */
    public List<Integer> getEntitySubscribedUserIds(KafkaSettings kafkaSettings, EntityDTO entityDTO) {
        //собираем id всех пользователей, которые в данный момент подписаны на записи кафки
        if (kafkaSettings instanceof KafkaLinkedDataSettings) {
            return Collections.emptyList();
        }

        KafkaDataSettings kafkaDataSettings = (KafkaDataSettings) kafkaSettings;
        if (AccessObjectType.USER.equals(kafkaDataSettings.getConsumerType())) {
            // A setting without a user id yields an empty list instead of a list holding null.
            return Optional.ofNullable(kafkaDataSettings.getUserId()).map(Collections::singletonList).orElse(Collections.emptyList());
        }

        if (AccessObjectType.ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
            // Looks up the access group by its configured name. A missing name or a group not
            // found in the cache gives an empty list.
            return Optional.ofNullable(kafkaDataSettings.getAccessGroupName())
                    .map(id -> CacheManager.getInstance().getAccessGroup(id))
                    .map(AccessGroup::getUserIds)
                    .orElse(Collections.emptyList());
        }

        //обрабатываем динамических пользователей
        Set<Integer> userIds = new HashSet<>();
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaDataSettings.getEntityTypeId());
        if (AccessObjectType.CALCULATED_USER.equals(kafkaDataSettings.getConsumerType())) {
            // Fields the entity description does not know are skipped. Each value is a row id in
            // the table the field refers to, and it is mapped to a user id for the setting's
            // workspace. An array field such as [10, 11] contributes two lookups; a scalar field
            // contributes one, even when its value is absent.
            kafkaDataSettings.getUserFieldNames().stream()
                    .map(entityDescription::getEntityField)
                    .filter(Objects::nonNull)
                    .forEach(entityField -> {
                        String refTableName = AccessCalculationUtils.getFieldNameReferenceTableName(entityField);
                        List<Integer> userOrUserIds = new ArrayList<>();
                        if (entityField.isArray()) {
                            userOrUserIds = entityDTO.getIntegerArray(entityField.getFieldName());
                        } else {
                            userOrUserIds.add(entityDTO.getAsInteger(entityField.getFieldName()));
                        }
                        userIds.addAll(userOrUserIds.stream()
                                .map(uId -> UserUtils.getUserIdByUserTableId(kafkaDataSettings.getWorkspaceId(), refTableName, uId))
                                .collect(Collectors.toList()));
                    });
            // Lookups that found no user come back as null and are dropped here.
            return CommonUtils.removeNullsAndDuplicates(userIds);

        } else if (AccessObjectType.CALCULATED_ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
            Set<Object> accessGroupIdsOrNames = new HashSet<>();
            kafkaDataSettings.getAccessGroupFieldNames().stream()
                    .map(entityDescription::getEntityField)
                    .filter(Objects::nonNull)
                    .forEach(entityField -> {
                        // Values are cast to the field's system data type, so an integer field
                        // supplies group ids and a string field supplies group names.
                        // getAccessGroup is given whichever of the two the field holds.
                        if (entityField.isArray()) {
                            accessGroupIdsOrNames.addAll(
                                    CastUtils.toTypedArray(CastUtils.getObjectCollection(entityDTO.get(entityField.getFieldName())),
                                            entityField.getSystemDataType()));
                        } else {
                            accessGroupIdsOrNames.add(CastUtils.toType(entityDTO.get(entityField.getFieldName()),
                                    entityField.getSystemDataType()));
                        }
                    });

            // Empty field values and unknown groups are skipped. The users of every group that was
            // found are merged into one set.
            accessGroupIdsOrNames.stream()
                    .filter(Objects::nonNull)
                    .map(idOrName -> CacheManager.getInstance().getAccessGroup(idOrName))
                    .filter(Objects::nonNull)
                    .forEach(ag -> userIds.addAll(ag.getUserIds()));
            return CommonUtils.removeNullsAndDuplicates(userIds);

        }
        return Collections.emptyList();
    }

    /**
     * FIELD linking is tried before QUERY linking. Each needs its own setting to be present,
     * otherwise the result is an empty list.
     */
    public List<EntityDTO> getLinkedData(KafkaLinkedDataSettings linkedDataSettings, EntityDTO parentEntity) {
        EntityDescription entityDescription =
            CacheManager.getInstance().getEntityDescription(linkedDataSettings.getWorkspaceId(), linkedDataSettings.getTableName());

        List<EntityDTO> linkedRecords = new ArrayList<>();
        if (ReconciliationType.FIELD.equals(linkedDataSettings.getLinkType()) && linkedDataSettings.getFieldName() != null) {
            return getLinkedDataByFieldLinkType(linkedDataSettings, entityDescription, parentEntity);
        }
        if (ReconciliationType.QUERY.equals(linkedDataSettings.getLinkType()) && linkedDataSettings.getLinkedDataQuery() != null) {
            return getLinkedDataByQueryLinkType(linkedDataSettings, entityDescription, parentEntity);
        }

        return linkedRecords;
    }

    /**
     * Reads the parent's link field and loads at most one record whose id or short name equals
     * that value. Errors are logged and turned into an empty list, so one bad link does not stop
     * the parent from being sent.
     */
    private List<EntityDTO> getLinkedDataByFieldLinkType(KafkaLinkedDataSettings linkedDataSettings,
                                                         EntityDescription entityDescription, EntityDTO parentEntity) {
        List<EntityDTO> linkedRecords = new ArrayList<>();
        try {
            Object parentValue = parentEntity.get(linkedDataSettings.getFieldName());
            if (CommonUtils.isEmpty(parentValue)) {
                return Collections.emptyList();
            }
            EntityDTO linkedRecord = QueryUtils.select().from(entityDescription).whereIdOrShortName(parentValue).getRecord();
            if (linkedRecord != null) {
                linkedRecords.add(linkedRecord);
            }
            return linkedRecords;
        } catch (Exception e) {
            log.error(String.format(KAFKA_SETTINGS_CALCULATION_ERROR_MESSAGE,
                    "getLinkedDataByFieldLinkType", parentEntity.getTag(), linkedDataSettings.getTableName(),
                    linkedDataSettings.getWorkspaceId(), ExceptionUtils.getCauseMessage(e)), e);
            return Collections.emptyList();
        }
    }

    private List<EntityDTO> getLinkedDataByQueryLinkType(KafkaLinkedDataSettings linkedDataSettings,
                                                         EntityDescription entityDescription, EntityDTO parentEntity) {
        try {
            // Variables in the configured where clause are filled from the parent record, wrapped
            // in a ServerDTO, before the query runs on the linked table.
            String whereQuery = JavaInterpreter.resolveQueryVars(linkedDataSettings.getLinkedDataQuery(), new ServerDTO(parentEntity));
            return QueryUtils.select().from(entityDescription).where(whereQuery).getRecordList();
        } catch (Exception e) {
            log.error(String.format(KAFKA_SETTINGS_CALCULATION_ERROR_MESSAGE,
                    "getLinkedDataByQueryLinkType", parentEntity.getTag(), linkedDataSettings.getTableName(),
                    linkedDataSettings.getWorkspaceId(), ExceptionUtils.getCauseMessage(e)), e);
            return Collections.emptyList();
        }

    }

    /**
     * Builds the scroll query that delivers a single user's current data for a setting. An empty
     * Optional means the filter resolved to FALSE_QUERY_PART, meaning this user is not a
     * subscriber.
     */
    public Optional<ScrollQuery> getInitialDataQuery(KafkaDataSettings kafkaDataSettings, Integer userId) {
        QueryWherePart wherePart = getFilterQueryPart(kafkaDataSettings, Collections.singletonList(userId));
        if (QueryWherePart.FALSE_QUERY_PART.equals(wherePart)) {
            return Optional.empty();
        }

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaDataSettings.getEntityTypeId());
        return Optional.of(QueryUtils.scroll().from(entityDescription).where(wherePart));
    }

    /**
     * Returns the setting's data filter narrowed to the records the given users may receive, or
     * FALSE_QUERY_PART when none can match. Fixed consumers only check membership and leave the
     * base filter as it is. Calculated consumers add an OR of per-field conditions joined to the
     * base filter with AND.
     */
    public QueryWherePart getFilterQueryPart(KafkaDataSettings kafkaDataSettings, List<Integer> userIds) {
        QueryWherePart baseFilterQuery = new QueryWherePart(kafkaDataSettings.getDataFilter());

        if (AccessObjectType.USER.equals(kafkaDataSettings.getConsumerType())) {
            if (userIds.contains(kafkaDataSettings.getUserId())) {
                return baseFilterQuery;
            } else {
                return QueryWherePart.FALSE_QUERY_PART;
            }
        } else if (AccessObjectType.CALCULATED_USER.equals(kafkaDataSettings.getConsumerType())) {
            // Builds one condition per field, e.g. "a in (:_u_ids) or b in (:_wsu_ids)". A field that
            // refers to workspace_user holds workspace user ids (see getEntitySubscribedUserIds), so it
            // is compared with the users' workspace user ids; the other fields share the user ids.
            Map<String, Object> bindings = new HashMap<>();
            String whereQuery = kafkaDataSettings.getUserFieldNames().stream()
                    .map(fieldName -> {
                        if (!"workspace_user".equalsIgnoreCase(AccessCalculationUtils.getFieldNameReferenceTableName(
                                kafkaDataSettings.getEntityTypeId(), fieldName))) {
                            // Every non-workspace_user field binds the same _u_ids list, so
                            // putting it again for a later field changes nothing.
                            bindings.put("_u_ids", userIds);
                            return fieldName + " in (:_u_ids)";
                        }
                        // computeIfAbsent converts user ids to workspace user ids only once,
                        // however many workspace_user fields the setting has. Users without a
                        // workspace user in this workspace are left out.
                        bindings.computeIfAbsent("_wsu_ids", k -> new TypedValueArray(SystemDataType.INTEGER, userIds.stream()
                                .map(uId -> UserUtils.getWorkspaceUserIdByUserId(uId, kafkaDataSettings.getWorkspaceId()))
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList())));
                        return fieldName + " in (:_wsu_ids)";
                    })
                    .collect(Collectors.joining(" or "));
            QueryWherePart wherePart = new QueryWherePart(whereQuery, bindings);
            return QueryWherePart.joinByAnd(Arrays.asList(baseFilterQuery, wherePart));
        }

        // Group ids and short names are collected for all given users. USER and CALCULATED_USER
        // settings have already returned above, so these lookups only run for the remaining
        // consumer types.
        List<Integer> accessGroupIds = new ArrayList<>();
        List<String> accessGroupNames = new ArrayList<>();
        userIds.forEach(uId -> {
            List<AccessGroup> userAccessGroups = AccessGroupUtils.getUserAccessGroups(uId);
            accessGroupIds.addAll(userAccessGroups.stream().map(AccessGroup::getAccessGroupId).collect(Collectors.toList()));
            accessGroupNames.addAll(userAccessGroups.stream().map(AccessGroup::getShortName).collect(Collectors.toList()));
        });


        if (AccessObjectType.ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
            // An ACCESS_GROUP setting is matched by group short name, never by id.
            if (accessGroupNames.contains(kafkaDataSettings.getAccessGroupName())) {
                return baseFilterQuery;
            }

            return QueryWherePart.FALSE_QUERY_PART;
        }

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaDataSettings.getEntityTypeId());
        if (AccessObjectType.CALCULATED_ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
            List<String> parts = new ArrayList<>();
            Map<String, Object> bindings = new HashMap<>();
            kafkaDataSettings.getAccessGroupFieldNames().stream()
                    .map(entityDescription::getEntityField)
                    .filter(Objects::nonNull)
                    .forEach(entityField -> {
                        // The field type picks the comparison. With an INTEGER field owner_group
                        // and a STRING field team, the condition is "owner_group in (:_ag_ids) or
                        // team in (:_ag_names)". Fields of any other type add nothing.
                        if (SystemDataType.INTEGER.equals(entityField.getSystemDataType())) {
                            parts.add(entityField.getFieldName() + " in (:_ag_ids)");
                            bindings.put("_ag_ids", new TypedValueArray(entityField.getSystemDataType(), accessGroupIds));
                        } else if (SystemDataType.STRING.equals(entityField.getSystemDataType())) {
                            parts.add(entityField.getFieldName() + " in (:_ag_names)");
                            bindings.put("_ag_names", new TypedValueArray(entityField.getSystemDataType(), accessGroupNames));
                        }
                    });

            // No usable group field means nothing can match, so the query is turned into
            // FALSE_QUERY_PART rather than the base filter alone.
            if (CommonUtils.isEmpty(parts)) {
                return QueryWherePart.FALSE_QUERY_PART;
            }

            QueryWherePart wherePart = new QueryWherePart(CommonUtils.join(parts, " or "), bindings);
            return QueryWherePart.joinByAnd(Arrays.asList(baseFilterQuery, wherePart));
        }

        // Consumer types not handled above never match.
        return QueryWherePart.FALSE_QUERY_PART;
    }

    /**
     * Returns the users whose mandatory-send rows are active and match the record's workspace,
     * table and one of the ids. An empty id list returns early without running a query.
     */
    public List<Integer> getMandatorySubscribedUsersIds(EntityDescription entityDescription, List<Integer> recordIds) {
        if (CommonUtils.isEmpty(recordIds)) {
            return Collections.emptyList();
        }
        return QueryUtils.select()
                .from("sys_mandatorysentdataforkafka")
                .where("workspaceId=:_ws_id and recordtable=:_tbl_name and recordid in (:_ids) and isActive=1")
                .bind("_ws_id", entityDescription.getWorkspaceId())
                .bind("_tbl_name", entityDescription.getTableName())
                .bind("_ids", recordIds)
                .getIntegerList("userid");
    }

    /**
     * Single-record form that first resolves the entity description from the workspace and table
     * name.
     */
    public List<Integer> getMandatorySubscribedUsersIds(Integer workspaceId, String tableName, Integer recordId) {
        return getMandatorySubscribedUsersIds(CacheManager.getInstance().getEntityDescription(workspaceId, tableName), Collections.singletonList(recordId));
    }
}
