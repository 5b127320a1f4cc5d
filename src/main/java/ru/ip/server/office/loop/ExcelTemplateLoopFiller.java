/*
 * Fills the first sheet of an XLSX template with data from an ExcelDataHolder and returns the
 * result as bytes. The constructor loads the workbook from the attachment of a stored document
 * template or from a file in the workspace template folder. getByteArrayOutputStream then runs
 * three passes over the same sheet in a fixed order. findAndCopyLoopZone repeats each row block
 * bracketed by {loopKey} markers once per loop item and turns its [group.field] tags into
 * four-part paths. cleanEmptyTags drops rows whose tags point at absent data, and
 * fillDataTagValues writes the values, adding rows downward for lists. All passes shift rows of
 * the shared sheet in place, so each one tracks how far rows have moved.
 */
package ru.ip.server.office.loop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;

import ru.ip.server.SystemProperties;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExportUtils;

/**
 * Each instance holds one parsed workbook that getByteArrayOutputStream edits in place; the
 * template is not reloaded between calls.
 */
public class ExcelTemplateLoopFiller {

    private final Workbook workbook;
    /**
     * Only the first sheet of the template is read and changed; every pass works on it.
     */
    private final Sheet templateMainSheet;
    /**
     * Lookups go loop key, then data-set name, then group, then field.
     */
    private final ExcelDataHolder excelDataHolder;

