/*
 * Exports workspace records to one xlsx file per record under the workspace's version-control path
 * and imports such files back. Export writes to <base>/<table>/<normalised shortName>.xlsx. It
 * records in addedFiles every directory or file that did not exist before, and the version-control
 * subclasses use that list to stage new paths. Import walks a directory tree and feeds each
 * matching xlsx file to LogicImportEngine, optionally only files modified after a given time. Both
 * directions append progress and errors to one message list that lives as long as the instance.
 */
package ru.ip.server.integration.vcs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;

import ru.ip.server.SystemProperties;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.export.LogicExportEngine;
import ru.ip.server.export.LogicImportEngine;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageList;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;

public class LogicExchangeEngine {

    private static final Log log = Log.getLogger(LogicExchangeEngine.class);

    private Integer workspaceId;
    /**
     * Set once from the workspace id; import recomputes the same path instead of reading this
     * field.
     */
    private String logicBasePath;

    private MessageList msgList = new MessageList();

    /**
     * Filled only by exportLogic and never cleared, so it accumulates across exports on one
     * instance.
     */
    private List<String> addedFiles = new ArrayList<>();
    private List<String> updatedFiles = new ArrayList<>();
    private List<String> removedFiles = new ArrayList<>();

    public LogicExchangeEngine(Integer workspaceId) {
        this.workspaceId = workspaceId;
        this.logicBasePath = SystemProperties.getVersionControlSystemPath(workspaceId);
    }

    public void exportLogic(EntityDescription eDescription, String query) {
        try {
            // Thrown inside the try, so it is also recorded as an error and rethrown wrapped in
            // ServerException like any other export failure.
            if (CommonUtils.isEmpty(eDescription)) {
                throw new IllegalArgumentException("EntityDescription is null");
            }

            // The query is narrowed to this engine's workspace before it is logged and executed.
            query = EntityAccess.appendWorkspaceQuery(eDescription, query, workspaceId);
            msgList.addMessage("Экспорт данных из таблицы [" + eDescription.getSignature()
                    + "] используя запрос [" + query + "]");
            // Existence is checked before the directory is created, so only paths new to the
            // working copy end up in addedFiles.
            if (!OSUtils.checkFileExists(logicBasePath)) {
                addedFiles.add(logicBasePath);
            }

            String wsSVNExportPath = FilenameUtils.concat(logicBasePath, eDescription.getTableName());
            if (!OSUtils.checkFileExists(wsSVNExportPath)) {
                addedFiles.add(wsSVNExportPath);
            }
            OSUtils.createDirectory(wsSVNExportPath);

            // Example: table form with a record whose shortName is main gives
            // <base>/form/main.xlsx.
            List<EntityDTO> recordList = QueryUtils.select().from(eDescription).where(query).getRecordList();
            for (EntityDTO record : recordList) {

                String fullFileName = FilenameUtils.concat(wsSVNExportPath, getFileName(record));
                if (!OSUtils.checkFileExists(fullFileName)) {
                    addedFiles.add(fullFileName);
                }

                // A fresh exporter per record, filtered by equality on the key field, keeps each
                // file to that one record.
                LogicExportEngine lee = new LogicExportEngine();
                lee.exportStructure(eDescription, SQLUtils.equal(eDescription.getKeyEntityField(), record.getKeyValue()));
                lee.writeToFile(fullFileName);
            }
            msgList.addMessage("Экспорт завершен Успешно.");

        } catch (Exception e) {
            msgList.addMessage(ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
            msgList.addMessage("Экспорт завершен c ошибками.");
            throw new ServerException(e);
        }

    }

    public void exportLogic(String tableName, String query) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        exportLogic(eDescription, query);
    }

    public void exportLogic(Integer entityTypeId, String query) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        exportLogic(eDescription, query);
    }

    /**
     * Each path is imported with no time filter, so every matching file under it is loaded.
     */
    public void importLogic(List<String> fileNames) throws Exception {
        for (String fileName : fileNames) {
            importLogic(fileName, null);
        }
    }

    public void importLogic(String relativePath, final DateTime stDateTime) throws Exception {
        String svnPath = SystemProperties.getVersionControlSystemPath(workspaceId);
        // An empty relative path imports the whole workspace directory.
        if (!CommonUtils.isEmpty(relativePath)) {
            svnPath = FilenameUtils.concat(svnPath, relativePath);
        }
        importLogic(new File(svnPath), stDateTime);
    }

    private void importLogic(File svnFile, final DateTime stDateTime) throws Exception {

        if (svnFile == null) {
            return;
        }

        // Recurses into subdirectories; an empty listing ends that branch.
        if (svnFile.isDirectory()) {
            File[] subDirs = svnFile.listFiles();
            if (CommonUtils.isEmpty(subDirs)) {
                return;
            }
            for (File subDir : subDirs) {
                importLogic(subDir, stDateTime);
            }
        } else if (isImportFile(svnFile)) {
            DateTime updatedTime = new DateTime(svnFile.lastModified());
            // With no start time every file is imported; otherwise the check is strictly after, so
            // a file modified exactly at stDateTime is skipped.
            if (CommonUtils.isEmpty(stDateTime) || updatedTime.isAfter(stDateTime)) {
                log.info("Import data from file: " + svnFile.getAbsolutePath());
                LogicImportEngine lie = new LogicImportEngine(svnFile);
                lie.importData();
                // The messages of each import are merged into this engine's list.
                msgList.addMessageList(lie.getMessageList());
            }
        } else {
            log.info("Skip file: " + svnFile.getAbsolutePath());
        }
    }

    /**
     * Package-private so SVNEngine reuses the same test. Example: Form.XLSX passes, while
     * ~$Form.xlsx, form.xls and hidden files do not.
     */
    static Boolean isImportFile(File svnFile) {
        if (svnFile != null && !svnFile.isHidden()) {
            String fileName = svnFile.getName();
            return !fileName.startsWith("~") && "xlsx".equalsIgnoreCase(FilenameUtils.getExtension(fileName));
        }
        return false;
    }

    /**
     * Shared naming rule for export files, so a record's file name depends only on its shortName.
     */
    public static String getFileName(EntityDTO record) {
        String shortName = record.getAsString("shortName");
        return OSUtils.normalizeFileName(shortName) + ".xlsx";
    }

    public String getMessagesAsString() {
        return msgList.getMessagesAsString();
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public String getLogicBasePath() {
        return logicBasePath;
    }

    public MessageList getMsgList() {
        return msgList;
    }


    /**
     * Returns the live lists, not copies; GITEngine and SVNEngine read them to decide what to
     * stage.
     */
    public List<String> getAddedFiles() {
        return addedFiles;
    }

    public List<String> getUpdatedFiles() {
        return updatedFiles;
    }

    public List<String> getRemovedFiles() {
        return removedFiles;
    }

}
