/*
 * Finds runs in a paragraph whose whole text is a bracketed attachment token, such as [photo] or
 * [photo200x100], and puts the picture stored in the record's attachment or image field into that
 * run. fill first collects the attachment and image field names of the record's entity type. It
 * then parses each token into an AttachmentFieldBuilder holding the run, field name, optional size
 * and attachment. Each builder becomes an AttachmentField with an open file stream, which
 * DisplayWordExportEngine.addRunPicture draws into the run. Files that cannot be opened produce a
 * warning message and are skipped.
 */
package ru.ip.server.office.word;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;


import org.apache.commons.io.FileUtils;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class ParagraphRecordAttachmentFiller {

    private static final String TOKEN_STAMP_SPLITERATOR = "x";
    /**
     * One to three digits, a lowercase x, then one to three digits, as in 200x100; (?-i:) keeps
     * this part case-sensitive.
     */
    private static final String TOKEN_STAMP_SIZE_REGEX = "(?-i:\\d{1,3}" + TOKEN_STAMP_SPLITERATOR + "\\d{1,3})";
    /**
     * An opening bracket, word characters or dots, an optional size, then a closing bracket.
     * Because [\w.]+ also accepts digits and x, the size is absorbed into the name part here; it
     * is split off later by a separate search.
     */
    private static final String ATTACHMENT_FIELD_TOKEN = "\\[[\\w.]+" + TOKEN_STAMP_SIZE_REGEX + "?]";
    private static final Pattern ATTACHMENT_FIELD_PATTERN = Pattern.compile(ATTACHMENT_FIELD_TOKEN);

    private final XWPFParagraph paragraph;

    public ParagraphRecordAttachmentFiller(XWPFParagraph paragraph) {
        this.paragraph = paragraph;
    }

    /**
     * Token runs are cleared while the stream is parsed; pictures are added afterwards in the same
     * pipeline, each at the default page layout A4_PORTRAIT, with a position taken from the
     * paragraph alignment.
     */
    public void fill(EntityDTO entityRecord) {

        // Keys of fields whose widget is ATTACHMENT or IMAGE. Token names are lowercased before
        // the contains check, so a key with uppercase letters never matches.
        List<String> attachmentFields = CacheManager.getInstance().getEntityDescription(entityRecord.getEntityTypeId())
                .getFieldList().entrySet()
                .stream()
                .filter(e -> e.getValue().getFieldFormat().getWidgetType().equals(WidgetType.ATTACHMENT)
                        || e.getValue().getFieldFormat().getWidgetType().equals(WidgetType.IMAGE))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

         // Only the first text of a run is checked, and String.matches needs the whole text to be
         // one token. A token sharing a run with other text, or split over several runs, is
         // ignored.
         paragraph.getRuns().stream()
                .filter(r -> Boolean.FALSE.equals(CommonUtils.isEmpty(r.getText(0))))
                .filter(r -> r.getText(0).matches(ATTACHMENT_FIELD_TOKEN))
                .flatMap(r -> {
                    String text = r.getText(0);
                    Matcher matcher = ATTACHMENT_FIELD_PATTERN.matcher(text);
                    ArrayList<AttachmentFieldBuilder> fieldBuilders = new ArrayList<>();
                    // Because the whole run text is a single token and the name part cannot
                    // contain brackets, this loop finds exactly that one token.
                    while (matcher.find()) {
                        String potentialToken = text.substring(matcher.start(), matcher.end());
                        // Searches inside the token for the first digits-x-digits group. For
                        // [photo200x100] it finds 200x100 starting at index 6.
                        var sizeMatcher = Pattern.compile(TOKEN_STAMP_SIZE_REGEX).matcher(potentialToken);
                        AttachmentFieldBuilder builder = new AttachmentFieldBuilder()
                                .setRun(r);
                        String fieldName;
                        if (sizeMatcher.find()) {
                            // Drops the opening bracket and everything from the size onwards:
                            // [photo200x100] gives photo, lowercased.
                            fieldName = potentialToken.substring(1, sizeMatcher.start()).toLowerCase();
                            builder.setFieldName(fieldName);
                            builder.setDimension(getDimension(potentialToken));
                        } else {
                            // Without a size, both brackets are removed: [Photo] gives photo.
                            fieldName = potentialToken.substring(1, potentialToken.length() - 1).toLowerCase();
                            builder.setFieldName(fieldName);
                        }
                        // A token naming a field that is not an attachment or image is left in the
                        // run unchanged.
                        if (attachmentFields.contains(fieldName)) {
                            // An empty field adds no builder, but the token is still cleared
                            // below, so the run ends up blank.
                            if (Boolean.FALSE.equals(entityRecord.isFieldEmpty(fieldName))) {
                                // The field's value is read as the integer id of the attachment.
                                Attachment attach = new Attachment(entityRecord.getAsInteger(fieldName));
                                builder.setAttachment(attach);
                                fieldBuilders.add(builder);
                            }
                            // Clears the token from the run's text so the picture takes its place
                            // in the same run.
                            r.setText(matcher.replaceAll(""), 0);
                        }
                    }
                    return fieldBuilders.stream();
                })
                 .map(AttachmentFieldBuilder::buildField)
                 .filter(Optional::isPresent)
                 .map(Optional::get)
                 .forEach(field ->
                         DisplayWordExportEngine.addRunPicture(field.getRun(),
                                 field.getInputStream(),
                                 field.getDimension(),
                                 new Position(PositionEnum.fromParagraphAlignment(paragraph.getAlignment())),
                                 field.getType(),
                                 0,
                                 field.getFileName(),
                                 null,
                                 PageLayout.A4_PORTRAIT));
    }

    /**
     * Parses the first size group: [photo200x100] gives Dimension(200, 100). Returns null when
     * there is none, and buildField then measures the image file instead.
     */
    private Dimension getDimension(String text) {
        Pattern pattern = Pattern.compile(TOKEN_STAMP_SIZE_REGEX);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String[] sizeProps = text.substring(matcher.start(), matcher.end()).toLowerCase().split(TOKEN_STAMP_SPLITERATOR);
            return new Dimension(CastUtils.getIntegerValue(sizeProps[0]), CastUtils.getIntegerValue(sizeProps[1]));
        }
        return null;
    }

    /**
     * Collects one token's data while parsing. buildField dereferences attachment, which is set on
     * every builder that reaches the list.
     */
    private static class AttachmentFieldBuilder {
        private String fieldName;
        private Dimension dimension;
        private Attachment attachment;
        private XWPFRun run;

        public AttachmentFieldBuilder() {}

        public AttachmentFieldBuilder setFieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public AttachmentFieldBuilder setDimension(Dimension dimension) {
            this.dimension = dimension;
            return this;
        }

        public AttachmentFieldBuilder setAttachment(Attachment attachment) {
            this.attachment = attachment;
            return this;
        }

        public AttachmentFieldBuilder setRun(XWPFRun run) {
            this.run = run;
            return this;
        }

        /**
         * Opens the attachment's file and wraps it with the picture type from the attachment's
         * display name. The token's size is used when given, otherwise the image's own dimension.
         * Any failure to open the file yields an empty Optional, so that token gets no picture.
         */
        public Optional<AttachmentField> buildField() {
            try {
                File file = attachment.getFile();
                InputStream inputStream = FileUtils.openInputStream(file);
                return Optional.of(
                        new AttachmentField(
                                fieldName,
                                file.getName(),
                                inputStream,
                                DisplayWordExportEngine.getPictureType(attachment.getDisplayName()),
                                run,
                                Objects.isNull(dimension) ? DisplayWordExportEngine.getImageDimension(file) : dimension
                        )
                );
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give the not-found warning rather than the unreadable one.
                ContextUtils.addMessage(String.format("Файл изображения не найден '%s'", attachment.getAttachmentId()),
                        MessageType.WARNING);
            } catch (IOException e) {
                ContextUtils.addMessage(String.format("Файл изображения не удалось прочитать '%s'", attachment.getAttachmentId()),
                        MessageType.WARNING);
            }
            return Optional.empty();
        }
    }

    /**
     * Immutable result of buildField, holding everything addRunPicture needs for one picture.
     */
    private static class AttachmentField {
        private final String fieldName;
        private final String fileName;
        private final InputStream inputStream;
        private final Integer type;
        private final XWPFRun run;
        private final Dimension dimension;

        public AttachmentField(String fieldName, String fileName, InputStream inputStream, Integer type, XWPFRun run, Dimension dimension) {
            this.fieldName = fieldName;
            this.fileName = fileName;
            this.inputStream = inputStream;
            this.type = type;
            this.run = run;
            this.dimension = dimension;
        }

        public String getFieldName() {
            return fieldName;
        }

        public XWPFRun getRun() {
            return run;
        }

        public Dimension getDimension() {
            return dimension;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public Integer getType() {
            return type;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
