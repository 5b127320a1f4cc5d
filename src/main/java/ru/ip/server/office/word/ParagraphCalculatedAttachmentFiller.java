/*
 * Replaces picture placeholders inside a Word paragraph with images whose file paths are computed
 * at export time. fill scans the paragraph's runs; for each run whose whole text is one
 * placeholder, it parses out a code expression and an optional width-by-height size, blanks the
 * placeholder text and passes a builder for each placeholder downstream.
 * AttachmentFieldBuilder.buildField evaluates the code through JavaInterpreter against the entity
 * record, loads the resulting file into memory and packs it with its run, size and picture type
 * into an AttachmentField. fill then hands each field to DisplayWordExportEngine.addRunPicture.
 * Evaluation and file-read failures become context warnings that drop only that picture, not the
 * whole export.
 */
package ru.ip.server.office.word;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.ValidationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class ParagraphCalculatedAttachmentFiller {

  /**
   * Separator between width and height in the size suffix; getDimension splits on it.
   */
  private static final String TOKEN_STAMP_SPLITERATOR = "x";

  /**
   * Size suffix of one to three digits, the separator and one to three digits, e.g. "120x80"; the
   * inline flag turns case-insensitive matching off, so only a lowercase "x" matches.
   */
  private static final String TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX = "(?-i:\\d{1,3}" +
      TOKEN_STAMP_SPLITERATOR + "\\d{1,3})";

  /**
   * Whole placeholder: "[#", a dotted identifier, a parenthesised argument list of word characters
   * and a few punctuation marks, an optional size suffix, then "]". For example "[#calc.path(a,
   * b)120x80]" matches.
   */
  private final static String CALCULATED_ATTACHMENT_FIELD_TOKEN = "\\[#[\\w.]+" +
          "[(][\\w.,; \"()/]*[)]" + // Content.
          TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX + "?" + "]";

  private static final Pattern CALCULATED_ATTACHMENT_PATTERN =
          Pattern.compile(CALCULATED_ATTACHMENT_FIELD_TOKEN);

  /**
   * Paragraph whose runs are scanned; its alignment also positions every inserted picture.
   */
  private final XWPFParagraph paragraph;

  public ParagraphCalculatedAttachmentFiller(XWPFParagraph paragraph) {
    this.paragraph = paragraph;
  }

  /**
   * Runs are tested with String.matches, so a run is handled only when its entire first text
   * segment is one placeholder; a placeholder split across runs or surrounded by other text is
   * left as is.
   */
  public void fill(EntityDTO entityRecord) {
    paragraph
            .getRuns()
            .stream()
            .filter(r -> Boolean.FALSE.equals(CommonUtils.isEmpty(r.getText(0))))
            .filter(r -> r.getText(0).matches(CALCULATED_ATTACHMENT_FIELD_TOKEN))
            .flatMap(r -> {
              String text = r.getText(0);

              Matcher matcher = CALCULATED_ATTACHMENT_PATTERN.matcher(text);
              var fieldBuilders = new ArrayList<AttachmentFieldBuilder>();

              // For each match the code runs from just after "[#" (offset 2) to the size suffix,
              // or to the closing "]" when there is none. "[#calc.path(a)120x80]" gives code
              // "calc.path(a)" and size 120x80; "[#calc.path(a)]" gives the same code and no size,
              // so buildField measures the image itself.
              while (matcher.find()) {
                String potentialToken =
                        text.substring(matcher.start(), matcher.end());

                Matcher matcherSize = Pattern
                        .compile(TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX)
                        .matcher(potentialToken);

                // Each builder keeps the run it came from, so the picture is inserted where its
                // placeholder stood.
                var builder = new AttachmentFieldBuilder().setRun(r);

                if (matcherSize.find()) {
                  String code = potentialToken.substring(2, matcherSize.start());
                  builder.setCode(code);
                  builder.setDimension(getDimension(potentialToken));
                } else {
                  String code = potentialToken.substring(2, potentialToken.length() - 1);
                  builder.setCode(code);
                }

                fieldBuilders.add(builder);
              }

              // The placeholder text is removed before pictures are added; because the stream is
              // lazy, this happens for a run just before its builders reach buildField.
              r.setText(matcher.replaceAll(""), 0);

              return fieldBuilders.stream();
            })
            .map(builder -> builder.buildField(entityRecord))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .forEach(field ->
                    DisplayWordExportEngine.addRunPicture(
                            field.getRun(),
                            field.getInputStream(),
                            field.getDimension(),
                            new Position(PositionEnum.
                                    fromParagraphAlignment(paragraph.getAlignment())),
                            field.getType(),
                            0,
                            field.getFileName(),
                            null,
                            PageLayout.A4_PORTRAIT));
  }

  /**
   * Reads the first size suffix in text and splits it at the separator, so "120x80" becomes
   * Dimension(120, 80). Returns null without a suffix, which buildField treats as a request to use
   * the image's own size.
   */
  private Dimension getDimension(String text) {
    Pattern compile = Pattern.compile(TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX);
    Matcher matcherSize = compile.matcher(text);

    if (matcherSize.find()) {
      String dimension = text.substring(matcherSize.start(), matcherSize.end());
      String[] sizeProps = dimension.toLowerCase().split(TOKEN_STAMP_SPLITERATOR);
      return new Dimension(CastUtils.getIntegerValue(sizeProps[0]),
              CastUtils.getIntegerValue(sizeProps[1]));
    } else {
      return null;
    }
  }

  /**
   * Immutable result of a successful build: the image bytes as a stream, the path used as file
   * name, the picture type, the target run and the size.
   */
  private static class AttachmentField {
    private final String fieldName;
    private final String fileName;
    private final InputStream inputStream;
    private final Integer type;
    private final XWPFRun run;
    private final Dimension dimension;

    public AttachmentField(
            String fieldName,
            String fileName,
            InputStream inputStream,
            Integer type,
            XWPFRun run,
            Dimension dimension) {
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

  /**
   * Gathers the parts of one placeholder; fill sets code and run, and dimension only when a size
   * suffix is present.
   */
  private static class AttachmentFieldBuilder {
    private String code;
    private Dimension dimension;
    private Attachment attachment;
    private XWPFRun run;

    public AttachmentFieldBuilder() {
    }

    public AttachmentFieldBuilder setCode(String code) {
      this.code = code;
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
     * Returns empty when the code yields no usable path or the file cannot be read, with a warning
     * already added in both cases. The size is the placeholder's own, or getImageDimension(file)
     * when none was given. The file is read fully into a byte array, so the returned stream does
     * not keep the file open.
     */
    public Optional<AttachmentField> buildField(EntityDTO entityRecord) {
      Optional<File> fileFromCode = getFileFromCode(entityRecord);

      if (fileFromCode.isPresent()) {
        var file = fileFromCode.get();
        // The path string serves both as the picture's file name and as the source of its
        // extension for getPictureType.
        String osLocation = file.toPath().toString();

        try {
          InputStream inputStream = new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
          return Optional.of(new AttachmentField(code,
                  osLocation,
                  inputStream,
                  getPictureType(osLocation),
                  run,
                  Objects.isNull(dimension) ? DisplayWordExportEngine.getImageDimension(file) : dimension));
        } catch (FileNotFoundException e) {
          // A read failure only adds a warning naming the absolute path; the method then falls
          // through to the empty result.
          ContextUtils.addMessage(String.format("\u0424\u0430\u0439\u043b \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d '%s'", file.getAbsolutePath()), MessageType.WARNING);
        } catch (IOException e) {
          ContextUtils.addMessage(String.format("\u0424\u0430\u0439\u043b \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c '%s'", file.getAbsolutePath()), MessageType.WARNING);
        }
      }

      return Optional.empty();
    }

    /**
     * The code is spliced into the statement "String path = <code>", evaluated with the record
     * wrapped in a ServerDTO, and the variable "path" is read back. A null result, a non-String
     * result or any exception from the interpreter all end in the catch, which adds one warning
     * naming the code and returns empty.
     */
    private Optional<File> getFileFromCode(EntityDTO entityRecord) {
      Object path;

      try {
        path = JavaInterpreter.evalBase("String path = " + code,
                new ServerDTO(entityRecord), "path");

        if (Objects.isNull(path)) {
          // Thrown only to reach the shared catch, so null and wrong-type results are reported the
          // same way as interpreter errors.
          throw new ValidationException(String.format("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0438\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u043a\u043e\u0434\u0430 '%s' \u043f\u0443\u0441\u0442", code));
        }

        if (path instanceof String) {
          return Optional.of(new File((String) path));
        } else {
          throw new ValidationException(String.format("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0438\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u043a\u043e\u0434\u0430 '%s' \u043d\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0444\u0430\u0439\u043b\u043e\u043c", code));
        }
      } catch (Exception e) {
        ContextUtils.addMessage(String.format("\u0424\u0430\u0439\u043b \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u043f\u043e \u043a\u043e\u0434\u0443 '%s'", code), MessageType.WARNING);
      }

      return Optional.empty();
    }

    /**
     * Maps the file extension, case-insensitively, to a POI picture type constant; "jpg" and
     * "jpeg" share one. An unrecognised or missing extension yields 0.
     */
    private static int getPictureType(String imgFileName) {
      final String ext = FilenameUtils.getExtension(imgFileName);

      if (ext.equalsIgnoreCase("emf")) {
        return XWPFDocument.PICTURE_TYPE_EMF;
      } else if (ext.equalsIgnoreCase("wmf")) {
        return XWPFDocument.PICTURE_TYPE_WMF;
      } else if (ext.equalsIgnoreCase("pict")) {
        return XWPFDocument.PICTURE_TYPE_PICT;
      } else if (ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {
        return XWPFDocument.PICTURE_TYPE_JPEG;
      } else if (ext.equalsIgnoreCase("png")) {
        return XWPFDocument.PICTURE_TYPE_PNG;
      } else if (ext.equalsIgnoreCase("dib")) {
        return XWPFDocument.PICTURE_TYPE_DIB;
      } else if (ext.equalsIgnoreCase("gif")) {
        return XWPFDocument.PICTURE_TYPE_GIF;
      } else if (ext.equalsIgnoreCase("tiff")) {
        return XWPFDocument.PICTURE_TYPE_TIFF;
      } else if (ext.equalsIgnoreCase("eps")) {
        return XWPFDocument.PICTURE_TYPE_EPS;
      } else if (ext.equalsIgnoreCase("bmp")) {
        return XWPFDocument.PICTURE_TYPE_BMP;
      } else if (ext.equalsIgnoreCase("wpg")) {
        return XWPFDocument.PICTURE_TYPE_WPG;
      } else {
        return 0;
      }
    }
  }
}
