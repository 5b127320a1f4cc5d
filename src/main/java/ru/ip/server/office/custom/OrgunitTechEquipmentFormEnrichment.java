/*
 * Fills Apache POI Word tables for the sections of an org-unit passport document, one public
 * static method per section, plus a small merge demo. Most methods get their SQL text by running a
 * one-line script through JavaInterpreter that calls a query getter of Lib.OrgunitPassportQueries.
 * They then bind the org unit's key value or id and turn each returned record into a new table
 * row. Multi-row headers are written with WordEngine.fillTableHeader and shaped with
 * mergeCellHorizontally and mergeCellVertically; in every method the header text is filled before
 * its merges run. Two private appendLine overloads add generic rows, and the four-argument one
 * returns the row so callers can put pictures and page breaks in it. The class holds no state
 * beyond its two constants.
 */
package ru.ip.server.office.custom;

import static ru.ip.server.office.WordEngine.fillTableHeader;
import static ru.ip.server.office.WordEngine.mergeCellHorizontally;
import static ru.ip.server.office.WordEngine.mergeCellVertically;
import static ru.ip.server.utils.TokenUtils.getTokenDisplayValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.office.WordEngine;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * Each public method writes one section into a table supplied by the caller; most fill fixed
 * header rows first and then create one row per record.
 */
public class OrgunitTechEquipmentFormEnrichment {

    /**
     * Name of the script variable that holds the query text; the same constant is used inside
     * CL_CALL_TEMPLATE and as the variable name passed to evalBase, so the two always agree.
     */
    private static final String CL_QUERY = "clQuery";
    // Script run by the interpreter; the query text is read back from the CL_QUERY variable
    private static final String CL_CALL_TEMPLATE = "String "+CL_QUERY+" = Lib.OrgunitPassportQueries.%s";

    /**
     * Private so the class is used only through its static methods.
     */
    private OrgunitTechEquipmentFormEnrichment(){}

    /**
     * Writes section 2 as a single-column list: record i goes into cell 0 of row i, so rows
     * already in the table are reused in order and new rows are created only once the existing
     * ones run out.
     */
    public static void append2Info(XWPFTable table, EntityDTO orgUnitDTO) {
        // The query text is fetched again on every call, and CastUtils turns the interpreter
        // result into the SQL string.
        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_2_Query()"), new ServerDTO(), CL_QUERY));
        // The query expects the named parameter _ou_id, bound here to the org unit's key value.
        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("_ou_id", orgUnitDTO.getKeyValue()).getRecordList();
        for (int i = 0; i < itemList.size(); i++) {
            EntityDTO item = itemList.get(i);
            // XWPFTable.getRow returns null when the index is past the last row, which is the
            // signal to append a row.
            XWPFTableRow row = table.getRow(i);
            if (row == null) {
                row = table.createRow();
            }
            XWPFTableCell cell = row.getCell(0);
            // Text is added as a new run in the cell's first paragraph, so any text already in
            // that paragraph stays in front of it.
            XWPFParagraph p = cell.getParagraphs().get(0);
            // First-line indent is cleared and alignment forced left so each entry starts flush
            // left whatever the paragraph's previous settings were.
            p.setIndentationFirstLine(0);
            p.setAlignment(ParagraphAlignment.LEFT);
            XWPFRun run = p.createRun();
            run.setText(getTokenDisplayValue(item.get("displayname")));
            // Records at level 1 or 2 are printed bold and deeper levels plain; with levels 1, 2
            // and 3 the first two entries are bold and the third is not.
            if (item.getAsInteger("level") <= 2) {
                run.setBold(true);
            }
        }
    }

    /**
     * Writes section 3, the staffing table: a four-column header, then for each structural unit a
     * bold title row spanning all columns, that unit's positions, and a bold total row.
     */
    public static void append3Info(XWPFTable table, EntityDTO orgUnitDTO) {
        WordEngine.fillTableHeader(table,
                Arrays.asList("Наименование структурных подразделений и должностей",
                        "Количество штатных единиц", "Разряд по ТСР", "Тарифный коэффициент"), null, ParagraphAlignment.CENTER);
        // Query for the structural units of the org unit, bound with _ou_id below.
        String structureQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_3_Query()"), new ServerDTO(), CL_QUERY));
        // Column order of each position row; the names index the records from the positions query
        // and must stay in step with the four header captions.
        List<String> fieldNames = Arrays.asList("title", "scount", "grade", "tarif_rate");

        List<EntityDTO> orgUnitStructureItems = QueryUtils.selectSql(structureQuery)
                .bind("_ou_id", orgUnitDTO.getKeyValue()).getRecordList();
        orgUnitStructureItems.forEach(orgUnitStructureItem -> {
            // The record's displayname becomes the title of the group that follows.
            addOrganizationalWorkScheduleHeader(table, orgUnitStructureItem.getAsString("displayname"));
            // The positions query text is evaluated again for every unit; only the bound _i_ou_id,
            // taken from the unit's r_orgunitid, changes between units.
            String unitPositionsQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_3_PositionsQuery()"), new ServerDTO(), CL_QUERY));
            List<EntityDTO> unitPositions = QueryUtils.selectSql(unitPositionsQuery)
                    .bind("_i_ou_id", orgUnitStructureItem.getAsInteger("r_orgunitid")).getRecordList();
            // Running sum of staff units for this group only; it is declared inside the lambda, so
            // it restarts at zero for each structural unit.
            Integer total = 0;
            for (EntityDTO unitPosition : unitPositions) {
                XWPFTableRow row = table.createRow();
                // Each position's scount is added as its row is created; for scount values 2, 3
                // and 1 the footer shows 6.
                total += unitPosition.getAsInteger("scount");
                for (int ci = 0; ci < fieldNames.size(); ci++) {
                    // getCell returns null when the new row has fewer cells than the column index,
                    // so a cell is created to keep all four columns filled.
                    XWPFTableCell cell = row.getCell(ci);
                    if (cell == null) {
                        cell = row.createCell();
                    }
                    XWPFParagraph p = cell.getParagraphs().get(0);
                    p.setIndentationFirstLine(0);
                    p.setAlignment(ParagraphAlignment.LEFT);
                    XWPFRun run = p.createRun();
                    // Raw record values, not strings, are passed to
                    // TokenUtils.getTokenDisplayValue, which produces the cell text.
                    run.setText(TokenUtils.getTokenDisplayValue(unitPosition.get(fieldNames.get(ci))));
                }
            }
            // The group ends with the caption in column 0 and the summed count in column 1.
            addOrganizationalWorkScheduleFooter(table, "Итого:", total);
        });
    }

