package ru.ip.server.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StringType;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.meta.RelationDefinition;
import ru.ip.server.database.meta.RelationType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * This is a singleton object that returns
 * information about the database type and version.
 * Also contains static methods for getting aggregated database metadata
 *
 */
public class DatabaseInfo {

  private static final Log log = Log.getLogger(DatabaseInfo.class);

  /**
   * Table schema and name are compared in lower case on both sides, so lookups ignore case.
   * data_type is cast to varchar of the configured default size so every row yields a string type
   * name.
   */
  public static final String CHECK_SQL_TYPES_QUERY = "select " +
      "column_name field_name, cast(data_type as varchar(" +
      Constants.STRING_VAR_CHAR_DEFAULT_SIZE + ")) field_type " +
      "from information_schema.columns " +
      "where lower(table_schema)=lower(:_tbl_schema) and lower(table_name)=lower(:_tbl_name)";


  private String productName;
  private String productVersion;
  private DatabaseMetaData metaData;

  /**
   * Built eagerly when the class loads, so the first touch of DatabaseInfo opens a system session
   * and reads metadata; any database failure then surfaces as a class initialization error.
   */
  private static final DatabaseInfo dbInfo = new DatabaseInfo();

  /**
   * Fills the product name, version and metadata through a JDBC callback, because Hibernate
   * exposes the raw Connection only inside doReturningWork.
   */
  private DatabaseInfo() {
    Session infoSession = HibernateUtil.getSystemSession();
    infoSession.doReturningWork(new ReturningWork<Boolean>() {
      @Override
      public Boolean execute(Connection connection) throws SQLException {
        // The DatabaseMetaData is kept after the session is closed below. Metadata calls that need
        // a live connection, such as getURL in getInfo, depend on the pool's handling of that
        // connection.
        metaData = connection.getMetaData();
        productName = metaData.getDatabaseProductName();
        productVersion = metaData.getDatabaseProductVersion();
        return true;
      }
    });
    HibernateUtil.closeSession(infoSession);
  }

  public static DatabaseInfo getInstance() {
    return dbInfo;
  }

  public String getProductName() {
    return productName;
  }

  public String getProductVersion() {
    return productVersion;
  }

  public DatabaseMetaData getMetaData() {
    return metaData;
  }

  public static Boolean checkTableExists(final String schemaName, final String tableName) {
    // Partitioned tables count as tables here, so a partitioned parent also returns true.
    return checkRelationExists(schemaName, tableName, RelationType.TABLE, RelationType.PARTITIONED_TABLE);
  }

  public static Boolean checkIndexExists(final String schemaName, final String indexName) {
    return checkRelationExists(schemaName, indexName, RelationType.INDEX);
  }

  /**
   * Checking the existence of a database account
   */
  public static boolean checkRoleExists(String roleName) {
    // An empty or null name returns false without opening a session.
    if (CommonUtils.isEmpty(roleName))
      return false;
    Session systemSession = HibernateUtil.getSystemSession();
    try {
      // The session is closed in finally, so it is released even when the query throws.
      return checkRoleExists(systemSession, roleName);
    } finally {
      HibernateUtil.closeSession(systemSession);
    }
  }

  /**
   * Checking the existence of a database account
   */
  public static boolean checkRoleExists(Session systemSession, String roleName) {
    if (CommonUtils.isEmpty(roleName))
      return false;

    // Role names are matched case-insensitively.
    final String checkQuery = "SELECT EXISTS (SELECT FROM pg_catalog.pg_roles WHERE lower(rolname) = lower(:_r_name))";
    NativeQuery query = systemSession
        .createNativeQuery(checkQuery)
        .setParameter("_r_name", roleName, StringType.INSTANCE);
    // The EXISTS subquery always returns exactly one row, so uniqueResult is never empty.
    return CastUtils.getBooleanValue(query.uniqueResult());
  }

  /**
   * Checking the existence of database scheme
   */
  public static boolean checkSchemaExists(String schemaName) {
    if (CommonUtils.isEmpty(schemaName))
      return false;
    Session systemSession = HibernateUtil.getSystemSession();
    try {
      return checkSchemaExists(systemSession, schemaName);
    } finally {
      HibernateUtil.closeSession(systemSession);
    }
  }

  /**
   * Checking the existence of database scheme
   */
  public static boolean checkSchemaExists(Session systemSession, String schemaName) {
    if (CommonUtils.isEmpty(schemaName))
      return false;

    // Schema names are matched case-insensitively.
    final String checkQuery = "SELECT EXISTS (SELECT FROM information_schema.schemata WHERE lower(schema_name) = lower(:_s_name))";

    NativeQuery query = systemSession
        .createNativeQuery(checkQuery)
        .setParameter("_s_name", schemaName, StringType.INSTANCE);
    return CastUtils.getBooleanValue(query.uniqueResult());
  }

