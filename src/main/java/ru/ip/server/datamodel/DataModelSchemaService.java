/*
 * Builds Link lists that describe lookup references from one entity table's fields to another
 * table's field. Links come either from cached field metadata or from a SQL query over the system
 * metadata tables. The service also checks whether a workspace table holds any rows. It adds a
 * unique constraint on a new field only when the table is empty.
 */
package ru.ip.server.datamodel;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datamodel.datamodelschema.Link;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.QueryUtils;

public class DataModelSchemaService {
	/**
	 * The entity description is resolved once and reused for every field. Input order is kept, and
	 * fields that yield no link are dropped.
	 */
	public List<Link> getFieldLinks(String tableName, List<String> fieldNames) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
		return fieldNames.stream().map(fieldName -> getFieldLink(entityDescription, fieldName)).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Returns null when the table has no such field or when its format is not a lookup. The link's
	 * first argument is left null.
	 */
	public Link getFieldLink(EntityDescription entityDescription, String fieldName) {
		EntityField entityField = entityDescription.getEntityField(fieldName);
		if (entityField == null) {
			return null;
		}
		FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getFieldFormatId());
		if (!fieldFormat.isLookupEntity()) {
			return null;
		}
		return new Link(null, entityDescription.getTableName(), fieldName, fieldFormat.getLookupEntity(),
				fieldFormat.getLookupField());
	}

	public List<Link> getTableLinks(List<String> tableNames) {

		// Links may come only from the system workspace, the template workspace or the workspace
		// of the current context.
		List<Integer> allowedWsIds = Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, Constants.TEMPLATE_WORKSPACE_ID,
				ContextUtils.getWorkspaceId());
		// Names are lowercased because the query compares them against lower(table_name).
		tableNames = tableNames.stream().map(CommonUtils::toLowerCase).collect(Collectors.toList());

		// The query joins entity types to their fields and the fields' formats. It keeps only
		// non-virtual fields that have a lookup target, and it requires both the type and the
		// format to belong to an allowed workspace.
		String linksQuery = "select src_table.table_name from_table, src_field.field_name from_field, ff.lookup_entity to_table, ff.lookup_field to_field "
				+ "\nfrom system.ipentitytype src_table "
				+ "\nleft join system.ipentityfield src_field on src_field.entitytype_id = src_table.entitytype_id "
				+ "\nleft join system.ipfieldformat ff on src_field.field_format_id = ff.field_format_id "
				+ "\nwhere src_field.is_virtual=0 and lower(src_table.table_name) in (:_t_names) and ff.lookup_entity is not null and src_table.workspace_id in (:_ws_ids) and ff.workspace_id in (:_ws_ids)";

		List<EntityDTO> relations = QueryUtils.selectSql(linksQuery).bind("_t_names", tableNames)
				.bind("_ws_ids", allowedWsIds).getRecordList();
		return relations.stream()
				.map(r -> new Link(null, r.getAsString("from_table"), r.getAsString("from_field"),
						r.getAsString("to_table"), r.getAsString("to_field")))
				.collect(Collectors.toList());
	}

	public boolean checkDataExists(Integer workspaceId, String sqlTableName) {
		Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
		// The table is looked up in the schema named by the workspace short name first, so the
		// exists query is never run against a missing table.
		if (!DatabaseInfo.checkTableExists(workspace.getShortName(), sqlTableName)) {
			return false;
		}
		// With short name "crm" and table "orders", this becomes: select exists (select * from
		// crm.orders).
		String checkQuery = "select exists (select * from " + workspace.getShortName() + "." + sqlTableName + ")";
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(workspaceId, checkQuery);
		queryDefinition.setQueryTimeout(10);

		return CastUtils.getBooleanValue(DBFactory.getInstance().getCompositeTableDAO()
				.getSingleObjectBySqlQuery(queryDefinition));
	}

	/**
	 * The field's sqlBatch value selects which physical table is checked. If that table has rows,
	 * no constraint is created and a message is shown to the user instead.
	 */
	public void createUniqueConstraint(EntityDescription entityDescription, EntityDTO createdField) {
		String fieldName = createdField.getAsString("fieldName");

		if (checkDataExists(entityDescription.getWorkspaceId(),
				entityDescription.getSqlTableName(createdField.getAsInteger("sqlBatch")))) {
			ContextUtils.addMessage("Уникальный ключе для поля " + fieldName
					+ " не может быть создан, т.к. в таблице " + entityDescription.getTableName() + " уже есть данные.");
		} else {
			EntityConstraintUtils.createEntityConstraint(entityDescription.getEntityTypeId(), ConstraintType.UNIQUE,
					fieldName, false);
		}
	}

}
