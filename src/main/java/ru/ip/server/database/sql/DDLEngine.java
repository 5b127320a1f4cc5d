/*
 * Builds PostgreSQL DDL and maintenance statements as strings and runs them against a workspace
 * database through Hibernate native queries. Entity metadata comes from EntityDescription objects,
 * mostly read from CacheManager. Generator methods return command strings or lists, and the
 * execute methods run each batch in one transaction, so a failing statement rolls back the whole
 * list. View regeneration drops an existing view with CASCADE, recreates it, then recreates the
 * dependent relations in the order produced by ViewCommandCascadeSorter, and finally appends
 * schema grants. Single-field unique indexes are paired with NOT NULL changes on their column, and
 * VACUUM runs outside any transaction.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.ddl.DDLGenerator;
import ru.ip.server.database.meta.RelationDefinition;
import ru.ip.server.database.meta.RelationType;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public class DDLEngine
{

    private static final Log log = Log.getLogger(DDLEngine.class);

    private DDLEngine()
    {
    }

    /**
     * Converts the list to an array for the array overload; a list that CommonUtils.isEmpty
     * reports as empty returns before any session is opened.
     */
    public static void executeCommand(Integer workspaceId, List<String> commands)
    {
        if (CommonUtils.isEmpty(commands))
        {
            return;
        }
        executeCommand(workspaceId, commands.toArray(new String[commands.size()]));
    }

    /**
     * Opens a new session from the workspace's session factory and closes it in finally, including
     * when a command fails and the exception propagates.
     */
    public static void executeCommand(Integer workspaceId, String[] commands)
    {
        Session dbSession = HibernateUtil.getSessionFactory(workspaceId).openSession();
        try
        {
            executeCommand(dbSession, commands);
        }
        finally
        {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * Runs the commands in array order inside a single transaction on the caller's session, so
     * either all of them commit or, on the first exception, the transaction is rolled back and the
     * exception is rethrown after logging. A null array commits an empty transaction. The caller
     * owns the session and must close it.
     */
    public static void executeCommand(Session dbSession, String[] commands)
    {
        Transaction tx = dbSession.beginTransaction();
        try
        {
            if (commands != null)
            {
                for (String command : commands)
                {
                    // Each command passes through the SQLUtils escaping steps before Hibernate
                    // parses it as a native query, in which colons otherwise mark named
                    // parameters.
                    String sql = SQLUtils.escapeDoubleColons(command);
                    sql = SQLUtils.unescapeTimeStampStrictValues(sql);
                    int cnt = dbSession.createNativeQuery(sql).executeUpdate();
                    log.trace(cnt + " records has been affected by query: " + sql);
                }
            }
            tx.commit();
        } catch (Exception e)
        {
            tx.rollback();
            // The log holds the whole batch, not only the failing statement, together with the
            // current workspace schema name.
            log.error("FAILED TO EXECUTE commands:\n" + StringUtils.join(commands, "\n") + "\n: " + ExceptionUtils
                    .getCauseMessage(e) + "\ncurrent workspaceName=" + ContextUtils
                    .getWorkspaceSchemaName());
            // Rethrowing lets session-owning callers close their session in finally and lets the
            // failure reach the original caller.
            throw e;
        }
    }

    /**
     * Wraps the single command in a one-element array, so it runs in its own transaction.
     */
    public static void executeCommand(Integer workspaceId, String command)
    {
        executeCommand(workspaceId, new String[] { command });
    }

    /**
     * Returns null for a null name. With CASCADE, PostgreSQL also drops the objects that depend on
     * the table, such as views over it.
     */
    public static String generateDropTableCommand(String sqlTableName)
    {
        if (sqlTableName == null)
        {
            return null;
        }
        return "DROP TABLE IF EXISTS " + sqlTableName + " CASCADE";
    }

    /**
     * Unlike the batch overload, this builds a new EntityDescription instead of reading the cached
     * one, then runs all generated table statements in one transaction.
     */
    public static void createTable(Integer entityTypeId)
    {
        EntityDescription eDescription = new EntityDescription(entityTypeId, true);
        DDLGenerator ddlGenerator = new DDLGenerator();
        executeCommand(eDescription.getWorkspaceId(), ddlGenerator.createEntityTypeTables(eDescription));
    }

    /**
     * Resolves the entity type id from the workspace id and table name through the cache. Failures
     * are reported as warnings, not thrown (see createOrReplaceView).
     */
    public static void createView(Integer workspaceId, String tableName)
    {
        createOrReplaceView(CacheManager.getInstance().getEntityTypeId(workspaceId, tableName));
    }

    /**
     * The schema is the workspace short name; the generated command uses IF NOT EXISTS, so
     * repeating the call for an existing column changes nothing.
     */
    public static void createTableField(Workspace workspace, String sqlTableName, String sqlFieldName,
            SystemDataType systemDataType)
    {
        String createFieldCommand = generateAddColumnCommand(workspace.getShortName(), sqlTableName, sqlFieldName,
                systemDataType);
        executeCommand(workspace.getWorkspaceId(), createFieldCommand);
    }

    public static void createOrReplaceView(Integer entityTypeId)
    {
        createOrReplaceView(entityTypeId, false);
    }

    /**
     * Any Exception, whether from loading the description, generating the commands or executing
     * them, is caught, reported as a warning message with a stack trace, and not propagated to the
     * caller.
     */
    public static void createOrReplaceView(Integer entityTypeId, boolean skipLinkedAndCalculatedFields)
    {
        try
        {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            log.info("createOrReplaceView for " + eDescription.getTableName());
            List<String> commandList = generateCreateOrReplaceViewCommands(eDescription, skipLinkedAndCalculatedFields);
            executeCommand(eDescription.getWorkspaceId(), commandList);

        } catch (Exception e)
        {
            // The warning names the entity type id and the root cause message.
            ContextUtils.addMessage("Не удалось обновить представление для таблицы " + entityTypeId + ": " + ExceptionUtils
                    .getCauseMessage(e), MessageType.WARNING);
            ExceptionUtils.printStackTrace(e);

        }
    }

    public static List<String> generateCreateOrReplaceViewCommands(EntityDescription eDescription)
    {
        return generateCreateOrReplaceViewCommands(eDescription, false);
    }

    /**
     * Returns the ordered statements that bring an entity's view up to date. Table-sourced
     * entities whose main table starts with v_ get an empty list. For parametrized SQL queries no
     * view can be generated, so the list holds at most a drop of an existing view. Otherwise a
     * missing view is created directly, while an existing one is dropped with CASCADE, recreated,
     * and followed by the commands for every relation that depended on it. Grant commands are
     * appended unless the __skipSchemaGrantPrivileges environment flag is true.
     */
    public static List<String> generateCreateOrReplaceViewCommands(EntityDescription eDescription, boolean skipLinkedAndCalculatedFields)
    {
        List<String> commandList = new LinkedList<>();
        if (eDescription.isTableSourceType() && eDescription.getSqlTableMain().startsWith("v_"))
        {
            return commandList;
        }
        String viewName = eDescription.getViewName();
        Workspace workspace = CacheManager.getInstance().getWorkspace(eDescription.getWorkspaceId());

        // The Boolean is unboxed in the checks below; the existence check looks in the workspace's
        // own schema.
        Boolean isViewExists = DatabaseInfo.checkRelationExists(workspace.getShortName(), viewName, RelationType.VIEW);

        if (EntityTypeUtils.isParametrizedSqlQuery(eDescription.getSourceType(), eDescription.getSqlQuery()))
        {
            if (isViewExists)
            {
                commandList.add(DDLEngine.getDropViewCommand(workspace.getShortName(), eDescription.getViewName(), true));
                String localizedSystemMessage = LocalizationService.getInstance()
                        .getLocalizedSystemMessage("EntityTypeUtils.oldViewHasBeenRemoved", eDescription.getTableName());
                log.info(localizedSystemMessage);

                ContextUtils.addMessage(localizedSystemMessage, MessageType.INFO);
            }
            String localizedSystemMessage = LocalizationService.getInstance()
                    .getLocalizedSystemMessage("EntityTypeUtils.parametrizedQueryViewGenerationNotAllowed",
                            eDescription.getDisplayName());
            log.info(localizedSystemMessage);
            ContextUtils.addMessage(localizedSystemMessage, MessageType.INFO);

            return commandList;
        }

        log.info("createOrReplaceView for " + eDescription.getTableName() + " isViewAlreadyExists=" + isViewExists);

        String createCommand = createViewQuery(eDescription, skipLinkedAndCalculatedFields);

        if (!isViewExists)
        {
            commandList.add(createCommand);
        } else
        {
            // Dependency metadata is read through a session of the system workspace, separate from
            // the session that later runs the commands, and it is closed in finally.
            Session session = HibernateUtil.getWorkspaceSessionFactory(Constants.SYSTEM_WORKSPACE_ID).getSessionFactory()
                    .openSession();
            try
            {
                // Order matters: the CASCADE drop also removes every dependent view, so the new
                // view must be created first and the dependents recreated after it, which is why
                // their commands are added last.
                commandList.add(DDLEngine.getDropViewCommand(workspace.getShortName(), eDescription.getViewName(), true));
                commandList.add(createCommand);
                // Collects the full names of all relations that depend on the view, directly or
                // transitively, and then loads their relation types and stored definitions so they
                // can be dropped and recreated.
                List<String> dependViews = DatabaseInfo.getDependDeepRelationFullNames(session, workspace.getShortName(), viewName);
                if (!CommonUtils.isEmpty(dependViews))
                {
                    List<RelationDefinition> dependRelations = dependViews.stream().map(RelationDefinition::new)
                            .collect(Collectors.toList());
                    DatabaseInfo.setRelationTypes(session, dependRelations);
                    DatabaseInfo.setRelationDefinitions(session, dependRelations);

                    commandList.addAll(new ViewCommandCascadeSorter(dependRelations).getSortedByCascadeCommands());
                }
            } catch (Exception e)
            {
                // Any failure while collecting dependents is rethrown with the view name attached;
                // the outer createOrReplaceView turns it into a warning.
                throw new ServerException("Failed to collect depend views for viewName=" + viewName, e);
            } finally
            {
                HibernateUtil.closeSession(session);
            }

        }

        // The flag defaults to false, so grants are added unless it is explicitly set.
        if (!ContextUtils.getBooleanEnvVar("__skipSchemaGrantPrivileges", false))
        {
            commandList.addAll(generateGrantPrivilegesOnSchemaCommands(workspace));
        }

        return commandList;
    }

    /**
     * For an ordinary workspace, returns two grants of all privileges, on its tables and on its
     * sequences, to SYSTEM_USER. For the system workspace it instead grants SELECT on the SYSTEM
     * schema's tables to the database user of each active workspace with an id above 1, one
     * command per workspace. If there are no such workspaces, the list is empty.
     */
    public static List<String> generateGrantPrivilegesOnSchemaCommands(Workspace workspace)
    {
        List<String> commandList = new ArrayList<>();
        if (!CommonUtils.isSame(Constants.SYSTEM_WORKSPACE_ID, workspace.getWorkspaceId()))
        {
            commandList.add(
                    "GRANT ALL PRIVILEGES ON ALL TABLES IN SCHEMA " + workspace.getShortName() + " to " + "SYSTEM_USER");
            commandList.add("GRANT ALL PRIVILEGES ON ALL SEQUENCES IN SCHEMA " + workspace.getShortName() + " to " + "SYSTEM_USER");
        } else
        {
            List<String> activeSchemas = QueryUtils.select().from(EntityNameConstants.WORKSPACE_ID)
                    .where("isActive=1 and workspaceId>1").getStringList("shortName");
            activeSchemas.forEach(schemaName -> commandList.add(
                    "GRANT SELECT ON ALL TABLES IN SCHEMA SYSTEM TO " + Workspace
                            .getDBUserName(schemaName)));
        }
        return commandList;
    }

    /**
     * Joins schema and view as schema.view and delegates.
     */
    public static String getDropViewCommand(String schemaName, String viewName, Boolean isCascade)
    {
        return getDropViewCommand(schemaName + "." + viewName, isCascade);
    }

    /**
     * Builds the drop statement for a dependent relation according to its type. Only views and
     * materialized views are handled; any other type throws IllegalStateException.
     */
    public static String getDropRelationCommand(RelationDefinition relationDefinition, Boolean isCascade)
    {
        Character relType = relationDefinition.getRelType();
        String cascade = isCascade ? " CASCADE" : "";

        if (RelationType.VIEW.equals(relType))
        {
            return "DROP VIEW IF EXISTS " + relationDefinition.getFullName() + cascade;
        } else if (RelationType.MATERIALIZED_VIEW.equals(relType))
        {
            return "DROP MATERIALIZED VIEW IF EXISTS " + relationDefinition.getFullName() + cascade;
        } else
        {
            throw new IllegalStateException("Write code for dropping relation with type " + relType);
        }
    }

    /**
     * A null isCascade is treated as false.
     */
    public static String getDropViewCommand(String viewFullName, Boolean isCascade)
    {
        isCascade = CommonUtils.nullSub(isCascade, false);

        String cascade = isCascade ? " CASCADE" : "";
        return "DROP VIEW IF EXISTS " + viewFullName + cascade;
    }

    /**
     * Drops without CASCADE, so PostgreSQL refuses when other views depend on this one, and
     * executeCommand rethrows the error.
     */
    public static void dropView(Integer entityTypeId)
    {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        Workspace workspace = CacheManager.getInstance().getWorkspace(eDescription.getWorkspaceId());
        executeCommand(eDescription.getWorkspaceId(), getDropViewCommand(workspace.getShortName(), eDescription.getViewName(), false));
    }

    /**
     * Uses the cached description and runs only the statements that DDLGenerator produces for the
     * given batch number.
     */
    public static void createTable(Integer entityTypeId, Integer batchNumber)
    {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        DDLGenerator ddlGenerator = new DDLGenerator();
        executeCommand(eDescription.getWorkspaceId(), ddlGenerator.createTableByBatch(eDescription, batchNumber));
    }

    /**
     * Returns an empty string, not null, when any name is null. No constraint name is given, so
     * the database chooses one.
     */
    public static String addForeignKey(String destTableName, String destFieldName, String srcTableName, String srcFieldName)
    {
        if (destTableName == null || destFieldName == null || srcTableName == null || srcFieldName == null)
        {
            return "";
        }

        return "ALTER TABLE " + destTableName + " ADD FOREIGN KEY (" + destFieldName + ") REFERENCES " + srcTableName + "("
                + srcFieldName + ")";
    }

    /**
     * Query-sourced entities wrap their stored SQL directly. For other entities, QueryBuilder
     * produces a SELECT without array fields and without ORDER BY, and also without linked and
     * calculated fields when the flag is set. Its first "SELECT " is then prefixed with the view
     * creation text. Example: for view v_x and the query SELECT a FROM t, the result is CREATE OR
     * REPLACE VIEW v_x AS SELECT a FROM t.
     */
    public static String createViewQuery(EntityDescription eDescription, boolean skipLinkedAndCalculatedFields)
    {
        if (eDescription.isQuerySourceType())
        {
            return "CREATE OR REPLACE VIEW " + eDescription.getViewName() + " AS " + eDescription.getSqlQuery();
        }
        QueryBuilder qb = new QueryBuilder(eDescription);
        qb.setQueryType(QueryType.DEFAULT);
        qb.ignoreArrayFields(true);
        qb.setIgnoreOrderBy(true);
        qb.setSkipLinkedFields(skipLinkedAndCalculatedFields);
        qb.setSkipCalculatedFields(skipLinkedAndCalculatedFields);
        String defaultBaseQuery = qb.getQuery();
        // Only the first occurrence is rewritten, so later "SELECT " texts, including those in
        // subqueries, stay as they are.
        return StringUtils.replaceOnce(defaultBaseQuery, "SELECT ", "CREATE OR REPLACE VIEW " + eDescription.getViewName() + " AS SELECT ");
    }

    /**
     * Recreates a dependent relation from its stored definition. Every colon is escaped with a
     * backslash before Hibernate parses the native query, so x::int becomes x\:\:int.
     */
    public static String generateCreateRelationCommand(RelationDefinition relationDefinition)
    {
        Character relType = relationDefinition.getRelType();
        if (RelationType.VIEW.equals(relType))
        {
            return generateCreateViewCommand(relationDefinition.getFullName(), relationDefinition.getDefinition());
        } else if (RelationType.MATERIALIZED_VIEW.equals(relType))
        {
            return "CREATE MATERIALIZED VIEW " + relationDefinition.getFullName() + " AS " + relationDefinition.getDefinition()
                    .replace(":", "\\:");
        } else
        {
            throw new IllegalStateException("Write code for generateCreateRelationCommand for relType=" + relType);
        }
    }

    /**
     * A null view name or an empty definition throws IllegalArgumentException; colons are escaped
     * as in generateCreateRelationCommand.
     */
    public static String generateCreateViewCommand(String viewName, String viewDefinition)
    {
        if (viewName == null)
        {
            throw new IllegalArgumentException("viewName can't be null");
        }
        if (CommonUtils.isEmpty(viewDefinition))
        {
            throw new IllegalArgumentException("viewDefinition can't be null for viewName=" + viewName);
        }
        return "CREATE OR REPLACE VIEW " + viewName + " AS " + viewDefinition.replace(":", "\\:");
    }

    /**
     * Returns the index creation statement. For a unique constraint on exactly one field, it adds
     * a second statement that makes that column NOT NULL. Multi-field unique constraints and
     * non-unique indexes yield a single statement.
     */
    public static List<String> generateCreateIndexCommands(EntityConstraint eConstraint)
    {
        List<String> commands = new ArrayList<>();
        commands.add(generateCreateIndexCommands(eConstraint.getIndexName(), eConstraint.getEntityTypeId(), eConstraint.getConstraintType(),
                eConstraint.getFieldNames()));
        if (ConstraintType.UNIQUE.equals(eConstraint.getConstraintType()) && eConstraint.getFieldNames().size() == 1)
        {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(eConstraint.getEntityTypeId());
            String sqlFieldName = eDescription.getEntityFieldOrThrowException(eConstraint.getFieldNames().get(0)).getSqlFieldName();
            commands.add(String.format("ALTER TABLE %s ALTER COLUMN %s SET NOT NULL;", eDescription.getSqlFullTableName(0),
                    sqlFieldName));
        }
        return commands;
    }

    /**
     * String fields are indexed as lower(column), so a unique index rejects values that differ
     * only in letter case. Example: fields name (STRING) and code (any other type) give the column
     * list (lower(name_col), code_col). An unknown field name throws through
     * getEntityFieldOrThrowException.
     */
    public static String generateCreateIndexCommands(String indexName, Integer entityTypeId, ConstraintType constraintType,
            List<String> fieldNames)
    {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        StringBuilder createIndexSb = new StringBuilder();
        createIndexSb.append("CREATE ").append(ConstraintType.UNIQUE == constraintType ? " UNIQUE" : "").append(" INDEX ").append(indexName)
                .append(" ON ").append(eDescription.getSqlFullTableName(0));
        List<String> sqlFieldNames = new ArrayList<>();
        for (String fieldName : fieldNames)
        {
            EntityField eField = eDescription.getEntityFieldOrThrowException(fieldName);
            if (eField.getSystemDataType() == SystemDataType.STRING)
            {
                sqlFieldNames.add("lower(" + eField.getSqlFieldName() + ")");
            } else
            {
                sqlFieldNames.add(eField.getSqlFieldName());

            }
        }
        createIndexSb.append(" (").append(StringUtils.join(sqlFieldNames, ", ")).append(")");
        return createIndexSb.toString();
    }

    public static List<String> generateCreateIndexCommandsForTable(String tableName)
    {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return generateCreateIndexCommandsForTable(eDescription.getEntityTypeId());
    }

    /**
     * Loads the ids of the entity type's active constraints and appends the commands for each one,
     * constructing one EntityConstraint per id.
     */
    public static List<String> generateCreateIndexCommandsForTable(Integer entityTypeId)
    {
        List<String> commands = new ArrayList<>();
        List<Integer> entityConstraintIds = QueryUtils.select("entityConstraintId").from(EntityNameConstants.ENTITYCONSTRAINT)
                .where("entityTypeId=" + entityTypeId + " and isActive=1").getIntegerList();
        for (Integer entityConstraintId : entityConstraintIds)
        {
            EntityConstraint ece = new EntityConstraint(entityConstraintId);
            commands.addAll(generateCreateIndexCommands(ece));
        }
        return commands;
    }

    /**
     * Mirrors generateCreateIndexCommands: drops the index and, for a single-field unique
     * constraint, removes NOT NULL from that column.
     */
    public static List<String> generateDropIndexCommands(EntityConstraint eConstraint)
    {
        List<String> commands = new ArrayList<>();
        commands.add(generateDropIndexCommands(eConstraint.getIndexName()));
        if (ConstraintType.UNIQUE.equals(eConstraint.getConstraintType()) && eConstraint.getFieldNames().size() == 1)
        {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(eConstraint.getEntityTypeId());
            String sqlFieldName = eDescription.getEntityFieldOrThrowException(eConstraint.getFieldNames().get(0)).getSqlFieldName();
            commands.add(String.format("ALTER TABLE %s ALTER COLUMN %s DROP NOT NULL;", eDescription.getSqlFullTableName(0),
                    sqlFieldName));
        }
        return commands;
    }

    public static String generateDropIndexCommands(String indexName)
    {
        return "DROP INDEX IF EXISTS " + indexName;
    }

    /**
     * For unique constraints, the existing data is checked first, so duplicates fail in
     * EntityConstraintUtils before any DDL runs. The index and NOT NULL statements then run in one
     * transaction.
     */
    public static void createIndex(EntityConstraint eConstraint)
    {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(eConstraint.getEntityTypeId());
        if (eConstraint.getConstraintType() == ConstraintType.UNIQUE)
        {
            EntityConstraintUtils.checkUniqueOrThrowException(eDescription, eConstraint.getFieldNames());
        }
        DDLEngine.executeCommand(eDescription.getWorkspaceId(), generateCreateIndexCommands(eConstraint));
    }

    /**
     * Uses the constraint's own workspace id, while creation takes the workspace from the entity
     * description.
     */
    public static void dropIndex(EntityConstraint eConstraint)
    {
        DDLEngine.executeCommand(eConstraint.getWorkspaceId(), generateDropIndexCommands(eConstraint));
    }

    /**
     * The drop and the create run in two separate transactions; if creation fails, for example on
     * the uniqueness check, the index remains dropped.
     */
    public static void reCreateIndex(EntityConstraint eConstraint)
    {
        dropIndex(eConstraint);
        createIndex(eConstraint);
    }

    public static String generateRenameTableNameCommand(String schemaName, String oldTableName, String newTableName)
    {
        return "ALTER TABLE " + schemaName + "." + oldTableName + " RENAME TO " + newTableName;
    }

    public static String generateRenameColumnNameCommand(String schemaName, String tableName, String oldColumnName, String newColumnName)
    {
        return "ALTER TABLE " + schemaName + "." + tableName + " RENAME " + oldColumnName + " TO " + newColumnName;
    }

    /**
     * The column type comes from DDLGenerator's mapping of the system data type; IF NOT EXISTS
     * makes repeated adds harmless.
     */
    public static String generateAddColumnCommand(String schemaName, String tableName, String columnName, SystemDataType sdt)
    {
        String sqlColumnType = DDLGenerator.getSqlDataTypeFromSystemDataType(sdt);
        return "ALTER TABLE " + schemaName + "." + tableName + " ADD COLUMN IF NOT EXISTS " + columnName + " " + sqlColumnType;
    }

    /**
     * IF EXISTS on both the table and the column means a missing table or column does not raise an
     * error.
     */
    public static String generateDeleteColumnCommand(String schemaName, String tableName, String columnName)
    {
        return String.format("ALTER TABLE IF EXISTS %s.%s DROP COLUMN IF EXISTS %s", schemaName, tableName, columnName);
    }

    /**
     * Produces an anonymous plpgsql block because the START WITH value must be computed at run
     * time. The block reads max(key) + 1 from the table, which is 1 for an empty table because of
     * coalesce, and then executes CREATE SEQUENCE dynamically. Example: with keys up to 41, the
     * sequence starts at 42. With IF NOT EXISTS, an existing sequence keeps its current position.
     */
    public static String generateCreateSequenceCommand(String schemaName, String sqlMainTableName, String keyColumnSqlName)
    {
        String seqName = EntityDescription.getFullSequenceName(schemaName, sqlMainTableName);
        String tableFullName = schemaName + "." + sqlMainTableName;
        return ("do $$\n" + "declare start_id int;\n" + "begin\n" + "   select coalesce(max(" + keyColumnSqlName + "), 0) + 1 from " + tableFullName
                + " into start_id;\n" + "   execute 'CREATE SEQUENCE IF NOT EXISTS " + seqName + "  START WITH '|| start_id;\n" + "end;\n"
                + "$$ language plpgsql");
    }

    public static String generateDropSequenceCommand(String sequenceFulName)
    {
        return "DROP SEQUENCE IF EXISTS " + sequenceFulName;
    }

    public static String generateGrantAllOnTable(String sqlTableName, String sqlUserName)
    {
        return "grant all on table " + sqlTableName + " to " + sqlUserName;

    }

    /**
     * Returns without doing anything unless the entity is table-sourced and its main table already
     * exists in the workspace schema.
     */
    public static void createSequence(EntityDescription eDescription)
    {
        if (!eDescription.isTableSourceType())
        {
            return;
        }
        if (DatabaseInfo.checkTableExists(eDescription.getWorkspaceName(), eDescription.getSqlTableMain()))
        {
            String createSeq = DDLEngine
                    .generateCreateSequenceCommand(eDescription.getWorkspaceName(), eDescription.getSqlTableMain(),
                            eDescription.getKeySqlFieldName());
            DDLEngine.executeCommand(eDescription.getWorkspaceId(), createSeq);
        }
    }

    /**
     * Fills null values of the column with random version-4-style UUIDs. Two random numbers are
     * hashed with md5. The 13th hex character is replaced by 4, and the 17th by 8, 9, a or b,
     * since floor(random()*4 + 8) gives 8 to 11. The 32-character text is then cast to uuid. Rows
     * that already have a value are left unchanged.
     */
    public static void setShortNameValues(Workspace workspace, String sqlTableName, String sqlFieldName)
    {
        String updateCommand = ("update " + workspace.getShortName() + "." + sqlTableName + " set " + sqlFieldName
                + "=uuid_in(overlay(overlay(md5(random()::text || ':' || random()::text) placing '4' from 13) placing to_hex(floor(random()*(11-8+1) + 8)::int)::text from 17)::cstring) where "
                + sqlFieldName + " is null");
        DDLEngine.executeCommand(workspace.getWorkspaceId(), updateCommand);
    }

    /**
     * Accepts only text that starts with VACUUM and a space, in any letter case; null, empty or
     * other statements throw IllegalArgumentException. The command runs in the current context's
     * workspace on the raw JDBC connection, and the session is closed in finally.
     */
    public static void execVacuumCommand(String vacuumCommand)
    {
        if (vacuumCommand == null || vacuumCommand.isEmpty())
        {
            throw new IllegalArgumentException("vacuum command can't be empty");
        }
        if (!vacuumCommand.toUpperCase().startsWith("VACUUM "))
        {
            throw new IllegalArgumentException("Illegal vacuum command: " + vacuumCommand);
        }
        org.hibernate.Session dbSession = HibernateUtil.getSessionFactory(ContextUtils.getWorkspaceId()).openSession();
        try
        {
            // VACUUM cannot run inside a transaction block
            dbSession.doWork(connection -> {
                // Autocommit is turned on for the statement and switched off again afterwards;
                // failures are logged with the workspace schema name and rethrown.
                connection.setAutoCommit(true);
                connection.prepareStatement(vacuumCommand).execute();
                connection.setAutoCommit(false);
            });
        } catch (Exception e)
        {
            log.error("FAILED TO EXECUTE execWithoutTransaction:\n" + vacuumCommand + "\n: " + ExceptionUtils
                    .getCauseMessage(e) + "\ncurrent workspaceName=" + ContextUtils
                    .getWorkspaceSchemaName());
            throw e;
        } finally
        {
            HibernateUtil.closeSession(dbSession);
        }
    }


}
