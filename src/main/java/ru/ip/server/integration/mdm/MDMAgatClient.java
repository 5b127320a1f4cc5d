/*
 * Sends XML messages to an ESB endpoint whose base URL and Basic credentials come from the
 * esbMdmURL, esbMdmUser and esbMdmPassword system properties. Most public entry points build a
 * header map and hand it, with an XML body, to sendMultipartFormDataRequest. That method posts the
 * body as one multipart form field to the async path and logs both the request and the response.
 * The header map carries an "urn:pts:sac:" request id, a data source, sequence number 1 and a last
 * flag. sendSyncAnswer instead posts raw XML to a queue path through HttpURLConnection. Both
 * senders report true only for HTTP 200.
 */
package ru.ip.server.integration.mdm;

import static ru.ip.server.integration.mdm.MDMAgatConstants.AUTHORIZATION;
import static ru.ip.server.integration.mdm.MDMAgatConstants.X_DATA_SOURCE;
import static ru.ip.server.integration.mdm.MDMAgatConstants.X_IS_LAST;
import static ru.ip.server.integration.mdm.MDMAgatConstants.X_MESSAGE_TYPE;
import static ru.ip.server.integration.mdm.MDMAgatConstants.X_REQUEST_ID;
import static ru.ip.server.integration.mdm.MDMAgatConstants.X_RESPONSE_ID;
import static ru.ip.server.integration.mdm.MDMAgatConstants.X_SEQ_NUM;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.mdm.model.SyncAnswer;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class MDMAgatClient {

    private MDMAgatClient() {

    }

    private static final Log log = Log.getLogger(MDMAgatClient.class);


    /**
     * sendMultipartFormDataRequest appends SEND_DATA_PATH to esbMdmURL, and sendSyncAnswer appends
     * SYNC_ANSWER_PATH.
     */
    private static final String SEND_DATA_PATH = "/async/post";
    private static final String SYNC_ANSWER_PATH = "/queues/nsi.mdm.ticket.in/messages";

    /**
     * A random UUID string is appended to this prefix to form the X-Request-Id and X-Response-Id
     * values.
     */
    private static final String X_REQUEST_ID_PREFIX = "urn:pts:sac:";


    /**
     * The entity is serialized through the XML mapping of its table, and the mapping's external
     * namespace becomes the data source header. Sequence number 1 together with the last flag
     * "true" marks the message as a single, complete portion. The first filled attachment field,
     * if any, is passed along with the body.
     */
    public static Boolean sendData(EntityDTO entityDTO) throws IOException {

        String xRequestId = X_REQUEST_ID_PREFIX + CommonUtils.getRandomUUIDAsString();

        EntityXmlMapping entityXMLMapping = new EntityXmlMapping(entityDTO.getTableName());
        String xmlString = XmlConverter.toXml(entityDTO, entityXMLMapping, false);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(X_REQUEST_ID, xRequestId);
        headerMap.put(X_DATA_SOURCE, entityXMLMapping.getExtXmlNs());
        headerMap.put(X_SEQ_NUM, "1");
        headerMap.put(X_IS_LAST, "true");

        Attachment attachedFile = getAttachmentData(entityDTO, entityXMLMapping);

        return sendMultipartFormDataRequest(headerMap, xmlString, attachedFile);

    }

    /**
     * JAXB marshals the object by its runtime class; this overload sends no attachment.
     */
    public static Boolean sendData(String xDataSource, Serializable sObject) throws IOException, JAXBException {

        String xRequestId = X_REQUEST_ID_PREFIX + CommonUtils.getRandomUUIDAsString();

        String xmlString = XmlConverter.class2xmlString(sObject.getClass(), sObject);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(X_REQUEST_ID, xRequestId);
        headerMap.put(X_DATA_SOURCE, xDataSource);
        headerMap.put(X_SEQ_NUM, "1");
        headerMap.put(X_IS_LAST, "true");

        return sendMultipartFormDataRequest(headerMap, xmlString, null);

    }

    /**
     * The caller supplies ready XML and its data source; the headers are the same as in the other
     * sendData overloads.
     */
    public static Boolean sendData(String xDataSource, String xmlString) throws IOException {

        String xRequestId = X_REQUEST_ID_PREFIX + CommonUtils.getRandomUUIDAsString();

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(X_REQUEST_ID, xRequestId);
        headerMap.put(X_DATA_SOURCE, xDataSource);
        headerMap.put(X_SEQ_NUM, "1");
        headerMap.put(X_IS_LAST, "true");

        return sendMultipartFormDataRequest(headerMap, xmlString, null);

    }

    /**
     * Replies with a processing status for a message already stored in esbin. It reuses that
     * record's XRequestId and XDataSource so the reply correlates with the original, and adds a
     * fresh X-Response-Id. statusCode goes into the Code element as given, while the Result and
     * Description texts are fixed.
     */
    public static Boolean sendAsyncStatus(Integer esbInId, Integer statusCode) throws IOException {

        String statusXml =
                "<Status xmlns=\"urn://dts/shod/exchange/v1_1\">\n" +
                        "    <Code>" + statusCode + "</Code>\n" +
                        "    <Result>Сообщение обработано</Result>\n" +
                        "    <Description>Запрос был успешно обработан системой - абонентом.</Description>\n" +
                        "</Status>";

        EntityDTO esbIn = QueryUtils.select().from("esbin").whereId(esbInId).getRecord();

        // If no esbin record has this id, a ServerException is raised before anything is sent.
        if (CommonUtils.isEmpty(esbIn)) {
            throw new ServerException("Записть в таблице esbin с id=" + esbInId + " не найдена");
        }

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(X_REQUEST_ID, esbIn.getAsString("XRequestId"));
        headerMap.put(X_DATA_SOURCE, esbIn.getAsString("XDataSource"));
        headerMap.put(X_RESPONSE_ID, X_REQUEST_ID_PREFIX + CommonUtils.getRandomUUIDAsString());
        headerMap.put(X_SEQ_NUM, "1");
        headerMap.put(X_IS_LAST, "true");

        return sendMultipartFormDataRequest(headerMap, statusXml, null);

    }

    /**
     * Posts the SyncAnswer as a plain application/xml body rather than a multipart form. It needs
     * the same three properties as the multipart sender and returns true only when the response
     * status is 200.
     */
    public static Boolean sendSyncAnswer(SyncAnswer syncAnswer) throws JAXBException, IOException {

        String esbMdmUrl = SystemProperties.getProperty("esbMdmURL");
        String esbMdmUser = SystemProperties.getProperty("esbMdmUser");
        String esbMdmPassword = SystemProperties.getProperty("esbMdmPassword");

        // The properties are checked in the order URL, user, password; the first missing or empty
        // one raises a ServerException and nothing is sent.
        if (esbMdmUrl == null || esbMdmUrl.isEmpty()) {
            throw new ServerException("Параметр esbMdmURL не задан в файле system.properties");
        }

        if (esbMdmUser == null || esbMdmUser.isEmpty()) {
            throw new ServerException("Параметр esbMdmUser не задан в файле system.properties");
        }

        if (esbMdmPassword == null || esbMdmPassword.isEmpty()) {
            throw new ServerException("Параметр esbMdmPassword не задан в файле system.properties");
        }

        final String remoteUrl = esbMdmUrl + SYNC_ANSWER_PATH;

        String xmlBody = XmlConverter.class2xmlString(SyncAnswer.class, syncAnswer);

        // The marshalled root element carries no namespaces, so this replace adds the default
        // namespace and the xs and xsi prefixes. It only takes effect when the root tag is exactly
        // "<SyncAnswer>" with no attributes.
        xmlBody = xmlBody.replace("<SyncAnswer>", "<SyncAnswer xmlns=\"http://www.mdm-vendor.example/mdm/exchange\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

        log.info("Sending POST Request to '" + remoteUrl + "'\n" + xmlBody);

        final URL url = new URL(remoteUrl);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty(AUTHORIZATION, getBasicAuthorizationHeader(esbMdmUser, esbMdmPassword));
        connection.setRequestProperty("Content-Type", "application/xml");
        // The body must be written before getResponseCode, which sends the request and waits for
        // the reply.
        connection.getOutputStream().write(xmlBody.getBytes(StandardCharsets.UTF_8));

        InputStream content;
        StringBuilder sb = new StringBuilder();
        Integer resultStatusCode = connection.getResponseCode();

        if (resultStatusCode == 200) {
            content = connection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            connection.disconnect();
            // Adjacent tags are split onto separate lines for the log, so "<a><b/>" is logged as
            // "<a>" and "<b/>" on two lines.
            log.info("SUCCESS " + resultStatusCode + " response:\n\n" + sb.toString().replace("><", ">\n<") + "\n\n");
        } else {
            // For error statuses HttpURLConnection exposes the body through getErrorStream,
            // whereas getInputStream would throw.
            content = connection.getErrorStream();
            // an error response may come without a body
            if (content != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
            }

            connection.disconnect();
            log.info("ERROR " + resultStatusCode + " response:\n\n" + sb.toString().replace("><", ">\n<") + "\n\n");
        }

        return CommonUtils.isSame(resultStatusCode, 200);
    }

    /**
     * Walks the integration fields of the mapping and resolves each one in the entity description;
     * getEntityFieldOrThrowException fails if a mapped field is absent. Fields with an attachment
     * format are collected by name. Only the first of them is used: if it is filled, its integer
     * value becomes the Attachment id, and otherwise the result is null.
     */
    private static Attachment getAttachmentData(EntityDTO entityDTO, EntityXmlMapping entityXMLMapping) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());

        List<String> attachmentFieldNames = new ArrayList<>();

        entityXMLMapping.getIntegrationFields().values().forEach(field -> {
            EntityField eField = eDescription.getEntityFieldOrThrowException(field.getFieldName());
            if (eField.getFieldFormat().isAttachment()) {
                attachmentFieldNames.add(eField.getFieldName());
            }
        });

        if (!CommonUtils.isEmpty(attachmentFieldNames)) {
            // "First" follows the iteration order of getIntegrationFields().values().
            String attachmentField = attachmentFieldNames.get(0);
            if (!entityDTO.isFieldEmpty(attachmentField)) {
                return new Attachment(entityDTO.getAsInteger(attachmentField));
            }
        }

        return null;
    }

    /**
     * Builds the Basic scheme value; for example, user "u" and password "p" give "u:p", which
     * encodes to "Basic dTpw". getBytes uses the platform default charset, so non-ASCII
     * credentials are encoded in that charset.
     */
    private static String getBasicAuthorizationHeader(String esbMdmUser, String esbMdmPassword) {
        return "Basic " + Base64.getEncoder().encodeToString((esbMdmUser + ":" + esbMdmPassword).getBytes());
    }

    /**
     * Sends a fixed report request under a fixed request id through requestData.
     */
    public static void requestDataTest() throws IOException {

        String textXml = "<reportRequest xmlns=\"urn://dts/shad2/report/v1.0.1\"><idReport>2209668</idReport><params><param><idParam>1776966</idParam><value>000000001</value></param><param><idParam>-64</idParam><value>2018</value><value>2017</value><value>2016</value><value>2015</value><value>2014</value></param></params></reportRequest>";
        String requestId = "urn:pts:sac:70207d8b0b874067b0aee1306f760d49";
        requestData(requestId, "urn://dts/shad2/report/v1.0.1", textXml);

    }

    /**
     * Only the request id and data source headers come from here, without sequence or last-flag
     * headers; sendMultipartFormDataRequest adds authorization and message type. The boolean
     * result is discarded, so a non-200 reply shows only in the log, while an IOException still
     * propagates.
     */
    public static void requestData(String requestId, String xDataSource, String requestXml) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put(X_DATA_SOURCE, xDataSource);
        headers.put(X_REQUEST_ID, requestId);

        sendMultipartFormDataRequest(headers, requestXml, null);
    }

    /**
     * Inserts the company gid and the year, followed by " г.", into a fixed report request. For
     * example, year 2020 gives "<value>2020 г.</value>". Each call gets a new random request id.
     */
    public static void requestReportData(String companyGid, Integer year) throws IOException {
        String requestXml =
                "<reportRequest xmlns=\"urn://dts/shad2/report/v1.0.1\">\n" +
                        "  <idReport>200427</idReport>\n" +
                        "  <params>\n" +
                        "    <param>\n" +
                        "      <idParam>1776960</idParam>\n" +
                        "      <value>" + companyGid + "</value>\n" +
                        "    </param>\n" +
                        "    <param>\n" +
                        "      <idParam>-64</idParam>\n" +
                        "      <value>" + year + " г.</value>\n" +
                        "    </param>\n" +
                        "    <param>\n" +
                        "      <idParam>200161</idParam>\n" +
                        "      <value>200412</value>\n" +
                        "      <value>200410</value>\n" +
                        "      <value>200199</value>\n" +
                        "      <value>936293</value>\n" +
                        "      <value>934323</value>\n" +
                        "      <value>200411</value>\n" +
                        "      <value>934999</value>\n" +
                        "      <value>930265</value>\n" +
                        "      <value>200409</value>\n" +
                        "    </param>\n" +
                        "  </params>\n" +
                        "</reportRequest>";

        String requestId = "urn:pts:sac:" + CommonUtils.getRandomUUIDAsString();
        requestData(requestId, "urn://dts/shad2/report/v1.0.1", requestXml);
    }

    /**
     * Shared sender used by every other method except sendSyncAnswer. A null headerMap is replaced
     * by a new map. Otherwise the caller's map itself gains the Authorization and X-Message-Type
     * entries, and these replace any same-named keys the caller set. The XML travels as a single
     * form field named MessageText, and the result is true only for status 200.
     */
    public static Boolean sendMultipartFormDataRequest(Map<String, String> headerMap, String xmlString, Attachment attachedFile) throws IOException {

        String esbMdmUrl = SystemProperties.getProperty("esbMdmURL");
        String esbMdmUser = SystemProperties.getProperty("esbMdmUser");
        String esbMdmPassword = SystemProperties.getProperty("esbMdmPassword");

        if (esbMdmUrl == null || esbMdmUrl.isEmpty()) {
            throw new ServerException("Параметр esbMdmURL не задан в файле system.properties");
        }

        if (esbMdmUser == null || esbMdmUser.isEmpty()) {
            throw new ServerException("Параметр esbMdmUser не задан в файле system.properties");
        }

        if (esbMdmPassword == null || esbMdmPassword.isEmpty()) {
            throw new ServerException("Параметр esbMdmPassword не задан в файле system.properties");
        }

        final String remoteUrl = esbMdmUrl + SEND_DATA_PATH;

        // try-with-resources closes the client after the block, so the response body has to be
        // read inside it.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            HttpPost post = new HttpPost(remoteUrl);

            if (headerMap == null) {
                headerMap = new HashMap<>();
            }

            headerMap.put(AUTHORIZATION, getBasicAuthorizationHeader(esbMdmUser, esbMdmPassword));
            headerMap.put(X_MESSAGE_TYPE, "application/xml");

            headerMap.forEach(post::addHeader);


            // In BROWSER_COMPATIBLE mode the builder writes only the Content-Disposition header
            // for each part, with UTF-8 as the charset.
            StringBody messageText = new StringBody(xmlString, ContentType.create("multipart/form-data", StandardCharsets.UTF_8));

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(StandardCharsets.UTF_8);
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            builder.addPart("MessageText", messageText);

            HttpEntity entity = builder.build();

            post.setEntity(entity);

            // Logging happens before execute, so the request is recorded even when sending throws.
            logRequest(remoteUrl, headerMap, xmlString);

            HttpResponse response = httpClient.execute(post);
            int resultStatusCode = response.getStatusLine().getStatusCode();

            // The whole response body is read, with its lines joined without separators.
            InputStream content = response.getEntity().getContent();
            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            logResponse(resultStatusCode, sb.toString());

            return CommonUtils.isSame(resultStatusCode, 200);
        }

    }


    /**
     * Masking is done on a copy, so the map already applied to the POST keeps the real value.
     * replace changes only an existing key, and AUTHORIZATION is always present here because
     * sendMultipartFormDataRequest adds it before calling.
     */
    private static void logRequest(String remoteUrl, Map<String, String> headerMap, String xmlString) {
        // credentials must not reach the log
        Map<String, String> loggedHeaders = new HashMap<>(headerMap);
        loggedHeaders.replace(AUTHORIZATION, "Basic ***");

        String requestInfoSb = "Sending request to ESB:" + "\n" +
                "POST " + remoteUrl + "\n" +
                CommonUtils.join(loggedHeaders.entrySet(), "\n") + "\n" +
                "Request Body:" + "\n" +
                xmlString;

        log.info(requestInfoSb);
    }

    /**
     * The response is logged at warn level for every status, 200 included, with adjacent tags
     * split onto separate lines.
     */
    private static void logResponse(int resultStatusCode, String responseString) {
        String requestInfoSb = "Response HttpStatus " + resultStatusCode + " from ESB:" + "\n" +
                "Response Body:" + "\n" +
                responseString.replace("><", ">\n<");

        log.warn(requestInfoSb);
    }


}
