/*
 * Replaces signature-stamp tokens such as [@], [@300x150] or [@300x150p2] in a paragraph's runs
 * with a PNG stamp image built from the record's electronic signature data. fill clears each
 * matching run and looks up the signature row for the record. When a row exists, fill asks
 * StampDrawer for the image and places it in that run, using the size and position parsed from the
 * token. Without a size the stamp is 400 by 200, and without a position it follows the paragraph
 * alignment.
 */
package ru.ip.server.office.word;

import java.awt.Dimension;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class ParagraphSignatureStampFiller {

    /**
     * Column names of electronic_signed_data; the two signed_entity columns are the lookup keys in
     * findElectronicDigitalSignRecord.
     */
    public static final String SIGNED_DATA_CERTIFICATE_FIELD = "certificate";
    public static final String SIGNED_DATA_OWNER_FIELD = "owner";
    public static final String SIGNED_DATA_FROM_DATE_TIME_FIELD = "from_date_time";
    public static final String SIGNED_DATA_TO_DATE_TIME_FIELD = "to_date_time";
    public static final String SIGNED_ENTITY_TYPE_ID = "signed_entityTypeId";
    public static final String SIGNED_ENTITY_ID = "signed_entityId";
    public static final String SIGNED_BUTTON_ID = "signed_buttonId";

    private static final String TOKEN_STAMP_SPLITERATOR = "x";
    private static final String TOKEN_STAMP_SIZE_REGEX = "(?-i:\\d{1,3}" + TOKEN_STAMP_SPLITERATOR + "\\d{1,3})";
    private static final String TOKEN_STAMP_POSITION_REGEX = "(?-i:p\\d+)";
    /**
     * Opening bracket and @, an optional size, an optional lowercase p followed by digits, then a
     * closing bracket.
     */
    private static final String TOKEN_STAMP_REGEX = "\\[@" + TOKEN_STAMP_SIZE_REGEX + "?" + TOKEN_STAMP_POSITION_REGEX + "?]";

    private final XWPFParagraph paragraph;

    public ParagraphSignatureStampFiller(XWPFParagraph paragraph) {
        this.paragraph = paragraph;
    }

    public void fill(EntityDTO entityRecord) {
        for(XWPFRun run : paragraph.getRuns()) {
            var text = run.getText(0);
            // The run's first text must be exactly one stamp token; a token inside longer text is
            // not touched.
            if (Boolean.FALSE.equals(CommonUtils.isEmpty(text)) && text.matches(TOKEN_STAMP_REGEX)) {
                // The token is cleared before the lookup, so it disappears even when no signature
                // exists. The local text still holds the token, so size and position can be parsed
                // from it afterwards.
                run.setText(text.replaceAll(TOKEN_STAMP_REGEX, ""), 0);
                findElectronicDigitalSignRecord(entityRecord)
                        .ifPresent(signedRecord ->
                                DisplayWordExportEngine.addRunPicture(run,
                                        new StampDrawer(signedRecord).getStampInputStream(),
                                        getDimension(text),
                                        getPosition(text),
                                        XWPFDocument.PICTURE_TYPE_PNG,
                                        0,
                                        signedRecord.getShortName() + "." + "png",
                                        null,
                                        PageLayout.A4_PORTRAIT));
            }
        }
    }


    /**
     * Queries only when the record is not flagged read-only (a null flag counts as not read-only)
     * and the workspace defines electronic_signed_data. It matches the row by the record's entity
     * type id and key value, and ofNullable maps a null result to empty.
     */
    private Optional<EntityDTO> findElectronicDigitalSignRecord(EntityDTO entityRecord) {
        return !Boolean.TRUE.equals(entityRecord.isReadOnly())
                && EntityDescriptionCache.getInstance().findEntityDescription(ContextUtils.getWorkspaceId(), "electronic_signed_data").isPresent()
                ? Optional.ofNullable(QueryUtils.select()
                .from("electronic_signed_data")
                .where(String.format("%s = :et", SIGNED_ENTITY_TYPE_ID))
                .andWhere(String.format("%s = :eid", SIGNED_ENTITY_ID))
                .bind("et", entityRecord.getEntityTypeId())
                .bind("eid", entityRecord.getKeyValue())
                .getRecord())
                : Optional.empty();
    }

    private Position getPosition(String text) {
        Pattern pattern = Pattern.compile(TOKEN_STAMP_POSITION_REGEX);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            // The +1 skips the letter p: [@150x75p5] gives 5, which becomes a CUSTOM position with
            // value 5.
            String positionValue = (text.substring(matcher.start() + 1, matcher.end()).toLowerCase());
            if (Boolean.TRUE.equals(CastUtils.isNumberContent(positionValue)))
                return new Position(PositionEnum.CUSTOM, CastUtils.getIntegerValue(positionValue));
        }
        // Without a position, the stamp is placed according to the paragraph's alignment.
        return new Position(PositionEnum.fromParagraphAlignment(paragraph.getAlignment()));
    }

    private Dimension getDimension(String text) {
        Pattern pattern = Pattern.compile(TOKEN_STAMP_SIZE_REGEX);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String[] sizeProps = text.substring(matcher.start(), matcher.end()).toLowerCase().split(TOKEN_STAMP_SPLITERATOR);
            return new Dimension(CastUtils.getIntegerValue(sizeProps[0]), CastUtils.getIntegerValue(sizeProps[1]));
        }
        return new Dimension(400, 200);
    }
}
