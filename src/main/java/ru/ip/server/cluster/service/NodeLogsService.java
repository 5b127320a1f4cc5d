package ru.ip.server.cluster.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

import ru.ip.server.ServerContext;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.SystemUtils;

/**
 * Сервис для работы с логами отдельных узлов кластера
 */
public class NodeLogsService extends NodeService {
    /**
     * The number of lines used when the caller passes null.
     */
    public static final Integer DEFAULT_LINES_COUNT = 200;
    private static final Log log = Log.getLogger(NodeLogsService.class);

    /**
     * Получить локальный лог
     * @param lineCount количество строк с конца лог-файла, 200 по умолчанию
     * @param text текст, содержащийся в искомых строках
     * @return строки лог-файла
     */
    public List<String> getLocalLog(Integer lineCount, String text) {
        return getLocalLog(lineCount, text, null, null);
    }
    /**
     * Получить локальный лог
     * @param lineCount количество строк с конца лог-файла, 200 по умолчанию
     * @param text текст, содержащийся в искомых строках
     * @param a количество искомых строк ПЕРЕД текстом, указанным в search
     * @param b количество искомых строк ПОСЛЕ текста, указанного в search
     * @return строки лог-файла
     */
    public List<String> getLocalLog(Integer lineCount, String text, Integer a, Integer b) {
        // A null count becomes 200; in grep mode it is passed as -m, the limit on matches.
        lineCount = CommonUtils.nullSub(lineCount, DEFAULT_LINES_COUNT);
        // Grep with context is used only when there is search text and at least one of a or b;
        // otherwise the log is tailed and filtered.
        if(text != null && (a != null || b != null)){
            // grep reads the log reversed (SystemUtils.grepLogFile), so the lines before the text come after it there
            String grepCommand = "grep -i -m " + lineCount;
            if(a != null)
                grepCommand = grepCommand + " -A " + a;
            if(b != null)
                grepCommand = grepCommand + " -B " + b;
            // текст в одинарных кавычках: кавычки внутри экранируются для оболочки
            grepCommand = grepCommand + " '" + text.replace("'", "'\\''") + "'";
            return SystemUtils.grepLogFile(grepCommand);
        } else
            return SystemUtils.getTailLogLines(lineCount, text);
    }

    /**
     * Получить удаленный по endpointAddress лог
     * @param endpointAddress адрес другого сервера
     * @param lineCount количество строк с конца лог-файла, 200 по умолчанию
     * @param text текст, содержащийся в искомых строках
     * @param a количество искомых строк ПЕРЕД текстом, указанным в search
     * @param b количество искомых строк ПОСЛЕ текста, указанного в search
     * @return строки лог-файла
     */
    public List<String> getRemoteLog(String endpointAddress, Integer lineCount, String text, Integer a, Integer b) {
        lineCount = CommonUtils.nullSub(lineCount, DEFAULT_LINES_COUNT);
        try {
            // URIBuilder encodes the parameters, so search text with spaces or & arrives intact.
            URIBuilder builder = new URIBuilder("http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/log");
            // n is always sent, and is already defaulted, so the remote never applies its own
            // default.
            builder.addParameter("n", lineCount.toString());
            if(text != null)
                builder.setParameter("search", text);
            if(a != null)
                builder.setParameter("a", a.toString());
            if(b != null)
                builder.setParameter("b", b.toString());

            Request request = Request.Get(builder.build()).connectTimeout(CONNECTION_TIMEOUT);
            HttpResponse response = request.execute().returnResponse();
            // A status of 300 or higher is only logged, and the body is still parsed as a JSON
            // list.
            if (response.getStatusLine().getStatusCode() > 299) {
                log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "getLog", endpointAddress, response.getStatusLine().getStatusCode()));
            }
            return CastUtils.getStringArray(JSONUtils.json2List(EntityUtils.toString(response.getEntity())));
        } catch (Exception e){
            log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "getLog", endpointAddress, ExceptionUtils.getCauseMessage(e)));
            // The failure comes back as a one-line "log", so the caller still gets an entry for
            // this node.
            return Collections.singletonList("Connection failed with exception:" + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Для всех узлов кластера получить локальные логи
     * @param lineCount количество строк с конца лог-файла, 200 по умолчанию
     * @param text текст, содержащийся в искомых строках
     * @param a количество искомых строк ПЕРЕД текстом, указанным в search
     * @param b количество искомых строк ПОСЛЕ текста, указанного в search
     * @return строки лог-файлов всех узлов кластера
     */
    public Map<String, List<String>> getClusterLogs(Integer lineCount, String text, Integer a, Integer b){
        // Defaulted once here so that local and remote nodes use the same count.
        lineCount = CommonUtils.nullSub(lineCount, DEFAULT_LINES_COUNT);
        Map<String, List<String>> clusterLogs = new HashMap<>();
        // Each node's failure is contained in its own entry, so the map has one key per node.
        for(ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()){
            if(clusterNode.isLocalServer())
                clusterLogs.put(clusterNode.getEndpointAddress(), getLocalLog(lineCount, text, a, b));
            else
                clusterLogs.put(clusterNode.getEndpointAddress(), getRemoteLog(clusterNode.getEndpointAddress(), lineCount, text, a, b));
        }
        return clusterLogs;
    }
}
