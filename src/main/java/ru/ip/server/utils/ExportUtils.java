/*
 * Exports entity data as Excel workbooks, Word documents, PDFs converted from either, and JSON
 * unload files. Most methods build a fresh export engine per call, run its export, and take the
 * bytes from the engine's ByteArrayOutputStream. Those bytes are returned, written to a local file
 * through writeToFile, registered through AttachmentService, or queued for the client with
 * ContextUtils.addDownloadAttachment. Entity, display and field metadata come from CacheManager.
 * Download names go through normalizeFileName, and document-template names are built by TokenUtils
 * from records that getDocTemplate finds. No state is kept between calls, because every engine is
 * a local variable.
 */
package ru.ip.server.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.office.DisplayExcelExportEngine;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.ExcelExportEngine;
import ru.ip.server.office.FileTypeConvertor;
import ru.ip.server.office.loop.ExcelDataHolder;
import ru.ip.server.office.loop.ExcelTemplateLoopFiller;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.data.ClientAttachmentDTO;
import ru.ip.server.search.SearchEngine;
import ru.ip.server.support.transport.UnloadExportEngine;

/**
 * Holds only static methods, and the private constructor prevents instances.
 */
public class ExportUtils {
    
    //--------------------------------------------------------------------------
    private ExportUtils() {
        //nothing
    }
    
    //--------------------------------------------------------------------------
    public static ByteArrayOutputStream exportTableDataToExcelOutputStream(String tableName, String query) throws IOException {
        // Delegates with fieldNames set to null and leaves the column choice to
        // ExcelExportEngine.exportTableData.
        return exportTableDataToExcelOutputStream(tableName, query, null);
    }
    
    //--------------------------------------------------------------------------
    public static ByteArrayOutputStream exportTableDataToExcelOutputStream(String tableName, String query, List<String> fieldNames) throws IOException {
        // The table name is resolved through the cache, and only the entity type id from that
        // description reaches the engine.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        ExcelExportEngine eee = new ExcelExportEngine();
        // Display mode is switched on before exportTableData runs, so it applies to this export.
        eee.setUseDisplayMode(true);
        eee.exportTableData(eDescription.getEntityTypeId(), query, fieldNames); 
        // The engine's own buffer is returned as is, so the caller receives the whole workbook in
        // memory.
        return eee.getByteArrayOutputStream();
    }
    
    //--------------------------------------------------------------------------
    public static ByteArrayOutputStream exportTableDataToExcelOutputStream(EntityDTO searchEntity) throws IOException {
        // The query comes from the search entity's values through
        // SearchEngine.createQueryByEntity, and the table is the entity's own table, with no field
        // restriction.
        return exportTableDataToExcelOutputStream(searchEntity.getTableName(), SearchEngine.createQueryByEntity(searchEntity), null);
    }
    
    //--------------------------------------------------------------------------
    public static Integer exportDisplayListDataToAttachment(String viewName, Map<String, Object> filterFields, Map<String, Object> queryFields, String excelFileName) throws IOException {
        // Fails fast, before any cache lookup or export work is done.
        if (viewName == null) {
            throw new IllegalArgumentException("ViewName cant be null");
        }
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(viewName);
        if (dDescription == null) {
            // The message includes the current workspace id because display descriptions are
            // looked up within the current workspace context.
            throw new IllegalArgumentException("DisplayDescription with name='"+viewName+"' not found in current workspace="+ContextUtils.getWorkspaceId());
        }
        DisplayExcelExportEngine displayExcelExportEngine = new DisplayExcelExportEngine();
        // The filter and query maps go to the engine unchanged, so the export depends on their
        // contents.
        displayExcelExportEngine.exportDisplayData(dDescription, filterFields, queryFields);
        // The name chosen by CommonUtils.nullSub from excelFileName and the display name is
        // normalized to xlsx. For example, "Orders" becomes "Orders.xlsx", "report.xlsx" stays as
        // it is, and "report.csv" becomes "report.csv.xlsx".
        excelFileName = normalizeFileName(CommonUtils.nullSub(excelFileName, dDescription.getDisplayName()), Collections.singletonList("xlsx"), "xlsx");
        AttachmentService attachmentService = new AttachmentService();
        // Returns the id of the newly registered attachment, so the caller can link or download
        // the workbook.
        return attachmentService.registerAttachment(new AttachmentFile(excelFileName, displayExcelExportEngine.getByteArrayOutputStream().toByteArray()));
    }

