/*
 * Fills a Word template with the data of one record and can also build a default template from a
 * details display's form. exportDisplayData loads the template (a preset stream, a named file from
 * the workspace templates folder, or one generated from the form), then in order expands
 * list-attachment tables, drops or keeps conditional blocks, fills header and footer paragraphs,
 * and finally fills body paragraphs and tables. Token replacement inside paragraphs is delegated
 * to the Paragraph*Filler helpers, which receive this engine and read the record, entity
 * description and cursor through its getters. Static helpers size and place pictures as anchored
 * drawings.
 */
package ru.ip.server.office;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGraphicalObject;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.logic.forms2.FormSection;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.word.ParagraphCalculatedListAttachmentFiller;
import ru.ip.server.office.word.ParagraphCalculatedTokenFiller;
import ru.ip.server.office.word.ParagraphFieldTokenFiller;
import ru.ip.server.office.word.ParagraphRecordAttachmentFiller;
import ru.ip.server.office.word.ParagraphSignatureStampFiller;
import ru.ip.server.office.word.Position;
import ru.ip.server.office.word.PositionEnum;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SystemUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * Keeps per-export state (record, its entity description, body cursor) in fields, so one instance
 * handles one export at a time and cleanup() must run before each new export, as exportDisplayData
 * does.
 */
public class DisplayWordExportEngine extends WordEngine {
  private static final Log log = Log.getLogger(DisplayWordExportEngine.class.getName());

  /**
   * Entity description of the exported record's type, used to resolve virtual fields when filling
   * join tables.
   */
  private EntityDescription eDescription;
  /**
   * Record being exported; its values feed lookup-query variables and, through getRecord, the
   * paragraph fillers.
   */
  private EntityDTO record;
  /**
   * File name resolved inside the workspace templates folder; when null a default template is
   * generated from the display form.
   */
  private String exportTemplateName;
  /**
   * Set only by setExportTemplateDocument and cleared by no method here; while true,
   * setTemplateDocument keeps the supplied document and cleanup leaves the base document alone.
   */
  private boolean isTemplateSet = false;
  /**
   * Cursor over the top-level elements of the document body, created anew by processOptionalParts
   * and setTemplateFields and disposed at the end of each pass.
   */
  private XmlCursor cursor;

  public EntityDescription getEntityDescription() {
    return eDescription;
  }

  public EntityDTO getRecord() {
    return record;
  }

  public String getExportTemplateName() {
    return exportTemplateName;
  }

  /**
   * Exposed so the paragraph fillers, which get this engine, can reach the cursor of the body pass
   * currently running.
   */
  public XmlCursor getCursor() {
    return cursor;
  }

  /**
   * An empty record is rejected before any lookup; otherwise the DETAILS display registered for
   * the record's entity type supplies the form and template settings.
   */
  public void exportDisplayData(EntityDTO entityDTO) throws IOException {
    if (CommonUtils.isEmpty(entityDTO)) {
      throw new ValidationException("Экспортируемая запись не передана");
    }
    Integer dId = SystemUtils.getDisplaySettingsIdByEntityTypeId(entityDTO.getEntityTypeId(), ViewType.DETAILS);
    DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(dId);
    exportDisplayData(dDescription, entityDTO);
  }

  /**
   * cleanup() runs first so no cursor, record or description from an earlier export leaks into
   * this one.
   */
  public void exportDisplayData(DisplayDescription dDescription, EntityDTO entityDTO) throws IOException {
    cleanup();
    record = entityDTO;
    eDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
    // The steps after loading the template run in a fixed order: conditional blocks are removed
    // before field filling, so tokens inside dropped blocks are never evaluated, and header/footer
    // paragraphs are filled before the body.
    setTemplateDocument(dDescription);
    processAttachmentLists(entityDTO);
    processOptionalParts(entityDTO);
    setHeadersFootersFields(entityDTO);
    setTemplateFields(entityDTO);
  }

  /**
   * Must be set before exportDisplayData to take effect; setTemplateDocument reads it only when no
   * template stream was supplied.
   */
  public void setExportTemplateName(String exportTemplateName) {
    this.exportTemplateName = exportTemplateName;
  }

  /**
   * The flag makes the following export reuse this document instead of loading or generating one,
   * and protects it from the base cleanup.
   */
  public void setExportTemplateDocument(InputStream inputStream) throws IOException {
    setDocument(inputStream);
    isTemplateSet = true;
  }

