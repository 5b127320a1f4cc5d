/*
 * Talks to a remote incident service over HTTP with the Jersey client, posting JSON bodies and
 * reading JSON and status codes back. authenticate has to run first: it keeps the first Set-Cookie
 * pair, and getUnAssignedIncidents and saveIncident send that pair as the Cookie header on each
 * request. Incident retrieval posts a fixed filter query, walks a nested path in the reply and
 * turns each incident into an ordered map of chosen fields through jsonObjectToMap. A status other
 * than 200 becomes a ServerException carrying the status and the response body.
 */
package ru.ip.server.rest.client.sbrf.friend;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.client.RestClientUtils;

public class SBRFFriendRestClient {

    private static Log log = Log.getLogger(SBRFFriendRestClient.class.getName());

    /**
     * Scheme, host and port prefix; each endpoint path, starting with "/FriendServer", is appended
     * directly, so a trailing slash here would give a double slash in every URL.
     */
    private String baseURI;

    /**
     * Holds the "name=value" part of the session cookie taken from the login reply; stays null
     * until authenticate succeeds.
     */
    private String jSessionID;

    public SBRFFriendRestClient(String baseURI) {
        this.baseURI = baseURI;
    }

    public void authenticate(String userName, String password) throws IOException {
        // Credentials go under the positional keys arg0 and arg1, the same envelope shape the
        // other calls use for their single argument.
        Map<String, Object> loginForm = new HashMap<String, Object>();
        loginForm.put("arg0", userName);
        loginForm.put("arg1", password);

        Client client = Client.create();
        WebResource webResource = client.resource(baseURI + "/FriendServer/rest/state/json/auth.rpc/authenticate");
        ClientResponse response = webResource
                .type("application/json")
                .entity(RestClientUtils.toJsonString(loginForm)).post(ClientResponse.class);
        // The body is read before the status check so that a failed login can include it in the
        // exception message.
        String json = response.getEntity(String.class);

        MultivaluedMap<String, String> headers = response.getHeaders();
        if (response.getStatus() != 200) {
            throw new ServerException("Failed to login to '" + baseURI + "' system. Status code: " + response.getStatus() + " " + json);
        } else {
            // Only the first Set-Cookie header is read, and only its part before the first "; ",
            // e.g. "JSESSIONID=abc123; Path=/; HttpOnly" becomes "JSESSIONID=abc123", which is
            // sent back verbatim as the Cookie header.
            String[] cookieArray = headers.get("Set-Cookie").get(0).split("; ");
            jSessionID = cookieArray[0];
            log.info("User " + userName + " successfully logged on");
        }
    }

