/*
 * Static helpers over Apache POI that turn cells into strings, read chosen cells into a map, test
 * merged regions, and write a workbook or a sheet to disk. The getCellValue overloads chain from
 * an A1-style reference to row and column numbers, then to a row, then to a cell, and the Cell
 * form does all the type conversion. A missing row or a missing or blank cell gives null.
 * readExcelFile opens a file and picks a sheet, readWorkbook picks a sheet from an open workbook,
 * and both hand the sheet to readSheet, which reads each requested reference into the result map.
 */
package ru.ip.server.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.presentation.DataFormatUtils;

public class ExcelUtils {

    public static void setCellValue(XSSFSheet sheet, Integer rowNumber, Integer colNumber, String cellValue)
    {
        // The row must already exist on the sheet, because getRow gives null for a row that was
        // never created; createCell puts a new cell at the column, and the string is written into
        // it.
        sheet.getRow(rowNumber).createCell(colNumber).setCellValue(cellValue);
    }

    /**
     * Get cell values with rows range.
     */
    public static List<String> getCellValuesByRowRange(XSSFSheet sheet, Integer startRowNumber, Integer endRowNumber, Integer colNumber) {
        List<String> values = new ArrayList<>();
        // Both bounds are inclusive, so start 2 and end 4 read rows 2, 3 and 4 into three entries.
        // A missing row adds a null entry, so positions in the list still match row offsets.
        for (Integer r = startRowNumber; r <= endRowNumber; r++) {
            String v = getCellValue(sheet, r, colNumber);
            values.add(v);
        }
        return values;
    }

    public static String getCellValue(Sheet sheet, int rowNumber, int colNumber) {
        Row row = sheet.getRow(rowNumber);
        if(row==null) {
            return null;
        }
        return getCellValue(row, colNumber);
    }

    public static String getCellValue(Sheet sheet, String cellReferenceString) {
        // CellReference parses A1-style text into zero-based indexes, so "B3" becomes row 2 and
        // column 1.
        CellReference ref = new CellReference(cellReferenceString);
        return getCellValue(sheet, ref.getRow(), ref.getCol());
    }

    public static String getCellValue(Row row, Integer colNumber) {
        Cell cell = row.getCell(colNumber);
        return getCellValue(cell);
    }

    public static String getCellValue(Cell cell) {
        // Missing and blank cells both give null, not an empty string, so callers can tell an
        // empty cell from a cell holding "".
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return null;
        }

        CellType cellTypeEnum = cell.getCellType();

        if (cellTypeEnum == CellType.STRING) {
            return cell.getStringCellValue();
        }

        if (cellTypeEnum == CellType.NUMERIC) {
            // Dates are stored as numbers, so the cell's number format decides between a date
            // string and a number formatted with the ".0000" pattern.
            if(DateUtil.isCellDateFormatted(cell)) {
                return CastUtils.getStringValue(cell.getDateCellValue());
            }
            return DataFormatUtils.formatDouble(cell.getNumericCellValue(), ".0000");
        }

        if (cellTypeEnum == CellType.BOOLEAN) {
            return CastUtils.getStringValue(cell.getBooleanCellValue());
        }

        if (cellTypeEnum == CellType.BLANK) {
            return null;
        }

        if (cellTypeEnum == CellType.FORMULA) {
            // A new evaluator is created on every call, and the formula is evaluated to get its
            // current result rather than its text. Numeric results go through CastUtils instead of
            // the ".0000" pattern, so they can be formatted differently from plain numeric cells.
            // Results of any type other than string, number or boolean give null.
            Workbook wb = cell.getSheet().getWorkbook();
            FormulaEvaluator fe = wb.getCreationHelper().createFormulaEvaluator();

            CellValue cv = fe.evaluate(cell);
            if (cv != null) {
                CellType cvCellTypeEnum = cv.getCellType();

                if(cvCellTypeEnum== CellType.STRING) {
                    return CastUtils.getStringValue(cv.getStringValue());
                }
                if(cvCellTypeEnum==CellType.NUMERIC) {
                    return CastUtils.getStringValue(cv.getNumberValue());
                }
                if(cvCellTypeEnum==CellType.BOOLEAN) {
                    return CastUtils.getStringValue(cv.getBooleanValue());
                }
            }
            return null;
        }

