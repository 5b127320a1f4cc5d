/*
 * Builds diagnostic reports on a workspace's database schema and metadata, both as raw data and as
 * HTML tables. The summary entry point joins three separate reports. The first checks each entity
 * type's schema objects, meaning its main table, attribute table, view and sequence. The second
 * lists field format ids that point to no existing field format. The third lists active unique
 * constraints whose columns already hold duplicate values. Errors hit while loading an entity
 * description or checking a constraint are caught per row and shown as a message, so one bad
 * entity type does not stop the whole report.
 */
package ru.ip.server.support.diagnostics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.meta.RelationType;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.entitytype.EntityTypeValidator;
import ru.ip.server.logic.system.entitytype.EntityTypeValidatorFactory;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.HtmlUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Holds only static report builders and is never instantiated.
 */
public class DiagnosticsUtils {
    /**
     * Takes three format arguments: object kind, object name and schema short name, e.g. "Main
     * Table 'orders' not found in schema ws1".
     */
    private static final String OBJECT_NOT_FOUND_IN_SCHEMA = "%s '%s' not found in schema %s";
    // Fields whose field format id points to a field format that does not exist
    private static final String BROKEN_FF_ID_QUERY = "select 'entityfield_ff' as objecttype, ef.entityfield_id as objecttype_id, ef.field_name, ef.field_format_id\n" +
            "from system.ipentityfield ef \n" +
            "left join system.ipfieldformat ff on ef.field_format_id = ff.field_format_id\n" +
            "where ff.field_format_id is null\n\n" +

            "union all\n\n" +

            "select 'entityfield_search_ff' as objecttype, ef.entityfield_id as objecttype_id, ef.field_name, ef.search_field_format_id\n" +
            "from system.ipentityfield ef \n" +
            "left join system.ipfieldformat ff on ef.search_field_format_id = ff.field_format_id\n" +
            "where ef.search_field_format_id is not null and ff.field_format_id is null\n\n" +

            "union all\n\n" +

            "select 'dashboardfield' as objecttype, df.dashboardfield_id as objecttype_id, df.field_name, df.fieldformat_id \n" +
            "from system.dashboardfield_b0 df \n" +
            "left join system.ipfieldformat ff on df.fieldformat_id=ff.field_format_id\n" +
            "where ff.field_format_id is null\n\n" +

            "union all\n\n" +

            "select 'displaysearchfield' as objecttype, df.displaysearchfield_id as objecttype_id, df.field_name, df.field_format_id \n" +
            "from system.displaysearchfield_b0 df \n" +
            "left join system.ipfieldformat ff on df.field_format_id=ff.field_format_id\n" +
            "where ff.field_format_id is null";

    /**
     * Private so that callers can only use the static methods.
     */
    private DiagnosticsUtils() {
    }

    /**
     * Joins the three HTML reports in a fixed order, separated by line breaks. Only the schema
     * table and unique constraint reports are scoped to the workspace; the field format report
     * queries the whole system schema and takes no workspace.
     */
    public static String getWorkspaceSummaryReportHtml(final Integer workspaceId) {
        // The heading carries the current time in Joda DateTime's default string form, so repeated
        // runs can be told apart.
        String html = "<h1>Workspace " + workspaceId + " database schema report (Time: " + DateTime.now() + ") </h1><br/br/>";
        html += getSchemaTablesReportHtml(workspaceId);
        html += "<br/><br/>";
        html += getMetadataConsistencyReportHtml();
        html += "<br/><br/>";
        html += getMissedUniqueIndexesReport(workspaceId);
        return html;
    }

    /**
     * Maps each active, non-abstract entity type of the workspace to its list of health messages,
     * keyed by the entity description's signature. The workspace is looked up once and shared by
     * every check. A HashMap is used, so the order of entries is not stable between runs.
     */
    public static Map<String, List<String>> getSchemaTablesReport(final Integer workspaceId) {
        final Map<String, List<String>> report = new HashMap<>();
        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
        final List<Integer> entityTypeIds = QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYTYPE)
                .where("isActive=1 and isAbstract=0 and workspaceId=:wsid")
                .bind("wsid", workspaceId)
                .getIntegerList();

