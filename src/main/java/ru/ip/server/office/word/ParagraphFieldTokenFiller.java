/*
 * Replaces the field tokens in a paragraph's text with display values from the export engine's
 * current record. For virtual fields and for a fixed set of custom token names, it also inserts
 * tables into the document at the engine's cursor. The constructor reads the cursor, entity
 * description and record from the engine once and extracts the token list from the text. fill
 * walks the tokens in order and rewrites the held text string; getText returns that string, so
 * fill must run before getText for any replacement to show. The paragraph itself is not edited
 * through the string.
 */
package ru.ip.server.office.word;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.office.WordEngine;
import ru.ip.server.office.custom.OrgunitTechEquipmentFormEnrichment;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.HtmlUtils;
import ru.ip.server.utils.TokenUtils;

public class ParagraphFieldTokenFiller {
    private static final Log log = Log.getLogger(ParagraphFieldTokenFiller.class.getName());
    private final XWPFParagraph paragraph;
    /**
     * Token names are extracted once, in the constructor. Replacements written into text later are
     * never re-scanned, so token syntax inside a replacement value stays as it is.
     */
    private final List<String> cttFieldTokens;
    private final EntityDescription eDescription;
    private final EntityDTO record;
    /**
     * Cursor taken from the engine and shared with it; every table inserted here, for a virtual
     * field or a custom token, is created where this cursor points.
     */
    private final XmlCursor cursor;
    private final DisplayWordExportEngine displayWordExportEngine;
    /**
     * Working copy of the paragraph text, mutable because fill replaces one token at a time.
     */
    private String text;

    public ParagraphFieldTokenFiller(XWPFParagraph paragraph, DisplayWordExportEngine displayWordExportEngine, String text) {
        this.paragraph = paragraph;
        this.cttFieldTokens = TokenUtils.getFieldTokens(text);
        this.displayWordExportEngine = displayWordExportEngine;
        this.cursor = displayWordExportEngine.getCursor();
        this.eDescription = displayWordExportEngine.getEntityDescription();
        this.record = displayWordExportEngine.getRecord();
        this.text = text;
    }

    public void fill() {
        // Each token resolves to a field name and a page layout through the engine's static
        // parsers; the layout is used only when a virtual field inserts a table.
        for (String token : cttFieldTokens) {
            String fieldName = DisplayWordExportEngine.getFieldNameByToken(token);
            PageLayout pageLayout = DisplayWordExportEngine.getPageLayoutByToken(token);
            // A null field means the token names no entity field, so it goes to
            // customTokenProcessor instead.
            EntityField eField = eDescription.getEntityField(fieldName);
            if (Objects.nonNull(eField)) {
                FieldFormat fromField = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());
                FieldFormat fFormat;
                // A COMPLEX field may carry its own format in a companion value named with a
                // _format suffix; for field amount that is amount_format. When that value is
                // present, it selects the format by id or name; otherwise the field's configured
                // format is used.
                if(fromField.getWidgetType().equals(WidgetType.COMPLEX) && !record.isFieldEmpty(fieldName + "_format")) {
                    var o = record.get(fieldName + "_format");
                    fFormat = CacheManager.getInstance().getFieldFormatByIdOrName(o);
                }
                else fFormat = fromField;

                String replacement;
                // A virtual field has no inline value: its token becomes an empty string, and the
                // joined rows are rendered into a new table at the cursor, sized for the token's
                // page layout.
                if (eField.isVirtual()) {
                    replacement = "";
                    XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
                    WordEngine.setTableWidthByPageLayout(table, pageLayout);
                    displayWordExportEngine.fillJoinedVirtualTable(table, eField.getFieldName(), new ArrayList<>(), null);
                } else if (fFormat.isAttachment()) {
                    // Attachment tokens are left in place and filled separately
                    replacement = TokenUtils.makeToken(token);
                } else if (fFormat.isLookupList() ||
                            fFormat.isLookupListWithIcon() ||
                            fFormat.isLookupEntityPattern()) {
                    // Lookup formats turn the stored value into its display text. The value is
                    // read from the record by the token, not by the resolved field name.
                    String dValue = CastUtils.getStringValue(fFormat.getLookupValueDisplay(record.get(token)));
                    replacement = TokenUtils.getTokenDisplayValue(dValue);
                } else if (fFormat.getWidgetType().equals(WidgetType.TEXT) && Stream.of(WidgetStyle.FULL, WidgetStyle.SIMPLE).anyMatch(s -> s.equals(fFormat.getWidgetStyle()))){
                    replacement = Optional.ofNullable(HtmlUtils.html2text(record.getAsString(token))).orElse(" - ");
                } else {
                    // Any other value is formatted with the field format's thousands separator and
                    // decimal places.
                    replacement = TokenUtils.getTokenDisplayValue(
                            record.get(token),
                            DataFormatSettings.getCustomFormatSettings(
                                    fFormat.getSeparateThousands(),
                                    fFormat.getDecimalPlaces()
                            )
                    );
                }
                // String.replace swaps every occurrence of the bracketed token, so a token
                // repeated in the paragraph is filled everywhere in one pass. For attachments the
                // replacement equals the token, which leaves the text unchanged.
                text = text.replace(TokenUtils.makeToken(token), replacement);
            } else if(customTokenProcessor(token, record, paragraph)) {
                // The token is removed only when customTokenProcessor handled it. A token that is
                // neither a field nor a known custom name stays in the text as written.
                text = text.replace(TokenUtils.makeToken(token), "");
            }
        }
    }

    public String getText() {
        return text;
    }

    /**
     * Matches the token name exactly and case-sensitively against a fixed list. Each recognised
     * name inserts a new table at the shared cursor, sets its width to a fixed page layout, sets
     * border value 2 or 3, has OrgunitTechEquipmentFormEnrichment fill it, logs the elapsed
     * milliseconds and returns true. Any other name returns false without touching the document.
     * Never returns null.
     */
    private Boolean customTokenProcessor(String tokenName, EntityDTO record, XWPFParagraph paragraph) {
        // Start time for the per-token duration written to the log in every handled branch.
        long stTime = System.currentTimeMillis();
        String customTokenMarker = "-> Processing of custom token '%s' takes %s ms.";
        // Each branch differs only in layout, border value and enrichment method, so a new custom
        // token is added by copying one branch and changing those three.
        if ("__ORG_STRUCTURE".equals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append2Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ORG_WORK_SCHEDULE".equals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_PORTRAIT);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append3Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ASSETS_RPM_INFO".equals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A3_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append7Dot1Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__TOOLS_73".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append7Dot3Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ITEM_14_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append14Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ITEM_4_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A3_LANDSCAPE);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append4Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ITEM_5_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A3_LANDSCAPE);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append5Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ITEM_8_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_PORTRAIT);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append8DotInfo(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ITEM_8_SCHEMAS".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append8Schemas(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ITEM_11_1_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A3_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append11Dot1Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ITEM_9_1_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append9Dot1Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__ITEM_9_2_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append9Dot2Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }
        else if ("__TESTTT".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_PORTRAIT);
            WordEngine.setTableBorder(table, 3);
            // The only branch whose enrichment call is not given the record.
            OrgunitTechEquipmentFormEnrichment.testMerge(table);
            log.info(String.format(customTokenMarker, tokenName, (System.currentTimeMillis() - stTime)));
            return true;
        }

        // Reached for unknown names; the caller then leaves the token in the text.
        return false;
    }

}