    //--------------------------------------------------------------------------
    public static ByteArrayOutputStream exportSubgridDataToExcelOutputStream(EntityDTO entity, Integer fieldFormatId) throws IOException {
        // The field format must be a lookup-style format, because both its lookup entity and its
        // lookup query are used.
        FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
        // Variables in the lookup query are filled from the parent entity by
        // JavaInterpreter.resolveQueryVars, so the workbook holds only the subgrid rows related to
        // that entity.
        return exportTableDataToExcelOutputStream(fFormat.getLookupEntity(), JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), entity), null);
    }
    
    //--------------------------------------------------------------------------
    public static void exportTableDataToExcelFile(String tableName, String query, String fullFileName) throws IOException {
        ByteArrayOutputStream bos = exportTableDataToExcelOutputStream(tableName, query);
        writeToFile(bos, fullFileName);
    }
    
    //--------------------------------------------------------------------------
    public static void exportTableDataToExcelFile(String tableName, String query, List<String> fieldNames, String fullFileName) throws IOException {
        ByteArrayOutputStream bos = exportTableDataToExcelOutputStream(tableName, query, fieldNames);
        writeToFile(bos, fullFileName);
    }
    
    //--------------------------------------------------------------------------
    private static void writeToFile(ByteArrayOutputStream bos, String fullFileName) throws IOException {
        // FileOutputStream replaces any existing file at that path, and try-with-resources closes
        // it even when writeTo throws.
        try (FileOutputStream fos  = new FileOutputStream(fullFileName)) {
            bos.writeTo(fos);
        }
    }
    
    //--------------------------------------------------------------------------
    public static void saveLogicExportToAttachment(EntityDTO exportData) throws IOException {
        // An empty export record returns quietly without creating an attachment, unlike the Word
        // exports, which throw on an empty record.
        if (CommonUtils.isEmpty(exportData)) {
            return;
        }
        
        
        UnloadExportEngine lee = new UnloadExportEngine();
        // The export script must be processed first, because getUnloadJson returns the result of
        // this run.
        lee.processExportScript(exportData);
        
        // The name has the form normalizedDisplayName_yyyy-MM-dd_HH-mm-ss.json. The timestamp
        // keeps repeated exports of the same record from sharing a file name.
        String fileName = OSUtils.normalizeFileName(exportData.getAsString("displayName")) + "_" + CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd_HH-mm-ss") + ".json";
        
        AttachmentService attachmentService = new AttachmentService();
        // The JSON is encoded as UTF-8.
        Integer attachmentId = attachmentService.registerAttachment(new AttachmentFile(fileName, lee.getUnloadJson().getBytes(StandardCharsets.UTF_8)));
        // Stores the new attachment id back on the export record and saves it, so the record
        // points to its latest result.
        exportData.set("exportResultId", attachmentId);
        exportData.doUpdate();
    }
    
    //--------------------------------------------------------------------------
    public static ByteArrayOutputStream exportRecordToWord(EntityDTO entityDTO) throws IOException {
        // Rejects an empty record before any engine is created.
        if (CommonUtils.isEmpty(entityDTO)) {
            throw new IllegalArgumentException("Экспортируемая запись не может быть пустой (record == null)");
        }
        DisplayWordExportEngine dwee = new DisplayWordExportEngine();
        // No template is set, so the engine uses its default layout for the record.
        dwee.exportDisplayData(entityDTO);
        return dwee.getByteArrayOutputStream();
    }
    
    //--------------------------------------------------------------------------
    public static ByteArrayOutputStream exportRecordToWordPDF(EntityDTO entityDTO) throws IOException, InterruptedException {
        // Builds the Word document first and converts its bytes. An InterruptedException from the
        // conversion is passed on to the caller.
        return FileTypeConvertor.convertWordToPdf(exportRecordToWord(entityDTO));
    }
    
    //--------------------------------------------------------------------------
    public static void exportRecordToWordAttachment(EntityDTO entityRecord, String attachFieldName, String attachFileName) throws IOException {
        // A null template makes the four-argument overload use the default Word layout.
        exportRecordToWordAttachment(entityRecord, attachFieldName, attachFileName, null);
    }
    
    //--------------------------------------------------------------------------
    public static void exportRecordToWordAttachment(EntityDTO entityRecord, String attachFieldName, String attachFileName, String template) throws IOException {
        // All three arguments are checked before any metadata lookup, export or attachment
        // registration takes place.
        if (CommonUtils.isEmpty(entityRecord)) {
            throw new IllegalArgumentException("Экспортируемая запись не может быть пустой (record == null)");
        }
        if (CommonUtils.isEmpty(attachFieldName)) {
            throw new IllegalArgumentException("Имя поля для сохранения вложения не может быть пустым (attachFieldName == null)");
        }
        if (CommonUtils.isEmpty(attachFileName)) {
            throw new IllegalArgumentException("Не передано имя экспортируемого вложения (attachFileName == null)");
        }
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityRecord.getEntityTypeId());
        // Throws when the record's entity has no field with this name.
        EntityField eField = eDescription.getEntityFieldOrThrowException(attachFieldName);
        
        FieldFormat fFormat = eField.getFieldFormat();
        // Only ATTACHMENT and ATTACHMENT_LIST fields are accepted. The check runs before export,
        // so a wrong field costs no document generation.
        if (!(WidgetType.ATTACHMENT.equals(fFormat.getWidgetType()) || WidgetType.ATTACHMENT_LIST.equals(fFormat.getWidgetType()))) {
            throw new IllegalArgumentException("Поле "+attachFieldName+ " таблицы не является полем типа "+WidgetType.ATTACHMENT+"/"+WidgetType.ATTACHMENT_LIST);
        }
        
        //Экспорт
        ByteArrayOutputStream exportedData;
        // Only a null template selects the default export. Any other value, even an empty string,
        // is passed on as a template file name.
        if (Objects.isNull(template)) {
            exportedData = exportRecordToWord(entityRecord);
        } else {
            exportedData = exportRecordToWordByTemplate(entityRecord, template);
        }
        
        //Сохранение в Attachment
        AttachmentService attachmentService = new AttachmentService();
        // The file is registered under attachFileName exactly as given, with no extension
        // normalization.
        Integer attachmentId = attachmentService.registerAttachment(new AttachmentFile(attachFileName, exportedData.toByteArray()));
        // ATTACHMENT_LIST fields store links through EntityAttachment. The other accepted type,
        // ATTACHMENT, stores the attachment id directly in the field and saves the record.
        if (WidgetType.ATTACHMENT_LIST.equals(fFormat.getWidgetType())) {
            EntityAttachment.addAttachment(eDescription.getEntityTypeId(), entityRecord.getKeyValue(), eField.getEntityFieldId(), attachmentId);
        } else {
            entityRecord.set(attachFieldName, attachmentId);
            entityRecord.doUpdate();
        }
    }
    
    //--------------------------------------------------------------------------
    public static void exportRecordToWord(EntityDTO entityDTO, String outputFileName) throws IOException {
        // Writes the default-layout Word document to the given path. An existing file there is
        // overwritten by writeToFile.
        writeToFile(exportRecordToWord(entityDTO), outputFileName);
    }
    
    //--------------------------------------------------------------------------
    public static void sendFileToClient(File file) throws IOException {
        // Queues the file in the current request context for download. The file itself is handed
        // to ClientAttachmentDTO here rather than its bytes.
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(file));
    }
    
    //--------------------------------------------------------------------------
    public static void downloadTemplate(String templateFileName) throws IOException {
        // The template is looked up in the templates folder of the current workspace, joined with
        // FilenameUtils.concat.
        String fullFileName = FilenameUtils.concat(SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId()), templateFileName);
        sendFileToClient(new File(fullFileName));
    }
    
    //--------------------------------------------------------------------------
    public static void downloadWordRecord(EntityDTO entityDTO, String outFileName) throws IOException {
        // The document is generated completely in memory before it is queued for download.
        byte[] wordData = exportRecordToWord(entityDTO).toByteArray();
        // Names ending in doc or docx are kept. Any other name gets .docx appended, so "Contract"
        // becomes "Contract.docx".
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(normalizeFileName(outFileName, Arrays.asList("doc", "docx"), "docx"), wordData));
    }

    //--------------------------------------------------------------------------
    public static void downloadWordPDFRecord(EntityDTO entityDTO, String outFileName) throws IOException, InterruptedException {
        // The bytes are the PDF from the conversion, although the variable is named wordData.
        byte[] wordData = exportRecordToWordPDF(entityDTO).toByteArray();
        // Only a pdf extension is accepted, so "Act" becomes "Act.pdf".
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(normalizeFileName(outFileName, Collections.singletonList("pdf"), "pdf"), wordData));
    }
    
    //--------------------------------------------------------------------------
    public static void downloadWordRecord(EntityDTO entityDTO, String outFileName, String templateFileName) throws IOException {
        // Same as the default-layout download, except that the document is built from the named
        // template.
        byte[] wordData = exportRecordToWordByTemplate(entityDTO, templateFileName).toByteArray();
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(normalizeFileName(outFileName, Arrays.asList("doc", "docx"), "docx"), wordData));
    }

    //--------------------------------------------------------------------------
    public static void downloadWordPDFRecord(EntityDTO entityDTO, String outFileName, String templateFileName) throws IOException, InterruptedException {
        // The templated Word document is converted to PDF before it is named and queued.
        byte[] wordData = exportRecordToWordPDFByTemplate(entityDTO, templateFileName).toByteArray();
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(normalizeFileName(outFileName, Collections.singletonList("pdf"), "pdf"), wordData));
    }
    
    //--------------------------------------------------------------------------
    public static ByteArrayOutputStream exportRecordToWordByTemplate(EntityDTO entityDTO, String templateFileName) throws IOException {
        // Unlike the default-layout export, this check reports an English message.
        if (CommonUtils.isEmpty(entityDTO)) {
            throw new IllegalArgumentException("exportToWord: record is null.");
        }

        DisplayWordExportEngine dwee = new DisplayWordExportEngine();
        // The template name must be set before exportDisplayData, because the export reads it
        // while building the document.
        dwee.setExportTemplateName(templateFileName);
        dwee.exportDisplayData(entityDTO);
        return dwee.getByteArrayOutputStream();
    }
    
    //--------------------------------------------------------------------------
    public static ByteArrayOutputStream exportRecordToWordPDFByTemplate(EntityDTO entityDTO, String templateFileName) throws IOException, InterruptedException {
        // Conversion works on the finished templated Word bytes, and InterruptedException is
        // passed on.
        return FileTypeConvertor.convertWordToPdf(exportRecordToWordByTemplate(entityDTO, templateFileName));
    }
    
    //--------------------------------------------------------------------------
    private static String normalizeFileName(String fileName, List<String> allowedExtensions, String defaultExtension) {
        // An empty name falls back to "export." plus the default extension, for example
        // "export.xlsx".
        if (CommonUtils.isEmpty(fileName)) {
            return "export." + defaultExtension;
        } else if(!FilenameUtils.isExtension(fileName, allowedExtensions)) {
            return fileName + "." + defaultExtension;
        }
        return fileName;
    }
    
    //--------------------------------------------------------------------------
    public static void downloadExcelFileByTemplate(String templateName, String outFileName, ExcelDataHolder data) {
        // The output name is normalized to xlsx, while the template name is passed on unchanged.
        byte[] excelData = exportDataToExcelFileByTemplate(templateName, data).toByteArray();
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(normalizeFileName(outFileName, Collections.singletonList("xlsx"), "xlsx"), excelData));
    }
    
    //--------------------------------------------------------------------------
    public static ByteArrayOutputStream exportDataToExcelFileByTemplate(String templateName, ExcelDataHolder data) {        
        // A new filler combines the template with the data holder for each call, and its buffer is
        // returned.
        return new ExcelTemplateLoopFiller(templateName, data).getByteArrayOutputStream();
    }
    
    //--------------------------------------------------------------------------
    public static void exportRecordByDocTemplate(EntityDTO entityDTO, String docTemplateShortName) throws IOException, InterruptedException {
        // The template is looked up by the given short name. If getDocTemplate finds nothing or
        // hits an error, a ValidationException naming the template is thrown.
        EntityDTO docTemplate = getDocTemplate(docTemplateShortName);
        if (docTemplate == null) {
            throw new ValidationException(String.format("Шаблон печатной формы %s не найден", docTemplateShortName));
        }
        
        // The entity description is needed only to build the default file name from the entity's
        // localized name.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        AttachmentService attachmentService = new AttachmentService();
        // The templateFile field holds the attachment id of the stored Word template, and its
        // bytes are read here.
        AttachmentFile attachmentFile = attachmentService.getAttachmentFile(docTemplate.getAsInteger("templateFile"));
        // docFormat decides both whether the output is converted to PDF and which extension the
        // download gets.
        String extension = docTemplate.getAsString("docFormat");

        byte[] fileData;
        // Export and conversion both run inside the try block, so the template stream stays open
        // while the engine reads it and is closed afterwards.
        try (InputStream inputStream = new ByteArrayInputStream(attachmentFile.getData())) {
            DisplayWordExportEngine exportEngine = new DisplayWordExportEngine();
            exportEngine.setExportTemplateDocument(inputStream);
            exportEngine.exportDisplayData(entityDTO);
            ByteArrayOutputStream outputStream = exportEngine.getByteArrayOutputStream();

            // The comparison ignores case, so "PDF" also converts, but the download keeps the
            // original spelling, for example "name.PDF".
            if ("pdf".equalsIgnoreCase(extension)) {
                fileData = FileTypeConvertor.convertWordToPdf(outputStream).toByteArray();
            } else {
                fileData = outputStream.toByteArray();
            }
        }

        // Without a fileNameTemplate, the name is the localized entity name, " No " and the record
        // id, for example "Order No 15".
        String fileNameTemplate = Optional.ofNullable(docTemplate.getAsString("fileNameTemplate"))
                .orElse(LocalizationService.getInstance().getLocalizedName(entityDescription) + " No " + entityDTO.getId());
        // Tokens in the name template are replaced with values from the record's field list.
        String outFileName = TokenUtils.replaceTokens(fileNameTemplate, entityDTO.getFieldList());
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(outFileName + "." + extension, fileData));
    }

    //--------------------------------------------------------------------------
    public static void exportRecordListByDocTemplate(DisplayDescription displayDescription, Map<String, Object> filterFields, Map<String, Object> queryFields) throws IOException, InterruptedException {
        // Created up front because both the plain and the templated branch use it.
        DisplayExcelExportEngine excelExportEngine = new DisplayExcelExportEngine();

        // The template is found by the display's view name rather than by an explicit template
        // name.
        EntityDTO docTemplate = getDocTemplate(displayDescription.getViewName());
        if (docTemplate == null) {
            // With no template, the plain display export is downloaded under the display's export
            // file name, which is not passed through normalizeFileName.
            excelExportEngine.exportDisplayData(displayDescription, filterFields, queryFields);
            byte[] exportData = excelExportEngine.getByteArrayOutputStream()
                    .toByteArray();
            ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(displayDescription.getExportFileName(), exportData));
            return;
        }
        // A template without docFormat produces xlsx output.
        String extension = Optional.ofNullable(docTemplate.getAsString("docFormat")).orElse("xlsx");
        AttachmentService attachmentService = new AttachmentService();
        AttachmentFile attachmentFile = attachmentService.getAttachmentFile(docTemplate.getAsInteger("templateFile"));
        // The template bytes must be set as the export template before exportDisplayData. The engine
        // then fills it instead of adding a sheet of the display's captions and field names.
        excelExportEngine.setExportTemplateDocument(new ByteArrayInputStream(attachmentFile.getData()));
        // The filter and query maps select the rows that fill the template.
        excelExportEngine.exportDisplayData(displayDescription, filterFields, queryFields);

        String fileNameTemplate = Optional.ofNullable(docTemplate.getAsString("fileNameTemplate"))
                .orElse(displayDescription.getExportFileName());
        // Tokens in the name are replaced from queryFields, because this list export has no single
        // record.
        String exportFileName = TokenUtils.replaceTokens(fileNameTemplate, queryFields);

        byte[] exportData;
        if ("pdf".equalsIgnoreCase(extension)) {
            // PDF output is produced from the filled workbook with the Excel converter, not the
            // Word one.
            exportData = FileTypeConvertor.convertExcelToPdf(excelExportEngine.getByteArrayOutputStream()).toByteArray();
        } else {
            exportData = excelExportEngine.getByteArrayOutputStream()
                    .toByteArray();
        }
        // The extension is added to the token-resolved name, for example "Report" becomes
        // "Report.pdf".
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(exportFileName + "." + extension, exportData));
    }

    //--------------------------------------------------------------------------
    public static EntityDTO getDocTemplate(String name) {
        // Any exception during lookup makes this method return null. Callers treat that as "not
        // found": one throws a ValidationException and the other falls back to a plain export.
        try {
            // Active template by system name, the current workspace's one preferred over the system workspace's
            EntityDTO docTemplate = QueryUtils.select()
                    .from("sys_docformtemplate")
                    .where("workspaceId in (:_ws_ids) and systemName=:_sys_name and isActive=1")
                    .bind("_ws_ids", Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, ContextUtils.getWorkspaceId()))
                    .bind("_sys_name", name)
                    .orderBy(SimpleOrder.desc("workspaceId"))
                    .getRecord();
            // An active template found by system name is returned at once.
            if (docTemplate != null) {
                return docTemplate;
            }
            // Otherwise the name is retried as a short name of a sys_docformtemplate record,
            // without the workspace and isActive conditions of the first query.
            return QueryUtils.getRecordByShortName("sys_docformtemplate", name);
        } catch (Exception e) {
            return null;
        }
    }
}