    /**
     * Appends a bold group title row: the name goes to column 0 and the other three cells get
     * empty bold runs before columns 0 through 3 are merged into one cell.
     */
    private static void addOrganizationalWorkScheduleHeader(XWPFTable table, String displayName) {
        List<String> hList = Arrays.asList(displayName, "", "", "");
        XWPFTableRow hRow = table.createRow();
        for (int h = 0; h < hList.size(); h++) {
            // Requires the new row to already hold four cells, since no cells are created here.
            XWPFTableCell hCell = hRow.getCell(h);
            XWPFParagraph hp = hCell.getParagraphs().get(0);
            hp.setIndentationFirstLine(0);
            XWPFRun hRun = hp.createRun();
            hRun.setText(TokenUtils.getTokenDisplayValue(hList.get(h)));
            hRun.setBold(true);
        }
        // Merging after the texts are set leaves the title spanning the full table width.
        mergeCellHorizontally(hRow, 0, 3);
    }

    /**
     * Appends the bold total row; the count becomes text by string concatenation, so a total of 6
     * is written as "6", and no cells are merged, which keeps the total under the staff-count
     * column.
     */
    private static void addOrganizationalWorkScheduleFooter(XWPFTable table, String summaryName, Integer total) {
        List<String> hList = Arrays.asList(summaryName, total + "", "", "");
        XWPFTableRow hRow = table.createRow();
        for (int h = 0; h < hList.size(); h++) {
            XWPFTableCell hCell = hRow.getCell(h);
            XWPFParagraph hp = hCell.getParagraphs().get(0);
            hp.setIndentationFirstLine(0);
            hp.setAlignment(ParagraphAlignment.LEFT);
            XWPFRun hRun = hp.createRun();
            hRun.setText(TokenUtils.getTokenDisplayValue(hList.get(h)));
            hRun.setBold(true);
        }
    }

    /**
     * Writes section 7.1, the machine register: two header rows of 14 columns, then one row per
     * machine.
     */
    public static void append7Dot1Info(XWPFTable table, EntityDTO orgUnitDTO) {
        // Row 0 carries only the two group captions, at columns 4 and 7; the blanks fill cells
        // that are merged away below.
        WordEngine.fillTableHeader(table, 0, Arrays.asList("", "", "",
                        "", "Дата последнего ремонта", "", "", "Наработка на 01.01.тек.года, км/стр.пер.",
                        "", "", "", "",
                        "", ""),
                null, ParagraphAlignment.CENTER);
        // Row 1 carries the caption of every column; columns 4–6 and 7–10 sit under the two row-0
        // groups.
        WordEngine.fillTableHeader(table, 1,
                Arrays.asList("Тип  машины", "Заводской номер", "Месяц, год выпуска",
                        "Срок службы, лет", "КР", "ТР-2", "ТР-1",
                        "наработка с момента изготовления", "с последнего КР-1",
                        "с последнего ТР-2", "с последнего ТР-1", "Прогнозируемый вид ремонта на текущий год (ТР-1, ТР-2, КР)",
                        "Исправность машины (да/нет)", "Причины неисправности"), null, ParagraphAlignment.CENTER);

        // Joins row-0 columns 4–6 and 7–10 into the two group cells above their sub-columns.
        mergeCellHorizontally(table, 0, 4, 6);
        mergeCellHorizontally(table, 0, 7, 10);

        // Columns 0–3 and 11–13 belong to no group, so each is merged vertically over header rows
        // 0 and 1.
        mergeCellVertically(table, 0, 0, 1);
        mergeCellVertically(table, 1, 0, 1);
        mergeCellVertically(table, 2, 0, 1);
        mergeCellVertically(table, 3, 0, 1);
        mergeCellVertically(table, 11, 0, 1);
        mergeCellVertically(table, 12, 0, 1);
        mergeCellVertically(table, 13, 0, 1);

        // Query bound with the org unit's key value under _ou_id.
        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_7_1_Query()"), new ServerDTO(), CL_QUERY));
        List<EntityDTO> entityList = QueryUtils.selectSql(sqlQuery)
                .bind("_ou_id", orgUnitDTO.getKeyValue()).getRecordList();
        // One field per column in header order, 14 names for 14 columns; adding a column needs a
        // matching header caption and merge update.
        List<String> fieldNames = Arrays.asList("rsstype", "serial_num", "production_date", "lifetime",
                "date_last_kr", "date_last_tr2", "date_last_tr1",
                "lifelength_total", "lifelength_last_kr", "lifelength_last_tr2", "lifelength_last_tr1",
                "nextrepairtype", "runability", "invalid_reason");
        for (EntityDTO entity : entityList) {
            XWPFTableRow row = table.createRow();
            // cellNum advances with each field, so field k always lands in column k.
            int cellNum = 0;
            for (String fieldName : fieldNames) {
                XWPFTableCell cell = row.getCell(cellNum);
                if (cell == null) {
                    cell = row.createCell();
                }
                XWPFParagraph p = cell.getParagraphs().get(0);
                p.setIndentationFirstLine(0);
                p.setAlignment(ParagraphAlignment.LEFT);
                XWPFRun run = p.createRun();
                // Values are read as strings before formatting, unlike section 3, which passes raw
                // values.
                run.setText(TokenUtils.getTokenDisplayValue(entity.getAsString(fieldName)));
                cellNum++;
            }
        }
    }

