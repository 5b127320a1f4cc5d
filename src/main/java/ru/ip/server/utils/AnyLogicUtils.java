/*
 * Starts simulation model runs as external processes, either on this node or by forwarding the
 * request to another cluster node, and stops them again. The five-argument runModel forwards a
 * JSON request over HTTP when the cluster has more than one node and the model's
 * external_application record lists application nodes; otherwise it falls back to the local
 * overload with no timeout. The local overload builds a shell command from one of the three
 * classpath constants, wraps it in an AnyLogicModelRunnableTask and hands it to
 * ExternalAppManager. getTaskId gives the key shared by starting and stopping, so stopModel
 * reaches the task that runModel registered.
 */
package ru.ip.server.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.external.ExternalAppManager;
import ru.ip.server.external.ExternalAppType;
import ru.ip.server.external.ExternalAppsUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.request.RunModelRequest;
import ru.ip.server.threadpool.AnyLogicModelRunnableTask;
import ru.ip.server.threadpool.RunnableTask;

public class AnyLogicUtils {

    private static final Log log = Log.getLogger(AnyLogicUtils.class);

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private AnyLogicUtils() {}

    /**
     * Command for the first model type: a classpath of jars joined with ':' separators, a 1024 MB
     * heap limit, the experiment main class and its flags. The paths are relative, so they resolve
     * against whatever directory the process starts in. The trailing space lets runModel append
     * modelArgs directly.
     */
    public static final String SLANTING_GRAPH_MODEL_COMMAND = "java -cp model.jar" +
            ":lib/RailLibrary.jar" +
            ":lib/ProcessModelingLibrary.jar" +
            ":lib/FluidLibrary.jar" +
            ":lib/postgresql-42.2.14.jar" +
            ":lib/postgresql-42.2.14.jar" +
            ":lib/commons-math3-3.6.1.jar" +
            ":lib/com.anylogic.engine.jar" +
            ":lib/com.anylogic.engine.nl.jar" +
            ":lib/com.anylogic.engine.sa.jar" +
            ":lib/sa/com.anylogic.engine.sa.web.jar" +
            ":lib/sa/executor-basic-8.3.jar" +
            ":lib/sa/ioutil-8.3.jar" +
            ":lib/sa/spark/commons-codec-1.10.jar" +
            ":lib/sa/spark/jackson-annotations-2.8.5.jar" +
            ":lib/sa/spark/jackson-core-2.8.5.jar" +
            ":lib/sa/spark/jackson-databind-2.8.5.jar" +
            ":lib/sa/spark/jackson-datatype-jsr310-2.8.5.jar" +
            ":lib/sa/spark/javax.servlet-api-3.1.0.jar" +
            ":lib/sa/spark/jetty-client-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-http-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-io-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-security-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-server-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-servlet-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-servlets-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-util-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-webapp-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-xml-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jsch-0.1.54.jar" +
            ":lib/sa/spark/slf4j-api-1.7.21.jar" +
            ":lib/sa/spark/spark-core-2.7.2.jar" +
            ":lib/sa/spark/websocket-api-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-client-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-common-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-server-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-servlet-9.4.8.v20171121.jar" +
            ":lib/sa/util-8.3.jar" +
            ":lib/database/querydsl/querydsl-core-4.2.1.jar" +
            ":lib/database/querydsl/querydsl-sql-4.2.1.jar" +
            ":lib/database/querydsl/querydsl-sql-codegen-4.2.1.jar" +
            ":lib/database/querydsl/guava-18.0.jar" +
            " -Xmx1024m skewed_graph.CustomExperiment" +
            " -local=false" +
            " -configPath=./config_model.properties ";