  //обрабатываем опциональные части в XWPFDocument
  //получаем объекты из тела документа и проходимся по всем абзацам в поисках тэгов
  private void processOptionalParts(EntityDTO entityDTO) {
    // Walks each top-level body element once. An opening paragraph shaped like <name,
    // condition(args)> is evaluated against the record: true drops everything up to the matching
    // <name> paragraph, false keeps the content and only drops the opening line, remembering the
    // name so the later <name> paragraph is dropped too. A second check, run only when the element
    // was not already deleted, removes such remembered closing paragraphs.
    cursor = xwpfDocument.getDocument().getBody().newCursor();
    cursor.selectPath("./*");
    AtomicBoolean isRemoveModeOn = new AtomicBoolean(false);
    // Single-element array and AtomicBoolean are used because the lambdas below must change these
    // values and can capture only effectively final locals.
    String[] currentTag = {""};
    // Names of blocks whose condition was false; each entry waits for its closing paragraph and is
    // removed from the set once that paragraph is deleted.
    Set<String> trueOptionalTagSet = new HashSet<>();
    while (cursor.toNextSelection()) {
      var o = cursor.getObject();
      Optional<XWPFParagraph> optionalParagraph =
          o instanceof CTP
              ? Optional.of(new XWPFParagraph((CTP) o, xwpfDocument))
              : Optional.empty();
      //накапливаем статус удаления текущего тэга
      AtomicBoolean isDeleted = new AtomicBoolean(false);
      //если сейчас идёт удаление накопившегося тега, то находим конец тэга, чтобы закрыть режим удаления,
      // иначе удаляем содержимое блока (т.к. идём по секции здесь и не заходим ниже)
      if (isRemoveModeOn.get()) {

        // Only a paragraph whose trimmed text equals <currentTag>, ignoring case, ends the
        // removal; inner opening tags are not evaluated, so the first such closing line ends the
        // block.
        optionalParagraph
            .map(XWPFParagraph::getText)
            .map(String::trim)
            .filter(text -> text.equalsIgnoreCase("<" + currentTag[0] + ">"))
            .ifPresent(
                text -> {
                  isRemoveModeOn.set(false);
                  currentTag[0] = "";
                });
        // Every element met while removal is on is deleted, tables included, because removeXml
        // does not depend on the element being a paragraph; the closing paragraph itself is also
        // deleted here.
        cursor.removeXml();
        isDeleted.set(true);
      } else {
        //находим абзац с тэгом начала
        optionalParagraph
            //получаем текст абзаца
            .flatMap(p -> Optional.ofNullable(p.getText()))
            //оставляем непустые строки
            .filter(text -> Boolean.FALSE.equals(text.isEmpty()))
            //пропускаем тэги секций, имена и условия к которым не соответствуют формату
            .filter(text ->
                    text.trim().matches(
                        "^<\\w+,\\s*[a-zA-Z\\d._]+[(][&a-zA-Zа-я\\d.,;_ \"()/]*[)]>$"
                    ))
            //проверяем условия для текущей секции, возвращая статус выполнения условия
            .filter(
                text -> {
                  // Condition text runs from after the first comma to before the final '>', and
                  // the tag name lies between '<' and that comma; for <extra, check(a)> the name
                  // is extra and check(a) is evaluated.
                  try {
                    //итог вычисления условия тэга
                    Boolean condition =
                        JavaInterpreter.evalCondition(
                            text.trim()
                                .substring(text.trim().indexOf(",") + 1, text.trim().length() - 1)
                                .trim(),
                                new ServerDTO(entityDTO));
                    //текущий тэг
                    String optionalTag = text.trim().substring(1, text.trim().indexOf(",")).trim();
                    //если условие реализуется, то начинаем удаление
                    if (condition) {
                      //запоминаем, что дошли до текущего тэга,
                      // чтоб знать, когда наступит его закрывающий
                      currentTag[0] = optionalTag;
                    }
                    //если нет, то содержимое секции остаётся, а её закрывающий тэг нужно удалить
                    else {
                      //сохраняем его для последующей проверки на удаление
                      trueOptionalTagSet.add(optionalTag);
                    }
                    //удаляем открывающий тэг
                    cursor.removeXml();
                    isDeleted.set(true);
                    // Returning true makes ifPresent switch removal on, so deletion starts with
                    // the element after the opening paragraph.
                    return condition;
                  } catch (Exception e) {
                    // print exception stack and return strategy for false condition
                    ExceptionUtils.printStackTrace(e);
                    // A failing condition counts as false; since the exception can come before
                    // removeXml, the opening paragraph then stays and no closing name is
                    // remembered.
                    return false;
                  }
                })
            //если условие выполнено, то со следующего абзаца начинается удаление блока
            .ifPresent(text -> isRemoveModeOn.set(true));
        //проверяем каждый абзац, если не заменяется условиями, что не является ли он тэгом
        optionalParagraph

            .filter(p -> Boolean.FALSE.equals(isDeleted.get()))
            .map(XWPFParagraph::getText)
            .map(String::trim)
            //абзац должен быть непустым
            .filter(text -> Boolean.FALSE.equals(text.isEmpty()))
            //абзацы начинаются с '<' и заканчиваются на '>'
            .filter(text -> text.startsWith("<"))
            .filter(text -> text.endsWith(">"))
            //длина строки имеет длину больше 2
            .filter(text -> text.length() > 2)
            //оставляем содержимое тэга
            .map(t -> t.trim().substring(1, t.length() - 1).trim())
            //проверяем, что встречен тэг, удаление которого разрешено
            .filter(trueOptionalTagSet::contains)
            //удаляем тэг
            .ifPresent(
                tag -> {
                  //удаляем лишний тэг
                  cursor.removeXml();
                  // Marks the element as deleted and forgets the name, so a second <name>
                  // paragraph later in the body is kept as plain text.
                  isDeleted.set(true);
                  //убираем из списка для разрешения удаления тэг,
                  // удаление которого уже наступило
                  trueOptionalTagSet.remove(tag);
                });
      }
    }
    // The cursor is disposed but the field keeps its reference until cleanup sets it to null.
    cursor.dispose();
  }