    /**
     * Writes section 7.3, the small-mechanization table: three header rows of 11 columns and one
     * row per record.
     */
    public static void append7Dot3Info(XWPFTable table, EntityDTO orgUnitDTO) {
        // Top row: column 2 opens the on-balance group spanning 2–5 and column 8 opens the
        // faulty-units group spanning 8–10.
        List<String> h0Names = Arrays.asList("Наименование средств малой механизации",
                "Расчетная потребность", "Количество единиц на балансе (штук)", "", "", "",
                "Код ОКОФ",
                "Срок службы по ОКОФ, лет",
                "Количество неисправных средств малой механизации (штук)", "", "");
        // Middle row: the total caption over columns 2–3 and the breakdown caption over columns
        // 4–5.
        List<String> h1Names = Arrays.asList("", "", "всего", "",
                "в том числе", "",
                "", "",
                "", "", "");
        // Bottom row holds the leaf captions: pieces and percent under the total, in-lifetime and
        // out-of-lifetime under the breakdown, and write-off, repair and total under the faulty
        // group.
        List<String> h2Names = Arrays.asList("", "", "шт",
                "% от расчетной потребности", "в сроке службы", "за сроком службы",
                "", "", "списание", "ремонт", "всего");
        fillTableHeader(table, 0, h0Names, null, ParagraphAlignment.CENTER);
        fillTableHeader(table, 1, h1Names, null, ParagraphAlignment.CENTER);
        fillTableHeader(table, 2, h2Names, null, ParagraphAlignment.CENTER);

        // Horizontal spans match the captions: row 0 columns 2–5 and 8–10, row 1 columns 2–3 and
        // 4–5.
        mergeCellHorizontally(table, 0, 2, 5);
        mergeCellHorizontally(table, 0, 8, 10);
        mergeCellHorizontally(table, 1, 2, 3);
        mergeCellHorizontally(table, 1, 4, 5);

        // Columns 0, 1, 6 and 7 have no subdivision and span all three header rows; columns 8–10
        // are merged only over rows 1 and 2, below the faulty-units group.
        mergeCellVertically(table, 0, 0, 2);
        mergeCellVertically(table, 1, 0, 2);
        mergeCellVertically(table, 6, 0, 2);
        mergeCellVertically(table, 7, 0, 2);
        mergeCellVertically(table, 8, 1, 2);
        mergeCellVertically(table, 9, 1, 2);
        mergeCellVertically(table, 10, 1, 2);

        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_7_3_Query()"), new ServerDTO(), CL_QUERY));
        List<String> fieldNames = Arrays.asList("rsstype", "norm_count", "fact_count", "percent",
                "inlifetime_count", "outof_lifetime", "okof_num", "lifetime",
                "toutilization_count", "inrepair_count", "allinvalid");

        // Bound with the org unit's id under _ou_id.
        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("_ou_id", orgUnitDTO.getId()).getRecordList();

        // Eleven fields fill the eleven columns in header order, and a cell is created for any
        // index the new row lacks.
        for (EntityDTO item : itemList) {
            XWPFTableRow row = table.createRow();
            int cellNum = 0;
            for (String fieldName : fieldNames) {
                XWPFTableCell cell = row.getCell(cellNum);
                if (cell == null) {
                    cell = row.createCell();
                }
                XWPFParagraph p = cell.getParagraphs().get(0);
                p.setIndentationFirstLine(0);
                p.setAlignment(ParagraphAlignment.LEFT);
                XWPFRun run = p.createRun();
                run.setText(getTokenDisplayValue(item.getAsString(fieldName)));
                cellNum++;
            }
        }
    }

