/*
 * Builds PostgreSQL recursive tree queries by filling {name} placeholders in fixed SQL templates
 * with StringSubstitutor. Each template starts from the rows whose parent column is null and walks
 * down through their children, recording a level and an id path for each row. It then keeps the
 * rows matching a caller-supplied condition together with all of their ancestors, ordered by path.
 * resolveAutocompleteTreeQuery fills the display-oriented template from a field format.
 * resolveTreeListIdsQuery fills an ids-only template from entity fields, and switches to a
 * batch-restricted variant when the hierarchy field has a nonzero batch.
 */
package ru.ip.server.database.sql;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logic.fieldformat.FieldFormat;

public class TreeQueryBuilder {

	/**
	 * Only static members are used, so instances are never created.
	 */
	private TreeQueryBuilder(){}

	/**
	 * The result columns are id, parent_id, displayname, level, path_ids and row_number, where
	 * path_ids joins the path array with commas. For roots 1 → 5 → 7 where only 7 matches
	 * whereQueryPart, tblParent climbs back to 5 and then 1, so the rows come out with path_ids 1,
	 * 1,5 and 1,5,7 and row numbers 1 to 3. Paths compare element by element as varchar text,
	 * which fixes sibling order. whereQueryPart filters before ancestors are added, while
	 * overallWhereQuery filters the final set.
	 */
	public static final String TREE_SQL_QUERY_TEMPLATE = "WITH RECURSIVE r AS (\n" +
			"   SELECT _tree_tbl_0.{idFieldName}, _tree_tbl_0.{hFieldName}, _tree_tbl_0.{displayFieldName}, 1 AS level, (ARRAY[_tree_tbl_0.{idFieldName}])\\:\\:varchar(255)[]  as path\n" +
			"   FROM {vTableName} _tree_tbl_0\n" +
			"   WHERE _tree_tbl_0.{hFieldName} is null\n\n" +
			"   UNION ALL\n\n" +
			"   SELECT _tree_tbl_1.{idFieldName}, _tree_tbl_1.{hFieldName}, _tree_tbl_1.{displayFieldName}, r.level + 1 AS level,  (path || cast(_tree_tbl_1.{idFieldName} as varchar))\\:\\:varchar(255)[] \n" +
			"   FROM {vTableName} _tree_tbl_1\n" +
			"      JOIN r ON _tree_tbl_1.{hFieldName} = r.{idFieldName}\n" +
			"), tblParent AS\n" +
			"(\n" +
			"    SELECT {idFieldName}, {hFieldName}, {displayFieldName}, level, path\n" +
			"        FROM r WHERE {whereQueryPart}\n" +
			"    UNION \n" +
			"    SELECT r.{idFieldName}, r.{hFieldName}, r.{displayFieldName}, r.level, r.path\n" +
			"        FROM r JOIN tblParent ON r.{idFieldName} = tblParent.{hFieldName}\n" +
			"  \n" +
			")\n" +
			"SELECT {idFieldName} id, {hFieldName} parent_id, {displayFieldName} displayname, level, array_to_string(path, ',') path_ids, row_number() OVER (ORDER BY path) AS row_number FROM tblParent WHERE {overallWhereQuery} ORDER BY path";

	/**
	 * Same walk without the display column, returning only id and path_ids; here the root id is
	 * cast to varchar before the array cast.
	 */
	static final String TREE_IDS_SQL_QUERY_TEMPLATE = "WITH RECURSIVE r AS (\n" +
			"   SELECT _tree_tbl_0.{idFieldName}, _tree_tbl_0.{hFieldName}, 1 AS level, (ARRAY[cast(_tree_tbl_0.{idFieldName} as varchar)])\\:\\:varchar(255)[] as path\n" +
			"   FROM {vTableName} _tree_tbl_0\n" +
			"   WHERE _tree_tbl_0.{hFieldName} is null\n\n" +
			"   UNION ALL\n\n" +
			"   SELECT _tree_tbl_1.{idFieldName}, _tree_tbl_1.{hFieldName}, r.level + 1 AS level,  (path || cast(_tree_tbl_1.{idFieldName} as varchar))\\:\\:varchar(255)[]\n" +
			"   FROM {vTableName} _tree_tbl_1\n" +
			"      JOIN r ON _tree_tbl_1.{hFieldName} = r.{idFieldName}\n" +
			"), \n" +
			"tblParent AS\n" +
			"(\n" +
			"    SELECT {idFieldName}, {hFieldName}, level, path\n" +
			"        FROM r WHERE {whereQueryPart}\n" +
			"    UNION \n" +
			"    SELECT r.{idFieldName}, r.{hFieldName}, r.level, r.path\n" +
			"        FROM r JOIN tblParent ON r.{idFieldName} = tblParent.{hFieldName}\n" +
			"  \n" +
			")\n" +
			"SELECT {idFieldName} id, array_to_string(path, ',') path_ids FROM tblParent ORDER BY path";

