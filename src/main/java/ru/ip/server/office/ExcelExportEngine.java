/*
 * Exports entity tables into sheets of the workbook held by ExcelEngine, with one sheet per entity
 * type. The bulk methods all end in exportTableData(id, query, fields), which looks up the entity
 * description, builds the captions, adds a sheet, selects the matching records, writes them as
 * rows and then adds an export log record. The two flags are read during each export, so set them
 * before calling it.
 */
package ru.ip.server.office;

import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.export.DataExportEngineInterface;
import ru.ip.server.export.ExportType;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExportDataLogUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Engine for working with Microsoft Excel files.
 */
@Deprecated
public class ExcelExportEngine extends ExcelEngine implements DataExportEngineInterface {

	/**
	 * Unboxed in the if inside exportTableData, so it must not be set to null; true selects
	 * records with QueryType.DISPLAY instead of the plain record list.
	 */
	private Boolean useDisplayMode = false;
	/**
	 * Passed to the caption builder when the header row is made.
	 */
	private Boolean addFieldNameToCaption = false;

	static Log log = Log.getLogger(ExcelExportEngine.class.getName());

	/**
	 * Constructor.
	 */
	public ExcelExportEngine() {
		super();
	}

	public ExcelExportEngine(XSSFWorkbook wb) {
		super(wb);
	}

	/**
	 * Getter for useDisplayMode flag.
	 *
	 * @return the useDisplayMode
	 */
	public Boolean getUseDisplayMode() {
		return this.useDisplayMode;
	}

	/**
	 *
	 * @param aUseDisplayMode the useDisplayMode to set
	 */
	public void setUseDisplayMode(Boolean aUseDisplayMode) {
		this.useDisplayMode = aUseDisplayMode;
	}

	/**
	 * Getter
	 *
	 * @return the addFieldNameToCaption
	 */
	public Boolean getAddFieldNameToHeader() {
		return this.addFieldNameToCaption;
	}

	/**
	 *
	 * @param aAddFieldNametoCaption the addFieldNameToCaption to set
	 */
	public void setAddFieldNameToHeader(Boolean aAddFieldNametoCaption) {
		this.addFieldNameToCaption = aAddFieldNametoCaption;
	}

	@Override
	public void exportTableData(Integer entityTypeId) {
		// "1=1" is a WHERE condition true for every row, so the whole table is exported; the null
		// field list sends the call through the default field branch.
		exportTableData(entityTypeId, "1=1", null);
	}

	@Override
	public void exportTableData(final Integer entityTypeId, final String query, List<String> fieldNames) {
		log.trace(() -> "START Export data from table '" + entityTypeId + "'" + " using query '" + query + "'");

		Integer rowCount = 0;

		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);

		// With no fields given, the entity type's export field list is used; the same list drives
		// both the header and the row cells, so columns line up.
		if (CommonUtils.isEmpty(fieldNames))
			fieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());

		List<String> header = EntityTypeUtils.getCaptionList(eDescription, fieldNames, addFieldNameToCaption);

		/*
		 * Sheet for the table data.
		 */
		final String sheetName = eDescription.getEntityTypeId() + " " + eDescription.getTableName();
		// The sheet name joins id and table name, e.g. id 12 with table CLIENT gives "12 CLIENT".
		// The sheet is added before the query runs, so a failed query still leaves a header-only
		// sheet.
		addSheet(sheetName, header);

		// Query or row-writing errors are only logged; the finish trace and the export log record
		// still follow, with rowCount left at 0 if the select failed.
		try {

			List<EntityDTO> tableData = null;
			if (useDisplayMode)
				tableData = QueryUtils.select().from(eDescription).where(query).getRecordList(QueryType.DISPLAY);
			else
				tableData = QueryUtils.select().from(eDescription).where(query).getRecordList();

			// A null result adds no rows and keeps rowCount at 0.
			if (tableData != null) {
				rowCount = tableData.size();

				addRows(sheetName, fieldNames, tableData);

			}

		} catch (Exception e) {
			log.error("Unable to Export " + entityTypeId + " data: " + e.toString());
		}

		log.trace("FINISH Export data from table '" + entityTypeId + "'"
				+ " using query '" + query + "' (" + rowCount + ") rows exported.");

		/*
		 * Logging export action.
		 */
		ExportDataLogUtils.addLogRecord(ExportType.EXCEL);

	}

	@Override
	public void exportTablesData(Integer[] entityTypeIds) {
		exportTablesData(Arrays.asList(entityTypeIds));
	}

	@Override
	public void exportTablesData(List<Integer> entityTypeIds) {
		// Each id is exported on its own, giving each its own sheet and its own export log record.
		for (Integer entityTypeId : entityTypeIds) {
			exportTableData(entityTypeId);
		}
	}

	@Override
	public void exportAllData() {
		// Only entity types that are active and not abstract are exported; the list holds their
		// ids.
		List<Integer> tableNames
				= QueryUtils.select("entityTypeId")
						.from(EntityNameConstants.ENTITYTYPE)
						.where("isActive=1 and isAbstract=0")
						.getIntegerList();
		exportTablesData(tableNames);
	}
}
