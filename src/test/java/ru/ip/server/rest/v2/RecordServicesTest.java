package ru.ip.server.rest.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.created;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;
import ru.ip.server.security.TestServer.ServletAnswer;

/**
 * The services around the records of an entity type made through the endpoints ("request", with a user lookup):
 * lookups, comments, attachments and the exports of a display (Excel, PDF by LibreOffice) and of a record (Word), as
 * the workspace's administrator (the manager) uses them.
 */
public class RecordServicesTest {

    private static Properties settings;
    private static int workspaceId;
    private static int managerId;
    private static int annaId;
    private static int ivanId;
    private static String manager;
    private static int requestTypeId;
    private static int userLookup;

    @BeforeClass
    public static void defineRequests() throws Exception {
        settings = TestServer.start("ipserver_records");
        workspaceId = id(created(TestServer.post("/json/v2/xapi/entity/workspace/create",
                "{\"shortName\":\"demo\",\"displayName\":\"Demo\",\"isActive\":1,\"deploymentStatus\":\"AVAILABLE\"}")), "workspaceid");
        managerId = user("manager", "Manager");
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":2,\"userId\":" + managerId + "}"));
        manager = TestServer.grantedSession(managerId);
        annaId = user("anna", "Anna Petrova");
        ivanId = user("ivan", "Ivan Sidorov");

        requestTypeId = id(created(post("/json/v2/xapi/entity/entitytype/create", "{\"tableName\":\"request\",\"displayName\":\"Request\","
                + "\"dsType\":\"table\",\"baseEntityTypeId\":26}")), "entitytypeid");
        userLookup = id(created(post("/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"User\",\"widgetType\":\"autocomplete\","
                + "\"lookupEntity\":\"user\",\"lookupField\":\"userid\",\"lookupFieldDisplay\":\"fullname\"}")), "fieldformatid");
        field("code", 5);
        field("title", 5);
        field("quantity", 1);
        field("assignee", userLookup);
        assertEquals(200, post("/json/v2/xapi/entity/entitytype/" + requestTypeId + "/update", "{\"isActive\":1}").getStatus());
        for (int i = 1; i <= 3; i++) {
            created(post("/json/v2/xapi/entity/request/create", "{\"code\":\"R-" + i + "\",\"title\":\"Request " + i
                    + "\",\"quantity\":" + i + ",\"assignee\":" + managerId + "}"));
        }
        // The class library of the new workspace, which rules are compiled against.
        assertEquals(200, TestServer.request("GET", "/json/cluster/classlibrary/compile", null, null).getStatus());
    }

    /** The download servlet leaves a copy of each file it serves in the working directory (Attachment.getFile). */
    @AfterClass
    public static void removeDownloadedCopies() throws Exception {
        for (String shortName : String.valueOf(TestServer.value("SELECT string_agg(short_name, '/') FROM system.ipattachment")).split("/")) {
            Files.deleteIfExists(Path.of(shortName));
        }
    }

    @Test
    public void lookupsByWordPartKeyGridAndTree() throws Exception {
        assertEquals(List.of(annaId + "$>$>$Anna Petrova", ivanId + "$>$>$Ivan Sidorov"),
                TestServer.json(ok(post("/json/v2/fieldformat/" + userLookup + "/lookup", "{\"wordPart\":\"ov\",\"paging\":{\"startRow\":0,\"count\":10}}"))));
        assertEquals(List.of(managerId + "$>$>$Manager"), TestServer.json(ok(get("/json/v2/fieldformat/" + userLookup + "/displayvalue/" + managerId))));
        // The values a field holds, for a filter's list, and the display value of one.
        assertEquals(List.of(managerId + "$>$>$Manager"), TestServer.json(ok(post("/json/v2/fieldformat/lookup_data/request/assignee", "{}"))));
        assertEquals(Map.of("result", "Manager"), TestServer.object(ok(get("/json/v2/client_utils/get_display_value/request/assignee/" + managerId))).get("contents"));
        // The same lookup again: the one made above and the bootstrap's lookup of users.
        List<?> duplicates = (List<?>) TestServer.json(ok(post("/json/v2/fieldformat/check_duplicates", "{\"widgettype\":\"autocomplete\","
                + "\"lookupentity\":\"user\",\"lookupfield\":\"userid\",\"lookupfielddisplay\":\"fullname\",\"issearchable\":true,\"candrilldown\":true,\"canadd\":false}")));
        assertEquals(List.of(11, userLookup), duplicates.stream().map(d -> ((Map<?, ?>) d).get("fieldformatid")).sorted().collect(Collectors.toList()));

        // A grid lookup shows the requests' list display; a tree lookup the hierarchy of a display of them.
        int grid = id(created(post("/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"Requests\",\"widgetType\":\"autocomplete_grid\","
                + "\"lookupEntity\":\"request\",\"lookupField\":\"requestid\",\"lookupFieldDisplay\":\"title\",\"lookupViewName\":\"request\"}")), "fieldformatid");
        assertEquals(List.of("R-2"), values(TestServer.object(ok(post("/json/v2/fieldformat/" + grid + "/lookupgrid", "{\"wordPart\":\"2\"}"))), "code"));
        field("parentrequest", (Integer) TestServer.value("SELECT field_format_id FROM system.ipfieldformat WHERE lookup_entity = 'request' AND short_name LIKE 'DEFAULT_LOOKUP_%'"));
        ok(post("/json/v2/xapi/entity/request/2/update", "{\"parentrequest\":1}"));
        ok(post("/json/v2/xapi/entity/request/3/update", "{\"parentrequest\":1}"));
        created(post("/json/v2/xapi/entity/display/create", "{\"entityTypeId\":" + requestTypeId + ",\"displayType\":\"TREE_LIST\","
                + "\"viewName\":\"request_tree\",\"displayName\":\"Request tree\",\"hierarchyField\":\"parentrequest\"}"));
        int tree = id(created(post("/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"Request tree\",\"widgetType\":\"autocomplete_tree\","
                + "\"lookupEntity\":\"request\",\"lookupField\":\"requestid\",\"lookupFieldDisplay\":\"title\",\"lookupViewName\":\"request_tree\"}")), "fieldformatid");
        List<?> roots = (List<?>) TestServer.json(ok(post("/json/v2/fieldformat/" + tree + "/lookuptree", "{}")));
        assertEquals(List.of(Map.of("id", 1, "displayname", "Request 1", "_$_hierarchychildcount", 2)), brief(roots, "id", "displayname", "_$_hierarchychildcount"));
        assertEquals(List.of(Map.of("id", 2, "parent_id", 1), Map.of("id", 3, "parent_id", 1)),
                brief((List<?>) TestServer.json(ok(post("/json/v2/fieldformat/" + tree + "/lookuptree", "{\"parentId\":1}"))), "id", "parent_id"));
        // A word finds the node with its ancestors.
        assertEquals(List.of(Map.of("id", 1, "level", 1), Map.of("id", 3, "level", 2)),
                brief((List<?>) TestServer.json(ok(post("/json/v2/fieldformat/" + tree + "/lookuptree", "{\"wordPart\":\"3\"}"))), "id", "level"));

        // A list of values: its entries, and, as a field's filter list, the values its records hold.
        int priority = id(created(post("/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"Priority\",\"patternType\":\"lookupList\",\"widgetType\":\"combobox\","
                + "\"fieldType\":\"INTEGER\",\"pattern\":\"1:Low;2:Normal;3:High\"}")), "fieldformatid");
        assertEquals(List.of("1$>$>$Low", "2$>$>$Normal", "3$>$>$High"), TestServer.json(ok(post("/json/v2/fieldformat/" + priority + "/lookup", "{}"))));
        field("priority", priority);
        ok(post("/json/v2/xapi/entity/request/1/update", "{\"priority\":3}"));
        assertTrue(((List<?>) TestServer.json(ok(post("/json/v2/fieldformat/lookup_data/request/priority", "{}")))).contains("3$>$>$High"));
        // Filtered to the records that hold a value: requests 2 and 3 have none.
        assertEquals(List.of("3$>$>$High"), TestServer.json(ok(post("/json/v2/fieldformat/lookup_data/request/priority",
                "{\"filter\":{\"field\":\"priority\",\"operator\":\"isnotnull\",\"value\":null}}"))));

        MockHttpResponse unknown = post("/json/v2/fieldformat/999/lookup", "{\"wordPart\":\"a\"}");
        assertEquals(404, unknown.getStatus());
        assertTrue(unknown.getContentAsString().contains("FieldFormat with id 999 not found"));
    }

    @Test
    public void commentsAndRepliesWebAndMobile() throws Exception {
        field("comments", 13);
        ok(post("/json/v2/comments/create", "{\"fields\":{\"entitytypeid\":" + requestTypeId + ",\"entityid\":1,\"comment\":\"First\"}}"));
        int first = (Integer) TestServer.value("SELECT comment_id FROM system.comment WHERE comment = 'First'");
        ok(post("/json/v2/comments/reply/" + first, "{\"fields\":{\"comment\":\"Answer\"}}"));
        ok(post("/json/v2/comments/update/" + first, "{\"fields\":{\"comment\":\"First, edited\"}}"));
        Map<String, Object> comments = TestServer.object(ok(post("/json/v2/comments/get/comments",
                "{\"parentTableName\":\"request\",\"parentFields\":{\"requestid\":1}}")));
        assertEquals(2, comments.get("total"));
        assertEquals(List.of("First, edited", "Answer"), values(comments, "comment"));
        assertEquals(Arrays.asList(null, first), values(comments, "parentcommentid"));
        assertEquals(managerId + "$>$>$Manager", values(comments, "createdbyid").get(0));
        // The record's comment field lists them too.
        List<?> shown = (List<?>) ((Map<?, ?>) TestServer.object(ok(post("/json/v2/view/request/row/1", "{}"))).get("contents")).get("comments");
        assertEquals(List.of("First, edited", "Answer"), shown.stream().map(c -> ((Map<?, ?>) c).get("comment")).collect(Collectors.toList()));
        MockHttpResponse empty = post("/json/v2/comments/reply/" + first, "{\"fields\":{\"subject\":\"No text\"}}");
        assertEquals(400, empty.getStatus());
        assertTrue(empty.getContentAsString().contains("comment field can't be null"));

        // The mobile API names the comment by its short name.
        String mobile = (String) TestServer.object(ok(post("/json/m/v1/comment/request/2/create", "{\"comment\":\"From the phone\"}"))).get("shortName");
        String reply = (String) TestServer.object(ok(post("/json/m/v1/comment/" + mobile + "/reply", "{\"comment\":\"Seen\"}"))).get("shortName");
        assertEquals(List.of("2", "From the phone"), List.of(String.valueOf(TestServer.value("SELECT entity_id FROM system.comment WHERE short_name = ?", reply)),
                TestServer.value("SELECT p.comment FROM system.comment c JOIN system.comment p ON p.comment_id = c.parent_comment_id WHERE c.short_name = ?", reply)));
        MockHttpResponse noText = post("/json/m/v1/comment/request/2/create", "{\"subject\":\"No text\"}");
        assertEquals(400, noText.getStatus());
        assertEquals("Please provide 'comment' field", TestServer.object(noText).get("error"));
    }

    @Test
    public void fileUploadedDownloadedLinkedAndRemoved() throws Exception {
        int attachmentList = id(created(post("/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"Files\",\"patternType\":\"attachmentList\","
                + "\"widgetType\":\"attachmentList\"}")), "fieldformatid");
        field("files", attachmentList);
        byte[] data = "Отчёт за март\u0000\u00ff".getBytes(StandardCharsets.UTF_8);
        ServletAnswer uploaded = TestServer.servlet("POST", "/upload", manager, Map.of("MULT-ENTITYTYPE-ID", "request", "MULT-ENTITY-ID", "1",
                "MULT-FIELD-NAME", "files"), "отчёт.bin", data);
        assertEquals(200, uploaded.status);
        Map<?, ?> attachment = TestServer.JSON.readValue(uploaded.body, Map.class);
        int attachId = (Integer) attachment.get("attachId");
        assertEquals(List.of("отчёт.bin", managerId), List.of(attachment.get("fileName"), attachment.get("createdById")));
        // Kept by the file system storage in the workspace's folder under ipDataPath.
        assertArrayEquals(data, Files.readAllBytes(Path.of(settings.getProperty("ipDataPath"), "ws" + workspaceId + "_demo", "attachments",
                (String) TestServer.value("SELECT short_name FROM system.ipattachment WHERE attachment_id = ?", attachId))));

        ServletAnswer downloaded = TestServer.servlet("GET", "/attachment/" + attachId + "/report?security_token=" + manager, null, Map.of(), null, null);
        assertEquals(200, downloaded.status);
        assertArrayEquals(data, downloaded.body);
        assertEquals("attachment;filename=%D0%BE%D1%82%D1%87%D1%91%D1%82.bin", downloaded.headers.get("Content-Disposition"));
        List<?> files = (List<?>) ((Map<?, ?>) TestServer.object(ok(post("/json/v2/view/request/row/1", "{}"))).get("contents")).get("files");
        assertEquals(attachId, ((Map<?, ?>) files.get(0)).get("attachId"));

        // The same file linked to and unlinked from another request's field.
        String item = "{\"tableName\":\"request\",\"entityId\":2,\"fieldName\":\"files\",\"attachId\":" + attachId + "}";
        assertEquals(Map.of("result", "OK"), TestServer.object(ok(post("/json/v2/attachments/add_multiple_item", item))).get("contents"));
        assertEquals(1L, TestServer.value("SELECT count(*) FROM system.ipentityattachment WHERE entity_id = 2 AND is_active = 1"));
        assertEquals(Map.of("result", "OK"), TestServer.object(ok(post("/json/v2/attachments/remove_multiple_item", item))).get("contents"));
        assertEquals(Map.of("result", "ITEM_NOT_FOUND"), TestServer.object(ok(post("/json/v2/attachments/remove_multiple_item", item))).get("contents"));

        ServletAnswer removed = TestServer.servlet("POST", "/remove?id=" + attachId + "%24%3E%24%3E%24report", manager, Map.of(), null, null);
        assertEquals("{\"attachId\":" + attachId + "}", removed.text());
        assertEquals(0, TestServer.value("SELECT is_active FROM system.ipattachment WHERE attachment_id = ?", attachId));

        assertEquals(404, TestServer.servlet("GET", "/attachment/999/x", TestServer.adminToken(), Map.of(), null, null).status);
        assertEquals(401, TestServer.servlet("POST", "/upload", null, Map.of(), "a.txt", data).status);
    }

    @Test
    public void fileIsNotRemovedByAUserWithoutRightsToIt() throws Exception {
        int attachId = upload("plan.txt", "Plan".getBytes(StandardCharsets.UTF_8));
        ServletAnswer refused = TestServer.servlet("POST", "/remove?id=" + attachId + "%24%3E%24%3E%24plan", TestServer.grantedSession(annaId), Map.of(), null, null);
        assertEquals(400, refused.status);
        assertEquals(1, TestServer.value("SELECT is_active FROM system.ipattachment WHERE attachment_id = ?", attachId));
    }

    @Test
    public void displayExportedToExcel() throws Exception {
        Map<?, ?> file = attachment(ok(post("/json/v2/export/view/request", "{\"filter\":{\"field\":\"quantity\",\"operator\":\"gt\",\"value\":1},\"searchFields\":{}}")));
        assertEquals("request.xlsx", file.get("name"));
        XSSFSheet sheet = new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode((String) file.get("dataByteArray")))).getSheetAt(0);
        List<String> header = cells(sheet.getRow(0));
        int code = header.indexOf("Code");
        assertTrue(header.containsAll(List.of("Title", "Quantity", "Assignee")));
        assertEquals(List.of("R-2", "R-3"), List.of(cells(sheet.getRow(1)).get(code), cells(sheet.getRow(2)).get(code)));
        assertEquals("Manager", cells(sheet.getRow(1)).get(header.indexOf("Assignee")));
        assertEquals(2, sheet.getLastRowNum());

        // A filter on a field the type does not have fails the export: no empty file answered as a success.
        MockHttpResponse failed = post("/json/v2/export/view/request", "{\"filter\":{\"field\":\"weight\",\"operator\":\"gt\",\"value\":1},\"searchFields\":{}}");
        assertEquals(failed.getContentAsString(), 500, failed.getStatus());
        assertTrue(failed.getContentAsString(), failed.getContentAsString().contains("Поле weight не найдено в таблице request"));

        MockHttpResponse unknown = post("/json/v2/export/view/nosuch", "{}");
        assertEquals(404, unknown.getStatus());
        assertTrue(unknown.getContentAsString().contains("Настройки отображения nosuch не найдены"));
    }

    @Test
    public void displayExportedToPdfByLibreOffice() throws Exception {
        Assume.assumeTrue("LibreOffice is installed", Arrays.stream(System.getenv("PATH").split(":"))
                .anyMatch(folder -> Files.isExecutable(Path.of(folder, "libreoffice"))));
        XSSFWorkbook template = new XSSFWorkbook();
        XSSFSheet sheet = template.createSheet("Requests");
        sheet.createRow(0).createCell(0).setCellValue("Code");
        sheet.getRow(0).createCell(1).setCellValue("Title");
        sheet.createRow(1).createCell(0).setCellValue("[code]");
        sheet.getRow(1).createCell(1).setCellValue("[title]");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        template.write(xlsx);
        created(post("/json/v2/xapi/entity/display/create", "{\"entityTypeId\":" + requestTypeId + ",\"displayType\":\"LIST\","
                + "\"viewName\":\"request_pdf\",\"displayName\":\"Requests for print\"}"));
        created(post("/json/v2/xapi/entity/sys_docformtemplate/create", "{\"systemName\":\"request_pdf\",\"displayName\":\"Requests\",\"templateFile\":"
                + upload("requests.xlsx", xlsx.toByteArray()) + ",\"docFormat\":\"pdf\",\"fileNameTemplate\":\"Requests\"}"));

        Map<?, ?> file = attachment(ok(post("/json/v2/export/view/request_pdf", "{}")));
        assertEquals("Requests.pdf", file.get("name"));
        byte[] pdf = Base64.getDecoder().decode((String) file.get("dataByteArray"));
        assertEquals("%PDF-", new String(pdf, 0, 5, StandardCharsets.US_ASCII));
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF"));
        // One page, the template's sheet filled: no sheet of the display's captions and field names after it.
        assertEquals(1, Pattern.compile("/Type\\s*/Page\\b").matcher(new String(pdf, StandardCharsets.ISO_8859_1)).results().count());
    }

    @Test
    public void recordExportedToWordByTemplateAndIntoItsField() throws Exception {
        XWPFDocument template = new XWPFDocument();
        template.createParagraph().createRun().setText("Request [code]");
        template.createParagraph().createRun().setText("[title], quantity [quantity]");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        template.write(docx);
        created(post("/json/v2/xapi/entity/sys_docformtemplate/create", "{\"systemName\":\"request_card\",\"displayName\":\"Card\",\"templateFile\":"
                + upload("card.docx", docx.toByteArray()) + ",\"fileNameTemplate\":\"Card [code]\"}"));
        // A rule makes the card of a request when it is saved; the client gets it with the answer.
        int rule = id(created(post("/json/v2/xapi/entity/rule/create", "{\"shortName\":\"request_card\",\"displayName\":\"Card\",\"isUI\":false,"
                + "\"ifCondition\":\"true\",\"script\":\"ExportUtils.exportRecordByDocTemplate(record, \\\"request_card\\\");\"}")), "ruleid");
        created(post("/json/v2/xapi/entity/entitytyperule/create", "{\"ruleId\":" + rule + ",\"entityTypeId\":" + requestTypeId + ",\"eventId\":4}"));
        Map<?, ?> card = attachment(ok(post("/json/v2/view/request_details/update", "{\"fields\":{\"requestid\":2,\"quantity\":5}}")));
        assertEquals("Card R-2.docx", card.get("name"));
        assertEquals("Request R-2\nRequest 2, quantity 5\n", text(Base64.getDecoder().decode((String) card.get("dataByteArray"))));

        // A script saves a record's document (by its details display) into the record's files.
        int attachmentList = id(created(post("/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"Documents\",\"patternType\":\"attachmentList\","
                + "\"widgetType\":\"attachmentList\"}")), "fieldformatid");
        field("documents", attachmentList);
        assertEquals(200, TestServer.request("POST", "/json/cluster/exec/java", null, TestServer.JSON.writeValueAsString(Map.of("code",
                "ru.ip.server.security.SessionContextHolder.setSystemContext(" + workspaceId + "); "
                        + "ExportUtils.exportRecordToWordAttachment(QueryUtils.getRecordById(\"request\", 3), \"documents\", \"R-3.docx\");"))).getStatus());
        List<?> documents = (List<?>) ((Map<?, ?>) TestServer.object(ok(post("/json/v2/view/request/row/3", "{}"))).get("contents")).get("documents");
        assertEquals("R-3.docx", ((Map<?, ?>) documents.get(0)).get("fileName"));
        ServletAnswer document = TestServer.servlet("GET", "/attachment/" + ((Map<?, ?>) documents.get(0)).get("attachId") + "/R-3.docx", manager, Map.of(), null, null);
        assertTrue(text(document.body).contains("Request 3"));

        MockHttpResponse noTemplate = post("/json/v2/xapi/entity/sys_docformtemplate/create", "{\"systemName\":\"nothing\"}");
        assertEquals(500, noTemplate.getStatus());
        assertTrue(noTemplate.getContentAsString().contains("Please provide template file"));
    }

    private static int upload(String name, byte[] data) throws Exception {
        ServletAnswer uploaded = TestServer.servlet("POST", "/upload", manager, Map.of(), name, data);
        assertEquals(uploaded.text(), 200, uploaded.status);
        return (Integer) TestServer.JSON.readValue(uploaded.body, Map.class).get("attachId");
    }

    /** The file an answer hands the client. */
    private static Map<?, ?> attachment(MockHttpResponse response) throws Exception {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) TestServer.object(response).get("userContext")).get("attachments")).get(0);
    }

    private static String text(byte[] docx) throws Exception {
        try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(docx)))) {
            return extractor.getText();
        }
    }

    private static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        row.forEach(cell -> cells.add(cell.toString()));
        return cells;
    }

    /** The given fields of each row, those with a value. */
    private static List<Map<?, ?>> brief(List<?> rows, String... fields) {
        return rows.stream().map(r -> {
            Map<Object, Object> brief = new HashMap<>();
            for (String f : fields) {
                if (((Map<?, ?>) r).get(f) != null) {
                    brief.put(f, ((Map<?, ?>) r).get(f));
                }
            }
            return (Map<?, ?>) brief;
        }).collect(Collectors.toList());
    }

    private static List<Object> values(Map<String, Object> list, String field) {
        return ((List<?>) list.get("contents")).stream().map(r -> ((Map<?, ?>) r).get(field)).collect(Collectors.toList());
    }

    private static int user(String login, String name) throws Exception {
        return id(created(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"" + login + "\",\"fullName\":\"" + name
                + "\",\"roleId\":1,\"status\":\"REGISTERED\",\"workspaceId\":" + workspaceId + "}")), "userid");
    }

    private static void field(String name, int fieldFormatId) throws Exception {
        created(post("/json/v2/xapi/entity/entityfield/create", "{\"entityTypeId\":" + requestTypeId
                + ",\"fieldName\":\"" + name + "\",\"fieldFormatId\":" + fieldFormatId + "}"));
    }

    private static MockHttpResponse ok(MockHttpResponse response) throws Exception {
        assertEquals(response.getContentAsString(), 200, response.getStatus());
        return response;
    }

    private static int id(MockHttpResponse response, String keyField) throws Exception {
        return (Integer) TestServer.object(response).get(keyField);
    }

    private static MockHttpResponse post(String path, String body) throws Exception {
        return TestServer.request("POST", path, manager, body);
    }

    private static MockHttpResponse get(String path) throws Exception {
        return TestServer.request("GET", path, manager, null);
    }
}
