/*
 * Pushes table records to per-user Kafka topics according to the active exchange rules, either
 * only records with pending change rows in dataforkafka or every record a rule's filter matches.
 * processData first replays mandatory-sent data, then walks each table, its rules, each matching
 * record and each recipient. Per-table fields (tableName, updatedRecords, workspaceUsers) and
 * per-rule fields (linkedRules, usersFromRule, fieldsLinkedUserTables) are set by processTable and
 * processRule and read by processRecord and processMessage, so these calls must run in that
 * nesting. The sentRecords map stops one record going twice to the same user, and every topic
 * written to gets a finish message at the end.
 */
package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.AccessCalculationUtils;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.access.WorkspaceAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.reconciliation.IntegrationReconciliationType;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.AccessGroupUtils;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.KafkaUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class KafkaDataProcessor {
    private static final Log log = Log.getLogger(KafkaDataProcessor.class.getName());
    /**
     * Dedup key of workspace id, "table:recordId" and user id; workspace 5, record "orders:42",
     * user 7 give "5:orders:42:7".
     */
    public static final String SEND_KEY_FORMAT = "%d:%s:%d";

    /**
     * User id to that user's topic names; users missing from this map get no messages except
     * deletions.
     */
    private Map<Integer, List<String>> usersTopics;
    /**
     * True: only records with active dataforkafka rows are processed and those stored change rows
     * are what is sent. False: each rule's full filter result is sent as INSERT messages.
     */
    private boolean doReadUpdatedData;
    /**
     * When false nothing is sent as data, but sentRecords is still filled and mandatory-sent rows
     * are still inserted for linked records.
     */
    private boolean doSendData;
    /**
     * Rule handled on top of the stored ones; it is excluded from the query by short name and
     * appended only for its own table.
     */
    private EntityDTO specificRule;
    private EntityDTO specificLinkedRule;
    /**
     * Access group id to user ids; a group found here is resolved from this list instead of group
     * membership lookup.
     */
    private Map<Integer, List<Integer>> specificUserGroups = new HashMap<>();
    /**
     * Workspace whose system context is active; tables from another workspace switch it.
     */
    private Integer currentWorkspaceId;
    /**
     * Set when any table switched the session context, so processData knows to restore it.
     */
    boolean isContextChanged;
    /**
     * Keys built with SEND_KEY_FORMAT; only key presence is checked, and entries from mandatory
     * data hold null values.
     */
    private Map<String, EntityDTO> sentRecords;
    /**
     * Cache of workspace user id to user id, reset for each table.
     */
    private Map<Integer, Integer> workspaceUsers;
    /**
     * Record id to that record's non-delete change rows for the current table; a record can have
     * several.
     */
    private Map<Integer, List<EntityDTO>> updatedRecords;


    //заполняется для конкретного rule , в цикле по записям
    private String tableName;
    /**
     * Entity type id of the current table, used to resolve which table a consumer field
     * references.
     */
    private Integer tableId;
    /**
     * Key column of the current table, used in the rule and linked-rule SQL filters.
     */
    private String tableKeyName;
    /**
     * Consumer field name to the name of the table it references; non-empty only for calculated
     * consumer types.
     */
    private Map<String, String> fieldsLinkedUserTables;
    //заполняется для конкретного rule
    private List<EntityDTO> linkedRules;
    /**
     * Recipients fixed by the rule itself; stays empty for calculated consumer types, whose
     * recipients come per record.
     */
    private List<Integer> usersFromRule;

    //определяет тип завершающего сообщения в топиках
    private boolean isInitialDataMode = false;


    //имена топиков, затронутые в ходе работы с конечным получателем
    private final Set<String> affectedTopics = new HashSet<>();

    /**
     * The topics map is used by reference and read on every message.
     */
    public KafkaDataProcessor(Map<Integer, List<String>> usersTopics, boolean doReadUpdatedData, boolean doSendData) {
        this.usersTopics = usersTopics;
        this.doReadUpdatedData = doReadUpdatedData;
        this.doSendData = doSendData;
    }

    public void setUsersTopics(Map<Integer, List<String>> usersTopics) {
        this.usersTopics = usersTopics;
    }

    public void setDoReadUpdatedData(boolean doReadUpdatedData) {
        this.doReadUpdatedData = doReadUpdatedData;
    }

    public void setDoSendData(boolean doSendData) {
        this.doSendData = doSendData;
    }

    public void setSpecificRule(EntityDTO specificRule) {
        this.specificRule = specificRule;
    }

    public void setSpecificLinkedRule(EntityDTO specificLinkedRule) {
        this.specificLinkedRule = specificLinkedRule;
    }

    public void setSpecificUserGroups(Map<Integer, List<Integer>> specificUserGroups) {
        this.specificUserGroups = specificUserGroups;
    }

    public boolean isInitialDataMode() {
        return isInitialDataMode;
    }

    public void setInitialDataMode(boolean initialDataMode) {
        isInitialDataMode = initialDataMode;
    }

    /**
     * Returns the dedup map of this run, keyed by SEND_KEY_FORMAT; it is filled even when
     * doSendData is false.
     */
    public Map<String, EntityDTO> processData(List<EntityDTO> tables) {
        //сохраняем текущий контекст
        String contextToken = SessionContextHolder.getContext().getToken();
        // Starting from the caller's workspace means tables in that workspace need no context
        // switch.
        Integer defaultWorkspaceId = SessionContextHolder.getWorkspaceId();
        currentWorkspaceId = defaultWorkspaceId;
        isContextChanged = false;
        //результат работы всегда должен содержать рекорды даже если не будет отправки
        sentRecords = new HashMap<>();

        //чтение обязательно отправляемых данных
        if (doReadUpdatedData) {
            // Runs before the tables so its keys stop the same record being resent to the same
            // user below.
            processMandatorySentData();
        }

        for (EntityDTO table : tables) {
            processTable(table);
        }

        // The context is restored only if some table switched it. The system context is set before
        // the token so the caller's session is the one left active; a caller without a token keeps
        // the system context.
        if (isContextChanged) {
            SessionContextHolder.setSystemContext(defaultWorkspaceId);
            if (contextToken != null) {
                SessionContextHolder.setContext(contextToken);
            }
        }

        //помечаем топики куда добавлялись сообщения как finish data
        KafkaEntityRecordAction finishAction = isInitialDataMode ?
                KafkaEntityRecordAction.FINISH_INITIAL_DATA : KafkaEntityRecordAction.FINISH_UPDATE_DATA;
        // Topics stay in affectedTopics for the life of this instance, as nothing clears the set.
        affectedTopics.forEach(topic -> KafkaUtils.sendFinishDataMessage(topic, finishAction));

        return sentRecords;
    }

    /**
     * Sends stored change data for records each user must keep receiving, joining the mandatory
     * list to active dataforkafka rows, and registers each pair in sentRecords.
     */
    private void processMandatorySentData() {
        //читаем обязательно отправляемые данные
        ScrollQuery scrollQuery;
        if (doReadUpdatedData) {
            String selectQuery = "SELECT must_sent.userid, must_sent.workspace_id workspaceid, must_sent.record_table recordtable, " +
                    "must_sent.record_id recordid, updated.display_name displayname, updated.data datafield " +
                    "FROM SYSTEM.sys_mandatorysentdataforkafka_b0 AS must_sent " +
                    "LEFT JOIN SYSTEM.dataforkafka_b0 AS updated ON updated.is_active = 1 AND " +
                    "must_sent.workspace_id = updated.workspace_id AND " +
                    "must_sent.record_table = updated.record_table AND must_sent.record_id = updated.record_id";
            // Names of the aliased columns, read by name from each scrolled record below.
            scrollQuery = QueryUtils.scroll().selectSql(selectQuery, Arrays.asList(
                            "userid", "workspaceid", "recordtable", "recordid", "displayname", "datafield"))
                    .getScroll();
        } else {
            scrollQuery = QueryUtils.scroll().from("sys_mandatorysentdataforkafka")
                    .where("isactive = 1")
                    .getScroll();
        }
        while (scrollQuery.hasNext()) {
            EntityDTO dataRecord = scrollQuery.getNext();
            //для user запись в sys_mandatorysentdataforkafka всегда соответствует одному пользователю
            Integer userId = dataRecord.getAsInteger("userid");
            // Each mandatory row belongs to one user, so one lookup gives all target topics.
            List<String> topicsNames = usersTopics.get(userId);
            if (topicsNames == null) {
                //если в полученном ранее списке топиков не оказалось топиков для пользователя - пропускаем
                continue;
            }

            String recordTable = dataRecord.getAsString("recordtable");
            // Table and record id, e.g. "orders:42", the same form processMessage uses so keys
            // match.
            String recordKey = recordTable + ":" + dataRecord.getAsInteger("recordid");

            //если указано что надо не читать данные, то соответственно и не отправляем. Будет только заполнение sentRecords
            if (doReadUpdatedData && doSendData && !dataRecord.isFieldEmpty("datafield")) {
                // The LEFT JOIN leaves datafield empty when the record has no active change, which
                // is why such rows are only registered, not sent.
                for (String topic : topicsNames) {
                    KafkaUtils.sendMessage(topic, dataRecord.getAsString("displayname"), dataRecord.getAsString("datafield"));
                }
                affectedTopics.addAll(topicsNames);
            }

            //заполняем список записей - чтобы не отправлять дважды
            String sentKey = String.format(SEND_KEY_FORMAT, dataRecord.getAsInteger("workspaceid"), recordKey, userId);
            // Null value is enough, since later checks use containsKey.
            sentRecords.put(sentKey, null);
        }
        // Closed only after the loop finishes normally.
        scrollQuery.close();
    }

    /**
     * Switches context if needed, loads the table's change rows and rules, runs each rule, sends
     * deletions and marks the change rows inactive.
     */
    private void processTable(EntityDTO table) {
        //обрабатываем данные для конкретной таблицы
        Integer workspaceId = table.getAsInteger("workspaceid");
        // Returns before any context change, so the table's change rows stay active.
        if (workspaceId == null) {
            log.warn("processTable: workspace is null for " + table);
            return;
        }

        // Context is switched only on a workspace change, so tables grouped by workspace avoid
        // repeated switches.
        if (!workspaceId.equals(currentWorkspaceId)) {
            currentWorkspaceId = workspaceId;
            SessionContextHolder.setSystemContext(currentWorkspaceId);
            isContextChanged = true;
        }

        tableName = table.getAsString("tablename");
        // Table name must be known to the cache; its key column and type id drive the queries
        // below.
        EntityDescription tableDescription = CacheManager.getInstance().getEntityDescription(tableName);
        tableId = tableDescription.getEntityTypeId();
        tableKeyName = tableDescription.getKeyFieldName();

        //сперва получаем актуальные данные из dataforkafka, чтобы потом пометить их как неактивные
        List<EntityDTO> updatedRecordsList = new ArrayList<>();
        if (doReadUpdatedData) {
            // Loaded before the rules so they can be marked inactive even when no rule applies.
            updatedRecordsList = DataForKafka.getRecordsToProcess(currentWorkspaceId, tableName);
        }

        //ищем все правила по данной таблице
        String whereQuery = "isactive = 1 AND tablename = '" + tableName + "'";
        // Common workspaces take rules from every workspace; others only their own.
        if (!WorkspaceAccess.COMMON_WORKSPACE_IDS.contains(currentWorkspaceId)) {
            whereQuery += " AND workspaceid = " + currentWorkspaceId;
        }
        //если задано конкретное правило обмена - исключаем его из выборки, чтобы не получить его дважды
        if (specificRule != null) {
            // Exclusion by short name keeps specificRule from running twice when it is also
            // stored.
            whereQuery += " AND shortname <> '" + specificRule.getShortName() + "'";
        }
        List<EntityDTO> rules = QueryUtils.getRecordList("kafkaDataSettings", whereQuery);
        //добавляем specificRule в конец списка правил
        if (specificRule != null && tableName.equals(specificRule.getAsString("tablename"))) {
            // Added last, so the stored rules for the table run first.
            rules.add(specificRule);
        }

        //обрезаем лишнее - так как для таблицы нет ни одного правила, отправлять данные по ней не надо
        if (rules.isEmpty()) {
            // No rule means nothing to send, but the change rows are still consumed.
            markSentRecords(updatedRecordsList);
            return;
        }

        // Rebuilt per table because processMessage looks records up only by id.
        updatedRecords = new HashMap<>();
        List<EntityDTO> deletedRecods = new ArrayList<>();

        //заполняем курсоры записей для обработки
        for (EntityDTO updatedRecord : updatedRecordsList) {
            // Action text from the change row decides whether it goes to rules or is broadcast as
            // a deletion.
            KafkaEntityRecordAction action =
                    KafkaEntityRecordAction.fromString(updatedRecord.getAsString("action"));
            if (!KafkaEntityRecordAction.DELETE.equals(action)) {
                Integer recordId = updatedRecord.getAsInteger("recordId");
                // Groups change rows by record; two UPDATE rows for record 42 give a list of two,
                // both sent later.
                updatedRecords.computeIfAbsent(recordId, k -> new ArrayList<>());
                List<EntityDTO> records = updatedRecords.get(recordId);
                records.add(updatedRecord);
            } else {
                //при удалении правила не учитываются - удаление отправляется во все топики
                deletedRecods.add(updatedRecord);
            }
        }

        //кэш соответствия пользователей workspace и пользователей
        workspaceUsers = new HashMap<>();
        // Each rule resets linkedRules, usersFromRule and fieldsLinkedUserTables before its
        // records are processed.
        for (EntityDTO rule : rules) {
            processRule(rule);
        }

        //отправить удаление
        for (EntityDTO deletedRecord : deletedRecods) {
            // Deletions go to every topic of every user, whatever rules and doSendData say, and
            // these sends do not add to affectedTopics.
            for (List<String> oneUserTopics : usersTopics.values()) {
                for (String topic : oneUserTopics) {
                    KafkaUtils.sendMessage(topic, deletedRecord);
                }
            }
        }

        //пометим что обработка изменений на текущей таблице отработала
        markSentRecords(updatedRecordsList);
    }

    /**
     * Sets is_active false on every given change row and saves them in one batch; an empty list
     * writes nothing.
     */
    private void markSentRecords(List<EntityDTO> kafkaDataList) {
        kafkaDataList.forEach(kafkaData -> kafkaData.set(FieldNameConstants.IS_ACTIVE, false));
        BatchWriteUtils.updateRecords("dataforkafka", kafkaDataList);
    }

    /**
     * Selects the rule's records, loads its linked rules, resolves recipients by consumer type and
     * hands each record to processRecord.
     */
    private void processRule(EntityDTO rule) {
        if (rule.isFieldEmpty("tablename") || rule.isFieldEmpty("consumertype")) {
            return;
        }
        ScrollQuery scrollQuery;
        // Limits the rule filter to records with an active change row for this workspace and
        // table.
        if (doReadUpdatedData) {
            //нам надо получить из таблицы только те записи, изменения по которым загружены из dataforkafka
            String whereQuery = String.format("(%s) AND %s IN (SELECT DFK.record_id FROM SYSTEM.dataforkafka_b0 AS DFK WHERE DFK.workspace_id = %d AND DFK.record_table = '%s' AND DFK.is_active = 1)",
                    getRuleDataFilter(rule), tableKeyName,
                    currentWorkspaceId, tableName);
            scrollQuery = QueryUtils.scroll().from(tableName).where(whereQuery).getScroll();
        } else {
            scrollQuery = QueryUtils.scroll().from(tableName).where(getRuleDataFilter(rule)).getScroll();
        }

        // Returns before loading linked rules when the rule matches nothing; the do-while below
        // relies on at least one record.
        if (!scrollQuery.hasNext()) {
            scrollQuery.close();
            return;
        }

        //связанные правила данного правила, конкретное связанное правило добавляется отдельно
        String whereQuery = "isactive = 1 AND settingsid = " + rule.getId();
        if (specificLinkedRule != null) {
            whereQuery = whereQuery + " AND shortname <> '" + specificLinkedRule.getShortName() + "'";
        }
        // Linked rules attached to this rule by settingsid.
        linkedRules = QueryUtils.getRecordList("sys_kafkaLinkedDataSettings", whereQuery);
        //аналогично основному
        if (specificLinkedRule != null) {
            // Appended for every rule processed, whatever its settingsid.
            linkedRules.add(specificLinkedRule);
        }
        //заполняем пользователей из правила (в том числе по объекту доступа)
        usersFromRule = new ArrayList<>();
        //Если надо понять какие еще пользователи должны получить эти данные
        fieldsLinkedUserTables = new HashMap<>();
        // Consumer type decides whether recipients are fixed now or read from each record.
        switch (AccessObjectType.fromString(rule.getAsString("consumertype"))) {
            case USER:
                // One fixed recipient taken from the rule.
                usersFromRule.add(rule.getAsInteger("userid"));
                break;
            case ACCESS_GROUP:
                // With overrides present the group name is resolved to an id so the override list
                // can be matched; otherwise membership is looked up by name.
                if (!specificUserGroups.isEmpty()) {
                    Integer userGroupId = CacheManager.getInstance().getAccessGroup(rule.getAsString("usergroup")).getAccessGroupId();
                    if (specificUserGroups.containsKey(userGroupId)) {
                        usersFromRule = specificUserGroups.get(userGroupId);
                        break;
                    }
                    usersFromRule = AccessGroupUtils.getUserIds(userGroupId);
                    break;
                }
                usersFromRule = AccessGroupUtils.getUserIds(rule.getAsString("usergroup"));
                break;
            case CALCULATED_USER:
                // Each consumer field is mapped to the table it references; processRecord reads
                // user or group ids from those fields.
                for (String fieldName : rule.getStringArray("consumersfields")) {
                    fieldsLinkedUserTables.put(fieldName,
                            AccessCalculationUtils.getFieldNameReferenceTableName(tableId, fieldName));
                }
                break;
            case CALCULATED_ACCESS_GROUP:
                for (String fieldName : rule.getStringArray("consumersgroupsfields")) {
                    fieldsLinkedUserTables.put(fieldName,
                            AccessCalculationUtils.getFieldNameReferenceTableName(tableId, fieldName));
                }
                break;
            default:
                // Unhandled consumer types skip the rule, closing the cursor first.
                scrollQuery.close();
                return;
        }

        //обрабатываем данные таблицы - для каждой обрабатываем правила данных
        do {
            // The first hasNext check already confirmed a record, so the body runs before the next
            // check.
            processRecord(scrollQuery.getNext());
        } while (scrollQuery.hasNext());
        scrollQuery.close();
    }

    /**
     * Works out recipients for one record, gathers linked records allowed by the linked rules, and
     * sends everything to each recipient.
     */
    private void processRecord(EntityDTO record) {
        //получить пользователей для отправки
        List<Integer> usersToSend = new ArrayList<>();
        // Calculated consumers: each referenced field yields users according to the table it
        // points to.
        if (!fieldsLinkedUserTables.isEmpty()) {
            for (Map.Entry<String, String> field : fieldsLinkedUserTables.entrySet()) {
                Integer userId = record.getAsInteger(field.getKey());
                if (CommonUtils.isEmpty(userId)) {
                    continue;
                }

                // The field holds a user id directly.
                if ("USER".equalsIgnoreCase(field.getValue())) {
                    usersToSend.add(userId);
                } else if ("workspace_user".equalsIgnoreCase(field.getValue())) {
                    // The field holds a workspace user id, converted once per table and cached.
                    Integer workspaceUserId;
                    if (!workspaceUsers.containsKey(userId)) {
                        workspaceUserId = UserUtils.getUserIdByWorkspaceUserId(currentWorkspaceId, userId);
                        workspaceUsers.put(userId , workspaceUserId);
                    } else {
                        workspaceUserId = workspaceUsers.get(userId);
                    }
                    usersToSend.add(workspaceUserId);
                } else if ("AccessGroup".equalsIgnoreCase(field.getValue())) {
                    // The field holds an access group id, expanded to its users, preferring the
                    // override map.
                    if (specificUserGroups.containsKey(userId)) {
                        usersToSend.addAll(specificUserGroups.get(userId));
                    } else {
                        usersToSend.addAll(AccessGroupUtils.getUserIds(userId));
                    }
                }

            }
            // Removes repeats; fields author=7 and owner=7 give a single recipient 7.
            usersToSend = usersToSend.stream().distinct().collect(Collectors.toList());
        } else {
            // Fixed recipients of the rule are shared by all its records.
            usersToSend = usersFromRule;
        }

        // No recipients means no linked records are queried either.
        if (usersToSend.isEmpty()) {
            return;
        }

        //получить все записи которые есть на отправку по основной записи
        //сперва проверить что основная запись объекта соответствует тем данным что в фильтрах
        List<EntityDTO> linkedRecords = new ArrayList<>();
        for (EntityDTO linkedRule : linkedRules) {
            String linkedTableName = linkedRule.getAsString("tablename");
            // Linked rules without a table or link type are ignored.
            if (CommonUtils.isEmpty(linkedTableName) || linkedRule.isFieldEmpty("linktype")) {
                continue;
            }
            if (!linkedRule.isFieldEmpty("datafilter")) {
                // Checks the main record against the linked filter, e.g. "id = 42 AND (status =
                // 'open')"; a failing record skips this linked rule.
                String checkQuery = String.format("%s = %d AND (%s)", tableKeyName, record.getId(),
                        linkedRule.getAsString("datafilter"));
                if (!QueryUtils.isExist(tableName, checkQuery)) {
                    continue;
                }
            }
            // Link type must match an enum constant name exactly, or valueOf throws; only FIELD
            // and QUERY add records.
            switch (IntegrationReconciliationType.valueOf(linkedRule.getAsString("linktype"))) {
                case FIELD: {
                    if (linkedRule.isFieldEmpty("fieldname")) {
                        break;
                    }
                    // The field value is used as the linked record's id or name.
                    String linkKey = record.getAsString(linkedRule.getAsString("fieldname"));
                    if (CommonUtils.isEmpty(linkKey)) {
                        break;
                    }
                    EntityDTO linkedRecord = QueryUtils.getRecordByIdOrName(linkedTableName, linkKey);
                    if (linkedRecord != null) {
                        linkedRecords.add(linkedRecord);
                    }
                    break;
                }
                case QUERY: {
                    if (linkedRule.isFieldEmpty("linkeddataquery")) {
                        break;
                    }
                    // Query variables are filled from the main record's values before running on
                    // the linked table.
                    String whereQuery = JavaInterpreter.resolveQueryVars(linkedRule.getAsString("linkeddataquery"),
                            new ServerDTO(record));
                    // Every matching linked record is added.
                    ScrollQuery scrollQuery = QueryUtils.scroll().from(linkedTableName).where(whereQuery).getScroll();
                    while (scrollQuery.hasNext()) {
                        linkedRecords.add(scrollQuery.getNext());
                    }
                    scrollQuery.close();
                    break;
                }
            }
        }

        //теперь все пользователи которые получат запись получены, все объекты на отправку получены
        //делаем отправку
        usersToSend.forEach(userId -> processMessage(userId, record, linkedRecords));
    }

    /**
     * Sends the main record and its linked records to one user's topics, skipping anything already
     * in sentRecords.
     */
    private void processMessage(Integer userId, EntityDTO baseEntityDTO, List<EntityDTO> linkedRecords) {
        //получить список топиков куда отправляем
        List<String> topicsNames = usersTopics.get(userId);
        // Users without topics get nothing and no dedup keys, so a later rule cannot mark them as
        // sent.
        if (topicsNames == null) {
            return;
        }

        //отметить что запись будет добавлена в сообщение
        affectedTopics.addAll(topicsNames);

        // Key uses the table being processed, so the same id in another table is a separate entry.
        String recordKey = tableName + ":" + baseEntityDTO.getId();
        String sentKey = String.format(SEND_KEY_FORMAT, currentWorkspaceId, recordKey, userId);
        //если отправка уже была - то пропускаем
        if (!sentRecords.containsKey(sentKey)) {
            // With doSendData false the key is still stored, so the record counts as sent.
            if (doSendData) {
                for (String topic : topicsNames) {
                    if (doReadUpdatedData) {
                        // Sends each stored change row for the record; a record with only
                        // deletions or none sends nothing here.
                        for (EntityDTO dataRecord : updatedRecords.getOrDefault(baseEntityDTO.getId(), new ArrayList<>())) {
                            KafkaUtils.sendMessage(topic, dataRecord);
                        }
                    } else {
                        // Full mode sends the current record state as an INSERT keyed "table:id".
                        KafkaUtils.sendMessage(topic, recordKey,
                                KafkaUtils.generateDataToSend(new KafkaDTO(baseEntityDTO), KafkaEntityRecordAction.INSERT));
                    }
                }
            }
            //заполняем список записей - чтобы не отправлять дважды
            sentRecords.put(sentKey, baseEntityDTO);
        }

        // Linked records are deduplicated per user the same way as main records.
        for (EntityDTO linkedRecord : linkedRecords) {
            Integer linkedRecordId = linkedRecord.getId();
            recordKey = linkedRecord.getTableName() + ":" + linkedRecordId;
            sentKey = String.format(SEND_KEY_FORMAT, currentWorkspaceId, recordKey, userId);
            //если отправка уже была - то пропускаем
            if (!sentRecords.containsKey(sentKey)) {
                if (doSendData) {
                    for (String topic : topicsNames) {
                        KafkaUtils.sendMessage(topic, recordKey,
                                KafkaUtils.generateDataToSend(new KafkaDTO(linkedRecord), KafkaEntityRecordAction.INSERT));
                    }
                }
                //создаем запись о том что пользователь отправку получил
                EntityDTO mustSentRecord = new EntityDTO("sys_mandatorysentdataforkafka");
                mustSentRecord.set("recordtable", linkedRecord.getTableName());
                mustSentRecord.set("recordid", linkedRecordId);
                mustSentRecord.set("userid", userId);
                // Registers the linked record for this user so later runs of
                // processMandatorySentData send its changes too; inserted even when doSendData is
                // false.
                mustSentRecord.doInsert();
                //заполняем список записей - чтобы не отправлять дважды
                sentRecords.put(sentKey, linkedRecord);
            }
        }
    }

    /**
     * A missing filter becomes "1 = 1", so the rule selects the whole table and still fits inside
     * "(%s) AND ...".
     */
    private String getRuleDataFilter(EntityDTO rule) {
        return CommonUtils.nullSub(rule.getAsString("datafilter"), "1 = 1");
    }
}