    /**
     * Command for the by-request model type. It adds the database, poi and ecj jars to the
     * classpath and passes -l=false where the first command passes -local=false. Like the others,
     * it ends in a space so arguments can be appended.
     */
    public static final String SLANTING_GRAPH_MODEL_BY_REQUEST_COMMAND = "java -cp model.jar" +
            ":lib/RailLibrary.jar" +
            ":lib/ProcessModelingLibrary.jar" +
            ":lib/FluidLibrary.jar" +
            ":lib/postgresql-42.2.14.jar" +
            ":lib/commons-math3-3.6.1.jar" +
            ":lib/com.anylogic.engine.jar" +
            ":lib/com.anylogic.engine.nl.jar" +
            ":lib/com.anylogic.engine.sa.jar" +
            ":lib/sa/com.anylogic.engine.sa.web.jar" +
            ":lib/sa/executor-basic-8.3.jar" +
            ":lib/sa/ioutil-8.3.jar" +
            ":lib/sa/spark/commons-codec-1.10.jar" +
            ":lib/sa/spark/jackson-annotations-2.8.5.jar" +
            ":lib/sa/spark/jackson-core-2.8.5.jar" +
            ":lib/sa/spark/jackson-databind-2.8.5.jar" +
            ":lib/sa/spark/jackson-datatype-jsr310-2.8.5.jar" +
            ":lib/sa/spark/javax.servlet-api-3.1.0.jar" +
            ":lib/sa/spark/jetty-client-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-http-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-io-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-security-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-server-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-servlet-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-servlets-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-util-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-webapp-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-xml-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jsch-0.1.54.jar" +
            ":lib/sa/spark/slf4j-api-1.7.21.jar" +
            ":lib/sa/spark/spark-core-2.7.2.jar" +
            ":lib/sa/spark/websocket-api-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-client-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-common-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-server-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-servlet-9.4.8.v20171121.jar" +
            ":lib/sa/util-8.3.jar" +
            ":lib/database/querydsl/querydsl-core-4.2.1.jar" +
            ":lib/database/querydsl/querydsl-sql-4.2.1.jar" +
            ":lib/database/querydsl/querydsl-sql-codegen-4.2.1.jar" +
            ":lib/database/alsqlsheet.jar" +
            ":lib/database/anylogic_database.jar" +
            ":lib/database/bcprov-jdk15on-160.jar" +
            ":lib/database/commons-lang-2.6.jar" +
            ":lib/database/commons-logging-1.1.3.jar" +
            ":lib/database/hsqldb.jar" +
            ":lib/database/jackcess-2.1.11.jar" +
            ":lib/database/jackcess-encrypt-2.1.4.jar" +
            ":lib/database/jsqlparser-1.2.jar" +
            ":lib/database/jtds-1.3.1.jar" +
            ":lib/database/mssql-jdbc-7.0.0.jre8.jar" +
            ":lib/database/querydsl/annotation-indexer-1.2.jar" +
            ":lib/database/querydsl/annotations-2.0.1.jar" +
            ":lib/database/querydsl/ant-1.8.1.jar" +
            ":lib/database/querydsl/ant-launcher-1.8.1.jar" +
            ":lib/database/querydsl/bridge-method-annotation-1.13.jar" +
            ":lib/database/querydsl/codegen-0.6.8.jar" +
            ":lib/database/querydsl/geolatte-geom-0.13.jar" +
            ":lib/database/querydsl/guava-18.0.jar" +
            ":lib/database/querydsl/javassist-3.18.2-GA.jar" +
            ":lib/database/querydsl/javax.annotation-api-1.3.2.jar" +
            ":lib/database/querydsl/javax.inject-1.jar" +
            ":lib/database/querydsl/joda-time-1.6.jar" +
            ":lib/database/querydsl/jsr305-1.3.9.jar" +
            ":lib/database/querydsl/jts-1.13.jar" +
            ":lib/database/querydsl/log4j-1.2.16.jar" +
            ":lib/database/querydsl/mysema-commons-lang-0.2.4.jar" +
            ":lib/database/querydsl/ojdbc6-11.1.0.7.0.jar" +
            ":lib/database/querydsl/org.apache.servicemix.bundles.javax-inject-1_2.jar" +
            ":lib/database/querydsl/postgis-jdbc-1.3.3.jar" +
            ":lib/database/querydsl/postgis-stubs-1.3.3.jar" +
            ":lib/database/querydsl/postgresql-9.1-901-1.jdbc4.jar" +
            ":lib/database/querydsl/querydsl-codegen-4.2.1.jar" +
            ":lib/database/querydsl/querydsl-spatial-4.2.1.jar" +
            ":lib/database/querydsl/querydsl-sql-spatial-4.2.1.jar" +
            ":lib/database/querydsl/reflections-0.9.9.jar" +
            ":lib/database/querydsl/sdoapi-11.2.0.jar" +
            ":lib/database/querydsl/slf4j-api-1.6.1.jar" +
            ":lib/database/querydsl/validation-api-1.1.0.Final.jar" +
            ":lib/database/ucanaccess-4.0.4.jar" +
            ":lib/poi/dom4j-1.6.1.jar" +
            ":lib/poi/poi-3.10.1-20140818.jar" +
            ":lib/poi/poi-examples-3.10.1-20140818.jar" +
            ":lib/poi/poi-excelant-3.10.1-20140818.jar" +
            ":lib/poi/poi-ooxml-3.10.1-20140818.jar" +
            ":lib/poi/poi-ooxml-schemas-3.10.1-20140818.jar" +
            ":lib/poi/poi-scratchpad-3.10.1-20140818.jar" +
            ":lib/poi/stax-api-1.0.1.jar" +
            ":lib/poi/xmlbeans-2.6.0.jar" +
            ":lib/ecj/ecj-4.8.jar" +
            ":lib/ecj/java10api.jar" +
            " -Xmx1024m skewed_graph_w24.NewArchExperiment" +
            " -l=false" +
            " -configPath=./config_model.properties ";