    /**
     * Writes section 14: two header rows of five columns and one row per record.
     */
    public static void append14Info(XWPFTable table, EntityDTO orgUnitDTO) {

        // Row 0 carries the shift-productivity caption at column 1, spanning the automatic and
        // manual columns, and the name caption at column 3.
        List<String> h0Names = Arrays.asList("", "Производительность в смену, км", "", "Наименование", "");
        List<String> h1Names = Arrays.asList("Специализация", "автомат.",
                "ручная", "звеносборочной линии", "Длина стенда, м");
        fillTableHeader(table, 0, h0Names, null, ParagraphAlignment.CENTER);
        fillTableHeader(table, 1, h1Names, null, ParagraphAlignment.CENTER);

        // Only row 0 columns 1–2 merge horizontally; columns 0, 3 and 4 then merge vertically over
        // rows 0 and 1.
        mergeCellHorizontally(table, 0, 1, 2);

        mergeCellVertically(table, 0, 0, 1);
        mergeCellVertically(table, 3, 0, 1);
        mergeCellVertically(table, 4, 0, 1);

        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_1_4_Query()"), new ServerDTO(), CL_QUERY));
        // val fills the automatic productivity column, followed by manual capacity, production
        // line and stand length.
        List<String> fieldNames = Arrays.asList("displayname", "val", "manual_capacity", "production_line", "stand_length");

        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("_ou_id", orgUnitDTO.getId()).getRecordList();

        for (EntityDTO item : itemList) {
            XWPFTableRow row = table.createRow();
            int cellNum = 0;
            for (String fieldName : fieldNames) {
                XWPFTableCell cell = row.getCell(cellNum);
                if (cell == null) {
                    cell = row.createCell();
                }
                XWPFParagraph p = cell.getParagraphs().get(0);
                p.setIndentationFirstLine(0);
                p.setAlignment(ParagraphAlignment.LEFT);
                XWPFRun run = p.createRun();
                run.setText(getTokenDisplayValue(item.getAsString(fieldName)));
                cellNum++;
            }
        }
    }

    /**
     * Writes section 4: for each matching unit a centered picture row followed by a page-break
     * row, or one page-break row when no unit matches, so the section ends on a page break either
     * way.
     */
    public static void append4Info(XWPFTable table, EntityDTO orgUnitDTO) {
        String whereQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_4_WhereQuery()"), new ServerDTO(), CL_QUERY));
        // Reads rows straight from the org unit's own table, filtered by the WHERE fragment from
        // the interpreter, with _ou_id bound to the org unit id.
        List<EntityDTO> baseUnits = QueryUtils.select().from(orgUnitDTO.getTableName()).where(whereQuery)
                .bind("_ou_id", orgUnitDTO.getId()).getRecordList();
        boolean hasSchemas = false;
        for (EntityDTO unit : baseUnits) {
            // The four-argument appendLine creates a one-cell row with empty text and no merge,
            // and returns it so the picture can be placed inside.
            XWPFTableRow imgRow = appendLine(table, Collections.singletonList(""), null, null);
            XWPFTableCell imgCell = imgRow.getCell(0);
            XWPFParagraph imgP = imgCell.getParagraphs().get(0);
            imgP.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun imgRun = imgP.createRun();
            // The picture comes from the attachment whose id is stored in zone_file; the record's
            // displayName and the A3 landscape layout are passed along with it.
            Attachment attach = new Attachment(unit.getAsInteger("zone_file"));
            DisplayWordExportEngine.addRunPicture(imgRun, 0, attach,
                    unit.getAsString("displayName"), PageLayout.A3_LANDSCAPE);

            // A separate row holds the break run so each picture starts its own page.
            XWPFTableRow brRow = appendLine(table, Collections.singletonList(""), null, null);
            XWPFRun brRun = brRow.getCell(0).getParagraphs().get(0).createRun();
            brRun.addBreak(BreakType.PAGE);
            hasSchemas = true;
        }
        // With no units, the same ending comes from a paragraph-level page break instead of a
        // break run.
        if (!hasSchemas) {
            XWPFTableRow brRow = appendLine(table, Collections.singletonList(""), null, null);
            brRow.getCell(0).getParagraphs().get(0).setPageBreak(true);
        }
    }

    /**
     * Writes section 5 the same way as section 4, except that the WHERE fragment comes from
     * getItem_5_WhereQuery and the picture from the schema attachment.
     */
    public static void append5Info(XWPFTable table, EntityDTO orgUnitDTO) {
        String whereQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_5_WhereQuery()"), new ServerDTO(), CL_QUERY));
        List<EntityDTO> baseUnits = QueryUtils.select().from(orgUnitDTO.getTableName()).where(whereQuery)
                .bind("_ou_id", orgUnitDTO.getId()).getRecordList();
        boolean hasSchemas = false;
        for (EntityDTO unit : baseUnits) {
            XWPFTableRow imgRow = appendLine(table, Collections.singletonList(""), null, null);
            XWPFTableCell imgCell = imgRow.getCell(0);
            XWPFParagraph imgP = imgCell.getParagraphs().get(0);
            imgP.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun imgRun = imgP.createRun();
            Attachment attach = new Attachment(unit.getAsInteger("schema"));
            DisplayWordExportEngine.addRunPicture(imgRun, 0, attach,
                    unit.getAsString("displayName"), PageLayout.A3_LANDSCAPE);

            XWPFTableRow brRow = appendLine(table, Collections.singletonList(""), null, null);
            XWPFRun brRun = brRow.getCell(0).getParagraphs().get(0).createRun();
            brRun.addBreak(BreakType.PAGE);
            hasSchemas = true;
        }
        if (!hasSchemas) {
            XWPFTableRow brRow = appendLine(table, Collections.singletonList(""), null, null);
            brRow.getCell(0).getParagraphs().get(0).setPageBreak(true);
        }
    }

