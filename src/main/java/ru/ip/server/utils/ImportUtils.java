/*
 * Starts data imports. Raw bytes or an attachment go to LogicImportEngine. An IMPORTDATA record
 * drives UnloadImportEngine and gets its status and import log written back through doUpdate.
 * Apart from a missing file, the record-based path reports failures only through the record.
 */
package ru.ip.server.utils;

import java.io.IOException;

import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.export.LogicImportEngine;
import ru.ip.server.logging.Log;
import ru.ip.server.support.transport.UnloadImportEngine;
import ru.ip.server.support.transport.UnloadImportStatus;

public class ImportUtils {

    private static final Log log = Log.getLogger(ImportUtils.class);

    private ImportUtils() {
    }

    public static void importLogicDataFromExcelFile(byte[] data) throws IOException {
        LogicImportEngine lie = new LogicImportEngine(data);
        lie.importData();
    }

    public static void importLogicDataFromExcelFile(Integer attachmentId) throws IOException {
        // A null id is only logged; execution goes on and the null reaches the Attachment
        // constructor.
        if (attachmentId == null) {
            log.warn("Attachment with ID: IS NULL");
        }
        Attachment attachment = new Attachment(attachmentId);
        ImportUtils.importLogicDataFromExcelFile(attachment.getData());
    }

    public static void importLogicData(EntityDTO importRecord) throws IOException {
        // Null records and records of any other table are ignored with no change.
        if ((importRecord != null) && ("IMPORTDATA".equalsIgnoreCase(importRecord.getTableName()))) {
            if (importRecord.isFieldEmpty("IMPORTFILEID")) {
                throw new IllegalArgumentException("Укажите файл для импорта");
            }
            // The status is saved as IN_PROGRESS before the import runs, so the record shows the
            // run while it is in progress.
            importRecord.set("status", UnloadImportStatus.IN_PROGRESS);
            importRecord.doUpdate();

            try {
                Attachment attachment = new Attachment(importRecord.getAsInteger("IMPORTFILEID"));

                UnloadImportEngine unloadImportEngine = new UnloadImportEngine(attachment.getDisplayName(),
                        attachment.getData());
                unloadImportEngine.setIgnoreBrokenLinks(
                        importRecord.getAsBooleanNullSub("ignoreBrokenLinks", false));
                unloadImportEngine.importData();
                // Errors gathered by the engine give WITH_ERRORS rather than an exception; only a
                // thrown exception leads to FAILED.
                importRecord.set("status", unloadImportEngine.isHasErrors() ?
                        UnloadImportStatus.WITH_ERRORS : UnloadImportStatus.SUCCESS);
                importRecord.set("importLog", unloadImportEngine.getImportLog());
                importRecord.doUpdate();
            } catch (Exception e) {
                log.error("Failed to load data from .json file", e);
                // The exception is not rethrown; the cause message and full stack trace are kept
                // in importLog instead.
                importRecord.set("status", UnloadImportStatus.FAILED);
                importRecord.set("importLog", ExceptionUtils.getCauseMessage(e) +
                        "\nStackTrace:\n" + ExceptionUtils.getStackTrace(e));
                importRecord.doUpdate();
            }
        }
    }

}