    /**
     * Throws IllegalArgumentException when templateName is null; excelDataHolder is stored without
     * a check and only used when the output is built.
     */
    public ExcelTemplateLoopFiller(String templateName, ExcelDataHolder excelDataHolder) {
        if (templateName == null) {
            throw new IllegalArgumentException("templateName can't be null");
        }
        // A stored document template with this name takes priority; its templateFile attribute is
        // the attachment id whose bytes are parsed as an XLSX workbook.
        EntityDTO docTemplate = ExportUtils.getDocTemplate(templateName);
        if (docTemplate != null) {
            AttachmentService attachmentService = new AttachmentService();
            AttachmentFile attachmentFile = attachmentService.getAttachmentFile(docTemplate.getAsInteger("templateFile"));
            try (InputStream inputStream = new ByteArrayInputStream(attachmentFile.getData())) {
                workbook = new XSSFWorkbook(inputStream);
            } catch (IOException e) {
                throw new ServerException("Failed open templateFile for " + templateName);
            }
        } else {
            // Without a stored template, the name is resolved as a file inside the current
            // workspace's templates folder; a missing file and a read or parse error raise
            // different ServerExceptions.
            String templatesPath = SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId());
            try (FileInputStream templateStream = new FileInputStream(FilenameUtils.concat(templatesPath, templateName))) {
                workbook = new XSSFWorkbook(templateStream);
            } catch (FileNotFoundException e) {
                throw new ServerException("Файл с именем " + templateName + " не найден.", e);
            } catch (IOException e) {
                throw new ServerException("Не удалось преобразовать файл в word", e);
            }
        }
        templateMainSheet = workbook.getSheetAt(0);
        this.excelDataHolder = excelDataHolder;
    }

    /**
     * The passes must run in this order: loop expansion creates the four-part tags that the
     * empty-tag check and the fill step look up, and rows with absent data are removed before any
     * values or extra rows are written.
     */
    public ByteArrayOutputStream getByteArrayOutputStream() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        findAndCopyLoopZone();
        cleanEmptyTags();
        fillDataTagValues();
        try {
            workbook.write(os);
            // Closing a ByteArrayOutputStream has no effect, so the caller can still read the
            // written bytes from it.
            os.close();
            return os;
        } catch (IOException e) {
            throw new ServerException("Не удалось получить данные из заполненного шаблона");
        }
    }

    /**
     * Removes the row of each cell whose tag names missing data, along with every row reached
     * through merged regions starting in it, and pulls the rows below up over the gap. A tag is
     * empty when its path has two or more parts and the loop key or data set is missing, or three
     * or more parts and the group is missing; one-part tags are never removed.
     */
    private void cleanEmptyTags() {
        // r counts rows of the original layout, and r - totalShift is where such a row now sits
        // after blocks above it were pulled up; after rows 5 and 6 are removed, the original row 7
        // is read at index 5.
        int totalShift = 0;
        // Fixed before the loop, so the iteration count follows the original row count while rows
        // are removed.
        int lastRowNum = templateMainSheet.getLastRowNum();
        for (int r = 0; r < lastRowNum + 1; r++) {
            Row row = templateMainSheet.getRow(r - totalShift);
            if (!Objects.isNull(row)) {
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    if (!Objects.isNull(cell)) {
                        String stringCellValue = getStringValueFromCell(cell);
                        Matcher matcher = getDataTagMatcher(stringCellValue);
                        boolean emptyTagFound = false;
                        if (matcher.find()) {
                            String[] split = getDataTagPath(stringCellValue, matcher);
                            // For [*orders.o1.items.qty] the path is orders, o1, items, qty; the
                            // tag is empty when orders is not a loop key, o1 is not one of its
                            // data sets, or items is not a group in o1.
                            if (split.length > 1 && (!excelDataHolder.containsKey(split[0]) || !excelDataHolder.getLoopData(split[0]).containsKey(split[1]))) {
                                emptyTagFound = true;
                            } else {
                                // Reached only when the loop key and data set both exist or the
                                // path has one part, so these lookups find them.
                                if (split.length > 2 && !excelDataHolder.getLoopData(split[0]).getLDataSet(split[1]).containsKey(split[2])) {
                                    emptyTagFound = true;
                                }
                            }
                        }
                        if (emptyTagFound) {
                            // lastRow starts at this row and grows to the last row of any merged
                            // region covering a cell in the rows scanned so far.
                            int lastRow = row.getRowNum();
                            // The bound is re-read on each pass, so rows a merged region reaches
                            // are scanned too and chained regions are followed; row 4 merged down
                            // to 5 and a cell of row 5 merged down to 7 give a block of rows 4 to
                            // 7.
                            for (int mRow = lastRow; mRow < lastRow + 1; mRow++) {
                                Row mergeRow = templateMainSheet.getRow(mRow);
                                if (!Objects.isNull(mergeRow)) {
                                    for (int mCell = 0; mCell < mergeRow.getLastCellNum(); mCell++) {
                                        Cell mergeCell = mergeRow.getCell(mCell);
                                        if (!Objects.isNull(mergeCell)) {
                                            Optional<CellRangeAddress> optionalMergeRegion = templateMainSheet.getMergedRegions().stream()
                                                    .filter(e -> e.isInRange(mergeCell)).findAny();
                                            if (optionalMergeRegion.isPresent()) {
                                                int maxRow = optionalMergeRegion.get().getLastRow();
                                                if (maxRow > lastRow) {
                                                    lastRow = maxRow;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Height of the block; rows 4 to 7 give 4.
                            int reverseShiftCount = lastRow - row.getRowNum() + 1;
                            totalShift += reverseShiftCount;
                            // A negative count moves the rows below upward by the block height,
                            // overwriting the block.
                            if (lastRow < templateMainSheet.getLastRowNum()) {
                                templateMainSheet.shiftRows(row.getRowNum() + reverseShiftCount, templateMainSheet.getLastRowNum(), -reverseShiftCount);
                            } else {
                                // No rows below to pull up: the rows are removed.
                                for (int dRow = lastRow; dRow > lastRow - reverseShiftCount; dRow--) {
                                    Optional.ofNullable(templateMainSheet.getRow(dRow)).ifPresent(templateMainSheet::removeRow);
                                }
                            }

                            // The row at this index has been replaced or removed, so its remaining
                            // cells are not checked.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes values for each four-part tag whose loop key and data set exist, starting in the
     * tag's cell and going one row down per further value in the same column. Rows needed for
     * lists are inserted below the template row with its styles, height and merged regions. Tags
     * of other lengths, or with a missing loop key or data set, stay as they are.
     */
    private void fillDataTagValues() {
        int lastRowNum = templateMainSheet.getLastRowNum();
        // r + totalShift finds where an original row now sits, so inserted rows are never scanned
        // as templates; after two rows are added below row 10, the original row 11 is read at
        // index 13.
        int totalShift = 0;

        for (int r = 0; r < lastRowNum + 1; r++) {
            Row row = templateMainSheet.getRow(r + totalShift);
            // Rows already inserted below this row, so several list tags in one row share them and
            // only the longest list adds more.
            int shiftCount = 0;
            if (!Objects.isNull(row)) {

                short lastCellNum = row.getLastCellNum();
                for (int c = 0; c < lastCellNum; c++) {
                    Cell cell = row.getCell(c);
                    if (!Objects.isNull(cell)) {
                        String stringCellValue = getStringValueFromCell(cell);
                        Matcher matcher = getDataTagMatcher(stringCellValue);
                        if (matcher.find()) {
                            String[] split = getDataTagPath(stringCellValue, matcher);
                            List<ExcelDataEntry> heldData;
                            if (split.length == 4 && excelDataHolder.containsKey(split[0]) && excelDataHolder.getLoopData(split[0]).containsKey(split[1])) {
                                heldData = getHeldData(cell, split, excelDataHolder, workbook);
                                // For a tag in row 10, a first column with 3 values inserts rows
                                // 11 and 12 (shiftSize 2, shiftCount becomes 2); a second column
                                // with 5 values then starts at row 13 and inserts 5 - 1 - 2 = 2
                                // rows, 13 and 14.
                                if (heldData.size() > 1 && heldData.size() - 1 > shiftCount) {
                                    int firstRowIndex = cell.getRowIndex() + 1 + shiftCount;
                                    int shiftSize = (heldData.size() - 1 - shiftCount);
                                    // When the template row is the last row there is nothing below
                                    // to move and the new rows are simply created.
                                    if (templateMainSheet.getLastRowNum() != row.getRowNum()) {
                                        templateMainSheet.shiftRows(firstRowIndex, templateMainSheet.getLastRowNum(), shiftSize);
                                    }
                                    for (int i = firstRowIndex; i < firstRowIndex + shiftSize; i++) {
                                        // Gives each new row the template row's style, height,
                                        // cell styles and merged regions, so the cell of this
                                        // column exists in every row written below.
                                        copyFullRowProperties(row.getRowNum(), i);
                                    }
                                    shiftCount += shiftSize;
                                    totalShift += shiftSize;
                                }
                                CellRangeAddress mergeRegion = null;
                                // An empty list writes nothing, so the tag text stays in the cell.
                                for (int i = 0; i < heldData.size(); i++) {
                                    // Cells whose text starts with "[*" merge runs of equal
                                    // consecutive values: the repeat is not written and the region
                                    // grows by one row. Values A, A, B from row 10 write A in row
                                    // 10 and B in row 12 and merge rows 10 to 11.
                                    if (stringCellValue.startsWith("[*") && i > 0 && CommonUtils.isSame(heldData.get(i).getValue(), heldData.get(i - 1).getValue())) {
                                        if (Objects.isNull(mergeRegion)) {
                                            mergeRegion = new CellRangeAddress(i + cell.getRowIndex() - 1, i + cell.getRowIndex(), cell.getColumnIndex(), cell.getColumnIndex());
                                        } else {
                                            mergeRegion.setLastRow(i + cell.getRowIndex());
                                        }
                                    } else {
                                        Cell loopCell = templateMainSheet.getRow(i + cell.getRowIndex()).getCell(cell.getColumnIndex());
                                        // The first "[" and "]" from the match start bound the
                                        // tag; when they span the whole text the value keeps its
                                        // type and takes the entry's style, otherwise its text
                                        // replaces the tag, so "Total: [a.b.c.d] pcs" with 5 gives
                                        // "Total: 5 pcs".
                                        int startDataTag = stringCellValue.indexOf("[", matcher.start());
                                        int endDataTag = stringCellValue.indexOf("]", matcher.start()) + 1;
                                        if (startDataTag == 0 && endDataTag == stringCellValue.length()) {
                                            setCellValue(loopCell, heldData.get(i).getValue());
                                            loopCell.setCellStyle(heldData.get(i).getStyle());
                                        } else {
                                            // A null value becomes an empty string in the text.
                                            String stringValue = Objects.isNull(heldData.get(i).getValue()) ? "" : CastUtils.getStringValue(heldData.get(i).getValue());
                                            String cellValue = stringCellValue.substring(0, startDataTag) + stringValue + stringCellValue.substring(endDataTag);
                                            setCellValue(loopCell, cellValue);
                                        }
                                    }
                                    // The open region is added when the value changes or at the
                                    // last entry; while mergeRegion is null the check stops before
                                    // reading index i - 1, so i = 0 never looks before the list.
                                    if (Objects.nonNull(mergeRegion) && (Boolean.FALSE.equals(CommonUtils.isSame(heldData.get(i).getValue(), heldData.get(i - 1).getValue())) || i == heldData.size() - 1)) {
                                        templateMainSheet.addMergedRegion(mergeRegion);
                                        mergeRegion = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A zone runs from a row whose first cell starts with {key}, key being a loop key in the
     * holder, to the next row whose first cell starts with the same marker; a marker of another
     * loop inside an open zone is ignored. Each zone is repeated once per loop item by moving the
     * rows below down and copying it underneath, and its tags are then bound to the loop's data
     * sets.
     */
    private void findAndCopyLoopZone() {
        boolean isStarted = false;
        String currentLoopTag = null;
        Integer startLoopZone = null;
        for (int i = 0; i < templateMainSheet.getLastRowNum() + 1; i++) {
            Row row = templateMainSheet.getRow(i);
            if (!Objects.isNull(row)) {
                Cell cell = row.getCell(0);
                if (!Objects.isNull(cell)) {
                    String firstCellValue = getStringValueFromCell(cell);
                    Optional<String> optionalLoopTag = findLoopTag(firstCellValue);
                    if (!isStarted) {
                        if (optionalLoopTag.isPresent()) {
                            isStarted = true;
                            currentLoopTag = optionalLoopTag.get();
                            startLoopZone = row.getRowNum();
                        }
                    } else if (optionalLoopTag.isPresent() && optionalLoopTag.get().equals(currentLoopTag)) {
                        int loopSize = excelDataHolder.getLoopData(currentLoopTag).loopSize();
                        int endLoopZone = row.getRowNum();
                        // Rows the copies need: a zone in rows 3 to 5 with loopSize 4 gives 3 * 3
                        // = 9, so rows from 6 move down by 9 and the copies fill rows 6 to 14.
                        int shift = (endLoopZone - startLoopZone + 1) * (loopSize - 1);
                        int firstRowNum = endLoopZone + 1;
                        int lastRowNum = templateMainSheet.getLastRowNum();
                        // With one item the zone stays as it is and no rows move.
                        if (loopSize > 1) {
                            templateMainSheet.shiftRows(firstRowNum, lastRowNum, shift);
                        }
                        // Markers are stripped before copying, so the copies don't carry them and
                        // are not taken for new zones.
                        cleanCellLoopTag(startLoopZone, currentLoopTag);
                        cleanCellLoopTag(endLoopZone, currentLoopTag);
                        copyLoopStyle(startLoopZone, endLoopZone, firstRowNum, loopSize - 1);
                        enrichLoopValues(startLoopZone, endLoopZone, currentLoopTag);

                        // Together with the loop's i++, continues the scan at the first moved row
                        // below the copies.
                        i += shift;
                        isStarted = false;
                        currentLoopTag = null;
                    }
                }
            }
        }
    }

    /**
     * Turns two-part tags [group.field] in the expanded zone into loopTag.dataSet.group.field,
     * binding each copy of the zone to the next data-set name; a tag changes only when its group
     * exists in that copy's data set. When the cell text starts with "[*" the mark stays in front:
     * [*g.f] in loop orders for set o1 becomes [*orders.o1.g.f].
     */
    private void enrichLoopValues(int startLoopZone, int endLoopZone, String loopTag) {
        ExcelDataLoop loopData = excelDataHolder.getLoopData(loopTag);
        List<String> loopNameSet = loopData.getLoopNameSet();
        int dataSetIndex = 0;
        int loopZoneSize = endLoopZone - startLoopZone + 1;
        // First row after the copies: start plus zone height times item count.
        int lastLoopRow = startLoopZone + loopZoneSize * (loopData.loopSize());
        int i = startLoopZone;
        for (int count = 1; i < lastLoopRow; i++, count++) {
            Row row = templateMainSheet.getRow(i);
            if (Objects.nonNull(row)) {
                for (Cell cell : row) {
                    String stringCellValue = getStringValueFromCell(cell);
                    Matcher matcher = getDataTagMatcher(stringCellValue);
                    if (matcher.find()) {
                        String[] dataTagPath = getDataTagPath(stringCellValue, matcher);
                        if (dataTagPath.length == 2 && loopData.getLDataSet(loopNameSet.get(dataSetIndex)).containsKey(dataTagPath[0])) {
                            int startDataTag = stringCellValue.startsWith("[*")
                                    ? (stringCellValue.indexOf("[*", matcher.start()) + 2)
                                    : (stringCellValue.indexOf("[", matcher.start()) + 1);
                            String enrichedTaggedValue = stringCellValue.substring(0, startDataTag) + loopTag + "." + loopNameSet.get(dataSetIndex) + "." + stringCellValue.substring(startDataTag);
                            setCellValue(cell, enrichedTaggedValue);
                        }
                    }
                }
            }
            // count is 1-based, so the data-set index moves on after each full zone height; with a
            // two-row zone the first two rows use set 0, the next two set 1.
            if (count % loopZoneSize == 0) {
                dataSetIndex++;
            }
        }
    }

    /**
     * Returns the text between the first "[" (or "[*" when the cell text begins with it) and the
     * first "]" after the match start, split on dots; "Sum [a.b.c]" gives a, b, c. Only the first
     * tag in a cell is read.
     */
    private String[] getDataTagPath(String stringCellValue, Matcher matcher) {
        int startDataTag = stringCellValue.startsWith("[*")
                ? (stringCellValue.indexOf("[*", matcher.start()) + 2)
                : (stringCellValue.indexOf("[", matcher.start()) + 1);
        int endDataTag = stringCellValue.indexOf("]", matcher.start());
        String substring = stringCellValue.substring(startDataTag, endDataTag);
        return substring.split("\\.");
    }

    /**
     * find succeeds when a line has "[" followed by at least one character and a later "]"; the
     * match begins at the start of the first such line, which callers use as the start of their
     * bracket search.
     */
    private static Matcher getDataTagMatcher(String stringCellValue) {
        Pattern pattern = Pattern.compile(".*\\[.+].*");
        return pattern.matcher(stringCellValue);
    }

    /**
     * The row and its first cell must exist, as they do for the zone's marker rows.
     */
    private void cleanCellLoopTag(int rowIndex, String tag) {
        Cell cell = templateMainSheet.getRow(rowIndex).getCell(0);
        String cleanedValue = getStringValueFromCell(cell).replaceFirst("^\\{" + tag + "}", "");
        setCellValue(cell, cleanedValue);
    }

    /**
     * loopSize here is the number of extra copies; properties are copied first because
     * copyFullRowData writes into the cells copyFullRowProperties creates.
     */
    private void copyLoopStyle(int startLoopRow, int endLoopZone, int firstRowNum, int loopSize) {
        for (int l = 0; l < loopSize; l++) {
            for (int i = startLoopRow; i < endLoopZone + 1; i++) {
                copyFullRowProperties(i, firstRowNum);
                copyFullRowData(i, firstRowNum);
                firstRowNum++;
            }
        }
    }

    /**
     * Walks loop key, data set, group and field, passing the template cell's style and the
     * workbook to getDataWithStyle; callers check only the loop key and data set.
     */
    private static List<ExcelDataEntry> getHeldData(Cell cell, String[] split, ExcelDataHolder dataHolder, Workbook workbook) {
        List<ExcelDataEntry> heldData;
        heldData = dataHolder
                .getLoopData(split[0])
                .getLDataSet(split[1])
                .getLDataSet(split[2])
                .getDataWithStyle(split[3], cell.getCellStyle(), workbook);
        return heldData;
    }

    /**
     * The pattern is greedy, so the key runs from the leading "{" to the last "}"; "{orders}"
     * gives orders. Only keys present in the holder count, so other braced text is no marker.
     */
    private Optional<String> findLoopTag(String firstCellValue) {
        Pattern compile = Pattern.compile("^\\{.+}");
        Matcher matcher = compile.matcher(firstCellValue);
        if (matcher.find()) {
            String potentialLoopKey = firstCellValue.substring(1, matcher.end() - 1);
            if (excelDataHolder.containsKey(potentialLoopKey)) {
                return Optional.of(potentialLoopKey);
            }
        }
        return Optional.empty();
    }


    /**
     * Same columns: formulas keep their text, so references are not moved; numbers, dates
     * included, go over as doubles and everything else as text. The target row and cells must
     * already exist.
     */
    private void copyFullRowData(Integer srcRowIndex, Integer dstRowIndex) {
        Row srcRow = templateMainSheet.getRow(srcRowIndex);
        if (Objects.nonNull(srcRow)) {
            for (Cell cell : srcRow) {
                Cell dstCell = templateMainSheet.getRow(dstRowIndex).getCell(cell.getColumnIndex());
                switch (cell.getCellType()) {
                    case FORMULA:
                        dstCell.setCellFormula(cell.getCellFormula());
                        break;
                    case NUMERIC:
                        dstCell.setCellValue(cell.getNumericCellValue());
                        break;
                    default:
                        setCellValue(dstCell, getStringValueFromCell(cell));
                }
            }
        }
    }


    /**
     * Creates the target row afresh with the source row's style, height and cell styles. A merged
     * region is copied with the same size, anchored at the target cell: rows 2 to 3, columns 1 to
     * 2 copied to row 10 cover rows 10 to 11. The target-cell check keeps the other cells of that
     * region from adding overlapping copies.
     */
    private void copyFullRowProperties(Integer srcRowIndex, Integer dstRowIndex) {
        Row srcRow = templateMainSheet.getRow(srcRowIndex);
        if (Objects.nonNull(srcRow)) {
            Row dstRow = templateMainSheet.createRow(dstRowIndex);
            dstRow.setRowStyle(srcRow.getRowStyle());
            dstRow.setHeight(srcRow.getHeight());
            for (Cell srcCell : srcRow) {
                Cell dstCell = dstRow.createCell(srcCell.getColumnIndex());
                Optional<CellRangeAddress> optionalSrcRegion = templateMainSheet.getMergedRegions().stream()
                        .filter(r -> r.isInRange(srcCell)).findAny();
                Optional<CellRangeAddress> optionalDstRegion = templateMainSheet.getMergedRegions().stream()
                        .filter(r -> r.isInRange(dstCell)).findAny();

                if (optionalSrcRegion.isPresent() && !optionalDstRegion.isPresent()) {
                    CellRangeAddress srcAddress = optionalSrcRegion.get();
                    CellRangeAddress dstAddress = srcAddress.copy();
                    dstAddress.setFirstRow(dstCell.getRowIndex());
                    dstAddress.setLastRow(dstCell.getRowIndex() + srcAddress.getLastRow() - srcAddress.getFirstRow());
                    dstAddress.setFirstColumn(dstCell.getColumnIndex());
                    dstAddress.setLastColumn(dstCell.getColumnIndex() + srcAddress.getLastColumn() - srcAddress.getFirstColumn());
                    templateMainSheet.addMergedRegion(dstAddress);
                }
                dstCell.setCellStyle(srcCell.getCellStyle());
            }
        }
    }

    /**
     * With a non-General data format (index above 0), numbers are written as numeric values and
     * Date or Joda DateTime values as dates, so the template's format shows them; with General
     * every value is written as text.
     */
    private void setCellValue(Cell cell, Object value) {
        if (Objects.isNull(value)) {
            cell.setBlank();
        }
        if (cell.getCellStyle().getDataFormat() > 0) {
            if (value instanceof Number) {
                cell.setCellValue(CastUtils.getDoubleValue(value).doubleValue());
                cell.setCellType(CellType.NUMERIC);
            } else if (value instanceof Date || value instanceof DateTime) {
                cell.setCellValue(CastUtils.getDateTimeValue(value));
                cell.setCellType(CellType.NUMERIC);
            } else {
                cell.setCellValue(CastUtils.getStringValue(value));
            }
        } else {
            cell.setCellValue(CastUtils.getStringValue(value));
        }
    }

    /**
     * Rich text gives its plain string, formulas their text rather than their result, and blank or
     * other types "".
     */
    private String getStringValueFromCell(Cell cell) {
        switch (cell.getCellType()) {
            case STRING:
                return cell.getRichStringCellValue().getString();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return CastUtils.getStringValue(cell.getDateCellValue());
                } else {
                    return CastUtils.getStringValue(cell.getNumericCellValue());
                }
            case BOOLEAN:
                return CastUtils.getStringValue(cell.getBooleanCellValue());
            case FORMULA:
                return CastUtils.getStringValue(cell.getCellFormula());
            default:
                return "";
        }
    }
}