    /**
     * Writes section 8 by numbering the selected records from 1 and handing each to append8Item,
     * which renders all six subsections.
     */
    public static void append8DotInfo(XWPFTable table, EntityDTO orgUnitDTO) {
        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_8_Query()"), new ServerDTO(), CL_QUERY));
        // This query uses the parameter name ouid instead of _ou_id.
        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("ouid", orgUnitDTO.getKeyValue()).getRecordList();
        Integer itemCounter = 1;
        for (EntityDTO item : itemList) {
            // Post-increment passes 1, 2, 3 and so on, so the third record gets heading 8.3.
            append8Item(table, item, itemCounter++);

        }
    }

    /**
     * Appends the schema pictures of the section 8 units in A4 landscape, each followed by a
     * page-break row, then one extra page-break row; when no unit has a schema nothing is written.
     */
    public static void append8Schemas(XWPFTable table, EntityDTO orgUnitDTO) {
        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_8_SchemasQuery()"), new ServerDTO(), CL_QUERY));
        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("ouid", orgUnitDTO.getKeyValue()).getRecordList();
        // Collects the r_orgunitid of every returned record so those org units load in a single
        // query.
        List<Integer> ouIds = itemList.stream().map(item -> item.getAsInteger("r_orgunitid")).collect(Collectors.toList());

        // Only units whose schema column is set are loaded, so every picture below has an
        // attachment id.
        List<EntityDTO> oUnits = QueryUtils.select().from("r_orgunit").whereIds(ouIds)
                .andWhere("schema is not null").getRecordList();
        if (!CommonUtils.isEmpty(oUnits)) {
            for (EntityDTO oUnit : oUnits) {

                XWPFTableRow imgRow = appendLine(table, Collections.singletonList(""), null, null);
                XWPFTableCell imgCell = imgRow.getCell(0);
                XWPFParagraph imgP = imgCell.getParagraphs().get(0);
                imgP.setAlignment(ParagraphAlignment.CENTER);
                XWPFRun imgRun = imgP.createRun();
                Attachment attach = new Attachment(oUnit.getAsInteger("schema"));
                DisplayWordExportEngine.addRunPicture(imgRun, 0, attach,
                        oUnit.getAsString("displayName"), PageLayout.A4_LANDSCAPE);

                XWPFTableRow brRow = appendLine(table, Collections.singletonList(""), null, null);
                XWPFRun brRun = brRow.getCell(0).getParagraphs().get(0).createRun();
                brRun.addBreak(BreakType.PAGE);
            }
            // Runs once after the last picture, inside the non-empty branch.
            XWPFTableRow brRow = appendLine(table, Collections.singletonList(""), null, null);
            brRow.getCell(0).getParagraphs().get(0).setPageBreak(true);
        }
    }

    /**
     * Renders one section 8 entry as four-column rows: a title, then subsections .1 to .6, each
     * closed by an empty row merged across all columns. For itemCounter 2 the headings are 8.2,
     * 8.2.1 and so on up to 8.2.6.
     */
    private static void append8Item(XWPFTable table, EntityDTO item, Integer itemCounter) {
        // Loads the item's full r_orgunit record; the dimensions, indoor, workschedule,
        // techsteporder and input_control values below are read from it.
        EntityDTO oUnit = QueryUtils.select().from("r_orgunit").whereId(item.getAsInteger("r_orgunitid")).getRecord();
        String baseNumber = "8." + itemCounter;
        // Title and subsection heading rows merge columns 1–3, so the caption spans the width
        // while the number stays in column 0.
        appendLine(table, Arrays.asList(baseNumber, item.getAsString("displayname"), "", ""), 1, 3);
        appendLine(table, Arrays.asList(baseNumber + ".1", "Общие параметры участка:", "", ""), 1, 3);
        // Detail rows use the two-argument appendLine with one value per column: blank, caption,
        // value, unit.
        appendLine(table, Arrays.asList("", "габариты: ", oUnit.getAsString("dimensions"), "м"));
        appendLine(table, Arrays.asList("", "наличие крытого цеха: ", oUnit.getDisplayValue("indoor"), ""));
        appendLine(table, Arrays.asList("", "режим работы: ", oUnit.getDisplayValue("workschedule"), "часов"));
        appendLine(table, Arrays.asList("", "", "", ""), 0, 3);

        String sqlQuery82 = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_8_2_Query()"), new ServerDTO(), CL_QUERY));
        List<EntityDTO> p82List = QueryUtils.selectSql(sqlQuery82).bind("_ou_id", oUnit.getId()).getRecordList();
        // The equipment header row is not merged, because its last two columns label the serial
        // number and production year listed below.
        appendLine(table, Arrays.asList(baseNumber + ".2", "Техническое оборудование цеха:", "№", "г.в."));
        p82List.forEach(p82Item -> {
            appendLine(table, Arrays.asList("", p82Item.getAsString("displayname"), p82Item.getAsString("serial_num"), p82Item.getAsString("production_year")));
        });
        appendLine(table, Arrays.asList("", "", "", ""), 0, 3);

        String sqlQuery83 = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_8_3_Query()"), new ServerDTO(), CL_QUERY));
        List<EntityDTO> p83List = QueryUtils.selectSql(sqlQuery83).bind("_ou_id", oUnit.getKeyValue()).getRecordList();
        appendLine(table, Arrays.asList(baseNumber + ".3", "Выработка:", "", ""), 1, 3);
        p83List.forEach(p83Item -> {
            // Passing the raw capacity value makes this a list of objects, which the two-argument
            // appendLine formats through TokenUtils.
            appendLine(table, Arrays.asList("", p83Item.getAsString("displayname"), p83Item.get("capacity"), p83Item.getAsString("string_2")));
        });
        appendLine(table, Arrays.asList("", "", "", ""), 0, 3);

        String sqlQuery84 = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_8_4_Query()"), new ServerDTO(), CL_QUERY));
        appendLine(table, Arrays.asList(baseNumber + ".4", "Объемы складирования материалов и продукции на участке:", "", ""), 1, 3);
        // The list query runs after its heading row is appended, giving the same visible order as
        // the other subsections.
        List<EntityDTO> p84List = QueryUtils.selectSql(sqlQuery84).bind("_ou_id", oUnit.getId()).getRecordList();
        p84List.forEach(p84Item -> {
            appendLine(table, Arrays.asList("", p84Item.getAsString("displayname"), p84Item.getAsDouble("volume"), p84Item.getAsString("string_2")));
        });
        appendLine(table, Arrays.asList("", "", "", ""), 0, 3);

        appendLine(table, Arrays.asList(baseNumber + ".5", "Порядок и последовательность выполнения технологических операций:", "", ""), 1, 3);
        // The technological-order text sits in column 1 of an unmerged row.
        appendLine(table, Arrays.asList("", oUnit.getDisplayValue("techsteporder"), "", ""));
        appendLine(table, Arrays.asList("", "", "", ""), 0, 3);

        appendLine(table, Arrays.asList(baseNumber + ".6", "Обеспечение входного контроля:", "", ""), 1, 3);
        // Unlike the text row of subsection .5, the input-control text row is merged across
        // columns 1–3.
        appendLine(table, Arrays.asList("", oUnit.getAsString("input_control"), "", ""), 1, 3);
        appendLine(table, Arrays.asList("", "", "", ""), 0, 3);
    }