	/**
	 * Variant of the ids template that applies batch = {batch} both to the roots and to every
	 * joined child, so the walk never reaches rows of another batch.
	 */
	static final String TREE_IDS_SQL_QUERY_TEMPLATE_WITH_BATCH = "WITH RECURSIVE r AS (\n" +
			"   SELECT _tree_tbl_0.{idFieldName}, _tree_tbl_0.{hFieldName}, 1 AS level, (ARRAY[_tree_tbl_0.{idFieldName}])\\:\\:varchar(255)[]  as path\n" +
			"   FROM {vTableName} _tree_tbl_0\n" +
			"   WHERE _tree_tbl_0.{hFieldName} is null and _tree_tbl_0.batch={batch}\n\n" +
			"   UNION ALL\n\n" +
			"   SELECT _tree_tbl_1.{idFieldName}, _tree_tbl_1.{hFieldName}, r.level + 1 AS level,  (path || cast(_tree_tbl_1.{idFieldName} as varchar))\\:\\:varchar(255)[] \n" +
			"   FROM {vTableName} _tree_tbl_1\n" +
			"      JOIN r ON _tree_tbl_1.{hFieldName} = r.{idFieldName} and _tree_tbl_1.batch={batch}\n" +
			"), \n" +
			"tblParent AS\n" +
			"(\n" +
			"    SELECT {idFieldName}, {hFieldName}, level, path\n" +
			"        FROM r WHERE {whereQueryPart}\n" +
			"    UNION \n" +
			"    SELECT r.{idFieldName}, r.{hFieldName}, r.level, r.path\n" +
			"        FROM r JOIN tblParent ON r.{idFieldName} = tblParent.{hFieldName}\n" +
			"  \n" +
			")\n" +
			"SELECT {idFieldName} id, array_to_string(path, ',') path_ids FROM tblParent ORDER BY path";


	/**
	 * Both condition arguments are pasted into the SQL verbatim, so each must be a complete
	 * boolean expression. Id and display column names come from the field format, and rows are
	 * read from the entity's view.
	 */
	public static String resolveAutocompleteTreeQuery(EntityDescription entityDescription, FieldFormat fieldFormat, String hierarchyFieldName, String whereQueryPart,
													  String overallWhereQuery) {
		Map<String, String> subsMap = new HashMap<>();
		subsMap.put("vTableName", entityDescription.getViewName());
		subsMap.put("idFieldName", fieldFormat.getLookupField());
		subsMap.put("hFieldName", hierarchyFieldName);
		subsMap.put("displayFieldName", fieldFormat.getLookupFieldDisplay());
		subsMap.put("whereQueryPart", whereQueryPart);
		subsMap.put("overallWhereQuery", overallWhereQuery);
		// With { and } given as variable prefix and suffix, each {name} in the template is
		// replaced by the map value under that key.
		return StringSubstitutor.replace(TREE_SQL_QUERY_TEMPLATE, subsMap, "{", "}");
	}

	/**
	 * Whether the tree is read from the hierarchy field's table or from the entity's own SQL query
	 * depends on the entity's source type.
	 */
	public static String resolveTreeListIdsQuery(EntityDescription entityDescription, EntityField keyField, EntityField hField, String whereQueryPart) {
		Map<String, Object> subsMap = new HashMap<>();
		subsMap.put("idFieldName", keyField.getSqlFieldName());
		subsMap.put("hFieldName", hField.getSqlFieldName());
		subsMap.put("whereQueryPart", whereQueryPart);

		// Defaults to the unbatched template; the batch check below may swap it.
		String queryTemplate = TREE_IDS_SQL_QUERY_TEMPLATE;

		if (entityDescription.isTableSourceType()){
			subsMap.put("vTableName", hField.getSqlTableName());
		} else {
			// A query source is wrapped in parentheses so it can stand in FROM as a derived table
			// under the _tree_tbl aliases.
			subsMap.put("vTableName", "(" + entityDescription.getSqlQuery() + ")");
		}

		// A batch of 0 keeps the plain template and leaves batch out of the map; any other value
		// is substituted as it is into both batch conditions.
		if (hField.getSqlBatch() != 0) {
			subsMap.put("batch", hField.getSqlBatch());
			queryTemplate = TREE_IDS_SQL_QUERY_TEMPLATE_WITH_BATCH;
		}

		return StringSubstitutor.replace(queryTemplate, subsMap, "{", "}");
	}


}
