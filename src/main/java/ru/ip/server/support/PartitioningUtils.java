/*
 * Builds ordered lists of SQL commands that turn an existing entity table into a list- or
 * range-partitioned table in the workspace schema. Each generator checks the entity and field
 * first. It then renames the table and its indexes to backups, creates a parent table shaped like
 * the backup, and adds child partitions and a default partition, granting privileges on each new
 * table. Last come a primary key, the data copy and the indexes of active entity constraints. The
 * overloads that take topNGroups read the most frequent field values from the database and pass
 * them on as list values or one-wide integer ranges. The commands are only returned, and later
 * ones depend on the renames made by earlier ones, so the caller must run them in list order.
 */
package ru.ip.server.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.math.BigDecimal;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class PartitioningUtils {
	
	private PartitioningUtils() {
	}
	
	/**
	 * Makes a table-name suffix by replacing each character outside ASCII letters, digits and
	 * underscore with '_'. So 2.5 gives 2_5, north-east gives north_east, and a null value becomes
	 * the text null through String.valueOf.
	 */
	private static String toIdentifierPart(Object value) {
		return String.valueOf(value).replaceAll("[^A-Za-z0-9_]", "_");
	}
	
	/**
	 * Builds one SQL literal for a partition value. A null string from CastUtils becomes the
	 * keyword null. With an empty separator the trimmed text is returned bare, and otherwise it is
	 * wrapped in the separator.
	 */
	private static String toSqlLiteral(Object value, String sepChar) {
		String str = CastUtils.getStringValue(value);
		if (str == null)
			return "null";
		if (sepChar.isEmpty()) {
			// The BigDecimal is built only as a check and then dropped: text such as 12a throws
			// NumberFormatException here, so nothing non-numeric is ever written unquoted into a
			// command.
			new BigDecimal(str.trim());
			return str.trim();
		}
		// Example: the value it's with a single-quote separator becomes 'it''s'.
		return sepChar + str.replace("'", "''") + sepChar;
	}
	
	/**
	 * Makes one partition for each of up to topNGroups most frequent non-null values; every other
	 * value, null included, goes to the default partition. An IllegalArgumentException is thrown
	 * for a query-sourced entity, for a virtual, calculated or linked field, and for a BOOLEAN or
	 * TEXT field, before the index lookup and the value query run.
	 */
	public static List<String> generatePartitionByListCommands(EntityDescription entityDescription, String partitionByField, Integer topNGroups) {
		if (entityDescription.isQuerySourceType())
			throw new IllegalArgumentException("Партиционирование таблиц типа " + entityDescription.getSourceType() + " не поддерживается");
		
		EntityField partitionField = entityDescription.getEntityFieldOrThrowException(partitionByField);
		if (partitionField.isVirtual() || partitionField.isCalculatedField() || partitionField.isLinkedField())
			throw new IllegalArgumentException("Невозможно выполнить партиционирование по не физическому полю " + partitionByField);
		
		if (Arrays.asList(SystemDataType.BOOLEAN, SystemDataType.TEXT).contains(partitionField.getSystemDataType()))
			throw new IllegalArgumentException("Партиционирование для полей типа " + partitionField.getSystemDataType() + " не поддерживаиется.");
		
		// The workspace short name is used as the schema. The rename target stays unqualified
		// because ALTER TABLE ... RENAME TO keeps the table in its schema, so the data ends up in
		// <schema>.<table>_backup.
		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		String sqlTableFullName = workspace.getShortName() + "." + partitionField.getSqlTableName();
		String sqlTableNameBackup = partitionField.getSqlTableName() + "_backup";
		String sqlTableFullNameBackup = workspace.getShortName() + "." + sqlTableNameBackup;
		
		// Order matters: the rename comes first so the new parent can take the original name, and
		// the parent exists before its partitions. The data copy comes after the partitions so
		// each row is routed into one as it is inserted.
		List<String> createPartitionedTableCommands = new ArrayList<String>();
		// Сохраняем данные исходной таблицы
		createPartitionedTableCommands.add("ALTER TABLE " + sqlTableFullName + " RENAME TO " + sqlTableNameBackup);

		// Изменяем имена всех индексов
		Map<String, String> indexDefinitions = DatabaseInfo.getIndexDefinitions(workspace.getShortName(), partitionField.getSqlTableName());
		// PostgreSQL index names are unique within a schema, so each index of the renamed table
		// gets a _backup suffix and frees its old name. Only the keys of the definitions map are
		// used.
		indexDefinitions.keySet().forEach(idxName -> {
			createPartitionedTableCommands.add("ALTER INDEX " + workspace.getShortName() + "." + idxName + " RENAME TO " + idxName + "_backup");
		});

		//Создаем родительскую таблицу
		createPartitionedTableCommands.add("create table " + sqlTableFullName + " (like " + sqlTableFullNameBackup +") PARTITION BY LIST ("+partitionField.getSqlFieldName()+")");
		
		//Раздаем привилении
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(sqlTableFullName, workspace.getDBUserName()));
		// A table made with CREATE TABLE ... LIKE does not take over the backup table's grants. So
		// the parent, each partition and the default partition all get full rights for the
		// workspace database user and for SYSTEM_USER.
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(sqlTableFullName, "SYSTEM_USER"));

		//Узнаем уникальные значение по полю
		Map<Object, Object> valuesByCount = getTopNGroups(workspace, partitionField, topNGroups);
		
		// INTEGER and DOUBLE literals are written bare, and every other type is wrapped in single
		// quotes. A quote inside a value is doubled, and a bare value must parse as a number.
		String sepChar = Arrays.asList(SystemDataType.INTEGER, SystemDataType.DOUBLE).contains(partitionField.getSystemDataType()) ? "" : "'";
		
		//создаем дочерние таблицы
		valuesByCount.keySet().forEach(value -> {
			// The partition name has the value appended, so a value of 5 gives
			// <schema>.<table>_part_5. Characters that are not valid in an identifier are
			// replaced with '_'.
			String partSqlTableName = sqlTableFullName + "_part_" + toIdentifierPart(value);
			// For an INTEGER or DOUBLE field, a value that fails the numeric check throws out of
			// this loop, so no command list is returned at all.
			String strValue = toSqlLiteral(value, sepChar);
			
			createPartitionedTableCommands.add("create table " + partSqlTableName + " partition of " + sqlTableFullName + " for values in (" + strValue + ")");
			
			//Раздаем привилении
			createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(partSqlTableName, workspace.getDBUserName()));
			createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(partSqlTableName, "SYSTEM_USER"));
		});
		
		//создаем DEFAULT
		String defaultSqlTableName = sqlTableFullName + "_part_default";
		// The default partition takes every row whose value matches no listed partition, including
		// the nulls that getTopNGroups leaves out, so the INSERT does not fail on unlisted values.
		createPartitionedTableCommands.add("create table " + defaultSqlTableName + " partition of " + sqlTableFullName + " DEFAULT");
		//Раздаем привилении
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(defaultSqlTableName, workspace.getDBUserName()));
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(defaultSqlTableName, "SYSTEM_USER"));
		
		//создаем primary key
		createPartitionedTableCommands.add("ALTER TABLE " + sqlTableFullName + " ADD PRIMARY KEY (" + entityDescription.getKeySqlFieldName() + "," + partitionField.getSqlFieldName() + ")");
		
		//Переносим данные
		createPartitionedTableCommands.add("INSERT INTO " + sqlTableFullName + " SELECT * FROM " + sqlTableFullNameBackup);
				
		// The primary key added above pairs the key column with the partition column, because
		// PostgreSQL requires a partitioned table's unique constraints to include the partition
		// key. Constraint indexes are appended last, after the data copy.
		appendCreateEntityConstraintIndexCommands(createPartitionedTableCommands, entityDescription.getEntityTypeId());
		
		// No command drops the backup table or its renamed indexes, so the old data stays beside
		// the new partitioned table.
		return createPartitionedTableCommands;
	}
	
	/**
	 * Makes one partition for each inner list, holding all of its values, and names it after its
	 * first value. For example, [[1, 2], [3]] on an INTEGER field gives _part_1 for values in (1,
	 * 2) and _part_3 for (3). The checks and the surrounding commands match the topNGroups
	 * overload, but no query of the field's values is made.
	 */
	public static List<String> generatePartitionByListCommands(EntityDescription entityDescription, String partitionByField, List<List<?>> listValues) {
		if (entityDescription.isQuerySourceType())
			throw new IllegalArgumentException("Партиционирование таблиц типа " + entityDescription.getSourceType() + " не поддерживается");
		
		EntityField partitionField = entityDescription.getEntityFieldOrThrowException(partitionByField);
		if (partitionField.isVirtual() || partitionField.isCalculatedField() || partitionField.isLinkedField())
			throw new IllegalArgumentException("Невозможно выполнить партиционирование по не физическому полю " + partitionByField);
		
		if (Arrays.asList(SystemDataType.BOOLEAN, SystemDataType.TEXT).contains(partitionField.getSystemDataType()))
			throw new IllegalArgumentException("Партиционирование для полей типа " + partitionField.getSystemDataType() + " не поддерживаиется.");
		
		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		String sqlTableFullName = workspace.getShortName() + "." + partitionField.getSqlTableName();
		String sqlTableNameBackup = partitionField.getSqlTableName() + "_backup";
		String sqlTableFullNameBackup = workspace.getShortName() + "." + sqlTableNameBackup;
		
		List<String> createPartitionedTableCommands = new ArrayList<String>();
		// Сохраняем данные исходной таблицы
		createPartitionedTableCommands.add("ALTER TABLE " + sqlTableFullName + " RENAME TO " + sqlTableNameBackup);

		// Изменяем имена всех индексов
		Map<String, String> indexDefinitions = DatabaseInfo.getIndexDefinitions(workspace.getShortName(), partitionField.getSqlTableName());
		indexDefinitions.keySet().forEach(idxName -> {
			createPartitionedTableCommands.add("ALTER INDEX " + workspace.getShortName() + "." + idxName + " RENAME TO " + idxName + "_backup");
		});

		//Создаем родительскую таблицу
		createPartitionedTableCommands.add("create table " + sqlTableFullName + " (like " + sqlTableFullNameBackup +") PARTITION BY LIST ("+partitionField.getSqlFieldName()+")");
		
		//Раздаем привилении
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(sqlTableFullName, workspace.getDBUserName()));
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(sqlTableFullName, "SYSTEM_USER"));

		String sepChar = Arrays.asList(SystemDataType.INTEGER, SystemDataType.DOUBLE).contains(partitionField.getSystemDataType()) ? "" : "'";
		
		//создаем дочерние таблицы
		listValues.forEach(values -> {
			// An empty inner list throws IndexOutOfBoundsException here. Two groups whose first
			// values give the same identifier part produce the same partition name.
			String partSqlTableName = sqlTableFullName + "_part_" + toIdentifierPart(values.get(0));
			// This joins a group such as [a, b] into 'a', 'b', quoting and escaping each value
			// in turn.
			String strValue = values.stream().map(v -> toSqlLiteral(v, sepChar)).collect(Collectors.joining(", "));
			
			createPartitionedTableCommands.add("create table " + partSqlTableName + " partition of " + sqlTableFullName + " for values in (" + strValue + ")");
			
			//Раздаем привилении
			createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(partSqlTableName, workspace.getDBUserName()));
			createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(partSqlTableName, "SYSTEM_USER"));
		});
		
		//создаем DEFAULT
		String defaultSqlTableName = sqlTableFullName + "_part_default";
		// This default partition holds every value not listed in any group, null included.
		createPartitionedTableCommands.add("create table " + defaultSqlTableName + " partition of " + sqlTableFullName + " DEFAULT");
		//Раздаем привилении
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(defaultSqlTableName, workspace.getDBUserName()));
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(defaultSqlTableName, "SYSTEM_USER"));
		
		//создаем primary key
		createPartitionedTableCommands.add("ALTER TABLE " + sqlTableFullName + " ADD PRIMARY KEY (" + entityDescription.getKeySqlFieldName() + "," + partitionField.getSqlFieldName() + ")");
		
		//Переносим данные
		createPartitionedTableCommands.add("INSERT INTO " + sqlTableFullName + " SELECT * FROM " + sqlTableFullNameBackup);
				
		appendCreateEntityConstraintIndexCommands(createPartitionedTableCommands, entityDescription.getEntityTypeId());
		
		return createPartitionedTableCommands;
	}
	
	/**
	 * Each frequent value v becomes the range (v, v+1), which PostgreSQL reads as the half-open
	 * interval [v, v+1). So values 7 and 12 give the pairs (7, 8) and (12, 13), and the work is
	 * then passed to the explicit-range overload. The value query runs before the field checks,
	 * which happen only in that overload.
	 */
	public static List<String> generatePartitionByRangeCommands(EntityDescription entityDescription, String partitionByField, Integer topNGroups) {
		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		EntityField partitionField = entityDescription.getEntityFieldOrThrowException(partitionByField);
		
		//Узнаем уникальные значение по полю
		Map<Object, Object> valuesByCount = getTopNGroups(workspace, partitionField, topNGroups);
		
		
		List<Pair<Integer, Integer>> ranges = new ArrayList<Pair<Integer,Integer>>();
		valuesByCount.keySet().forEach(value -> {
			// Values pass through CastUtils.getIntegerValue, so distinct values that convert to
			// the same integer give equal pairs. The contains check then keeps only the first of
			// them.
			Integer fromValue = CastUtils.getIntegerValue(value);
			Integer toValue = CastUtils.getIntegerValue(value) + 1;
			if (!ranges.contains(Pair.of(fromValue, toValue)))
				ranges.add(Pair.of(fromValue, toValue));
		});
		
		return generatePartitionByRangeCommands(entityDescription, partitionByField, ranges);
	}
	
	/**
	 * Takes explicit (from, to) pairs. In PostgreSQL FROM is inclusive and TO is exclusive, so
	 * (10, 20) accepts 10 through 19. Overlapping pairs make the later partition command fail when
	 * it is run.
	 */
	public static List<String> generatePartitionByRangeCommands(EntityDescription entityDescription, String partitionByField, List<Pair<Integer, Integer>> ranges) {
		if (entityDescription.isQuerySourceType())
			throw new IllegalArgumentException("Партиционирование таблиц типа " + entityDescription.getSourceType() + " не поддерживается");
		
		EntityField partitionField = entityDescription.getEntityFieldOrThrowException(partitionByField);
		if (partitionField.isVirtual() || partitionField.isCalculatedField() || partitionField.isLinkedField())
			throw new IllegalArgumentException("Невозможно выполнить партиционирование по не физическому полю " + partitionByField);
		
		if (Arrays.asList(SystemDataType.BOOLEAN, SystemDataType.TEXT).contains(partitionField.getSystemDataType()))
			throw new IllegalArgumentException("Партиционирование для полей типа " + partitionField.getSystemDataType() + " не поддерживаиется.");
		
		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		String sqlTableFullName = workspace.getShortName() + "." + partitionField.getSqlTableName();
		String sqlTableNameBackup = partitionField.getSqlTableName() + "_backup";
		String sqlTableFullNameBackup = workspace.getShortName() + "." + sqlTableNameBackup;
		
		List<String> createPartitionedTableCommands = new ArrayList<String>();
		// Сохраняем данные исходной таблицы
		createPartitionedTableCommands.add("ALTER TABLE " + sqlTableFullName + " RENAME TO " + sqlTableNameBackup);

		// Изменяем имена всех индексов
		Map<String, String> indexDefinitions = DatabaseInfo.getIndexDefinitions(workspace.getShortName(), partitionField.getSqlTableName());
		indexDefinitions.keySet().forEach(idxName -> {
			createPartitionedTableCommands.add("ALTER INDEX " + workspace.getShortName() + "." + idxName + " RENAME TO " + idxName + "_backup");
		});

		//Создаем родительскую таблицу
		createPartitionedTableCommands.add("create table " + sqlTableFullName + " (like " + sqlTableFullNameBackup +") PARTITION BY RANGE ("+partitionField.getSqlFieldName()+")");
		
		//Раздаем привилении
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(sqlTableFullName, workspace.getDBUserName()));
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(sqlTableFullName, "SYSTEM_USER"));

		String sepChar = Arrays.asList(SystemDataType.INTEGER, SystemDataType.DOUBLE).contains(partitionField.getSystemDataType()) ? "" : "'";
		
		//создаем дочерние таблицы
		ranges.forEach(range -> {
			// The name encodes both bounds, for example _p_10_to_20. A negative bound's '-' is
			// replaced with '_'.
			String partSqlTableName = sqlTableFullName + "_p_" + toIdentifierPart(range.getLeft()) + "_to_" + toIdentifierPart(range.getRight());
			// The bounds are Integers, so they are joined in directly rather than through
			// toSqlLiteral. For a field type other than INTEGER or DOUBLE they are still wrapped
			// in quotes, for example '10'.
			String fromValue = sepChar + range.getLeft() + sepChar;
			String toValue = sepChar + range.getRight() + sepChar;
			
			createPartitionedTableCommands.add("create table " + partSqlTableName + " partition of " + sqlTableFullName + " for values FROM (" + fromValue + ") TO (" + toValue + ")");
			
			//Раздаем привилении
			createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(partSqlTableName, workspace.getDBUserName()));
			createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(partSqlTableName, "SYSTEM_USER"));
		});
		
		//создаем DEFAULT
		String defaultSqlTableName = sqlTableFullName + "_range_default";
		// This default is named _range_default rather than _part_default. It receives rows that
		// fall outside every range and rows whose partition value is null.
		createPartitionedTableCommands.add("create table " + defaultSqlTableName + " partition of " + sqlTableFullName + " DEFAULT");
		//Раздаем привилении
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(defaultSqlTableName, workspace.getDBUserName()));
		createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(defaultSqlTableName, "SYSTEM_USER"));
		
		//создаем primary key
		createPartitionedTableCommands.add("ALTER TABLE " + sqlTableFullName + " ADD PRIMARY KEY (" + entityDescription.getKeySqlFieldName() + "," + partitionField.getSqlFieldName() + ")");
		
		//Переносим данные
		createPartitionedTableCommands.add("INSERT INTO " + sqlTableFullName + " SELECT * FROM " + sqlTableFullNameBackup);
				
		appendCreateEntityConstraintIndexCommands(createPartitionedTableCommands, entityDescription.getEntityTypeId());
		
		return createPartitionedTableCommands;
	}
	
	/**
	 * Runs one grouping query against the table under its current name, counting rows per non-null
	 * value with the most frequent first, then applies limit(0, topNGroups). It returns a map from
	 * each value to its count, and callers use only the keys. It runs at once while the other
	 * commands are only built, so it reads the table as it is before partitioning.
	 */
	private static Map<Object, Object> getTopNGroups(Workspace workspace, EntityField partitionField, Integer topNGroups) {
			String getTopGroups = "select " + partitionField.getSqlFieldName() + " val, count(1) cnt from " +
								 workspace.getShortName() + "." + partitionField.getSqlTableName() +
								 " where " + partitionField.getSqlFieldName() + " is not null group by " + partitionField.getSqlFieldName() + " order by count(1) desc";
			
			System.out.println("getTopGroupsSql:\n" + getTopGroups);
			return QueryUtils.selectSql(getTopGroups)
					.limit(0, topNGroups)
					.getMap("val", "cnt");
	}
	
	/**
	 * Appends index commands for each active constraint of the entity type. Each constraint is
	 * built and converted on its own, so one that throws is reported on standard output with its
	 * id and skipped, while the rest are still appended.
	 */
	private static void appendCreateEntityConstraintIndexCommands(List<String> commands, Integer entityTypeId) {
		List<EntityDTO> eConstraints = QueryUtils.select()
			.from(EntityNameConstants.ENTITYCONSTRAINT)
			.where("entityTypeId=:_etype_id and isActive=1")
			.bind("_etype_id", entityTypeId)
			.getRecordList();
		
		for (EntityDTO eConstraintDTO : eConstraints) {
			try {
				EntityConstraint entityConstraint = new EntityConstraint(eConstraintDTO);
				commands.addAll(DDLEngine.generateCreateIndexCommands(entityConstraint));					
			} catch (Exception e) {
				System.out.println("Failed generate created index command for entityConstraintId=" + eConstraintDTO.getId() + ": " + ExceptionUtils.getCauseMessage(e));
			}
		}
	}
}