    /**
     * Appends one row with one cell per value, each left-aligned and formatted through
     * TokenUtils.getTokenDisplayValue, so values of any type are accepted. Cells beyond the list,
     * if the new row has them, stay empty.
     */
    private static void appendLine(XWPFTable table, List<Object> lines) {
        XWPFTableRow row = table.createRow();
        int cellNum = 0;
        for (Object line : lines) {
            XWPFTableCell cell = row.getCell(cellNum);
            if (cell == null) {
                cell = row.createCell();
            }
            XWPFParagraph p = cell.getParagraphs().get(0);
            p.setAlignment(ParagraphAlignment.LEFT);
            XWPFRun r0 = p.createRun();
            r0.setText(TokenUtils.getTokenDisplayValue(line));
            cellNum++;
        }
    }

    /**
     * Appends one row of plain strings written with cell.setText, with no alignment or token
     * formatting, optionally merges columns mStartCol to mEndCol, and returns the row. Merging
     * happens only when both bounds are given; the picture rows pass null for both and stay
     * unmerged.
     */
    private static XWPFTableRow appendLine(XWPFTable table, List<String> lines, Integer mStartCol, Integer mEndCol) {
        XWPFTableRow row = table.createRow();
        int cellNum = 0;
        for (String line : lines) {
            XWPFTableCell cell = row.getCell(cellNum);
            if (cell == null) {
                cell = row.createCell();
            }
            cell.setText(line);
            cellNum++;
        }
        if (mStartCol != null && mEndCol != null) {
            mergeCellHorizontally(row, mStartCol, mEndCol);
        }
        return row;
    }