  /**
   * Picks tables whose first cell text looks like [#name(args)], optionally with a size such as
   * 120x80 before the closing bracket, and hands each one to a list-attachment filler with the
   * record.
   */
  private void processAttachmentLists(EntityDTO entityDTO) {
    xwpfDocument
        .getTables()
        .stream()
        //берём таблицы, в первых ячейках которых указан тэг кастомного списка,
        // который нужно заменить на элементы списка
        .filter(
            table ->
                table.getRow(0).getCell(0).getText().matches("\\[#[\\w.]+[(][\\w.,; \"()/]*[)](?-i:\\d{1,3}x\\d{1,3})?]"))
        .map(ParagraphCalculatedListAttachmentFiller::new)
        .forEach(filler -> filler.fill(entityDTO));
  }

  /**
   * Header and footer paragraphs go through the same token filling as body paragraphs; conditional
   * blocks are not evaluated there.
   */
  private void setHeadersFootersFields(EntityDTO entityDTO) {
    Stream.concat(
        getAllParagraphsFromHeaderFooters(xwpfDocument.getHeaderList()),
        getAllParagraphsFromHeaderFooters(xwpfDocument.getFooterList()))
        .forEach(paragraph -> processParagraph(paragraph, entityDTO));
  }

  /**
   * Collects paragraphs placed directly in each header or footer plus those in the cells of its
   * tables, in document order.
   */
  private Stream<XWPFParagraph> getAllParagraphsFromHeaderFooters(List<? extends XWPFHeaderFooter> list) {
    return list.stream().flatMap(item ->
        Stream.concat(
            item.getListParagraph().stream(),
            item.getTables().stream()
                .flatMap(table -> table.getRows().stream())
                .flatMap(row -> row.getTableCells().stream())
                .flatMap(cell -> cell.getParagraphs().stream())
        ));
  }


