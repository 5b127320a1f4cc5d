/*
 * Fills a Word table with a list of images whose paths are computed at export time. The
 * constructor reads a placeholder from the first cell of the first row, extracting the code
 * expression and optional size, and takes the first row's cell count as the column count. fill
 * evaluates the code as a list of paths. When none come back it blanks every run in the table;
 * otherwise it grows the table to hold all files and places one picture per cell in row-major
 * order. Each file is streamed from disk into DisplayWordExportEngine.addRunPicture, and read
 * failures become warnings for that cell.
 */
package ru.ip.server.office.word;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;

public class ParagraphCalculatedListAttachmentFiller {

  private static final String TOKEN_STAMP_SPLITERATOR = "x";

  private static final String TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX = "(?-i:\\d{1,3}" + TOKEN_STAMP_SPLITERATOR +
      "\\d{1,3})";

  /**
   * Same placeholder grammar as the single-picture filler, e.g. "[#calc.paths(a)100x100]", but
   * here the code must evaluate to a List of path strings.
   */
  public final static String CALCULATED_ATTACHMENT_FIELD_TOKEN = "\\[#[\\w.]+" +
          "[(][\\w.,; \"()/]*[)]" + // Content.
          TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX + "?" + "]";

  private static final Pattern CALCULATED_ATTACHMENT_PATTERN = Pattern.compile(CALCULATED_ATTACHMENT_FIELD_TOKEN);
  private final XWPFTable table;
  private final String code;
  /**
   * Null when the placeholder has no size suffix; passed unchanged to addRunPicture for every
   * picture.
   */
  private final Dimension dimension;
  /**
   * Cell count of the first row, fixed at construction; expandTable sizes the table against it.
   */
  private final int columns;

  /**
   * The table must have a first row with at least one cell, since row 0 and cell 0 are read
   * without checks.
   */
  public ParagraphCalculatedListAttachmentFiller(XWPFTable table) {
    this.table = table;
    String token = table.getRow(0).getCell(0).getText();
    this.columns = table.getRow(0).getTableCells().size();
    this.code = getCode(token);
    this.dimension = getDimension(token);
  }

  /**
   * The placeholder cell is the first target cell, so its text is wiped when the first picture
   * goes in.
   */
  public void fill(EntityDTO entityRecord) {
    List<File> filesFromCode = getFilesFromCode(entityRecord, code);

    // Evaluation failures also produce an empty list, so a failed code leaves the table with all
    // run text blanked and no pictures.
    if (filesFromCode.isEmpty()) {
      table.getRows()
              .stream()
              .flatMap(r -> r.getTableCells().stream())
              .flatMap(c -> c.getParagraphs().stream())
              .flatMap(p -> p.getRuns().stream())
              .forEach(r -> r.setText("", 0));
    } else {
      expandTable(filesFromCode.size());

      // count indexes filesFromCode; cells are visited row by row, left to right, and the method
      // returns once every file is placed, leaving any later cells untouched.
      int count = 0;
      for (XWPFTableRow row : table.getRows()) {
        for (XWPFTableCell tableCell : row.getTableCells()) {
          if (count == filesFromCode.size()) {
            return;
          }

          XWPFRun xwpfRun;

          // A cell's first paragraph may have no runs, so one is inserted to carry the picture.
          if (tableCell.getParagraphArray(0).getRuns().isEmpty()) {
            xwpfRun = tableCell.getParagraphArray(0).insertNewRun(0);
          } else {
            xwpfRun = tableCell.getParagraphArray(0).getRuns().get(0);
          }

          // Clears every run in the cell, including the chosen one, so the placeholder or old text
          // disappears before the picture is added to xwpfRun.
          tableCell.getParagraphs()
                  .stream()
                  .flatMap(p -> p.getRuns().stream())
                  .forEach(r -> r.setText("", 0));

          // Post-increment: count moves on even if adding this file fails below, so a failed file
          // still uses up its cell and the next file goes to the next cell.
          File file = filesFromCode.get(count++);

          try {
            DisplayWordExportEngine.addRunPicture(
                    xwpfRun,
                    Files.newInputStream(file.toPath()),
                    dimension,
                    new Position(PositionEnum
                            .fromParagraphAlignment(xwpfRun.getParagraph().getAlignment())),
                    getPictureType(file.getName()),
                    0,
                    file.getName(),
                    null,
                    PageLayout.A4_PORTRAIT);
          } catch (FileNotFoundException e) {
            ContextUtils.addMessage(String.format("\u0424\u0430\u0439\u043b \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d '%s'",
                    file.getAbsolutePath()), MessageType.WARNING);
          } catch (IOException e) {
            ContextUtils.addMessage(String.format("\u0424\u0430\u0439\u043b \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c '%s'",
                    file.getAbsolutePath()), MessageType.WARNING);
          }
        }
      }
    }
  }

  /**
   * Adds rows only when the existing cells are too few. With 1 row, 3 columns and 7 files: 3 < 7,
   * so ceil(7 / 3) - 1 = 2 rows are created, giving 9 cells. The arithmetic assumes each created
   * row has columns cells.
   */
  private void expandTable(int filesCount) {
    int size = table.getRows().size() * columns;

    if (size < filesCount) {
      int extraCapacity = (int) Math.ceil((double) filesCount / columns) - table.getRows().size();

      for (int i = 0; i < extraCapacity; i++) {
        table.createRow();
      }
    }
  }

  /**
   * Same parsing as the single-picture filler: the text after "[#" up to the size suffix or the
   * closing "]". Returns "" when the cell text contains no placeholder.
   */
  private String getCode(String token) {
    String code = "";
    Matcher matcher = CALCULATED_ATTACHMENT_PATTERN.matcher(token);

    if (matcher.find()) {
      String potentialToken = token.substring(matcher.start(), matcher.end());

      Matcher matcherSize = Pattern.compile(TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX)
              .matcher(potentialToken);

      if (matcherSize.find()) {
        code = potentialToken.substring(2, matcherSize.start());
      } else {
        code = potentialToken.substring(2, potentialToken.length() - 1);
      }
    }

    return code;
  }

  /**
   * "100x100" becomes Dimension(100, 100), and the result is null without a suffix. The search
   * runs over the whole cell text, not only the matched placeholder.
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
   * Evaluates "List paths = <code>" against the record and reads back the variable "paths".
   * Elements that are not Strings are skipped silently; a null or non-List result, or any
   * interpreter exception, adds one warning and returns an empty list.
   */
  private List<File> getFilesFromCode(EntityDTO entityRecord, String code) {
    try {
      Object paths = JavaInterpreter.evalBase("List paths = " + code,
              new ServerDTO(entityRecord), "paths");

      if (Objects.isNull(paths)) {
        throw new ValidationException(String.format("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0438\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u043a\u043e\u0434\u0430 '%s' \u043f\u0443\u0441\u0442", code));
      }

      var files = new ArrayList<File>();

      if (paths instanceof List) {
        for (Object o : (List) paths) {
          if (o instanceof String) {
            files.add(new File((String) o));
          }
        }
        return files;
      } else {
        throw new ValidationException(String.format("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0438\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u043a\u043e\u0434\u0430 '%s' \u043d\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0444\u0430\u0439\u043b\u043e\u043c", code));
      }
    } catch (Exception e) {
      ContextUtils.addMessage(String.format("\u0424\u0430\u0439\u043b\u044b \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b \u043f\u043e \u043a\u043e\u0434\u0443 '%s'", code), MessageType.WARNING);
    }

    return Collections.emptyList();
  }

  /**
   * Maps the extension case-insensitively to a POI picture type; anything unrecognised gives 0.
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