  /**
   * Adding to the list of object definitions (relation type) of relation type (view, materializedView, table)
   */
  public static void setRelationTypes(Session session, List<RelationDefinition> relationDefinitions) {
    // Types are fetched in one query for all definitions, not one query per item.
    List<String> fullNames = relationDefinitions.stream().map(RelationDefinition::getFullName).collect(Collectors.toList());
    Map<String, Character> relationTypes = getRelationTypes(session, fullNames);
    // set types
    relationDefinitions.forEach(relDef -> relDef.setRelType(relationTypes.get(relDef.getFullName())));
  }

  /**
   * Adding definitions of views and materialized views to the definitions of objects
   */
  public static void setRelationDefinitions(Session session, List<RelationDefinition> relationDefinitions) {
    // group full names by relation type
    Map<Character, List<String>> relationByTypes = new HashMap<>();
    // Groups definitions by relation kind so each kind needs at most one catalog query. A null
    // type becomes its own group under a null key.
    relationDefinitions.forEach(relDef -> {
      Character relType = relDef.getRelType();
      if (relationByTypes.containsKey(relType))
        relationByTypes.get(relType).add(relDef.getFullName());
      else
        relationByTypes.put(relType, Stream.of(relDef.getFullName()).collect(Collectors.toList()));
    });
    // Only views and materialized views have a text definition. Other kinds get an empty map, so
    // their definition is set to null.
    relationByTypes.forEach((k, v) -> {
      Map<String, String> relDefinitions;
      if (RelationType.VIEW.equals(k))
        relDefinitions = getViewDefinitions(session, v);
      else if (RelationType.MATERIALIZED_VIEW.equals(k))
        relDefinitions = getMaterializedViewDefinitions(session, v);
      else
        relDefinitions = new HashMap<>();
      // set definition
      relationDefinitions
          .stream()
          .filter(item -> CommonUtils.isSame(item.getRelType(), k))
          .forEach(item -> item.setDefinition(relDefinitions.get(item.getFullName())));
    });
  }


  /**
   * Getting object types from a list of full names
   *
   * @param fullNames - list of full names
   * @return reation type for full name
   */
  public static Map<String, Character> getRelationTypes(List<String> fullNames) {
    // Opens a session directly from the system workspace factory rather than through
    // getSystemSession, and closes it in finally.
    Session session = HibernateUtil.getWorkspaceSessionFactory(Constants.SYSTEM_WORKSPACE_ID).getSessionFactory().openSession();
    try {
      return getRelationTypes(session, fullNames);
    } finally {
      HibernateUtil.closeSession(session);
    }
  }

  /**
   * Getting object types from a list of full names
   *
   * @param session   session for work with database
   * @param fullNames - list of full names
   * @return full name to relation type map
   */
  public static Map<String, Character> getRelationTypes(Session session, List<String> fullNames) {
    if (CommonUtils.isEmpty(fullNames))
      return new HashMap<>();

    // Full names are compared lower-cased, so callers must pass lower-case "schema.relation"
    // strings for a match. The keys of the returned map are lower-cased too.
    String typeQuery = "SELECT lower(concat(n.nspname, '.', c.relname)) as fullname, c.relkind \n" +
        " FROM pg_catalog.pg_class c\n" +
        " JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
        " WHERE lower(concat(n.nspname, '.', c.relname)) in (:_full_names)";

    NativeQuery query = session.createNativeQuery(typeQuery).setParameterList("_full_names", fullNames);
    query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
    List<Map<String, Object>> rawResultList = query.list();

    Map<String, Character> relTypeMap = new HashMap<>();
    // relkind is a single-character column and is read back as a Character; names not found in the
    // catalog are simply absent from the map.
    rawResultList.forEach(item -> relTypeMap.put((String) item.get("fullname"), (Character) item.get("relkind")));
    return relTypeMap;
  }