  /**
   * Second pass over the body, after conditional blocks have been removed, so only surviving
   * elements are filled.
   */
  private void setTemplateFields(EntityDTO entityDTO) {
    cursor = xwpfDocument.getDocument().getBody().newCursor();
    cursor.selectPath("./*");
    while (cursor.toNextSelection()) {
      var o = cursor.getObject();
      if (o instanceof CTP) {
        XWPFParagraph paragraph = new XWPFParagraph((CTP) o, xwpfDocument);
        processParagraph(paragraph, entityDTO);
      } else if (o instanceof CTTbl) {
        XWPFTable t = new XWPFTable((CTTbl) o, xwpfDocument);
        List<XWPFTableRow> rowList = t.getRows();
        for (XWPFTableRow row : rowList) {
          List<XWPFTableCell> cellList = row.getTableCells();
          for (XWPFTableCell cell : cellList) {
            List<XWPFParagraph> pList = cell.getParagraphs();
            for (XWPFParagraph p : pList) {
              processParagraph(p, entityDTO);
            }
          }
        }
        // Runs after every cell paragraph was processed, so the last row is read as a template row
        // only once field tokens in it have gone through the fillers.
        fillFormattedTable(t);
      }
    }
    cursor.dispose();
  }
  /**
   * Builds the default template into the current document from the display found by its short
   * name.
   */
  public void generateExportTemplate(String displayShortName) {
    DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayShortName);
    generateExportTemplate(dDescription);
  }

  private void generateExportTemplate(DisplayDescription dDescription) {
    if (dDescription == null) {
      throw new IllegalArgumentException("DisplayDescription can't be null");
    }
    // Only DETAILS displays carry the sectioned form this generator reads; any other view type is
    // rejected.
    if (dDescription.getViewType() != ViewType.DETAILS) {
      throw new IllegalArgumentException("Генерация шаблона типа Word поддерживается только для представлений типа "
          + ViewType.DETAILS + ". Дисплей " + dDescription.getViewName() + " имеет тип " + dDescription.getViewType());
    }
    // Title line in bold 16-point text, built from the display name and its key field.
    XWPFParagraph hp = xwpfDocument.createParagraph();
    XWPFRun hr = hp.createRun();
    hr.setBold(true);
    hr.setFontSize(16);
    hr.setText(
        PresentationUtils.generateTitleTemplate(
            dDescription.getDisplayName(), dDescription.getKeyField(), FieldNameConstants.DISPLAY_NAME));
    // Each section of the user-localized base form becomes a heading plus tables of tokens, all
    // resolved against the display's entity type.
    DetailsForm dForm = new DetailsForm(dDescription.getUserSettingsLocalizedBaseFormDefinition());
    for (FormSection fSection : dForm.getSections()) {
      exportFormSection(fSection, CacheManager.getInstance().getEntityDescription(dDescription.getEntityTypeId()));
    }
  }


  /**
   * Returns at once when a template stream was supplied; otherwise a null display is rejected
   * because the default template depends on it.
   */
  public void setTemplateDocument(DisplayDescription dDescription) throws IOException {
    if (isTemplateSet) {
      return;
    }
    if (dDescription == null) {
      throw new ServerException("Невозможно задать шаблон для выгрузки записи. Имя таблицы неизвестно.");
    }
    String workspaceTemplates = SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId());
    // A named template is read from the workspace templates folder and the stream is closed after
    // the document is built from it.
    if (exportTemplateName != null) {

      try (FileInputStream fileInputStream = new FileInputStream(
          FilenameUtils.concat(workspaceTemplates, exportTemplateName))) {
        setDocument(fileInputStream);
      }
    } else {
      // Without a template name, a default is generated from the display form and a warning is
      // logged.
      log.warn(
          "WordExportTemplate for "
              + dDescription.getViewName()
              + " is not set. Generating default template by display form definition.");
      generateExportTemplate(dDescription);
    }
  }


  /**
   * Экспорт формы для дисплея
   *
   * @param section форма секции, у которой в известной DisplayDescription узнаём widgets
   * @param eDescription описание объекта, содержащей экспортируемые поля секции
   */
  private void exportFormSection(FormSection section, EntityDescription eDescription) {
    // Section name as a bold 14-point heading before its rows.
    XWPFParagraph p = xwpfDocument.createParagraph();
    XWPFRun headerRun = p.createRun();
    headerRun.setText(section.getName());
    headerRun.setBold(true);
    headerRun.setFontSize(14);
    Integer rCount = section.calcLastRow();
    boolean addNewLine = true;
    // Rows run from 0 through calcLastRow inclusive, hence the + 1.
    for (int r = 0; r < rCount + 1; r++) {
      // Reset each row, so only the last row decides whether a blank paragraph closes the section.
      addNewLine = true;
      List<String> rowFieldNames = section.exportRowWidgetNames(r);
      List<EntityField> realFields = new ArrayList<>();
      List<EntityField> joinFields = new ArrayList<>();
      for (String rowField : rowFieldNames) {
        EntityField eField = eDescription.getEntityField(rowField);
        if (eField == null) {
          log.info("Field: " + rowField + " not found");
          continue;
        }
        // Virtual-join fields are set aside to become standalone tokens, plain fields go into a
        // table, other virtual fields are skipped with a warning and unknown names are logged.
        if (eField.isVirtual() && eField.getFieldFormat().isVirtualJoin()) {
          joinFields.add(eField);
        } else if (!eField.isVirtual()) {
          realFields.add(eField);
        } else {
          log.warn("Ignore field: " + rowField);
        }
      }
      if (!CommonUtils.isEmpty(realFields)) {
        fillDataRows(realFields);
      }
      //вставляем виртульное поле в конце секции
      for (EntityField eField : joinFields) {
        // Each join field gets its own paragraph holding only its token, which fillFormattedTable
        // and the field fillers later expand, followed by an empty paragraph as spacing.
        XWPFParagraph vjph = xwpfDocument.createParagraph();
        XWPFRun vjrh = vjph.createRun();
        vjrh.setText(TokenUtils.makeToken(eField.getFieldName()));
        xwpfDocument.createParagraph();
        addNewLine = false;
      }
    }
    // Skipped when the last row ended with join-field tokens, since an empty paragraph already
    // follows them.
    if (addNewLine) {
      xwpfDocument.createParagraph();
    }
  }


  /**
   * Экспорт формы в виде таблицы
   *
   * @param eFields поля, которые присутствуют в одной строке формы
   */
  private void fillDataRows(List<EntityField> eFields) {
    // Builds a two-row table: captions in the first row, tokens in the second; for fields a and b
    // the data row is the tokens made from a and b in that order.
    List<String> header = new ArrayList<>();
    List<List<String>> data = new ArrayList<>();
    Integer rCnt = 2;
    Integer cCnt = CommonUtils.size(eFields);
    List<String> dataRow = new ArrayList<>();
    for (EntityField eField : eFields) {
      header.add(eField.getDisplayName());
      dataRow.add(TokenUtils.makeToken(eField.getFieldName()));
    }
    data.add(dataRow);
    XWPFTable table = createTable(rCnt, cCnt, 2);
    fillTable(table, header, data);
  }

  /**
   * Lower-cases the token, then strips a trailing _<page layout type> or the generic
   * _landscape/_portrait suffix to get the bare field name.
   */
  public static String getFieldNameByToken(String token) {
    if (token == null) {
      return null;
    }
    token = token.toLowerCase();

    // Layout types are tried before the generic suffixes, so a layout suffix wins when both could
    // match.
    for (PageLayout pageLayout : PageLayout.values()) {
      if (token.endsWith("_" + pageLayout.getType().toLowerCase())) {
        return token.replace("_" + pageLayout.getType().toLowerCase(), "");
      }
    }
    // Fallback for tokens marked only by orientation, e.g. photo_landscape gives photo.
    if (token.endsWith("_landscape")) {
      return token.replace("_landscape", "");
    } else if (token.endsWith("_portrait")) {
      return token.replace("_portrait", "");
    }
    return token;
  }

  /**
   * Unlike getFieldNameByToken this does not lower-case the token, so the suffix must already be
   * lower case to match; anything else yields A4 portrait.
   */
  public static PageLayout getPageLayoutByToken(String token) {
    if (token == null) {
      // По умолчанию A4 портретный
      return PageLayout.A4_PORTRAIT;
    }
    for (PageLayout pageLayout : PageLayout.values()) {
      if (token.endsWith("_" + pageLayout.getType().toLowerCase())) {
        return pageLayout;
      }
    }
    // По умолчанию A4 портретный
    return PageLayout.A4_PORTRAIT;
  }

  /**
   * Заменяет токены полей и вычисляемые токены в тексте абзаца (в том числе разбитые на несколько
   * фрагментов), затем заполняет вложения и подписи/печати записи
   *
   * @param paragraph абзац
   * @param entityDTO сущность данных
   */
  private void processParagraph(XWPFParagraph paragraph, EntityDTO entityDTO) {
    // Text nodes of all runs are visited in order. When a node, after filling, still has an
    // unclosed bracket, its text is buffered and the node cleared; the next nodes are appended to
    // the buffer and re-filled until the brackets close, and the combined result is written into
    // the node that closed them. Example: nodes [#na and me] give an empty first node and the
    // filled [#name] in the second.
    boolean isPotentialToken = false;
    StringBuilder potentialTokenSb = new StringBuilder();
    for (CTR run : paragraph.getCTP().getRList()) {
      for (CTText ctText : run.getTList()) {
        String ctTextValue = ctText.getStringValue();
        String text;
        // Outside a pending token the node's own text is filled; inside one the node text is
        // appended to the buffered text and the whole is filled again.
        if (!isPotentialToken) {
          text = ctTextValue;
        } else {
          potentialTokenSb.append(ctTextValue);
          text = potentialTokenSb.toString();
        }
        ParagraphFieldTokenFiller
            fieldTokenFiller = new ParagraphFieldTokenFiller(paragraph, this, text);
        fieldTokenFiller.fill();
        text = fieldTokenFiller.getText();

        ParagraphCalculatedTokenFiller
            calculatedTokenFiller = new ParagraphCalculatedTokenFiller(this, text);
        calculatedTokenFiller.fill();
        text = calculatedTokenFiller.getText();

        // Field tokens are replaced before calculated tokens, so a calculated expression can see
        // values already substituted.
        Boolean hasUnclosedBr = TokenUtils.hasUnclosedBracket(text);

        // Closed text is written back and the buffer reset, ending any pending token.
        if (!hasUnclosedBr) {
          ctText.setStringValue(text);
          isPotentialToken = false;
          potentialTokenSb = new StringBuilder();
        } else if (!isPotentialToken) {
          isPotentialToken = true;
          potentialTokenSb.append(text);
          ctText.setStringValue("");
        } else {
          // Node still inside the pending token: its text lives only in the buffer now.
          ctText.setStringValue("");
        }
      }
    }
    // Attachment and signature/stamp fillers run after text replacement, on the paragraph as it
    // now stands.
    new ParagraphRecordAttachmentFiller(paragraph).fill(entityDTO);
    new ParagraphSignatureStampFiller(paragraph).fill(entityDTO);
  }

  /**
   * Writes the attachment bytes to a file named from its id and extension, then places it like any
   * file picture; any failure is logged and nothing is added.
   */
  public static void addRunPicture(XWPFRun run, Integer picId, Attachment attach, String picCaption, PageLayout pageLayout) {
    try {
      String imgName = "/tmp/v_attach_" + attach.getAttachmentId() + "." + attach.getExtension();
      saveImgToTmpFile(imgName, attach.getData());
      addRunPicture(run, picId, imgName, picCaption, pageLayout);
    } catch (Exception e) {
      log.error("Ошибка при импорте изображения из файла attachmentId=" + attach.getAttachmentId() + ": "
          + ExceptionUtils.getCauseMessage(e), e);
    }
  }

  /**
   * Files with an unrecognized extension (picture type 0) are skipped without any message.
   */
  public static void addRunPicture(XWPFRun run, Integer picId, String picFullPath, String picCaption, PageLayout pageLayout ) {
    int picType = getPictureType(picFullPath);
    if (picType != 0) {
      File file = new File(picFullPath);
      try {
        Dimension dim = getImageDimension(file);
        // The default Position is used, and the stream opened here is closed by the stream-based
        // overload.
        addRunPicture(run, new FileInputStream(file), dim, new Position(PositionEnum.DEFAULT), picType, picId,
                picFullPath, picCaption, pageLayout);
      } catch (FileNotFoundException e) {
        ContextUtils.addMessage(
            String.format("Файл изображения не найден '%s'", picFullPath), MessageType.WARNING);
      } catch (IOException e) {
        ContextUtils.addMessage(
            String.format("Файл изображения не удалось прочитать '%s'", picFullPath), MessageType.WARNING);
      }
    }
  }

  public static void addRunPicture(XWPFRun run, InputStream inputStream, Dimension dim, Position position, int picType,
      Integer picId, String name, String picCaption, PageLayout pageLayout) {
    try (InputStream is = inputStream) {
      // The image only shrinks: each factor is 1 unless the image exceeds the page width or the
      // page height less 100 points, and the smaller factor keeps the aspect ratio. On a 500 by
      // 900 point layout, an image 1000 by 400 gives factors 0.5 and 1, so it is placed at 500 by
      // 200.
      int totalWidth = pageLayout.getWidthPoints();
      int totalHeight = pageLayout.getHeightPoints() - 100;
      double wScaling = dim.getWidth() > totalWidth ? totalWidth / dim.getWidth() : 1;
      double hScaling = dim.getHeight() > totalHeight ? totalHeight / dim.getHeight() : 1;
      double scaling = Math.min(wScaling, hScaling);
      if (picCaption != null) {
        run.setText(picCaption);
      }
      // The pixel width and height are used directly as a size in points for Units.toEMU.
      run.addPicture(
          is, picType, name, Units.toEMU(dim.getWidth() * scaling), Units.toEMU(dim.getHeight() * scaling));
      // picId is used both as the index of the drawing inside this run and as the drawing id, so
      // it must match the position of the picture just added.
      CTDrawing drawing = run.getCTR().getDrawingArray(picId);
      CTGraphicalObject graphicalObject = drawing.getInlineArray(0).getGraphic();
      CTAnchor anchor =
          getAnchorWithGraphic(
              graphicalObject,
              position,
              picId, // id
              "Drawing " + picId, // name
              picCaption, // alt text
              drawing.getInlineArray(0).getExtent().getCx(),// width
              drawing.getInlineArray(0).getExtent().getCy()// height
          );
      drawing.setAnchorArray(new CTAnchor[] {anchor});
      // The inline graphic is moved into an anchor and the inline removed, turning the picture
      // into a floating one with top-and-bottom wrapping.
      drawing.removeInline(0);
    } catch (Exception e) {
      log.error("Ошибка при импорте изображения из файла: '" + name + "'", e);
    }
  }

  /**
   * ImageIO.read returns null for formats it cannot decode, such as emf/wmf, and an IOException
   * is then thrown.
   */
  public static Dimension getImageDimension(File imgFile) throws IOException {
    // Only formats ImageIO can decode give a size; for the rest the IOException lets callers warn
    // instead of placing the picture.
    BufferedImage img = ImageIO.read(imgFile);
    if (img == null) {
      throw new IOException("Unsupported image format: " + imgFile);
    }
    return new Dimension(img.getWidth(), img.getHeight());
  }
  /*
   * This method produces the CTAnchor object with all the parameters set
   */
  public static CTAnchor getAnchorWithGraphic(
      CTGraphicalObject graphicalObject,
      Position position,
      Integer imageId,
      String imageName,
      String imageDescription,
      long width,
      long height)
      throws XmlException {
    // Builds the anchor as XML: behind the text, horizontal placement from the Position relative
    // to the column, no vertical offset from the paragraph, given extent in EMU, and id, name and
    // description escaped for XML.
    String xml =
        ""
            + "<wp:anchor xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\" "
            + "simplePos=\"0\" relativeHeight=\"0\" behindDoc=\"1\" locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">"
            + "<wp:simplePos x=\"0\" y=\"0\"/>"
            + "<wp:positionH relativeFrom=\"column\">"
            + position.getXmlPosition()
            + "</wp:positionH>"
            + "<wp:positionV relativeFrom=\"paragraph\">"
            + "<wp:posOffset>0</wp:posOffset>"
            + "</wp:positionV>"
            + "<wp:extent cx=\""
            + width
            + "\" cy=\""
            + height
            + "\"/>"
            + "<wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>"
            + "<wp:wrapTopAndBottom/>"
            + "<wp:docPr id=\""
            + imageId
            + "\" name=\""
            + StringEscapeUtils.escapeXml10(imageName)
            + "\" descr=\""
            + StringEscapeUtils.escapeXml10(imageDescription)
            + "\"/>"
            + "<wp:cNvGraphicFramePr/>"
            + "</wp:anchor>";
    // Parsing yields a drawing whose only anchor gets the graphic taken from the original inline
    // picture.
    CTDrawing internalDrawing = CTDrawing.Factory.parse(xml);
    CTAnchor anchor = internalDrawing.getAnchorArray(0);
    anchor.setGraphic(graphicalObject);
    return anchor;
  }

  /**
   * Extension matching ignores case; a name without a recognized extension returns 0, which
   * callers treat as not a picture.
   */
  public static int getPictureType(String imgFileName) {
    String extension = FilenameUtils.getExtension(imgFileName);
    if (extension.equalsIgnoreCase("emf")) {
      return XWPFDocument.PICTURE_TYPE_EMF;
    } else if (extension.equalsIgnoreCase("wmf")) {
      return XWPFDocument.PICTURE_TYPE_WMF;
    } else if (extension.equalsIgnoreCase("pict")) {
      return XWPFDocument.PICTURE_TYPE_PICT;
    } else if (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg")) {
      return XWPFDocument.PICTURE_TYPE_JPEG;
    } else if (extension.equalsIgnoreCase("png")) {
      return XWPFDocument.PICTURE_TYPE_PNG;
    } else if (extension.equalsIgnoreCase("dib")) {
      return XWPFDocument.PICTURE_TYPE_DIB;
    } else if (extension.equalsIgnoreCase("gif")) {
      return XWPFDocument.PICTURE_TYPE_GIF;
    } else if (extension.equalsIgnoreCase("tiff")) {
      return XWPFDocument.PICTURE_TYPE_TIFF;
    } else if (extension.equalsIgnoreCase("eps")) {
      return XWPFDocument.PICTURE_TYPE_EPS;
    } else if (extension.equalsIgnoreCase("bmp")) {
      return XWPFDocument.PICTURE_TYPE_BMP;
    } else if (extension.equalsIgnoreCase("wpg")) {
      return XWPFDocument.PICTURE_TYPE_WPG;
    } else {
      return 0;
    }
  }

  /**
   * Заполнение таблицы, последняя строка которой состоит из токенов вида виртуальноеПоле.колонка:
   * таблица заполняется данными виртуального поля, строка-шаблон удаляется
   *
   * @param t таблица
   */
  private void fillFormattedTable(XWPFTable t) {
    // An empty table has no template row, so nothing is done.
    if (t.getNumberOfRows() < 1) {
      return;
    }
    String vjFieldName = null;
    List<String> colFields = new ArrayList<>();
    List<XWPFTableCell> colStyles = new ArrayList<>();
    //последняя строка таблицы
    int tplRowNumber = t.getNumberOfRows() - 1;
    // The last row is the template: each cell must hold exactly one token of the form
    // field.column, e.g. orders.num and orders.date give field orders with columns num and date.
    XWPFTableRow lastRow = t.getRow(tplRowNumber);
    //парсим ячейки строки, переданной в таблицу
    for (XWPFTableCell lrCell : lastRow.getTableCells()) {
      //получили токены ячейки
      List<String> fieldTokens = TokenUtils.getFieldTokens(lrCell.getText());
      //проверяем, что ячейка описывается одним полем virtual join
      if (CommonUtils.size(fieldTokens) != 1) {
        // Any cell with no token or several tokens means this is not a join table, and the table
        // is left as is.
        return;
      }
      //парсим запись
      String[] tokenParts = fieldTokens.get(0).split("\\.");
      //проверяем, что токен представляет имя виртуального поля и имя поля таблицы
      if (CommonUtils.size(tokenParts) != 2) {
        log.info(
            "Токен "
                + fieldTokens.get(0)
                + " содержит "
                + CommonUtils.size(tokenParts)
                + " частей: "
                + CommonUtils.join(tokenParts, ", "));
        return;
      }
      //имя виртуального поля для всех ячеек
      String vjFieldNameP0 = tokenParts[0];
      //имя столбца виртуального поля
      String vjColName = tokenParts[1];
      // All cells must name the same virtual field as the first one, compared ignoring case; a
      // mismatch leaves the table untouched.
      vjFieldName = CommonUtils.emptySub(vjFieldName, vjFieldNameP0);
      if (!vjFieldName.equalsIgnoreCase(vjFieldNameP0)) {
        //ячейки ссылаются на разные виртуальные поля, таблицу не заполняем
        log.info("Несовпадение vjFieldName='" + vjFieldName + "' и vjFieldNameP0='" + vjFieldNameP0 + "'");
        return;
      }
      colFields.add(vjColName);
      colStyles.add(lrCell);
    }
    // The cells are passed along so each filled column can take its look from the matching
    // template cell; the template row is removed afterwards by the index recorded before filling.
    fillJoinedVirtualTable(t, vjFieldName, colFields, colStyles);
    //удаление строки-шаблона из таблицы
    t.removeRow(tplRowNumber);
  }

  /**
   * Заполнение таблицы данными виртуального поля
   *
   * @param table            таблица
   * @param virtualFieldName имя виртуального поля
   * @param queryColumnNames имена выгружаемых колонок
   * @param exStyleCells     ячейки, задающие оформление колонок
   */
  public void fillJoinedVirtualTable(
      XWPFTable table, String virtualFieldName, List<String> queryColumnNames, List<XWPFTableCell> exStyleCells) {
    // Fills the table with rows of a virtual-join field, running its lookup query for the current
    // record; missing or non-virtual fields are logged and skipped.
    EntityField vField = eDescription.getEntityField(virtualFieldName);
    if (vField == null) {
      log.info(
          "Поле '" + virtualFieldName + "' не найдено в описании сущности " + eDescription.getEntityTypeId());
      return;
    }

    FieldFormat fFormat = vField.getFieldFormat();

    if (!vField.isVirtual()) {

      log.info("Поле '" + virtualFieldName + "' не является виртуальным.");
      return;
    }
    //если колонки в шаблоне не заданы, то они и заголовок таблицы берутся из формы списка
    boolean hasTableHeader = !CommonUtils.isEmpty(queryColumnNames);

    // Only virtual-join formats are filled; any other virtual field leaves the table unchanged.
    if (fFormat.isVirtualJoin()) {
      EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat
          .getLookupEntity());
      DisplayDescription lookupDisplayDescription;
      // The lookup's named view is used when set, otherwise the default LIST display of the lookup
      // entity.
      if (fFormat.getLookupViewName() != null) {
        lookupDisplayDescription = CacheManager.getInstance().getDisplayDescription(fFormat.getLookupViewName());
      } else {
        log.warn("Lookup Display Description calculated as default View List");
        Integer defaultListId = SystemUtils
                .getDisplaySettingsIdByEntityTypeId(lookupEntityDescription.getEntityTypeId(), ViewType.LIST);
        lookupDisplayDescription = CacheManager.getInstance().getDisplayDescription(defaultListId);
      }

      // Without template columns, the list form's visible columns are used; if there are none the
      // export stops with an error naming the field and format.
      if (CommonUtils.isEmpty(queryColumnNames)) {
        ListForm lForm = new ListForm(lookupDisplayDescription.getUserSettingsLocalizedBaseFormDefinition());
        queryColumnNames = lForm.takeVisibleColumnNames();
        if (CommonUtils.isEmpty(queryColumnNames)) {
          throw new ServerException("Для дисплея "
                  + lookupDisplayDescription.getViewName()
                  + "("
                  + lookupDisplayDescription.getDisplayId()
                  + ") не определена форма просмотра списка или все ее поля невидимы (см поле "
                  + vField.getFieldName()
                  + " ("
                  + vField.getEntityFieldId()
                  +
                  ") и формат "
                  + fFormat.getFieldFormatId()
                  + ")");
        }
      }
      // Keeps the list of columns to show, without the _format companions added below and
      // including names the query drops.
      List<String> exportColumnNames = queryColumnNames;

      // Complex fields are export columns with the COMPLEX widget that have a companion
      // <name>_format field in the lookup entity.
      List<String> complexFields = lookupEntityDescription.getFieldList()
          .entrySet().stream()
          .filter(e -> e.getValue().getFieldFormat().getWidgetType().equals(WidgetType.COMPLEX))
          .filter(e -> lookupEntityDescription.getFieldList().containsKey(e.getKey()+"_format"))
          .filter(e -> exportColumnNames.contains(e.getKey()))
          .map(Map.Entry::getValue)
          .map(EntityField::getFieldName)
          .collect(Collectors.toList());

      // Query columns keep only names the lookup entity has, each complex one followed by its
      // companion; [a, c] with c complex becomes [a, c, c_format].
      queryColumnNames = queryColumnNames.stream()
              .filter(lookupEntityDescription::hasField)
              .flatMap(name -> {
                if (complexFields.contains(name)) {
                  return Stream.of(name, name+"_format");
                }
                return Stream.of(name);
                })
              .collect(Collectors.toList());
      // The lookup query's variables are filled from the current record and rows are ordered by
      // the display's order fields joined with commas.
      SimpleQuery simpleQuery = QueryUtils.select(queryColumnNames)
          .from(lookupEntityDescription)
          .where(JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), record));
      simpleQuery.orderBy(
          StringUtils.join(lookupDisplayDescription.getUserSettingsOrderByFields(), ", "));
      // Query-based entities also get the display id and the record's field values.
      if (lookupEntityDescription.isQuerySourceType()) {
        simpleQuery.setDisplayData(
            lookupDisplayDescription.getDisplayId(), record.getFieldList());
      }
      List<EntityDTO> recordList = getRecordWithDisplayValuesIncludesComplex(simpleQuery, complexFields, exportColumnNames);
      // A header row of captions is added only when the columns came from the list form rather
      // than from the template.
      if (!hasTableHeader) {
        List<String> header = EntityTypeUtils.getCaptionList(lookupEntityDescription, exportColumnNames);
        fillTableHeader(table, header, null, ParagraphAlignment.CENTER);
      }

      // Data types that need special formatting; DOUBLE also carries decimal places and thousands
      // separation from its field format.
      List<SystemDataType> specialFormattedDataTypes = Arrays.asList(
          SystemDataType.BOOLEAN,
          SystemDataType.DATE,
          SystemDataType.DATETIME,
          SystemDataType.TIME,
          SystemDataType.DOUBLE
      );
      List<TableColumnProperties> exportColumnProps = new ArrayList<>();

      // One property per shown column in order; unknown fields and ordinary types get a null data
      // type.
      exportColumnNames.forEach(fieldName -> {
        EntityField eField = lookupEntityDescription.getEntityField(fieldName);
        if (eField != null) {
          if (specialFormattedDataTypes.contains(eField.getSystemDataType())) {
            if (eField.getSystemDataType().equals(SystemDataType.DOUBLE)) {
              exportColumnProps.add(new TableColumnProperties(eField.getFieldName(), eField.getSystemDataType(),
                      eField.getFieldFormat().getDecimalPlaces(),
                      eField.getFieldFormat().getSeparateThousands()
              ));
            } else {
              exportColumnProps.add(new TableColumnProperties(eField.getFieldName(), eField.getSystemDataType()));
            }
          } else {
            exportColumnProps.add(new TableColumnProperties(fieldName, null));
          }
        } else {
          exportColumnProps.add(new TableColumnProperties(fieldName, null));
        }
      });

      // Rows are written using the column properties and the styling cells taken from the template
      // row.
      fillTableDataWithDataTypeFormat(table, recordList, exportColumnProps, exStyleCells);
    }

  }

  @Override
  protected void cleanup() {
    // A supplied template document survives cleanup, so the base state is reset only for loaded or
    // generated templates.
    if (!isTemplateSet) {
      super.cleanup();
    }
    cursor = null;
    eDescription = null;
    record = null;
  }

  private List<EntityDTO> getRecordWithDisplayValuesIncludesComplex(SimpleQuery simpleQuery,
                                                                    List<String> complexFields,
                                                                    List<String> exportColumnNames) {
    // Without complex fields, only the shown columns are selected with DISPLAY values.
    if (complexFields.isEmpty()) {
      return simpleQuery.select(exportColumnNames).getRecordList(QueryType.DISPLAY);
    }

    // With complex fields, rows come back with DEFAULT_DISPLAY values and complex values are
    // turned into display text here.
    List<EntityDTO> recordList = simpleQuery.getRecordList(QueryType.DEFAULT_DISPLAY);
    recordList.forEach(e -> {
      e.getFieldList().keySet().forEach(name -> {
        // For a field with a non-empty _format companion, the format is looked up by id or name
        // (the part before the split char when the companion holds the $>$>$ marker) and the value
        // replaced by its lookup display string.
        if (!e.isFieldEmpty(name) && !e.isFieldEmpty(name+"_format")) {
          Object o = e.get(name+"_format");
          if (Boolean.TRUE.equals(!CommonUtils.isEmpty(o)) && CastUtils.getStringValue(o).contains("$>$>$")) {
            o = CastUtils.getStringValue(o).split(Constants.DISPLAY_SPLIT_CHAR)[0];
          }
          FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(o);
          e.set(name, CastUtils.getStringValue(fieldFormat.getLookupValueDisplay(e.get(name))));
        }
        // Remaining shown values holding the marker are cut to the part after the split char.
        if (exportColumnNames.contains(name) && !e.isFieldEmpty(name)
                && CastUtils.getStringValue(e.get(name)).contains("$>$>$")) {
          e.set(name, CastUtils.getStringValue(e.get(name)).split(Constants.DISPLAY_SPLIT_CHAR)[1]);
        }
      });

    });
    return recordList;
  }

  /**
   * Writes the bytes to the given path, replacing any file already there.
   */
  private static void saveImgToTmpFile(String name, byte[] data) throws IOException {
    File file = new File(name);
    FileUtils.writeByteArrayToFile(file, data);
  }
}
