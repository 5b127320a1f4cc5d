/*
 * Builds HTML fragments for cluster reports: a health table from one NodeStatus per node, a
 * monitoring table from one NodeState per node, and a page of per-node log lines. Both table
 * builders put the same inline style block in front of their table, and they take cell colours
 * from getStyleByValue, which makes online, connected and ok values green and any other non-null
 * value red. getMonitoringHtml first works out a storage verdict for every node with
 * getStorageState, which compares each node's storage test file contents with the local node's.
 * Only log lines are HTML-escaped, and table values are appended as they are.
 */
package ru.ip.server.cluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;

import ru.ip.server.ServerStatus;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.model.NodeState;
import ru.ip.server.cluster.model.NodeStatus;
import ru.ip.server.security.LicenseHolder;
import ru.ip.server.utils.CommonUtils;

public class ReportHtmlUtils {

    /**
     * Private constructor, because the class has only static helpers.
     */
    private ReportHtmlUtils() {
    }

    /**
     * Emits one row per map entry in the map's iteration order, under a heading stamped with the
     * current time. The session cell shows the size of the node's active user set over the
     * licensed user count, for example "7/50".
     */
    public static String getHealthHtml(Map<String, NodeStatus> clusterNodeStatuses) {
        StringBuilder tsb = new StringBuilder();
        tsb.append("<h2>")
                .append("Cluster nodes status report (").append(DateTime.now()).append(")</h2>");
        tsb.append("<table>");
        tsb.append("<tr><th>Cluster Node</th><th>Status</th><th>DB Connection</th>" +
                "<th>Active Session Count</th><th>Up Time</th><th>Version</th></tr>");
        clusterNodeStatuses.forEach((k, v) -> {
            tsb.append("<tr>")
                    .append("<td>").append(k).append("</td>")
                    .append("<td class=\"").append(getStyleByValue(v.getServerStatus())).append("\">").append(v.getServerStatus()).append("</td>")
                    .append("<td class=\"").append(getStyleByValue(v.getDbConnectionStatus())).append("\">").append(v.getDbConnectionStatus()).append("</td>")
                    .append("<td>").append(CommonUtils.size(v.getActiveUserIds())).append("/").append(LicenseHolder.getInstance().getUserCount()).append("</td>")
                    .append("<td>").append(getUpTimeString(v.getUptime())).append("</td>")
                    .append("<td>").append(v.getAppVersion()).append("</td>").append("</tr>");
        });
        // This style block is duplicated in getMonitoringHtml, so a change to the green or red
        // classes must be made in both places.
        return "<style>table, th, td {\n  border: 1px solid black;\n  border-collapse: collapse;\n}\nth, td {\n  padding: 5px;\n  text-align: left;\n}\ncaption { \n  display: table-caption;\n  text-align: left;\n  font-weight: bold;\n}.green {\n  color: green;\n}\n.red{\n  color: red;\n}</style>"
                + tsb;
    }

    public static String getMonitoringHtml(Map<String, NodeState> clusterNodeStates) {
        StringBuilder tsb = new StringBuilder("<table>");
        tsb.append("<tr><th>Cluster Node</th><th>Status</th><th>DB Connection</th><th>Storage Connection" +
                "</th><th>Session Count</th><th>Up Time</th><th>Version</th><th>RAM, MB</th><th>External Processes</th><th>Config Flags</th><th>Storage Test File</th></tr>");
        // The verdicts are computed once, before the rows, because each node's verdict depends on
        // the contents reported by the whole cluster.
        Map<String, String> storageStates = getStorageState(clusterNodeStates);
        clusterNodeStates.forEach((k, v) -> {
            // Never null for a key of clusterNodeStates, because every branch of getStorageState
            // fills in every host.
            String storageState = storageStates.get(k);
            tsb.append("<tr>")
                    .append("<td>").append(k).append("</td>")
                    .append("<td class=\"").append(getStyleByValue(v.getStatus())).append("\">").append(v.getStatus()).append("</td>")
                    .append("<td class=\"").append(getStyleByValue(v.getDbConnectionState())).append("\">").append(v.getDbConnectionState()).append("</td>")
                    .append("<td class=\"").append(getStyleByValue(storageState)).append("\">").append(storageState).append("</td>")
                    .append("<td>").append(v.getConnectCount()).append("/").append(LicenseHolder.getInstance().getUserCount()).append("</td>")
                    .append("<td>").append(getUpTimeString(v.getUpTime())).append("</td>")
                    .append("<td>").append(v.getVersion()).append("</td>")
                    .append("<td>").append(getRamString(v.getRamTotal(), v.getRamAvailable())).append("</td>")
                    .append("<td>").append(CommonUtils.join(v.getRunningExternalProcesses(), "<br/>")).append("</td>")
                    .append("<td>").append(getConfigString(v.getConfigParams())).append("</td>")
                    .append("<td>").append(v.getStorageTestFileContents()).append("</td>")
                    .append("</tr>");
        });
        return "<style>table, th, td {\n  border: 1px solid black;\n  border-collapse: collapse;\n}\nth, td {\n  padding: 5px;\n  text-align: left;\n}\ncaption { \n  display: table-caption;\n  text-align: left;\n  font-weight: bold;\n}.green {\n  color: green;\n}\n.red{\n  color: red;\n}</style>"
                + tsb;
    }