    /**
     * Writes section 11.1, a stock table of 30 columns under four header rows, then one data row
     * per record.
     */
    public static void append11Dot1Info(XWPFTable table, EntityDTO orgUnitDTO) {
        // Row 0: the reserve-for-laying caption sits at column 5 and is later spanned to column
        // 15.
        List<String> h0Names = Arrays.asList("", "", "", "", "", "Запас МВСП для укладки в путь раздельным способом",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "");
        // Row 1: subgroup captions at columns 1, 8, 12, 19 and 25.
        List<String> h1Names = Arrays.asList("", "Запас РШР", "", "", "",
                "", "", "", "Шпалы", "", "", "",
                "Скрепления", "", "", "", "", "", "",
                "Стрелочные переводы компл", "", "", "", "", "",
                "Вагоны", "", "", "", "");
        // Row 2: item captions; by position the sleeper count is column 8, fastener sets column
        // 12, ballast column 16, right and left turnouts columns 19 and 22, and the two railcar
        // captions columns 25 and 26.
        List<String> h2Names = Arrays.asList("Месторасположение", "Объем, м", "",
                "", "Тип скреплений", "Рельсы инв. Р-65 п.м.", "",
                "", "Кол-во, шт", "", "", "", "Кол-во комплектов на п.м. пути, компл",
                "", "", "", "Запас щебня м. куб", "", "", "правый", "",
                "", "левый", "", "", "сопровождения", "с путевым инструментом", "РШР дер. для кривых малого радиуса, м",
                "", "");
        // Row 3: plan, fact and percent triples, with type captions at columns 11 and 15 and
        // fact-only columns 25 and 26.
        List<String> h3Names = Arrays.asList("", "план", "факт", "%",
                "", "план", "факт", "%", "план", "факт", "%",
                "Тип", "план", "факт", "%", "Тип", "план", "факт", "%",
                "план", "факт", "%", "план", "факт", "%",
                "факт", "факт", "план", "факт", "%");
        fillTableHeader(table, 0, h0Names, null, ParagraphAlignment.CENTER);
        fillTableHeader(table, 1, h1Names, null, ParagraphAlignment.CENTER);
        fillTableHeader(table, 2, h2Names, null, ParagraphAlignment.CENTER);
        fillTableHeader(table, 3, h3Names, null, ParagraphAlignment.CENTER);

        // Vertical merges: column 0 spans all four header rows, while columns 4, 11 and 15 join
        // only rows 2 and 3.
        mergeCellVertically(table, 0, 0, 3);
        mergeCellVertically(table, 19, 0, 1);
        mergeCellVertically(table, 25, 0, 1);
        mergeCellVertically(table, 27, 0, 2);
        mergeCellVertically(table, 4, 2, 3);
        mergeCellVertically(table, 11, 2, 3);
        mergeCellVertically(table, 15, 2, 3);
        mergeCellVertically(table, 1, 0, 1);
        mergeCellVertically(table, 16, 0, 2);
        mergeCellVertically(table, 19, 0, 1);

        // Horizontal merges in row 0 follow the groups: 1–4, 5–15, 16–18, 19–24, 25–26 and 27–29.
        mergeCellHorizontally(table, 0, 1, 4);
        mergeCellHorizontally(table, 0, 5, 15);
        mergeCellHorizontally(table, 0, 16, 18);
        mergeCellHorizontally(table, 0, 19, 24);
        mergeCellHorizontally(table, 0, 25, 26);
        mergeCellHorizontally(table, 0, 27, 29);

        // Row 1 repeats most of those spans and splits the row-0 block 5–15 into 5–7, 8–11 and
        // 12–15.
        mergeCellHorizontally(table, 1, 1, 4);
        mergeCellHorizontally(table, 1, 5, 7);

        mergeCellHorizontally(table, 1, 8, 11);
        mergeCellHorizontally(table, 1, 12, 15);
        mergeCellHorizontally(table, 1, 16, 18);
        mergeCellHorizontally(table, 1, 19, 24);
        mergeCellHorizontally(table, 1, 25, 26);
        mergeCellHorizontally(table, 1, 27, 29);

        // Row 2 merges each three-cell plan/fact/percent block under its caption: 1–3, 5–7, 8–10,
        // 12–14, 16–18, 19–21, 22–24 and 27–29.
        mergeCellHorizontally(table, 2, 1, 3);
        mergeCellHorizontally(table, 2, 5, 7);
        mergeCellHorizontally(table, 2, 8, 10);
        mergeCellHorizontally(table, 2, 12, 14);
        mergeCellHorizontally(table, 2, 16, 18);
        mergeCellHorizontally(table, 2, 19, 21);
        mergeCellHorizontally(table, 2, 22, 24);
        mergeCellHorizontally(table, 2, 27, 29);

        // Thirty fields in column order; each plan/fact/percent triple lines up with the row-3
        // captions.
        List<String> fieldNames = Arrays.asList("station",
                "rsgrid_plan", "rsgrid_fact", "rsgrid_percent",
                "rsgrid_rsstype", "rails_plan", "rails_fact",
                "rails_percent", "sleepers_plan", "sleepers_fact",
                "sleepers_percent", "sleepers_material", "clips_plan",
                "clips_fact", "clips_percent", "clips_rsstype",
                "ballast_plan", "ballast_fact", "ballast_percent",
                "turnout_r_plan", "turnout_r_fact", "turnout_r_percent",
                "turnout_l_plan", "turnout_l_fact", "turnout_l_percent",
                "accompany_railcar_count", "word_railcar_count",
                "rsgrid_wood_plan", "rsgrid_wood_fact", "rsgrid_wood_percent");

        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_11_1_Query()"), new ServerDTO(), CL_QUERY));
        // Bound with the org unit id under _ou_id.
        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("_ou_id", orgUnitDTO.getId()).getRecordList();

        itemList.forEach(item -> {
            XWPFTableRow row = table.createRow();
            int cellNum = 0;
            for (String fieldName : fieldNames) {
                XWPFTableCell cell = row.getCell(cellNum);
                if (cell == null) {
                    cell = row.createCell();
                }
                XWPFParagraph p = cell.getParagraphs().get(0);
                p.setIndentationFirstLine(0);
                p.setAlignment(ParagraphAlignment.LEFT);
                XWPFRun run = p.createRun();
                run.setText(TokenUtils.getTokenDisplayValue(item.getAsString(fieldName)));
                cellNum++;
            }

        });
    }

