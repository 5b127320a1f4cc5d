/*
 * Sends a record of a user action to the CRM. The public overloads build a map with the action
 * type, source, comment and either an owner email or a workspace id. The private overload then
 * posts that map as JSON to the configured CRM URL. An empty email or workspace id throws to the
 * caller before anything is sent, but every failure after that point is only logged.
 */
package ru.ip.server.support.saas;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.HttpRequestUtils;
import ru.ip.server.utils.JSONUtils;

/**
 * Клиент для передачи сведений о действиях пользователя в CRM
 *
 */
public class SAASActionClient {
    private SAASActionClient() {}

    private static final Log log = Log.getLogger(SAASActionClient.class.getName());

    /**
     * Builds a new map through makeActionData and passes it on; the map-taking overload expects
     * source before the map.
     */
    public static void registerSAASClientAction(SAASClientActionType actionType, String ownerEmail, String comment,
            String source) {
        registerSAASClientAction(actionType, ownerEmail, source, makeActionData(actionType, ownerEmail, comment, source));
    }
    
    /**
     * Writes email, actiontype and source into the caller's map, replacing any values under those
     * keys, so the passed map is changed in place and must be mutable.
     */
    public static void registerSAASClientAction(SAASClientActionType actionType, String ownerEmail, String source,
            Map<String, Object> actionData) {
        if (CommonUtils.isEmpty(ownerEmail)) {
            throw new IllegalArgumentException("ownerEmail can't be null");
        }
        actionData.put("email", ownerEmail);
        actionData.put("actiontype", actionType);
        actionData.put("source", source);
        registerSAASClientAction(actionData);
    }

    /**
     * A literal null as the second argument does not compile, because it fits both the String and
     * the Integer overloads.
     */
    public static void registerSAASClientAction(SAASClientActionType actionType, Integer workspaceId, String comment,
            String source) {
        if (CommonUtils.isEmpty(workspaceId)) {
            throw new IllegalArgumentException("workspaceId can't be null");
        }
        Map<String, Object> actionData = makeActionData(actionType, workspaceId, comment, source);
        registerSAASClientAction(actionData);
    }

    /**
     * Сохранение сведений о действии пользователя
     * 
     * @param actionData
     */
    private static void registerSAASClientAction(Map<String, Object> actionData) {
        try {
            // This is thrown inside the try, so an empty map is only logged and never reaches the
            // caller.
            if (MapUtils.isEmpty(actionData)) {
                throw new IllegalArgumentException("ownerEmail can't be null");
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            HttpRequestUtils.doPostRequest(
                    SystemProperties.getInstance().getSaasCRMUrl() + "/json/noauth/saas_client/action/create",
                    headers, JSONUtils.map2json(actionData));

            log.info("SUCCESS: registerSAASClientAction");
        } catch (Exception e) {
            log.info("FAILED: registerSAASClientAction: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }
    
    /**
     * Both builders return a new HashMap, so a null comment or source is stored as a null value,
     * and the map can be extended before sending.
     */
    public static Map<String, Object> makeActionData(SAASClientActionType actionType, String ownerEmail, String comment,
            String source) {
        Map<String, Object> data = new HashMap<>();
        data.put("email", ownerEmail);
        data.put("actiontype", actionType);
        data.put("comment", comment);
        data.put("source", source);
        return data;
    }

    public static Map<String, Object> makeActionData(SAASClientActionType actionType, Integer workspaceId,
            String comment, String source) {
        Map<String, Object> data = new HashMap<>();
        data.put("workspace", workspaceId);
        data.put("actiontype", actionType);
        data.put("comment", comment);
        data.put("source", source);
        return data;
    }
    
}