    /**
     * Command for the W_24 model type. It has a 4096 MB heap and adds MaterialHandlingLibrary and
     * jts-core to the classpath. It sets no local flag, only the config path.
     */
    public static final String SLANTING_GRAPH_MODEL_W_24_COMMAND = "java -cp model.jar" +
            ":lib/RailLibrary.jar" +
            ":lib/ProcessModelingLibrary.jar" +
            ":lib/FluidLibrary.jar" +
            ":lib/MaterialHandlingLibrary.jar" +
            ":lib/postgresql-42.2.14.jar" +
            ":lib/commons-math3-3.6.1.jar" +
            ":lib/jts-core-1.16.0.jar" +
            ":lib/com.anylogic.engine.jar" +
            ":lib/com.anylogic.engine.nl.jar" +
            ":lib/com.anylogic.engine.sa.jar" +
            ":lib/sa/ioutil-8.3.jar" +
            ":lib/sa/com.anylogic.engine.sa.web.jar" +
            ":lib/sa/executor-basic-8.3.jar" +
            ":lib/sa/spark/slf4j-api-1.7.21.jar" +
            ":lib/sa/spark/jackson-annotations-2.8.5.jar" +
            ":lib/sa/spark/jetty-webapp-9.4.8.v20171121.jar" +
            ":lib/sa/spark/javax.servlet-api-3.1.0.jar" +
            ":lib/sa/spark/jetty-io-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-security-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jackson-datatype-jsr310-2.8.5.jar" +
            ":lib/sa/spark/jetty-servlet-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-server-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-client-9.4.8.v20171121.jar" +
            ":lib/sa/spark/commons-codec-1.10.jar" +
            ":lib/sa/spark/jackson-databind-2.8.5.jar" +
            ":lib/sa/spark/jackson-core-2.8.5.jar" +
            ":lib/sa/spark/jsch-0.1.54.jar" +
            ":lib/sa/spark/websocket-common-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-util-9.4.8.v20171121.jar" +
            ":lib/sa/spark/spark-core-2.7.2.jar" +
            ":lib/sa/spark/jetty-client-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-http-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-xml-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-server-9.4.8.v20171121.jar" +
            ":lib/sa/spark/jetty-servlets-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-servlet-9.4.8.v20171121.jar" +
            ":lib/sa/spark/websocket-api-9.4.8.v20171121.jar" +
            ":lib/sa/util-8.3.jar" +
            ":lib/database/querydsl/querydsl-core-4.2.1.jar" +
            ":lib/database/querydsl/querydsl-sql-4.2.1.jar" +
            ":lib/database/querydsl/querydsl-sql-codegen-4.2.1.jar" +
            ":lib/database/querydsl/guava-18.0.jar" +
            " -Xmx4096m skewed_graph_w24.NewArchExperiment" +
            " -configPath=./config_model.properties ";