  /**
   * Checking the existence of the relation
   *
   * @param schemaName   - relation schema
   * @param relationName - relation name
   * @param relKind      - relation type
   * @return true if relation exists; false if it doesn't or if schemaName or relationName is null or empty
   */
  public static Boolean checkRelationExists(final String schemaName, final String relationName, final Character... relKind) {
    if (!CommonUtils.isEmpty(schemaName) && !CommonUtils.isEmpty(relationName)) {
      Session systemSession = HibernateUtil.getSystemSession();
      try {
        // Schema and relation names are lower-cased only on the parameter side, so catalog names
        // created with upper-case quoting never match. The escaped "\\:\\:" keeps Hibernate from
        // reading "::" as a named parameter.
        final String checkQuery = "SELECT EXISTS (\n" +
            "   SELECT FROM pg_catalog.pg_class c\n" +
            "   JOIN   pg_catalog.pg_namespace n ON n.oid = c.relnamespace\n" +
            "   WHERE  n.nspname = lower(:schName)\n" +
            "   AND    c.relname = lower(:relName)\n" +
            "   AND    c.relkind\\:\\:char(1) in (:relKind) \n" +
            "   )";

        NativeQuery query = systemSession
            .createNativeQuery(checkQuery)
            .setParameter("schName", schemaName, StringType.INSTANCE)
            .setParameter("relName", relationName, StringType.INSTANCE)
            .setParameterList("relKind", relKind);
        // EXISTS always returns one row, so the result is never empty.
        return CastUtils.getBooleanValue(query.uniqueResult());
      } finally {
        HibernateUtil.closeSession(systemSession);
      }
    } else {
      // Empty input only logs a warning and returns false, unlike checkTableFieldExists, which
      // throws.
      log.warn("checkRelationExists: schemaName: " + schemaName + ", relationName: " + relationName + ", reutrn false");
      return false;
    }
  }

  /**
   * Getting information about the database in the form of a string.
   *
   * @return String with database properties.
   * @throws SQLException if an error occurred while executing the request
   */
  public String getInfo() throws SQLException {
    // Both metaData calls go to the singleton and can throw SQLException if its connection is no
    // longer usable.
    return "\n\n ------- Database Info -------- \n" + "URL: "
        + dbInfo.getMetaData().getURL() + "\n" + "UserName: "
        + this.getMetaData().getUserName();
  }

  /**
   * Checking for the existenc of the table field
   *
   * @param schemaName
   * @param tableName
   * @param fieldName
   * @return true if field already exists
   */
  public static Boolean checkTableFieldExists(String schemaName, String tableName, String fieldName) {
    if (!CommonUtils.isEmpty(schemaName) && !CommonUtils.isEmpty(tableName) && !CommonUtils.isEmpty(fieldName)) {
      Session systemSession = HibernateUtil.getSystemSession();
      // Catalog values are compared unchanged against lower-cased parameters, as in
      // checkRelationExists.
      final String checkQuery = "SELECT count(1) FROM information_schema.columns " +
          "WHERE  table_schema = LOWER(:schemaName) AND table_name = LOWER(:tableName) and column_name = LOWER(:fieldName)";
      NativeQuery query = systemSession
          .createNativeQuery(checkQuery)
          .setParameter("schemaName", schemaName, StringType.INSTANCE)
          .setParameter("tableName", tableName, StringType.INSTANCE)
          .setParameter("fieldName", fieldName, StringType.INSTANCE);
      Integer recordCount = CastUtils.getIntegerValue(query.uniqueResult());
      // The session is closed only on this path; an exception from the query skips the close.
      HibernateUtil.closeSession(systemSession);
      return recordCount > 0;
    } else {
      // Any empty argument throws, whereas the other check methods return false.
      throw new IllegalArgumentException("checkTableFieldExists: failed argument list: " +
              "schemaName=" + schemaName + ", tableName=" + tableName + ", fieldName=" + fieldName);
    }
  }

  /**
   * Finding the full names of relations that are dependent on a given relation.
   *
   * @param systemSession - database session for executing the query
   * @param srcSchemaName - source schema name
   * @param srcRelationName - source relation name
   * @return list of full names
   */
  public static List<String> getDependRelationFullNames(Session systemSession, String srcSchemaName, String srcRelationName) {
    // Joins the parts with a dot, for example "public" and "orders" become "public.orders".
    return getDependRelationFullNames(systemSession, srcSchemaName + "." + srcRelationName);
  }

