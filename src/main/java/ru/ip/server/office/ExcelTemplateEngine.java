/*
 * Builds an import template sheet for an entity type, reached by id, table name or description.
 * Row 0 holds display names and row 1 holds internal field names, with one column per export field
 * that the description knows. Required fields are styled red and the rest black.
 */
package ru.ip.server.office;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.EntityTypeUtils;

public class ExcelTemplateEngine extends ExcelEngine {

	public ExcelTemplateEngine() {
		super();
	}

	public ExcelTemplateEngine(XSSFWorkbook wb) {
		super(wb);
	}

	public void createTemplate(Integer entityTypeId) {
		createTemplate(CacheManager.getInstance().getEntityDescription(entityTypeId));
	}

	public void createTemplate(String tableName) {
		createTemplate(CacheManager.getInstance().getEntityDescription(tableName));
	}

	public void createTemplate(EntityDescription eDescription) {
		List<String> fieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());

		// The sheet is named after the table name.
		XSSFSheet sheet = getSheet(eDescription.getTableName());

		// The header rows are created at indexes 0 and 1.
		Row rowDisplay = sheet.createRow(0);
		Row rowInternal = sheet.createRow(1);

		Integer colIdx = 0;
		// Both styles are made once and shared by every cell instead of being built per cell.
		XSSFCellStyle redCellStyle = createCellStyle("#ff0000", null, true, true);
		XSSFCellStyle blkCellStyle = createCellStyle("#000000", null, true, true);

		for (String fieldName : fieldNames) {

			EntityField eField = eDescription.getEntityField(fieldName);

			// Fields unknown to the description are skipped without advancing colIdx, so no empty
			// columns appear: fields A, X (unknown), B put A in column 0 and B in column 1.
			if (eField != null) {

				Cell cellDisplay = rowDisplay.createCell(colIdx);
				Cell cellInternal = rowInternal.createCell(colIdx);

				cellDisplay.setCellValue(eField.getDisplayName());
				cellInternal.setCellValue(eField.getFieldName());

				if (eField.isRequired()) {
					cellDisplay.setCellStyle(redCellStyle);
					cellInternal.setCellStyle(redCellStyle);
				} else {
					cellDisplay.setCellStyle(blkCellStyle);
					cellInternal.setCellStyle(blkCellStyle);
				}

				// Column width depends only on the display name.
				sheet.setColumnWidth(colIdx, calcColumnWidth(eField.getDisplayName()));

				colIdx++;
			}
		}

	}

}
