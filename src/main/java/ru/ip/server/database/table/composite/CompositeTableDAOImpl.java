/*
 * Runs deletes and reads against an entity's tables through Hibernate native SQL, and passes
 * inserts, updates and per-DTO deletes on to EntityWriteService. Overloads that take a type id or
 * table name look the EntityDescription up in CacheManager and fall through to the
 * EntityDescription variant. Every method that opens a session begins a transaction, commits on
 * success, rolls back and throws on failure, and closes the session in finally. Query-based
 * deletes either run one DELETE statement or select keys first and delete by id. Record reads go
 * through getMapBySqlQuery, which enforces result size limits.
 */
package ru.ip.server.database.table.composite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.IntegerType;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.BindingUtils;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.EntityWriteService;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.QueryBuilder;
import ru.ip.server.database.sql.SQLExceptionUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Holds no instance fields; every call opens and closes its own Hibernate session and transaction,
 * so nothing carries over from one call to the next.
 */
public class CompositeTableDAOImpl {

    /**
     * Used by the static helpers: logExecutionDetails writes failures through it and
     * getMapBySqlQuery writes its size warning through it.
     */
    private static final Log log = Log.getLogger(CompositeTableDAOImpl.class.getName());

    /**
     * Discards the deleted-row count; use the int-returning overloads when the count matters. If
     * the cache yields null for the id, the call fails with IllegalArgumentException in the
     * EntityDescription overload.
     */
    public void deleteRecordsByQuery(Integer entityTypeId, String whereQuery) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        deleteRecordsByQuery(entityDescription, whereQuery);
    }


    public void deleteRecordsByQuery(String tableName, String whereQuery) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        deleteRecordsByQuery(entityDescription, whereQuery);
    }

    public int deleteRecordsByQuery(EntityDescription entityDescription, String whereQuery) {
        return deleteRecordsByQuery(entityDescription, whereQuery, new HashMap<>());
    }

    public int deleteRecordsByQuery(String tableName, String whereQuery, Map<String, Object> bindings) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return deleteRecordsByQuery(entityDescription, whereQuery, bindings);
    }

    public int deleteRecordsByQuery(Integer entityTypeId, String whereQuery, Map<String, Object> bindings) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        return deleteRecordsByQuery(entityDescription, whereQuery, bindings);
    }

    /**
     * Passes the where clause through CommonUtils.toSystemCase before either path uses it. With a
     * batch count of 1 only the main table is touched, matching deleteRecordsByIds, which adds the
     * attribute table only above 1. In that case one DELETE is built from the where clause, run
     * with the bindings, and the driver's affected-row count is returned.
     */
    public int deleteRecordsByQuery(EntityDescription entityDescription, String whereQuery, Map<String, Object> bindings) {

        if (entityDescription == null) {
            throw new IllegalArgumentException("entityDescription is NULL");
        }

        whereQuery = CommonUtils.toSystemCase(whereQuery);

        if (entityDescription.getBatchCount() == 1) {

            QueryBuilder qb = new QueryBuilder(entityDescription);
            String deleteCommand = buildQueryForDeleteByQuery(qb, entityDescription, whereQuery);

            Session dbSession = HibernateUtil.getSessionFactory(entityDescription.getWorkspaceId()).openSession();
            Transaction tx = dbSession.beginTransaction();
            try {
                NativeQuery sqlQuery = dbSession.createNativeQuery(deleteCommand);
                BindingUtils.setBingingParameters(sqlQuery, bindings);
                int size = sqlQuery.executeUpdate();
                tx.commit();
                return size;
            } catch (Exception e) {
                tx.rollback();
                ExceptionUtils.printStackTrace(e);
                throw e;
            } finally {
                HibernateUtil.closeSession(dbSession);
            }
        } else {
            // The key select takes the same bindings as the single-batch delete.
            List<Integer> keyList = QueryUtils.select(entityDescription.getKeyFieldName()).
                    from(entityDescription).
                    where(whereQuery).bind(bindings).getIntegerList();

            // Returns the number of keys selected, so three matching keys give 3. This path also
            // clears array values through deleteRecordsByIds, which the single-batch path above
            // does not call.
            return deleteRecordsByIds(entityDescription, keyList);
        }
    }


    /**
     * Deletes the given keys from the main table and, above one batch, from the attribute table,
     * then clears array values, all before the main transaction commits.
     */
    public int deleteRecordsByIds(EntityDescription entityDescription, List<Integer> ids) {

        // The two %s slots take the table name and key column; setParameterList expands :_ids into
        // one placeholder per id, so ids [4, 7] give IN (?, ?).
        String DELETE_BY_IDS_QUERY_TEMPLATE = "DELETE FROM %s WHERE %s in (:_ids)";

        // Null or empty ids return 0 before any session is opened.
        if (CommonUtils.isEmpty(ids)) {
            return 0;
        }

        Session dbSession = HibernateUtil.getSessionFactory(entityDescription.getWorkspaceId()).openSession();
        Transaction tx = dbSession.beginTransaction();
        try {
            // The same key column name is used for the main and the attribute table.
            String keySqlFieldName = entityDescription.getKeyEntityField().getSqlFieldName();

            List<String> deleteCommands = new ArrayList<>();

            // Array field values are deleted in their own transaction on the system workspace, after
            // the main delete statements have run and before the main transaction commits. If the
            // array delete fails, the main delete is rolled back.
            deleteCommands.add(String.format(DELETE_BY_IDS_QUERY_TEMPLATE,
                    entityDescription.getSqlTableMain(), keySqlFieldName));

            // Rows in the attribute table share the main table's key, so they are removed in the
            // same transaction.
            if (entityDescription.getBatchCount() > 1) {
                deleteCommands.add(String.format(DELETE_BY_IDS_QUERY_TEMPLATE,
                        entityDescription.getSqlTableAttr(), keySqlFieldName));
            }

            // Statements run in list order, main table first, each with the full id list.
            for (String deleteCommand : deleteCommands) {
                dbSession.createNativeQuery(deleteCommand)
                        .setParameterList("_ids", ids)
                        .executeUpdate();
            }

            deleteArrayFieldsValues(entityDescription, ids);

            tx.commit();

            // Returns the count of ids passed in, not the rows removed; an id with no matching row
            // still counts.
            return ids.size();

        } catch (Exception e) {
            tx.rollback();
            ExceptionUtils.printStackTrace(e);
            throw e;
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * Removes rows keyed by this entity type id and the given ids from the two system array
     * tables, in a session on the system workspace.
     */
    private static void deleteArrayFieldsValues(EntityDescription entityDescription, List<Integer> ids) {

        String DELETE_INT_ARRAY_BY_IDS_QUERY_TEMPLATE = "DELETE FROM system.ipintegerarray WHERE ENTITYTYPE_ID = :_entityTypeId and ENTITY_ID in (:_ids)";
        String DELETE_STR_ARRAY_BY_IDS_QUERY_TEMPLATE = "DELETE FROM system.ipstringarray WHERE ENTITYTYPE_ID = :_entityTypeId and ENTITY_ID in (:_ids)";

        // No array fields or no ids means nothing to delete, so no system session is opened.
        if (entityDescription.getArrayFieldList().isEmpty() || CommonUtils.isEmpty(ids)) {
            return;
        }

        Session systemSession = HibernateUtil.getSessionFactory(Constants.SYSTEM_WORKSPACE_ID).openSession();
        Transaction tx = systemSession.beginTransaction();
        try {

            List<String> deleteCommands = new ArrayList<>();

            // Both the integer and the string table are cleared whenever any array field exists,
            // whatever element types the fields have.
            deleteCommands.add(DELETE_INT_ARRAY_BY_IDS_QUERY_TEMPLATE);
            deleteCommands.add(DELETE_STR_ARRAY_BY_IDS_QUERY_TEMPLATE);

            for (String deleteCommand : deleteCommands) {
                systemSession.createNativeQuery(deleteCommand)
                        .setParameter("_entityTypeId", entityDescription.getEntityTypeId(), IntegerType.INSTANCE)
                        .setParameterList("_ids", ids)
                        .executeUpdate();
            }
            tx.commit();

        } catch (Exception e) {
            tx.rollback();
            ExceptionUtils.printStackTrace(e);
            throw e;
        } finally {
            HibernateUtil.closeSession(systemSession);
        }


    }


    /**
     * Builds a fresh EntityWriteService from the caller's description on each call; the batch
     * methods here all take the description from the caller.
     */
    public void batchDelete(EntityDescription entityDescription, List<EntityDTO> entityList) {
        EntityWriteService entityWriteService = new EntityWriteService(entityDescription);
        entityWriteService.deleteRecords(entityList);
    }

    /**
     * Resolves the description from the DTO's own entity type id, so the DTO must carry one;
     * doInsert and doUpdate resolve it the same way.
     */
    public void doDelete(EntityDTO entityDTO) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        EntityWriteService entityWriteService = new EntityWriteService(entityDescription);
        entityWriteService.deleteRecord(entityDTO);
    }

    public void batchInsert(EntityDescription entityDescription, List<EntityDTO> entityList) {
        EntityWriteService entityWriteService = new EntityWriteService(entityDescription);
        entityWriteService.insertRecords(entityList);
    }

    public void doInsert(EntityDTO entityDTO) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        EntityWriteService entityWriteService = new EntityWriteService(entityDescription);
        entityWriteService.insertRecord(entityDTO);

    }

    public void batchUpdate(EntityDescription entityDescription, List<EntityDTO> entityList) {
        EntityWriteService entityWriteService = new EntityWriteService(entityDescription);
        entityWriteService.updateRecords(entityList);
    }

    public void doUpdate(EntityDTO entityDTO) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        EntityWriteService entityWriteService = new EntityWriteService(entityDescription);
        entityWriteService.updateRecord(entityDTO);
    }

    /**
     * Returns only the first column of each row: TO_LIST turns a row into a List of its column
     * values and getObjectList keeps element 0, so rows (1, 'a') and (2, 'b') give [1, 2].
     */
    public List<Object> getListBySQLQuery(DatabaseQueryDefinition queryDefinition) {

        Session dbSession = HibernateUtil.getSessionFactory(queryDefinition.getWorkspaceId()).openSession();
        Transaction tx = dbSession.beginTransaction();
        try {
            NativeQuery query = dbSession.createNativeQuery(queryDefinition.getSqlQuery()).
                    setTimeout(queryDefinition.getQueryTimeout());
            query.setResultTransformer(Transformers.TO_LIST);
            BindingUtils.setBingingParameters(query, queryDefinition.getBindings());
            // Skips the definition's start row count of rows before reading begins.
            query.setFirstResult(queryDefinition.getStartRow());
            // Reads up to count rows. The limit is applied before getObjectList keeps the first column.
            query.setMaxResults(queryDefinition.getCount());
            List<Object> rawResultList = query.list();
            tx.commit();
            return getObjectList(rawResultList);
        } catch (Exception e) {
            // Logs the failing definition before rollback, then throws the exception converted by
            // normalizeExceptionByText with the SQL text.
            logExecutionDetails(queryDefinition, e);
            tx.rollback();
            ExceptionUtils.printStackTrace(e);
            throw SQLExceptionUtils.normalizeExceptionByText(e, queryDefinition.getSqlQuery());
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * Returns each row as a map from column alias to value. Every record lookup in this class
     * reads through here, so the size checks below apply to them too.
     */
    public List<Map<String, Object>> getMapBySqlQuery(DatabaseQueryDefinition queryDefinition) {

        Session dbSession = HibernateUtil.getSessionFactory(queryDefinition.getWorkspaceId()).openSession();
        Transaction tx = dbSession.beginTransaction();
        try {
            NativeQuery query = dbSession.createNativeQuery(queryDefinition.getSqlQuery()).
                    setTimeout(queryDefinition.getQueryTimeout());
            query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            BindingUtils.setBingingParameters(query, queryDefinition.getBindings());
            query.setFirstResult(queryDefinition.getStartRow());
            query.setMaxResults(queryDefinition.getCount());
            // The timer covers only the query execution, with the SQL text attached as info and
            // ExecutionTimer.QUERY_THRESHOLD as its threshold.
            ExecutionTimer timer = new ExecutionTimer(this.getClass(), "DBQUERY", ExecutionTimer.QUERY_THRESHOLD);
            timer.setInfo(queryDefinition.getSqlQuery());
            List<Map<String, Object>> rawResultList = query.list();
            timer.stop();

            // Checks run only when the requested limit is above the warn size; a definition whose
            // max results is at or below it skips both. Above it, a result over the max size
            // throws ServerException and one over the warn size only logs a warning.
            if (query.getMaxResults() > Constants.SELECT_RESULT_WARN_SIZE) {
                int resultSize = CommonUtils.size(rawResultList);
                if (resultSize > Constants.SELECT_RESULT_MAX_SIZE) {
                    // Thrown inside the try, so it is caught below, rolled back and passed through
                    // normalizeSelectException like a database error.
                    throw new ServerException("SELECT_RESULT_MAX_SIZE EXCEEDED: " + Constants.SELECT_RESULT_MAX_SIZE + " exceeded.");
                } else if (resultSize > Constants.SELECT_RESULT_WARN_SIZE) {
                    log.warn("SELECT_RESULT_WARN_SIZE EXCEEDED: " + resultSize + " records fetched by sql:\n" + queryDefinition.getSqlQuery());
                }
            }

            tx.commit();
            return rawResultList;
        } catch (Exception e) {
            // Rolls back before logging and prints no stack trace, unlike the other readers here.
            tx.rollback();
            logExecutionDetails(queryDefinition, e);
            throw SQLExceptionUtils.normalizeSelectException(e, queryDefinition.getSqlQuery());
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * Combines the id condition with the optional restrict clause through QueryBuilder and reads
     * at most one row, returning null when nothing matches, for instance when the restrict clause
     * excludes the record.
     */
    @Nullable
    public EntityDTO getRecordByID(EntityDescription entityDescription, Integer recordId, String restrictQuery) {

        if (recordId == null) {
            throw new IllegalArgumentException("getRecordByID: recordId can't be null");
        }

        QueryBuilder qb = new QueryBuilder(entityDescription);
        qb.setWhereIdQuery(recordId);
        qb.setWhereQuery(restrictQuery);

        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(entityDescription.getWorkspaceId(), qb.getQuery(), qb.getBindingMap());
        // Limits the read to the first row, so the size checks in getMapBySqlQuery do not reject
        // it.
        queryDefinition.setLimit(0, 1);
        List<Map<String, Object>> rawResultList = getMapBySqlQuery(queryDefinition);

        if (rawResultList != null && !rawResultList.isEmpty()) {
            return new EntityDTO(entityDescription, rawResultList.get(0));
        }
        return null;
    }

    /**
     * Passes a null restrict clause, so only the id condition applies.
     */
    public EntityDTO getRecordByID(Integer entityTypeId, Integer recordId) {
        return getRecordByID(CacheManager.getInstance().getEntityDescription(entityTypeId), recordId, null);
    }

    public EntityDTO getRecordByID(Integer entityTypeId, Integer recordId, String restrictQuery) {
        return getRecordByID(CacheManager.getInstance().getEntityDescription(entityTypeId), recordId, restrictQuery);
    }

    /**
     * Looks the description up by table name; no restrict clause is applied.
     */
    public EntityDTO getRecordByID(String tableName, Integer recordId) {
        return getRecordByID(CacheManager.getInstance().getEntityDescription(tableName), recordId, null);
    }

    /**
     * Follows the same flow as getRecordByID, matching on the short-name condition from
     * QueryBuilder instead of the id, and returns null when no row matches.
     */
    @Nullable
    public EntityDTO getRecordByShortName(EntityDescription entityDescription, String shortName, String restrictQuery) {

        if (shortName == null) {
            throw new IllegalArgumentException("getRecordByShortName: shortName can't be null");
        }

        QueryBuilder qb = new QueryBuilder(entityDescription);
        qb.setWhereShortNameQuery(shortName);
        qb.setWhereQuery(restrictQuery);

        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(entityDescription.getWorkspaceId(), qb.getQuery(), qb.getBindingMap());
        queryDefinition.setLimit(0, 1);
        List<Map<String, Object>> rawResultList = getMapBySqlQuery(queryDefinition);
        if (rawResultList != null && !rawResultList.isEmpty()) {
            return new EntityDTO(entityDescription, rawResultList.get(0));
        }
        return null;
    }

    /**
     * Reads every matching row and keeps the first, so a broad where clause still fetches the
     * whole result, subject to getMapBySqlQuery's size checks; which row comes first depends on
     * the order the built query returns.
     */
    public EntityDTO getRecordByQuery(EntityDescription eDescription, String whereQuery) {

        List<EntityDTO> resultList = getRecordsByQuery(eDescription, whereQuery);
        if (resultList != null && !resultList.isEmpty()) {
            return resultList.get(0);
        }
        return null;
    }

    public EntityDTO getRecordByQuery(Integer entityTypeId, String whereQuery) {
        return getRecordByQuery(CacheManager.getInstance().getEntityDescription(entityTypeId), whereQuery);
    }

    /**
     * Runs the built select with an empty binding map, so the where clause cannot rely on named
     * parameters.
     */
    public List<EntityDTO> getRecordsByQuery(EntityDescription entityDescription, String whereQuery) {

        QueryBuilder qb = new QueryBuilder(entityDescription);
        qb.setWhereQuery(whereQuery);

        return getRecordsBySqlQuery(entityDescription, qb.getQuery());
    }

    public List<EntityDTO> getRecordsByQuery(Integer entityTypeId, String whereQuery) {
        return getRecordsByQuery(CacheManager.getInstance().getEntityDescription(entityTypeId), whereQuery);
    }

    /**
     * Wraps every returned row map in an EntityDTO of the given description; an empty result gives
     * an empty list, never null.
     */
    private List<EntityDTO> getRecordsBySqlQuery(EntityDescription entityDescription, String sqlQuery) {

        List<EntityDTO> resultList = new ArrayList<>();

        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(entityDescription.getWorkspaceId(),
                sqlQuery, new HashMap<>());

        List<Map<String, Object>> rawResultList = getMapBySqlQuery(queryDefinition);
        if (rawResultList != null && !rawResultList.isEmpty()) {
            for (Map<String, Object> stringObjectMap : rawResultList) {
                resultList.add(new EntityDTO(entityDescription, stringObjectMap));
            }
        }
        return resultList;
    }

    /**
     * Resolves the description from the type id and runs the given SQL as is, with no bindings.
     */
    public List<EntityDTO> getRecordsBySqlQuery(Integer entityTypeId, String sqlQuery) {

        return getRecordsBySqlQuery(CacheManager.getInstance().getEntityDescription(entityTypeId), sqlQuery);
    }

    /**
     * Uses the builder's count query with the builder's bindings, on the entity's workspace.
     */
    public Integer getRecordsCountByQuery(EntityDescription eDescription, String whereQuery) {

        QueryBuilder qb = new QueryBuilder(eDescription);
        qb.setWhereQuery(whereQuery);

        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(eDescription.getWorkspaceId(), qb.getCountQuery(), qb.getBindingMap());
        return getRecordsCountBySqlQuery(queryDefinition);
    }

    public Integer getRecordsCountByQuery(Integer entityTypeId, String whereQuery) {
        return getRecordsCountByQuery(CacheManager.getInstance().getEntityDescription(entityTypeId), whereQuery);
    }

    /**
     * Resolves the type id through the current session context's workspace before the description
     * lookup, unlike the other table-name overloads, which look the description up by name
     * directly.
     */
    public Integer getRecordsCountByQuery(String tableName, String whereQuery) {
        return getRecordsCountByQuery(CacheManager.getInstance().getEntityTypeId(SessionContextHolder.getWorkspaceId(), tableName), whereQuery);
    }

    /**
     * A null single result maps to 0, for example when the query returns no row; a null from
     * CastUtils.getIntegerValue gives 0 as well.
     */
    public Integer getRecordsCountBySqlQuery(DatabaseQueryDefinition queryDefinition) {
        Integer result = CastUtils.getIntegerValue(getSingleObjectBySqlQuery(queryDefinition));
        return (result == null) ? 0 : result;
    }

    /**
     * uniqueResult returns null when there is no row and throws when more than one row comes back,
     * so the query must yield at most one row.
     */
    public Object getSingleObjectBySqlQuery(DatabaseQueryDefinition queryDefinition) {

        Session dbSession = HibernateUtil.getSessionFactory(queryDefinition.getWorkspaceId()).openSession();
        Transaction tx = dbSession.beginTransaction();
        try {
            NativeQuery hSqlQuery = dbSession.createNativeQuery(queryDefinition.getSqlQuery()).
                    setTimeout(queryDefinition.getQueryTimeout());
            BindingUtils.setBingingParameters(hSqlQuery, queryDefinition.getBindings());
            Object resultObject = hSqlQuery.uniqueResult();
            tx.commit();
            return resultObject;
        } catch (Exception e) {
            logExecutionDetails(queryDefinition, e);
            tx.rollback();
            ExceptionUtils.printStackTrace(e);
            throw SQLExceptionUtils.normalizeExceptionByText(e, queryDefinition.getSqlQuery());
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * Each element must be a non-empty List, as the TO_LIST transformer produces; the first value
     * of each row is kept in row order.
     */
    private static List<Object> getObjectList(List<Object> inputList) {
        List<Object> filteredList = new ArrayList<>();
        for (Object l1Obj : inputList) {
            List l1List = (List) l1Obj;
            filteredList.add(l1List.get(0));
        }
        return filteredList;
    }

    /**
     * Logs the full definition text and the cause message at error level; callers still throw
     * after this.
     */
    private static void logExecutionDetails(DatabaseQueryDefinition queryDefinition, Exception e) {
        log.error("FAILED TO EXEC SQL Query:\n" + queryDefinition.toString() + "\n" + ExceptionUtils.getCauseMessage(e));
    }

    private static String buildQueryForDeleteByQuery(QueryBuilder qb, EntityDescription entityDescription, String whereQuery) {

        // The builder normalizes the field names in the where clause and supplies any join part
        // for it.
        String normalizedWhereQueryNoAlias = qb.normalizeQueryFieldNames(whereQuery);
        String joinPart = qb.getJoinPart();

        String sqlTableAlias = entityDescription.getTableAlias(0, 0);
        String sqlFullTableName = entityDescription.getSqlFullTableName(0);
        String keySqlFieldName = entityDescription.getKeyEntityField().getSqlFieldName();

        if (!CommonUtils.isEmpty(joinPart)) {
            // joins require the table to be joined to itself via USING and matched by key
            String selfJoinWherePart = sqlFullTableName + "." + keySqlFieldName + " = " + sqlTableAlias + "." + keySqlFieldName + " and ";
            // The original condition is wrapped in parentheses so an OR inside it cannot bypass
            // the key match.
            normalizedWhereQueryNoAlias = selfJoinWherePart + "(" + normalizedWhereQueryNoAlias + ")";
            sqlTableAlias = " USING " + entityDescription.getSqlFullTableName(0) + " as " + sqlTableAlias;
        } else {
            sqlTableAlias = " as " + sqlTableAlias;
        }

        // With table s.t, alias a, key id and no joins this gives DELETE FROM s.t as a WHERE
        // <where>; with joins it gives DELETE FROM s.t USING s.t as a, then the join part, then
        // WHERE s.t.id = a.id and (<where>).
        return "DELETE FROM " + sqlFullTableName + sqlTableAlias + joinPart + " WHERE " + normalizedWhereQueryNoAlias;
    }


}