        // Any cell type not handled above, such as an error cell, ends here with an exception
        // instead of a value.
        throw new IllegalArgumentException("Unsupported cellType: "+cellTypeEnum);
    }

    public static Boolean isMergedCell(XSSFSheet sheet, Integer rowNumber, Integer colNumber) {
        int fromRow, toRow, fromCol, toCol;
        CellRangeAddress mRegion = null;
        // Linear scan over every merged region with inclusive bounds. For a region B2:C3, rows 1–2
        // and columns 1–2, the position row 2, column 1 returns true on the first match.
        for(int i = 0; i < sheet.getNumMergedRegions(); i++) {
            mRegion = sheet.getMergedRegion(i);
            fromRow = mRegion.getFirstRow();
            toRow = mRegion.getLastRow();
            fromCol = mRegion.getFirstColumn();
            toCol = mRegion.getLastColumn();
            if ((fromRow <= rowNumber && rowNumber <= toRow) && (fromCol <= colNumber && colNumber <= toCol)){
                return true;
            }
        }
        return false;
    }

    public static void writeToFile(XSSFWorkbook workbook,  String outFileName) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole workbook is serialized into memory first and then copied to outFileName, which
        // the file stream creates or overwrites.
        workbook.write(os);  // Write workbook to buffer stream
        FileOutputStream fos = new FileOutputStream(outFileName);
        os.writeTo(fos);  // Write buffer stream to file
        fos.close();
        os.close();
    }

    /**
     * Сохраняет лист excel файла в формате csv.
     **/
    public static void saveSheetAsCSV(XSSFSheet sheet,  String outFileName) throws IOException {
        List<String> csvRows = new ArrayList<>();

        // getRow returns null for a row that was never created, and that row is written as an
        // empty line; getLastCellNum is already one past the last cell, so c < it visits every
        // column.
        for(int r = 0;r<=sheet.getLastRowNum();r++) {
            Row row = sheet.getRow(r);
            if(row==null) {
                csvRows.add("");
                continue;
            }
            List<String> csvCells = new ArrayList<>();
            for(int c=0;c<row.getLastCellNum();c++) {

                Cell cell = row.getCell(c);

                String value = getCellValue(cell);

                csvCells.add(value);
            }

            // Each row becomes one line of values separated by ";", and the lines are joined with
            // "\n".
            csvRows.add(CommonUtils.join(csvCells, ";"));
        }

        String resultCSVContents = CommonUtils.join(csvRows, "\n");

        OSUtils.saveStringToFile(outFileName, resultCSVContents);
    }

    public static Map<String,String> readWorkbook(Workbook workbook, int sheetIndex, Map<String,String> cellValueMap) {
        Sheet sheet =  workbook.getSheetAt(sheetIndex);
        if(sheet==null){
            throw new IllegalArgumentException("Invalid sheet Index "+sheetIndex);
        }
        return readSheet(sheet, cellValueMap);
    }

    public static Map<String,String> readSheet(Sheet sheet, Map<String,String> cellValueMap) {
        Map<String,String> valueMap = new HashMap<>();
        // Keys of cellValueMap are names in the result and values are cell references, so
        // {"total": "C5"} gives {"total": value of C5}; a missing row or cell maps its key to
        // null.
        for(Map.Entry<String,String> cellValueMapEntry: cellValueMap.entrySet()) {
            valueMap.put(cellValueMapEntry.getKey(), getCellValue(sheet, cellValueMapEntry.getValue()));
        }
        return valueMap;
    }

    public static Map<String,String> readExcelFile(String excelFilePath, int sheetIndex, Map<String,String> cellValueMap) throws IOException {
        String fileName = FilenameUtils.getName(excelFilePath);
        String fileExt = FilenameUtils.getExtension(fileName);
        try(FileInputStream fis = new FileInputStream(excelFilePath)) {
            Workbook workbook = null;

            // The extension is compared case-insensitively: "xlsx" opens as XSSF, "xls" as HSSF,
            // and any other extension is rejected before the stream is read.
            if("xlsx".equalsIgnoreCase(fileExt)) {
                workbook = new XSSFWorkbook(fis);
            } else if("xls".equalsIgnoreCase(fileExt)) {
                workbook = new HSSFWorkbook(fis);
            } else {
                throw new IllegalArgumentException("File "+excelFilePath+" is not an Excel file type!");
            }

            Sheet sheet = workbook.getSheetAt(sheetIndex);

            Map<String,String> valueMap = readSheet(sheet, cellValueMap);

            // Only the file name without its directory is added. This runs after the requested
            // cells are read, so it overwrites a requested key named "metadata.fileName".
            valueMap.put("metadata.fileName", fileName);
            return valueMap;
        }
    }

    private ExcelUtils() {
    }
}