    public List<Map<String, Object>> getUnAssignedIncidents() {
        // Fields copied from each incident, in this order; jsonObjectToMap reads each with
        // JSONObject.get, which throws JSONException when a name is absent, so every returned
        // incident must carry all of them.
        List<String> fieldNames = Arrays.asList("id", "extSystem", "parentExtSystem", "objectType", "status", "callerID", "callerName", "callerEmail", "callerDeptName",
                "callerDepartName", "callerDeptID", "callerAddres", "callerPhone", "callerPhoneInner", "callerPhoneMobile", "callerCompany", "initiatorName", "initiatorID",
                "initiatorEmail", "initiatorAddres", "initiatorPhone", "initiatorPhoneInner", "initiatorPhoneMobile", "initiatorDepartName", "information", "serviceName", "serviceId",
                "priority", "impact", "severity", "category", "description", "dateCreated", "createdByID", "createdByName", "templateID", "templateName", "workGroupID", "workGroupName", "highlycategorized");

        List<Map<String, Object>> restulList = new ArrayList<Map<String, Object>>();

        // Fixed query: incidents in status ASSIGNED with iAmAssigned NULL, every listed property
        // filter set to ANY, asking for a page starting at 1 with 10 records, ordered by id and
        // then dateDeadline.
        String queryJson =
                "{\"arg0\": {" +
                        "\"filters\": [" +
                        "{" +
                        "\"tag\": \"not_taken\"," +
                        "\"function\": \"getObjects\"," +
                        "\"objectType\": \"INCIDENT\"," +
                        "\"iAmAssigned\": \"NULL\"," +
                        "\"iAmInitiator\": \"ANY\"," +
                        "\"statuses\": {" +
                        "\"list\": [" +
                        "\"ASSIGNED\"" +
                        "]," +
                        " \"type\": \"IN\"" +
                        "}," +
                        "\"params\": {" +
                        "\"asString\": [" +
                        "{" +
                        "\"property\": \"category\"," +
                        "\"list\": []," +
                        "\"value\": \"\"," +
                        "\"type\": \"ANY\"" +
                        "}, " +
                        "{" +
                        "\"property\": \"workGroupID\", " +
                        "\"list\": [], " +
                        "\"value\": \"\", " +
                        "\"type\": \"ANY\"" +
                        "}, {" +
                        "\"property\": \"techField10\"," +
                        "\"list\": []," +
                        "\"value\": \"\"," +
                        "\"type\": \"ANY\"" +
                        "}, " +
                        "{" +
                        "\"property\": \"callerCompany\", " +
                        "\"list\": [], " +
                        "\"value\": \"\", " +
                        "\"type\": \"ANY\"" +
                        "}, " +
                        "{" +
                        "\"property\": \"sbtTechField5\"," +
                        "\"list\": []," +
                        "\"value\": \"\"," +
                        "\"type\": \"ANY\"" +
                        "}, " +
                        "{" +
                        "\"property\": \"sbtTechField8\", " +
                        "\"list\": [], " +
                        "\"value\": \"\", " +
                        "\"type\": \"ANY\"" +
                        "}" +
                        "]" +
                        "}," +
                        "\"extArgs\": {" +
                        "\"page\": {" +
                        "\"start\": 1, " +
                        "\"count\": 10" +
                        "}," +
                        "\"orders\": [" +
                        "{" +
                        "\"property\": \"id\", " +
                        "\"descendants\": false" +
                        "}," +
                        " {" +
                        "\"property\": \"dateDeadline\", " +
                        "\"descendants\": false" +
                        "}" +
                        "]" +
                        "}" +
                        "}" +
                        "]" +
                        "}, " +
                        "\"extArgs\": {} " +
                        "} ";


        Client client = Client.create();
        WebResource webResource = client.resource(baseURI + "/FriendServer/rest/state/json/friendservice.rpc/getRaObjects");

        // The cookie stored by authenticate identifies the session for this request.
        ClientResponse response = webResource
                .header("Cookie", jSessionID)
                .type("application/json").entity(queryJson)
                .post(ClientResponse.class);

        String resultText = response.getEntity(String.class);

        if (response.getStatus() != 200) {
            throw new ServerException("Failed getUnAssignedRecords. Status code: " + response.getStatus() + " " + resultText);
        } else {
            JSONObject resultJSON = new JSONObject(resultText);

            // The list sits under object.filters[0].object.incidents.object; only the first
            // filter's result is read, matching the single filter sent, and any missing level
            // throws JSONException.
            JSONArray incidents = resultJSON.getJSONObject("object").getJSONArray("filters").getJSONObject(0)
                    .getJSONObject("object").getJSONObject("incidents").getJSONArray("object");

            for (int i = 0; i < incidents.length(); i++) {
                restulList.add(jsonObjectToMap(incidents.getJSONObject(i), fieldNames));
            }
        }

        return restulList;
    }

    /**
     * Uses an insertion-ordered map so keys follow the order of fieldNames. "information", matched
     * case-insensitively, is converted by RestClientUtils.jsonToListOfString; other values are
     * stored as org.json returns them, which includes JSONObject.NULL for JSON nulls.
     */
    private Map<String, Object> jsonObjectToMap(JSONObject jObject, List<String> fieldNames) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String fieldName: fieldNames) {
            Object fieldValue = jObject.get(fieldName);
            if ("information".equalsIgnoreCase(fieldName)) {
                map.put(fieldName, RestClientUtils.jsonToListOfString(fieldValue));
            } else {
                map.put(fieldName, fieldValue);
            }
        }
        return map;
    }


    public void saveIncident(Map<String, Object> fieldsUpdate) throws IOException {
        // Wraps the serialized field map as the arg0 argument, e.g. {"id": 5} becomes
        // {"arg0":{"id":5}}; only the status of the reply is checked and its body is used just for
        // the error message.
        String queryJson = "{\"arg0\":" + RestClientUtils.toJsonString(fieldsUpdate) + "}";

        Client client = Client.create();
        WebResource webResource = client.resource(baseURI + "/FriendServer/rest/state/json/friendservice.rpc/saveIncident");

        ClientResponse response = webResource
                .header("Cookie", jSessionID)
                .type("application/json").entity(queryJson)
                .post(ClientResponse.class);

        String resultText = response.getEntity(String.class);

        if (response.getStatus() != 200) {
            throw new ServerException("Failed to saveInteraction. Status code: " + response.getStatus() + " " + resultText);
        }
    }
}