    /**
     * Joins entries as key=value with <br/> in the map's iteration order, so {a=1, b=true} gives
     * "a=1<br/>b=true". An empty map gives an empty string, and a null map throws
     * NullPointerException.
     */
    public static String getConfigString(Map<String, Object> params) {
        return params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("<br/>"));
    }

    /**
     * The reference value is the local node's test file contents, or "UNKNOWN" if the local
     * address is not in the map or its contents are null. Nodes whose contents equal the reference
     * count as ok. If every node matches, all are OK. If more than two match, the matching nodes
     * are OK and the rest are ERROR. Otherwise every node is UNKNOWN. For example, 5 nodes with 3
     * matches give 3 OK and 2 ERROR, and 4 nodes with 2 matches give all UNKNOWN. An empty map
     * gives an empty result.
     */
    public static Map<String, String> getStorageState(Map<String, NodeState> clusterNodeStates) {
        int nodesCount = clusterNodeStates.size();
        Map<String, String> resultMap = new HashMap<>();
        String localFileContents = Optional.ofNullable(clusterNodeStates.get(SystemProperties.getInstance().getClusterNodeLocalAddress()))
                .map(NodeState::getStorageTestFileContents)
                .orElse("UNKNOWN");
        List<String> okHosts = new ArrayList<>();
        clusterNodeStates.forEach((host, fileContents) -> {
            // The reference value is never null, so calling equals on it works even when a node
            // reports null contents, which simply do not match.
            if (localFileContents.equals(fileContents.getStorageTestFileContents())) {
                okHosts.add(host);
            }
        });
        int okSize = okHosts.size();
        if (okSize == nodesCount) {
            okHosts.forEach(host -> resultMap.put(host, "OK"));
        } else if (okSize > 2) {
            clusterNodeStates.keySet().forEach(host -> resultMap.put(host, okHosts.contains(host) ? "OK" : "ERROR"));
        } else {
            clusterNodeStates.keySet().forEach(host -> resultMap.put(host, "UNKNOWN"));
        }
        return resultMap;
    }

    /**
     * A null value gets an empty class, so the cell is not coloured. The match ignores case, so
     * "Connected" or "OK" is also green, while "UNKNOWN" and "ERROR" are red.
     */
    private static String getStyleByValue(Object val) {
        if (val == null) return "";
        String sVal = val.toString().toLowerCase();
        if (ServerStatus.ONLINE.name().equalsIgnoreCase(sVal) || "connected".equalsIgnoreCase(sVal) || "ok".equalsIgnoreCase(sVal)) {
            return "green";
        } else {
            return "red";
        }
    }

    /**
     * Shows used over total, worked out as total minus available. For example, total 16000 and
     * available 4000 give "12000/16000". If either value is null, the result is "NO_DATA".
     */
    private static String getRamString(Long totalRam, Long availRam) {
        if (totalRam == null || availRam == null) return "NO_DATA";
        return (totalRam - availRam) + "/" + totalRam;
    }

    /**
     * Formats seconds as d:hh:mm:ss, where each part is the total in that unit minus what is
     * carried into the next larger unit. For example, 90061 gives 1 day, 25-24=1 hour, 1501-1500=1
     * minute and 90061-90060=1 second, so "1:01:01:01". Days are not zero-padded.
     */
    private static String getUpTimeString(Long upTimeSeconds) {
        if (upTimeSeconds == null) return "null";
        int day;
        long hours, minute, second;
        day = (int) TimeUnit.SECONDS.toDays(upTimeSeconds);
        hours = TimeUnit.SECONDS.toHours(upTimeSeconds) - (day * 24L);
        minute = TimeUnit.SECONDS.toMinutes(upTimeSeconds) -
                (TimeUnit.SECONDS.toHours(upTimeSeconds) * 60);
        second = TimeUnit.SECONDS.toSeconds(upTimeSeconds) -
                (TimeUnit.SECONDS.toMinutes(upTimeSeconds) * 60);
        return day + ":" + (hours < 10 ? "0" + hours : hours) + ":" +
                (minute < 10 ? "0" + minute : minute) + ":" +
                (second < 10 ? "0" + second : second);
    }

    /**
     * Writes a heading for each node, then each log line followed by <br/>, and a rule between
     * nodes. Lines that contain " ERROR " are styled as errors, which is checked before " WARN ",
     * so a line with both tokens gets the error style.
     */
    public static String getClusterLogsHtml(Map<String, List<String>> nodeLogsMap) {
        String css = "body {\n" +
                "  font-family: Consolas, monaco, monospace;\n" +
                "}" +
                ".warning {\n" +
                "  background-color: #FDF7DF;\n" +
                "  color: #C9971C;\n" +
                "}\n" +
                "\n" +
                ".error {\n" +
                "  background-color: #FEE;\n" +
                "  color: #A66;\n" +
                "}";
        StringBuilder html = new StringBuilder("<style>" + css + "</style>");
        nodeLogsMap.forEach((nodeAddress, logLines) -> {
            html.append("<h1>").append(nodeAddress).append(":</h1><br/>");
            for (String logLine : logLines) {
                // Escaping comes before the level check so that log text is shown literally
                // instead of being read as markup. The space-delimited level tokens hold no
                // escapable characters, so they still match.
                logLine = StringEscapeUtils.escapeHtml3(logLine);
                if (logLine.contains(" ERROR ")) {
                    html.append("<font class=\"error\">").append(logLine).append("</font>");
                } else if (logLine.contains(" WARN ")) {
                    html.append("<font class=\"warning\">").append(logLine).append("</font>");
                } else {
                    html.append(logLine);
                }
                html.append("<br/>");
            }
            html.append("<br/><hr><br/>");
        });
        return html.toString();
    }
}