    /**
     * Writes section 9.1: a two-row header of five columns, then for each group record a title row
     * spanning all five columns followed by its detail rows.
     */
    public static void append9Dot1Info(XWPFTable table, EntityDTO orgUnitDTO) {

        // Captions are split across the two rows, and columns 3–4 share the instrument-type
        // caption above brand and accuracy class.
        List<String> h0Names = Arrays.asList("Месторасположение", "Наименование", "Количество,", "Тип прибора", "");
        List<String> h1Names = Arrays.asList("(станция)", "показателя", "штук", "марка", "класс точности");
        fillTableHeader(table, 0, h0Names, null, ParagraphAlignment.CENTER);
        fillTableHeader(table, 1, h1Names, null, ParagraphAlignment.CENTER);

        mergeCellHorizontally(table, 0, 3, 4);

        // Columns 0–2 are merged over both header rows.
        mergeCellVertically(table, 0, 0, 1);
        mergeCellVertically(table, 1, 0, 1);
        mergeCellVertically(table, 2, 0, 1);

        String itemsSqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_9_1_Query()"), new ServerDTO(), CL_QUERY));
        List<EntityDTO> itemList = QueryUtils.selectSql(itemsSqlQuery)
                .bind("_ou_id", orgUnitDTO.getId()).getRecordList();
        List<String> fieldList = Arrays.asList("station", "name", "dcount", "model", "class");

        itemList.forEach(item -> {
            appendLine(table, Collections.singletonList(item.getAsString("displayname")), 0, 4);
            // The sub-item query is evaluated again for each group and bound with both the org
            // unit id and the group's r_orgunitid as _base_id.
            String subItemsQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_9_1_SubItemsQuery()"), new ServerDTO(), CL_QUERY));
            List<EntityDTO> subItemList = QueryUtils.selectSql(subItemsQuery)
                    .bind("_ou_id", orgUnitDTO.getId())
                    .bind("_base_id", item.getAsInteger("r_orgunitid")).getRecordList();
            // Each detail row maps the five field names to string values in column order through
            // the two-argument appendLine.
            subItemList.forEach(subItem -> appendLine(table, fieldList.stream().map(subItem::getAsString).collect(Collectors.toList())));

        });
    }

    /**
     * Writes section 9.2: one five-column header row and, for each group record, a merged title
     * row followed by that group's energy-consumption rows.
     */
    public static void append9Dot2Info(XWPFTable table, EntityDTO orgUnitDTO) {

        List<String> h0Names = Arrays.asList("Месторасположение (станция)", "Наименование энергоносителя", "Единица измерения",
                "Объем потребления", "Примечание");
        fillTableHeader(table, 0, h0Names, null, ParagraphAlignment.CENTER);


        String itemsSqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase(String.format(CL_CALL_TEMPLATE, "getItem_9_2_Query()"), new ServerDTO(), CL_QUERY));
        List<EntityDTO> itemList = QueryUtils.selectSql(itemsSqlQuery).bind("_ou_id", orgUnitDTO.getId()).getRecordList();
        List<String> fieldList = Arrays.asList("station", "energy_carrier", "unitofmeasure", "use_volume", "notice");

        itemList.forEach(item -> {
            appendLine(table, Collections.singletonList(item.getAsString("displayname")), 0, 4);
            // This sub-item SQL is written inline rather than taken from the interpreter; it lists
            // station, energy carrier, unit of measure, use volume cast to integer and notice cast
            // to varchar(64) for one department and production base, ordered by carrier id.
            String subItemsQuery = "SELECT s.displayname station, c.displayname energy_carrier, u.string_2 unitofmeasure, cast (use_volume as integer) use_volume," +
                    " cast (notice as varchar(64)) notice\n" +
                    " FROM fkv39o1z.v_energy_resources r\n" +
                    " left join fkv39o1z.v_energy_carrier c on c.energy_carrierid=r.energy_carrier\n" +
                    " left join system.r_unitofmeasure u on r.unitofmeasure=u.r_unitofmeasure_id\n" +
                    " left join fkv39o1z.v_sm_cistation s on r.station=s.sm_cistationid\n" +
                    " where r.department=:_ou_id \n" +
                    " and r.prod_base=:_base_id \n" +
                    " order by department, prod_base, c.energy_carrierid";
            // _ou_id filters the department and _base_id the production base, taken from the
            // group's r_orgunitid.
            List<EntityDTO> subItemList = QueryUtils.selectSql(subItemsQuery)
                    .bind("_ou_id", orgUnitDTO.getId())
                    .bind("_base_id", item.getAsInteger("r_orgunitid")).getRecordList();
            // Output columns follow fieldList, whose names match the column aliases in the SQL
            // above.
            subItemList.forEach(subItem -> appendLine(table, fieldList.stream().map(subItem::getAsString).collect(Collectors.toList())));
        });
    }

    /**
     * Builds a two-row header with two horizontally merged groups and two vertically merged
     * columns, then one six-value data row, as a quick check of the merge helpers.
     */
    public static void testMerge(XWPFTable table) {
        // Appending the current time in milliseconds makes the second caption differ on every run.
        List<String> h0Names = Arrays.asList("N", "Заголовок 1" + System.currentTimeMillis(), "", "Заголовок 2", "", "Колонка");
        List<String> h1Names = Arrays.asList("", "1.1", "1.2", "2.1", "2.2", "");
        fillTableHeader(table, 0, h0Names, null, ParagraphAlignment.CENTER);
        fillTableHeader(table, 1, h1Names, null, ParagraphAlignment.CENTER);

        mergeCellVertically(table, 0, 0, 1);
        mergeCellVertically(table, 5, 0, 1);
        mergeCellHorizontally(table, 0, 1, 2);
        mergeCellHorizontally(table, 0, 3, 4);

        // Six values fill columns 0–5 under the merged header.
        appendLine(table, Arrays.asList("1", "2", "3", "4", "5", "6"));
    }
}