        entityTypeIds.forEach(entityTypeId -> {
            // Catching here keeps a single entity type whose description cannot be built from
            // failing the whole report.
            try {
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
                report.put(entityDescription.getSignature(), getEntityTypeHealth(workspace, entityDescription));
            } catch (Exception e) {
                // With no description there is no signature, so the numeric type id in string form
                // becomes the key and the cause message is the only entry.
                report.put("" + entityTypeId, Collections.singletonList("Не удалось инициализировать описание сущности: " + ExceptionUtils.getCauseMessage(e)));
            }
        });
        return report;
    }

    /**
     * Renders the schema tables report as one table row per entity type, in the map's iteration
     * order.
     */
    public static String getSchemaTablesReportHtml(final Integer workspaceId) {
        final Map<String, List<String>> report = getSchemaTablesReport(workspaceId);
        final StringBuilder sb = new StringBuilder();
        sb.append("<style>")
                .append("table, th, td {\n" +
                        "  border: 1px solid black;\n" +
                        "  border-collapse: collapse;\n" +
                        "}\n" +
                        "th, td {\n" +
                        "  padding: 5px;\n" +
                        "  text-align: left;\n" +
                        "}\n" +
                        "caption { \n" +
                        "  display: table-caption;\n" +
                        "  text-align: left;\n" +
                        "  font-weight: bold;\n" +
                        "}")
                .append(".green {\n" +
                        "  color: green;\n" +
                        "}\n" +
                        ".red{\n" +
                        "  color: red;\n" +
                        "}")
                .append("</style>");
        sb.append("<table>");
        sb.append("<caption>Schema Tables Report</caption>");
        sb.append("<th>TableName (id)</th><th>Messages</th>");
        report.forEach((k, v) -> {
            // Several messages for one type end up in a single cell, one per line.
            final String msgString = CommonUtils.join(v, "<br/>");
            // Green only when the joined text is exactly "OK", ignoring case, which happens only
            // for the single marker from getEntityTypeHealth. For example, ["OK"] gives a green
            // cell, while ["Key field name is NULL", "View 'v' not found in schema ws1"] gives a
            // red cell with two lines.
            final String style = "OK".equalsIgnoreCase(msgString) ? "green" : "red";
            sb.append("<tr><td>")
                    .append(k).append("</td><td class=\"").append(style).append("\">").append(msgString)
                    .append("</td></tr>");
        });
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Returns every failed check as a readable message, or the single entry "OK". Only entity
     * types with SourceType.TABLE are checked; any other source type always reports "OK". The
     * checks are independent, so one type can collect several messages.
     */
    public static List<String> getEntityTypeHealth(final Workspace workspace, final EntityDescription entityDescription) {
        final List<String> report = new ArrayList<>();
        if (entityDescription.getSourceType() == SourceType.TABLE) {
            if (entityDescription.getSqlTableMain() == null) {
                report.add("Main Sql Table is NULL");
            }

            if (entityDescription.getKeyFieldName() == null) {
                report.add("Key field name is NULL");
            }

            // Each existence check looks inside the schema named by the workspace's short name,
            // and each check asks for a specific relation type.
            if (!DatabaseInfo.checkRelationExists(workspace.getShortName(), entityDescription.getSqlTableMain(), RelationType.TABLE)) {
                report.add(String.format(OBJECT_NOT_FOUND_IN_SCHEMA, "Main Table", entityDescription.getSqlTableMain(), workspace.getShortName()));
            }

            // The attribute table is optional, so its absence is only reported when a name is
            // configured.
            if ((entityDescription.getSqlTableAttr() != null) && !DatabaseInfo.checkRelationExists(workspace.getShortName(), entityDescription.getSqlTableAttr(), RelationType.TABLE)) {
                report.add(String.format(OBJECT_NOT_FOUND_IN_SCHEMA, "Attr Table", entityDescription.getSqlTableAttr(), workspace.getShortName()));
            }

            if (!DatabaseInfo.checkRelationExists(workspace.getShortName(), entityDescription.getViewName(), RelationType.VIEW)) {
                report.add(String.format(OBJECT_NOT_FOUND_IN_SCHEMA, "View ", entityDescription.getViewName(), workspace.getShortName()));
            }

            // The sequence name is not stored on its own; it is derived from the main table name,
            // and the same derived name is used in the message.
            if (!DatabaseInfo.checkRelationExists(workspace.getShortName(), EntityDescription.getSequenceName(entityDescription.getSqlTableMain()), RelationType.SEQUENCE)) {
                report.add(String.format(OBJECT_NOT_FOUND_IN_SCHEMA, "Sequence ", EntityDescription.getSequenceName(entityDescription.getSqlTableMain()), workspace.getShortName()));
            }
        }
        // The "OK" marker is what the HTML renderer tests to choose the green style.
        if (report.isEmpty()) {
            report.add("OK");
        }
        return report;
    }

    /**
     * Runs the broken field format query and renders one row per broken reference; the field
     * format id cell is always red. An empty result gives a table with only the header.
     */
    public static String getMetadataConsistencyReportHtml() {
        final List<EntityDTO> entityList = QueryUtils.selectSql(BROKEN_FF_ID_QUERY).getRecordList();
        final StringBuilder sb = new StringBuilder();
        sb.append("<style>")
                .append("table, th, td {\n" +
                        "  border: 1px solid black;\n" +
                        "  border-collapse: collapse;\n" +
                        "}\n" +
                        "th, td {\n" +
                        "  padding: 5px;\n" +
                        "  text-align: left;\n" +
                        "}\n" +
                        "caption { \n" +
                        "  display: table-caption;\n" +
                        "  text-align: left;\n" +
                        "  font-weight: bold;\n" +
                        "}")
                .append(".green {\n" +
                        "  color: green;\n" +
                        "}\n" +
                        ".red{\n" +
                        "  color: red;\n" +
                        "}")
                .append("</style>");
        sb.append("<table>");
        sb.append("<caption>Broken FieldFormat Report</caption>");
        sb.append("<th>ObjectType</th><th>ObjectId</th><th>FieldName</th><th>FieldFormatId</th>");
        // Column names read here match the aliases and columns selected in each branch of the
        // union query.
        entityList.forEach(entity ->
                sb.append("<tr><td>")
                        .append(entity.getAsString("objecttype")).append("</td><td>")
                        .append(entity.getAsString("objecttype_id")).append("</td><td>")
                        .append(entity.getAsString("field_name")).append("</td><td class=\"red\">")
                        .append(entity.getAsString("field_format_id"))
                        .append("</td></tr>")
        );
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Checks every active unique constraint of the workspace against the data it covers, one row
     * per constraint. An empty constraint list gives a header-only table.
     */
    public static String getMissedUniqueIndexesReport(Integer workspaceId) {
        final List<EntityDTO> uniqueConstraints = QueryUtils.select()
                .from("ENTITYCONSTRAINT")
                .where("workspaceId=:_ws_id and constraintType=:_type and isActive=1")
                .bind("_ws_id", workspaceId)
                .bind("_type", ConstraintType.UNIQUE.getName())
                .getRecordList();
        final StringBuilder sb = new StringBuilder();
        sb.append("<style>")
                .append("table, th, td {\n" +
                        "  border: 1px solid black;\n" +
                        "  border-collapse: collapse;\n" +
                        "}\n" +
                        "th, td {\n" +
                        "  padding: 5px;\n" +
                        "  text-align: left;\n" +
                        "}\n" +
                        "caption { \n" +
                        "  display: table-caption;\n" +
                        "  text-align: left;\n" +
                        "  font-weight: bold;\n" +
                        "}")
                .append(".green {\n" +
                        "  color: green;\n" +
                        "}\n" +
                        ".red{\n" +
                        "  color: red;\n" +
                        "}")
                .append("</style>");
        sb.append("<table>");
        sb.append("<caption>Unique EntityConstraint Report</caption>");
        sb.append("<th>EntityConstraintId</th><th>TableName</th><th>FieldNames</th><th>Status</th>");
        // Each row is built from (value, css class) pairs, and HtmlUtils turns them into table
        // cells.
        uniqueConstraints.forEach(uniqueConstraint -> sb.append(HtmlUtils.getTableRow(getConstraintReportRow(uniqueConstraint))));
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Returns four (value, css class) pairs for one constraint: id, table name, field names and
     * status. The status starts as OK/green and is replaced only on a failed check.
     */
    private static List<Pair<Object, String>> getConstraintReportRow(EntityDTO uniqueConstraint) {
        final EntityConstraint entityConstraint = new EntityConstraint(uniqueConstraint);
        Pair<Object, String> resultPair = Pair.of("OK", "green");
        try {
            final EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityConstraint.getEntityTypeId());
            // A true result means duplicate values were found for the constraint's field names; 10
            // is passed through to EntityConstraintUtils unchanged.
            final boolean result = EntityConstraintUtils.checkNonUniqueValues(entityDescription, entityConstraint.getFieldNames(), 10);
            if (result) {
                resultPair = Pair.of("NON_UNIQUE", "red");
            }
        } catch (Exception e) {
            // Any failure, such as an entity description that cannot be loaded or a failing query,
            // replaces the status with the cause message in red instead of stopping the report.
            resultPair = Pair.of(ExceptionUtils.getCauseMessage(e), "red");
        }

        // The pair order must match the header columns written in getMissedUniqueIndexesReport;
        // reordering one without the other misaligns the table.
        return Arrays.asList(
                Pair.of(entityConstraint.getEntityConstraintId(), ""),
                Pair.of(entityConstraint.getTableName(), ""),
                Pair.of(entityConstraint.getFieldNames(), ""),
                resultPair
        );
    }

    /**
     * Picks a validator from the factory by the description's source type and hands it the whole
     * description. Any outcome, whether a thrown error or otherwise, comes from that validator.
     */
    public static void validateEntityTypeFieldTypes(EntityDescription entityDescription) {
        final EntityTypeValidator validator = EntityTypeValidatorFactory.getValidator(entityDescription.getSourceType());
        validator.validateFieldSystemAndSqlTypes(entityDescription);
    }
}
