/*
 * Exports the records of a display to an XLSX workbook by filling a template whose last row names
 * the columns. exportDisplayData first picks the template: a stream set beforehand, an explicit
 * file, a default file in the workspace templates folder, or a generated header-plus-field-row
 * sheet. It then replaces tokens in the upper rows with search values, reads the field row into
 * fieldStyleMap and removes it. Next it queries the records through getDisplayData and appends one
 * styled row per record before setting the print area. These steps must run in this order, because
 * token filling relies on the field row still being the last row.
 */
package ru.ip.server.office;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.ViewRestService;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExcelUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.ExportUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.TextUtils;
import ru.ip.server.utils.TokenUtils;

public class DisplayExcelExportEngine extends ExcelEngine {

    /**
     * Prefix of the file name built by getDefaultTemplateName when the view has no document
     * template.
     */
    public static final String DISPLAY_EXPORT_TEMPLATE_PREFIX = "display_export_template_";

    private static final Log log = Log.getLogger(DisplayExcelExportEngine.class.getName());


    private String exportTemplateName;
    /**
     * Set only by setExportTemplateDocument and never cleared; while true, setTemplateDocument
     * keeps the stream's document and skips every file lookup.
     */
    private boolean isTemplateSet = false;

    /**
     * Maps each token name from the template's field row to that cell's style, in column order;
     * filled by setExportFieldNames and passed to addColoredRow for each data row. A repeated
     * token keeps its first column position but takes the style of its last cell.
     */
    private LinkedHashMap<String, XSSFCellStyle> fieldStyleMap;

    /**
     * Only this constructor applies the default user format settings; the workbook constructor
     * does not set them itself.
     */
    public DisplayExcelExportEngine() {
        setDataFormatSettings(DataFormatSettings.getDefaultUserFormatSettings());
    }

    public DisplayExcelExportEngine(XSSFWorkbook workbook) {
        super(workbook);
    }

    public void setExportTemplateName(String tplName) {
        exportTemplateName = tplName;
    }

    /**
     * Call before exportDisplayData to make the stream's workbook the template.
     */
    public void setExportTemplateDocument(InputStream inputStream) throws IOException {
        setDocument(inputStream);
        isTemplateSet = true;
    }

    // The last template row holds field tokens; their cell styles are kept and the row is removed.
    private void setExportFieldNames() {
        XSSFSheet sheet = getSheet(0);

        fieldStyleMap = new LinkedHashMap<>();
        XSSFRow lastRow = sheet.getRow(sheet.getLastRowNum());
        // getLastCellNum is one past the last cell index, so the loop covers every column from the
        // first cell to the last.
        for (int c = lastRow.getFirstCellNum(); c < lastRow.getLastCellNum(); c++) {
            XSSFCell cell = lastRow.getCell(c);
            fieldStyleMap.put(TokenUtils.getTokenName(ExcelUtils.getCellValue(cell)), cell.getCellStyle());
        }
        // Removing the field row keeps it out of the exported sheet once its styles are stored.
        sheet.removeRow(lastRow);
    }

    /**
     * Returns viewName itself when ExportUtils holds a document template for it; otherwise builds
     * a file name, so "Orders" becomes "display_export_template_Orders.xlsx" when getValidFileName
     * leaves it unchanged.
     */
    public static String getDefaultTemplateName(String viewName) {
        EntityDTO docTemplate = ExportUtils.getDocTemplate(viewName);
        if (docTemplate != null) return viewName;
        return DISPLAY_EXPORT_TEMPLATE_PREFIX + TextUtils.getValidFileName(viewName) + ".xlsx";
    }

    public void generateEntityExportTemplate(Integer displayId) {
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
        generateEntityExportTemplate(dDescription);
    }

