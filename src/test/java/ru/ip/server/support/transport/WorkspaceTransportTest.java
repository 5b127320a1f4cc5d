/*
 * Tests moving equipment records in and out of one workspace. A logic export is written to a file,
 * and an import of that file restores the records. A CSV file that is not an export fails to
 * import. CSV rows are matched to existing records by a field rule. An Excel workbook export is
 * imported back. One server and one workspace with two equipment records are set up once, and
 * every test reads and changes those same records.
 */
package ru.ip.server.support.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.export.LogicExportEngine;
import ru.ip.server.integration.ImportEngine;
import ru.ip.server.security.TestServer;
import ru.ip.server.utils.ExportUtils;
import ru.ip.server.utils.ImportUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.workspace.TestWorkspace;

/**
 * A workspace's data exported by an exportdata record into a file and imported back from it by an importdata record,
 * and exported to Excel and imported from it; a CSV file loaded into a table by its reconciliation rule.
 */
public class WorkspaceTransportTest {

    /**
     * Shared by every test, so record changes made in one test are still there in later tests.
     */
    private static TestWorkspace workspace;
    /**
     * Table id returned when the equipment type is created; export entries and reconciliation
     * rules use it to point at that table.
     */
    private static int equipmentTypeId;

    /**
     * Runs once before any test, so all tests share the server and the seeded records E-1 and E-2.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestServer.start("ipserver_transport");
        workspace = TestWorkspace.create("transport");
        equipmentTypeId = workspace.type("equipment", 27, "title", 5, "quantity", 1);
        workspace.record("equipment", "{\"shortName\":\"E-1\",\"title\":\"Pump\",\"quantity\":2}");
        workspace.record("equipment", "{\"shortName\":\"E-2\",\"title\":\"Boiler\",\"quantity\":1}");
    }

    /**
     * Reads the stored record again on every call, so assertions see what is saved now rather than
     * an earlier object.
     */
    private static EntityDTO equipment(String shortName) {
        return QueryUtils.getRecordByShortName("equipment", shortName);
    }

    /**
     * Stores the text as UTF-8 bytes in a new attachment and returns its id, which import records
     * and ImportEngine take as their input.
     */
    private static Integer attachment(String name, String content) {
        return new AttachmentService().registerAttachment(new AttachmentFile(name, content.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void exportedWorkspaceDataIsImportedBack() throws Exception {
        workspace.run(() -> {
            EntityDTO export = new EntityDTO("exportdata");
            export.set("displayName", "Equipment transport");
            export.doInsert();
            EntityDTO table = new EntityDTO("exportdataentry");
            table.set("exportDataId", export.getKeyValue());
            table.set("entityTypeId", equipmentTypeId);
            // The condition 1=1 selects every equipment row, so both E-1 and E-2 go into the
            // exported file.
            table.set("exportQuery", "1=1");
            table.set("sortOrder", 1);
            table.doInsert();
            // Writes the file as an attachment and records its id in exportResultId, which is read
            // on the next line.
            ExportUtils.saveLogicExportToAttachment(export);

            Integer file = export.getAsInteger("exportResultId");
            assertTrue(new String(new Attachment(file).getData(), StandardCharsets.UTF_8).contains("Boiler"));

            // What changed after the export goes back to what the file holds.
            EntityDTO pump = equipment("E-1");
            pump.set("quantity", 99);
            pump.doUpdate();
            equipment("E-2").doDelete();

            EntityDTO importData = new EntityDTO("importdata");
            importData.set("importFileId", file);
            importData.doInsert();
            // The result is read from this same object without a reload, so importLogicData must
            // set status and importLog on it.
            ImportUtils.importLogicData(importData);

            // The import log is the failure message, so a failed run shows why it failed.
            assertEquals(importData.getAsString("importLog"), "SUCCESS", importData.getAsString("status"));
            // 2 is E-1's quantity when it was exported, so this passes only if the update to 99
            // was overwritten; finding E-2 again shows deleted rows are recreated.
            assertEquals(2, (int) equipment("E-1").getAsInteger("quantity"));
            assertEquals("Boiler", equipment("E-2").getAsString("title"));
        });
    }

    @Test
    public void importOfAFileThatIsNoTransportFileEndsFailed() throws Exception {
        workspace.run(() -> {
            EntityDTO importData = new EntityDTO("importdata");
            // The body is plain CSV text and was never produced by an export.
            importData.set("importFileId", attachment("equipment.csv", "shortname;title;quantity\nE-6;Hose;1\n"));
            importData.doInsert();
            ImportUtils.importLogicData(importData);

            // Reloads the record so the status read below is the one the import stored.
            importData.reload();
            assertEquals(importData.getAsString("importLog"), "FAILED", importData.getAsString("status"));
        });
    }

    @Test
    public void csvRowsAreReconciledByTheTablesRule() throws Exception {
        workspace.run(() -> {
            EntityDTO rule = new EntityDTO("entityreconciliation");
            rule.set("entityTypeId", equipmentTypeId);
            rule.set("reconciliationType", "FIELD");
            // Incoming rows are matched to existing records by the value in their shortname
            // column.
            rule.set("reconciliationFieldName", "shortname");
            rule.set("ifCondition", "true");
            rule.set("mergeStrategyCode", 1);
            rule.set("sortOrder", 1);
            rule.doInsert();

            ImportEngine importEngine = new ImportEngine("equipment");
            // E-3 is new and E-1 already exists, so the rule should give one insert and one
            // update, which changes E-1's quantity to 7.
            importEngine.loadDataFromAttachment(attachment("equipment.csv", "shortname;title;quantity\nE-3;Valve;5\nE-1;Pump;7\n"));

            String log = importEngine.getMessagesAsString();
            assertEquals(log, "SUCCESS", importEngine.getStatus());
            // Both counts are checked in the log text, which is also the failure message.
            assertTrue(log, log.contains("Добавлено записей: 1") && log.contains("Обновлено записей: 1"));
            assertEquals("Valve", equipment("E-3").getAsString("title"));
            assertEquals(7, (int) equipment("E-1").getAsInteger("quantity"));

            // A blank line between the rows is passed over, and the rows after it are loaded too.
            ImportEngine withBlankLine = new ImportEngine("equipment");
            withBlankLine.loadDataFromAttachment(attachment("more.csv", "shortname;title;quantity\nE-4;Gate;1\n\nE-5;Tap;2\n"));
            assertEquals(withBlankLine.getMessagesAsString(), "SUCCESS", withBlankLine.getStatus());
            assertEquals("Tap", equipment("E-5").getAsString("title"));
        });
    }

    @Test
    public void logicExportedToExcelIsImportedFromIt() throws Exception {
        // This record is created outside run and before the export, so the workbook has a row to
        // carry.
        workspace.record("equipment", "{\"shortName\":\"E-9\",\"title\":\"Crane\",\"quantity\":3}");
        workspace.run(() -> {
            LogicExportEngine excel = new LogicExportEngine();
            excel.exportStructure("equipment", "shortName='E-9'");
            byte[] workbook = excel.getByteArrayOutputStream().toByteArray();

            // The deletion means the check below can pass only if importing the workbook recreates
            // E-9.
            equipment("E-9").doDelete();
            ImportUtils.importLogicDataFromExcelFile(workbook);
            assertEquals("Crane", equipment("E-9").getAsString("title"));
        });
    }
}