  public static List<String> getDependRelationFullNames(Session systemSession, String srcFullName) {

    // Follows pg_depend rows through pg_rewrite to find the views whose rewrite rules use columns
    // of the source relation. Only column-level dependencies match, because of the pg_attribute
    // join.
    final String dependRelationsQuery = "SELECT distinct\n" +
      "lower(depend_ns.nspname || '.' || depend_rel.relname) as depend_relation\n" +
      "FROM pg_depend \n" +
      "JOIN pg_rewrite ON pg_depend.objid = pg_rewrite.oid \n" +
      "JOIN pg_class as depend_rel ON pg_rewrite.ev_class = depend_rel.oid \n" +
      "JOIN pg_class as source_rel ON pg_depend.refobjid = source_rel.oid\n" +
      "JOIN pg_attribute ON pg_depend.refobjid = pg_attribute.attrelid " +
      " AND pg_depend.refobjsubid = pg_attribute.attnum \n" +
      "JOIN pg_namespace depend_ns ON depend_ns.oid = depend_rel.relnamespace\n" +
      "JOIN pg_namespace source_ns ON source_ns.oid = source_rel.relnamespace\n" +
      "WHERE lower(source_ns.nspname || '.' || source_rel.relname) = LOWER(:srcFullName)";

    NativeQuery query = systemSession
      .createNativeQuery(dependRelationsQuery)
      .setParameter("srcFullName", srcFullName, StringType.INSTANCE);
    return query.list();
  }



  public static List<String> getDependDeepRelationFullNames(Session session, String schemaName,  String viewName) {
    // Wraps one name so the recursive list form can be used.
    return getDependDeepRelationFullNames(session, Collections.singletonList(schemaName + "." + viewName) );
  }

  /**
   * Finding all full names of objects that are dependent on a given object
   *
   * @param session        - database session
   * @param viewFullNames- full name of the object
   * @return list of full names of existing objects
   */
  public static List<String> getDependDeepRelationFullNames(Session session, List<String> viewFullNames) {
    if (CommonUtils.isEmpty(viewFullNames))
      return new ArrayList<>();

    // exists from all level depends
    List<String> resultList = new ArrayList<>();
    //processed depended views
    viewFullNames.forEach(fullName -> {
      // Names that do not split into exactly two parts are logged and skipped. A relation name
      // that itself contains a dot is skipped as well.
      String[] parts = fullName.split("\\.");
      if (parts.length == 2) {
        resultList.addAll(getDependRelationFullNames(session, fullName));
      } else
        log.warn("can't parse viewFullName " + fullName + ": parts=" + Arrays.toString(parts));
    });

    if (!CommonUtils.isEmpty(resultList)) {
      // Recurses on every name gathered so far, not just the newest level, so each round queries
      // earlier names again and the result can hold duplicates. A dependency cycle would not end.
      resultList.addAll(getDependDeepRelationFullNames(session, resultList));
    }
    return resultList;
  }


  /**
   * Getting the list of views definitions
   *
   * @param viewFullNames - list of view full names
   * @return Map<String, String> viewFullName to viewDefinition map
   */
  public static Map<String, String> getViewDefinitions(List<String> viewFullNames) {
    if (CommonUtils.isEmpty(viewFullNames))
      return new HashMap<>();

    Session session = HibernateUtil.getWorkspaceSessionFactory(Constants.SYSTEM_WORKSPACE_ID).getSessionFactory().openSession();
    try {
      return getViewDefinitions(session, viewFullNames);
    } finally {
      HibernateUtil.closeSession(session);
    }
  }

  /**
   * Getting the list of views definitions
   *
   * @param session - database session
   * @param viewFullNames - list of view full names
   * @return Map<String, String> viewFullName to viewDefinition map
   */
  public static Map<String, String> getViewDefinitions(Session session, List<String> viewFullNames) {

    if (CommonUtils.isEmpty(viewFullNames))
      return new HashMap<>();

    // Matching is on lower-cased "schema.view", and the keys returned are lower-cased the same
    // way.
    String simpleViewDefQuery = "select lower(schemaname || '.' || viewname) as fullname, definition from pg_views where lower(schemaname || '.' || viewname) in (:_full_names)";

    NativeQuery query = session.createNativeQuery(simpleViewDefQuery).setParameterList("_full_names", viewFullNames);
    query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
    List<Map<String, Object>> rawResultList = query.list();

    Map<String, String> viewDefMap = new HashMap<>();
    rawResultList.forEach(item -> viewDefMap.put((String) item.get("fullname"), (String) item.get("definition")));
    return viewDefMap;
  }


  /**
   * Getting a list of the materialized view definitions
   *
   * @param session - database session
   * @param viewFullNames - list of view full names
   * @return Map<String, String> viewFullName to viewDefinition map
   */
  public static Map<String, String> getMaterializedViewDefinitions(Session session, List<String> viewFullNames) {
    if (CommonUtils.isEmpty(viewFullNames))
      return new HashMap<>();

    // Same lower-cased full-name matching as getViewDefinitions, but against pg_matviews.
    String matViewDefQuery = "select lower(schemaname || '.' || matviewname) as fullname, definition from pg_matviews where lower(schemaname || '.' || matviewname) in (:_full_names)";

    NativeQuery query = session.createNativeQuery(matViewDefQuery).setParameterList("_full_names", viewFullNames);
    query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
    List<Map<String, Object>> rawResultList = query.list();

    Map<String, String> viewDefMap = new HashMap<>();
    rawResultList.forEach(item -> viewDefMap.put((String) item.get("fullname"), (String) item.get("definition")));
    return viewDefMap;
  }