    public void generateEntityExportTemplate(String displayShortName) {
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayShortName);
        generateEntityExportTemplate(dDescription);
    }

    /**
     * Builds a template in the sheet named after the display: a caption header in row 0 followed
     * by a row of field names, which then becomes the last row that setExportFieldNames reads.
     */
    public void generateEntityExportTemplate(DisplayDescription dDescription) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(dDescription.getEntityTypeId());
        XSSFSheet sheet = getSheet(ExcelEngine.getSheetName(dDescription.getDisplayName()));

        List<String> fieldNames;
        // If the display's user settings cannot supply the fields, the entity type's export fields
        // are used instead, so a template is still produced.
        try {
            fieldNames = dDescription.getUserSettingsDisplayFields();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            log.warn("Failed export columnNames from BaseFormDefinition for displayId=" + dDescription.getDisplayId() + ": " + ExceptionUtils.getCauseMessage(e));
            fieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());
        }

        List<String> fieldCaptions = EntityTypeUtils.getCaptionList(eDescription, fieldNames);

        addHeader(sheet, fieldCaptions, 0);
        addRow(sheet, fieldNames);
    }

    /**
     * Picks the template in this priority: a stream already set, then exportTemplateName if it
     * names an existing regular file, then the default name inside the workspace templates path,
     * and finally a generated template.
     */
    public void setTemplateDocument(DisplayDescription dDescription) throws IOException {
        if (isTemplateSet) {
            return;
        }

        if (exportTemplateName != null && OSUtils.checkFileExists(exportTemplateName)) {
            File tplFile = new File(exportTemplateName);
            if (tplFile.exists() && tplFile.isFile()) {
                setDocument(exportTemplateName);
                return;
            }
        }

        // FilenameUtils.concat joins the workspace templates folder with the name from
        // getDefaultTemplateName.
        String fullFileName = FilenameUtils.concat(SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId()), getDefaultTemplateName(dDescription.getViewName()));
        File tFile = new File(fullFileName);
        if (tFile.exists() && tFile.isFile()) {
            setDocument(fullFileName);
        } else {
            log.info("Template File '" + fullFileName + "' not found. Creating default Report Template.");
            generateEntityExportTemplate(dDescription);
        }
    }

    public void exportDisplayData(DisplayDescription dDescription, Map<String, Object> filterFields, Map<String, Object> queryFields) throws IOException {
        // setTemplateFields must run before setExportFieldNames because it scans rows below
        // getLastRowNum, which excludes the field row only while that row is still present.
        setTemplateDocument(dDescription);
        setTemplateFields(dDescription, queryFields);

        setExportFieldNames();

        // A failure while reading or writing data is logged and rethrown, so the caller never gets
        // a workbook with missing data rows as if the export had succeeded.
        try {
            List<EntityDTO> tableData = getDisplayData(dDescription, filterFields, queryFields);
            XSSFSheet sheet = getSheet(0);

            for (EntityDTO dataRow : tableData) {
                addColoredRow(sheet, fieldStyleMap, dataRow);
            }
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            log.error("Unable to Export exportDisplayData for displayId=" + dDescription.getDisplayId() + " data: " + ExceptionUtils.getCauseMessage(e));
            throw e;
        }
        // Reached only when every data row was written, since the catch rethrows.
        setPrintArea(0);
    }

    /**
     * Static, so callers can fetch the same records without building a workbook; null filter or
     * query maps count as empty.
     */
    public static List<EntityDTO> getDisplayData(DisplayDescription dDescription, Map<String, Object> filterFields, Map<String, Object> queryFields) {

        if (Objects.isNull(filterFields)) filterFields = new HashMap<>();
        if (Objects.isNull(queryFields)) queryFields = new HashMap<>();

        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(dDescription.getEntityTypeId());

        String filterQuery = ViewRestService.getQueryByFilterMap(eDescription, filterFields);
        String searchQuery = ViewRestService.getQueryBySearchMap(dDescription, queryFields);

        // Three conditions are combined with andWhere: the filter map, the search map and the
        // display's own filter query; DisplaySearchFields carries the search values along with the
        // display.
        SimpleQuery qb = new SimpleQuery()
                .select()
                .from(eDescription)
                .where(filterQuery)
                .andWhere(searchQuery)
                .andWhere(dDescription.getFilterQuery())
                .setDisplayData(new DisplaySearchFields(dDescription, queryFields));
        return qb.getRecordList(QueryType.DISPLAY);
    }

    /**
     * Replaces field tokens in every row above the last with the matching search value, formatted
     * for display where the search field has a lookup display value.
     */
    private void setTemplateFields(DisplayDescription dDescription, Map<String, Object> searchFields) {
        if (Objects.isNull(searchFields)) searchFields = new HashMap<>();
        XSSFSheet sheet = getSheet(0);

        // getLastRowNum is the index of the last row, so r < templateRowCount leaves the field row
        // untouched for setExportFieldNames.
        int templateRowCount = sheet.getLastRowNum();

        for (int r = 0; r < templateRowCount; r++) {
            Row row = sheet.getRow(r);
            if (row != null) {
                int cellCount = row.getLastCellNum();
                for (int c = 0; c < cellCount; c++) {
                    Cell cell = row.getCell(c);
                    // Formula cells are skipped so their formulas are not overwritten with text.
                    if (cell != null && cell.getCellType() != CellType.FORMULA) {
                        String cellValue = ExcelUtils.getCellValue(cell);
                        List<String> tokens = TokenUtils.getFieldTokens(cellValue);

                        for (String token : tokens) {
                            // Token names are converted with toSystemCase before lookup, so
                            // searchFields keys must use that case.
                            token = CommonUtils.toSystemCase(token);
                            if (searchFields.containsKey(token)) {
                                Object tokenValue = searchFields.get(token);
                                if (dDescription.getSearchField(token) != null) {
                                    FieldFormat fFormat = dDescription.getSearchField(token).getFieldFormat();
                                    // A lookup search field puts its display text in the cell
                                    // rather than the stored value.
                                    if (fFormat.hasDisplayValue()) {
                                        tokenValue = fFormat.getLookupValueDisplay(tokenValue);
                                    }
                                }
                                cellValue = CommonUtils.replaceIfNotNull(cellValue, TokenUtils.makeToken(token), TokenUtils.getTokenDisplayValue(tokenValue));
                            } else {
                                // A token without a search value is logged and left in the cell
                                // text as it was.
                                log.warn("token " + token + " not found in searchFields=" + searchFields);
                            }
                        }
                        // Every scanned non-formula cell is written back as a string, including
                        // cells that held no tokens.
                        cell.setCellValue(cellValue);
                    }
                }
            }
        }
    }

}