    /**
     * Builds the key under which a model run is registered and later stopped. For example, table
     * "schedule" and record 7 give "anyLogicModel_schedule_7". Both runModel and stopModel derive
     * the key here, so changing the format changes both ends together.
     */
    public static String getTaskId(String tableName, Integer recordId) {
        return "anyLogicModel_" + tableName + "_" + recordId;
    }

    /**
     * Entry point taking a request object. It always takes the local path with a null timeout and
     * never checks the cluster, so a request received here is not forwarded again.
     */
    public static void runModel(RunModelRequest runModelRequest) throws InterruptedException {
        runModel(runModelRequest.getTableName(), runModelRequest.getRecordId(),
                runModelRequest.getModelName(), runModelRequest.getModelArgs(), null);
    }

    /**
     * Chooses between a remote and a local start. Forwarding happens only when all three hold:
     * more than one cluster node, a non-empty external_application record, and a non-empty
     * applicationNodes array on it. If any of these fails, the model runs on this node. A remote
     * start returns once the remote server answers with a success status; it does not wait for the
     * model itself.
     */
    public static void runModel(String tableName, Integer recordId, String modelName, String modelArgs)
                                                throws InterruptedException, URISyntaxException, IOException {
        // The model name is mapped to its app type, and that type's app name is used as the short
        // name to look up the external_application record.
        String externalAppName = ExternalAppType.fromString(modelName).getAppName();
        EntityDTO externalApplication = QueryUtils.getRecordByShortName("external_application", externalAppName);
        if (ServerContext.getInstance().getClusterNodes().size() > 1 && !CommonUtils.isEmpty(externalApplication)
                                            && !externalApplication.getStringArray("applicationNodes").isEmpty()) {
            // In a cluster the model is started on the node configured for it
            String externalServer = ExternalAppsUtils.findExternalServer(externalApplication);
            // A resolved server equal to the app name itself is treated as meaning no remote
            // server was found. The call then fails with a validation message asking for the
            // external_application record to be configured.
            if (externalServer.equals(externalAppName)) {
                throw new ValidationException(String.format("Не удалось найти удалённый сервер для модели '%s', " +
                                "настройте запись '%s' в таблице external_application.", modelName, externalAppName));
            }
            // Plain http URL formed from the resolved server string and the model-run path;
            // builder.build() may throw URISyntaxException if the server string is malformed.
            URIBuilder builder = new URIBuilder("http://" + externalServer + "/json/model/run");
            Request request = Request.Post(builder.build());
            request.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
            // The caller's token is passed along so the remote node can authenticate the forwarded
            // call.
            request.addHeader("X-AUTH", ContextUtils.getToken());
            // The local node must be known, because its endpoint address goes into the request
            // body as the originating node; if it is absent, a ServerException stops the run
            // before any HTTP call.
            String localAddress = ((ClusterNode) ServerContext.getInstance().getLocalNode()
                    .orElseThrow(() -> new ServerException("Не удалось получить адрес текущего сервера."))).getEndpointAddress();
            RunModelRequest runModelRequest = new RunModelRequest(tableName, recordId, modelName, modelArgs, localAddress);
            String requestJson = JSONUtils.toJsonString(runModelRequest);
            // The body is explicitly UTF-8 encoded, so non-ASCII table or model names survive the
            // transfer.
            request.body(new StringEntity(requestJson, "UTF-8"));
            // Blocking call that waits for the remote HTTP response; network failures surface as
            // IOException from this method.
            HttpResponse httpResponse = request.execute().returnResponse();

            // A 401 gets its own error naming the current user id, and it is checked first so it
            // is not reported by the generic branch below.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                throw new ServerException(String.format("Неудачная авторизация для пользователя c id '%d'", ContextUtils.getCurrentUserId()));
            }
            // Any status above 299 counts as failure, including redirects: 404 or 500 land here,
            // while 200 or 204 let the method return normally.
            if (httpResponse.getStatusLine().getStatusCode() > 299) {
                throw new ServerException(String.format("Не удалось запустить модель '%s' на удалённом сервере '%s', по причине: %s", modelName, externalServer, httpResponse.getEntity()));
            }
        } else {
            // Single-node or unconfigured case, so the model runs here with no timeout prefix.
            runModel(tableName, recordId, modelName, modelArgs, null);
        }
    }

    /**
     * Builds and launches the local process. Model types other than the three slanting-graph ones
     * return silently without starting anything.
     */
    public static void runModel(String tableName, Integer recordId, String modelName, String modelArgs, String timeout)
                                                                                          throws InterruptedException {
        // The working location is the model name resolved under the external apps directory.
        // Commons-io concat returns null when the joined path is invalid, and that value would be
        // passed on as the location.
        String modelLocation = FilenameUtils.concat(SystemProperties.getExternalAppsLocation(), modelName);
        ExternalAppType appType = ExternalAppType.fromString(modelName);

        String modelCommand;
        switch (appType) {
            case ANY_LOGIC_MODEL_SLATING_GRAPH:
                modelCommand = AnyLogicUtils.SLANTING_GRAPH_MODEL_COMMAND;
                break;
            case ANY_LOGIC_MODEL_SLATING_GRAPH_BY_REQUEST:
                modelCommand = AnyLogicUtils.SLANTING_GRAPH_MODEL_BY_REQUEST_COMMAND;
                break;
            case ANY_LOGIC_MODEL_SLATING_GRAPH_W_24:
                modelCommand = AnyLogicUtils.SLANTING_GRAPH_MODEL_W_24_COMMAND;
                break;
            default:
                // Unrecognized app types are ignored rather than rejected, so callers get no error
                // for them.
                return;
        }
        // A non-empty timeout string is placed before the command with a separating space. For
        // example, "T" turns the command into "T java -cp model.jar...". A null or empty timeout
        // leaves the command unchanged.
        if (timeout != null && !timeout.isEmpty()) {
            modelCommand = timeout + " " + modelCommand;
        }
        // modelArgs is appended with no separator, relying on the trailing space that every
        // command constant ends with.
        modelCommand += modelArgs;

        Map<String, Object> runParameters = new HashMap<>();
        // The process tag combines table, record and the current user's login. For example, table
        // "schedule", record 7 and login "admin" give "schedule:7-u-admin".
        runParameters.put("__processTag", String.format("%s:%s-u-%s", tableName, recordId, ContextUtils.getCurrentUserLogin()));
        RunnableTask modelTask = new AnyLogicModelRunnableTask(tableName, recordId, modelCommand, modelLocation, runParameters);
        // The same key that stopModel computes, so the run can later be found and stopped.
        String taskId = AnyLogicUtils.getTaskId(tableName, recordId);
        // The manager receives the app type together with the key and the task, and it decides how
        // and when the task runs.
        ExternalAppManager.getInstance().runApp(appType, taskId, modelTask);
    }

    /**
     * Stops the run for one record. It first stops the running task by its key across the cluster,
     * then marks the record's progress as interrupted, so the progress state is updated only after
     * the stop request has been issued.
     */
    public static void stopModel(String tableName, Integer recordId) {
        ExternalAppManager.getInstance().stopClusterRunningTask(AnyLogicUtils.getTaskId(tableName, recordId));
        WorkScheduleStatusUtils.interruptProgress(tableName, recordId);
    }
}