  /**
   * Return definitions of all workspace materialized views
   */
  public static Map<String, String> getWorkspaceMaterializedViewDefinitions(String schemaName) {
    // Only the parameter is lower-cased; the schemaname column is lower-cased in SQL. Map keys are
    // bare view names, without the schema.
    String matViewDefQuery = "select matviewname, definition from pg_matviews where lower(schemaname)=:_ws_name";
    List<Map<String, Object>> result = QueryUtils.selectSql(matViewDefQuery)
        .bind("_ws_name", CommonUtils.toLowerCase(schemaName))
        .getMapList();
    // generate result
    Map<String, String> defs = new HashMap<>();
    result.forEach(item -> defs.put(CastUtils.getStringValue(item.get("matviewname")), CastUtils.getStringValue(item.get("definition"))));
    return defs;
  }

  /**
   * Return definitions of all workspace simple views
   */
  public static Map<String, String> getWorkspaceViewDefinitions(String schemaName) {
    // Same as the materialized view lookup, but against pg_views. Keys are bare view names.
    String viewDefQuery = "select viewname, definition from pg_views where lower(schemaname) = lower(:_ws_name)";
    List<Map<String, Object>> result = QueryUtils.selectSql(viewDefQuery)
        .bind("_ws_name", CommonUtils.toLowerCase(schemaName))
        .getMapList();
    // generate result
    Map<String, String> defs = new HashMap<>();
    result.forEach(item -> defs.put(CastUtils.getStringValue(item.get("viewname")), CastUtils.getStringValue(item.get("definition"))));
    return defs;
  }

  /**
   * Getting the field data types in data definition language for the database table.
   *
   * @param schemaName - table scheme
   * @param tableName  - table name
   * @return Map<String, String> field name to type map
   * @throws IllegalArgumentException if schemaName or tableName is null
   */
  public static Map<String, String> getFieldsSqlType(String schemaName, String tableName) {
    // Only null is rejected; an empty name runs the query and returns an empty map.
    if (schemaName == null)
      throw new IllegalArgumentException("schemaName can't be null");
    if (tableName == null)
      throw new IllegalArgumentException("tableName can't be null");

    return QueryUtils.selectSql(CHECK_SQL_TYPES_QUERY)
        .bind("_tbl_schema", schemaName)
        .bind("_tbl_name", tableName)
        .getMapStrStr("field_name", "field_type");
  }

  /**
   * Getting the definition (create index) for all table indexes
   *
   * @param schemaName - table scheme
   * @param tableName  - table name
   * @return Map<String, String> index name to definition string map
   * @throws IllegalArgumentException if schemaName or tableName is null
   */
  public static Map<String, String> getIndexDefinitions(String schemaName, String tableName) {
    if (schemaName == null)
      throw new IllegalArgumentException("schemaName can't be null");
    if (tableName == null)
      throw new IllegalArgumentException("tableName can't be null");

    // Both schema and table are compared case-insensitively.
    final String colTypesQuery = "select indexname, indexdef from pg_indexes where lower(schemaname)=lower(:_tbl_schema) and lower(tablename)=lower(:_tbl_name)";

    return QueryUtils.selectSql(colTypesQuery)
        .bind("_tbl_schema", schemaName)
        .bind("_tbl_name", tableName)
        .getMapStrStr("indexname", "indexdef");
  }

  /**
   * the method returns [stringFieldLengthByFieldNameMap] -> for EntityType
   */
  public static Map<String, Integer> getEntityTypeStringFieldsNameToLengthMap(EntityDescription entityDescription) {
    // Exact, case-sensitive comparison against the workspace short name and view name. Only
    // varchar columns are returned; a varchar with no length limit gives a null length.
    String queryTemplate = "select column_name, character_maximum_length from information_schema.columns where table_schema = :workspace and " +
        "table_name = :table_name and data_type = 'character varying'";
    String workspaceName = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId()).getShortName();
    String viewName = entityDescription.getViewName();
    return QueryUtils.selectSql(queryTemplate)
        .bind("workspace", workspaceName)
        .bind("table_name", viewName)
        .getMapStrStr("column_name", "character_maximum_length")
        .entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> CastUtils.getIntegerValue(e.getValue())));
  }

}
