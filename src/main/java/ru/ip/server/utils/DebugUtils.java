/*
 * Writes one info log entry that describes a named object under a fixed marker line. Collections
 * print one element per line, maps one key=value pair per line in entry-set order, null prints as
 * "IS NULL", and anything else prints through its string form.
 */
package ru.ip.server.utils;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.logging.Log;

@Deprecated
public class DebugUtils {

	private static final Log log = Log.getLogger(DebugUtils.class);

    private DebugUtils() {
    }

    public static void log(String objName, Object objVal) {
        StringBuilder sb = new StringBuilder("IP-DEBUG-MESSAGE:\n");
        sb.append("Object ").append(objName);
        if (objVal == null) {
            sb.append(" IS NULL");
        } else {
            sb.append(": ");
            if (objVal instanceof Collection) {
                Collection cVal = (Collection) objVal;
                sb.append("\n").append(StringUtils.join(cVal, "\n"));
            } else if (objVal instanceof Map) {
                Map mVal = (Map) objVal;
                for (Object o : mVal.entrySet()) {
                    Map.Entry eVal = (Map.Entry) o;
                    sb.append("\n").append(eVal.getKey()).append("=").append(eVal.getValue());
                }
            } else {
                sb.append(objVal);
            }
        }
        log.info(sb.toString());
    }
}
