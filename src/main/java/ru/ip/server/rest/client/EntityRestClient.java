/*
 * Calls the remote entity API under baseURI + /json/xapi with the token-bearing builders inherited
 * from BaseRestClient, so login must have run first. Reads fetch one row by id or a list by search
 * query and turn the JSON into maps via RestClientUtils. Writes send a map as JSON: a POST to
 * .../create for inserts, a PUT to .../row/{id} for updates. A non-200 status on the id read,
 * insert or update is raised as ServerException with the status and response body.
 */
package ru.ip.server.rest.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class EntityRestClient extends BaseRestClient {
	private static final Log log = Log.getLogger(EntityRestClient.class.getName());
	private final static String API_URI = "/json/xapi";
	public EntityRestClient(String baseURI) {
		super(baseURI);
	}

	public Map<String, Object> getRecordById(String targetTableName, Integer targetEntityId) throws IOException {
		// For table task and id 7 this gives base/json/xapi/entity/task/rows/7; a null id becomes
		// the text null in the path.
		String getURI = getBaseURI() + API_URI + "/entity/" + targetTableName + "/rows/" + targetEntityId;

		ClientResponse response = getAuthBuilder(getURI).get(ClientResponse.class);

		String json = response.getEntity(String.class);
		if (response.getStatus() != 200) {
			throw new ServerException("Faild to getEntityById: targetEntityTypeId=" + targetTableName + ", targetEntityId=" + targetEntityId + ". Status code: " + response.getStatus() + " " + json);
		}

		//parse result
		return RestClientUtils.jsonToMap(json);
	}

	public Map getRecordByQuery(String targetTableName, String query) throws IOException {
		List<Map> reusltList = this.getRecordList(targetTableName, query);
		// Returns the first matched record, or null when the search returned nothing.
		if (CommonUtils.size(reusltList) > 0) {
			return reusltList.get(0);
		}
		return null;
	}

	public List<Map> getRecordList(String targetTableName, String query) throws IOException {
		String getURI = getBaseURI() + API_URI + "/entity/" + targetTableName;
		Map<String, String> queryMap = new HashMap<>();
		// The query text travels as the search parameter, e.g. .../entity/task?search=....
		queryMap.put("search", query);
		ClientResponse response = getAuthBuilder(getURI, queryMap).get(ClientResponse.class);

		String json = response.getEntity(String.class);

		ObjectMapper mapper = new ObjectMapper();
		// The body is read as a JSON array of strings, each holding the JSON text of one record,
		// so ["{\"id\":1}","{\"id\":2}"] yields two maps with ids 1 and 2.
		List<String> stringList = mapper.readValue(json, TypeFactory.defaultInstance().constructCollectionType(List.class, String.class));

		List<Map> mapList = new ArrayList<>();
		for (String jsonItem : stringList) {
			mapList.add(RestClientUtils.jsonToMap(jsonItem));
		}
		return mapList;
	}

	public Integer doInsert(String targetTableName, Map<String, Object> myEntity) throws Exception {

		String actionURI = getBaseURI() + API_URI + "/entity/" + targetTableName + "/create";
		return _doInsert(actionURI, myEntity);
	}

	private Integer _doInsert(String actionURI, Map<String, Object> myEntity) {
		ClientResponse response = getAuthBuilder(actionURI).entity(RestClientUtils.mapToJson(myEntity)).post(ClientResponse.class);

		String json = response.getEntity(String.class);

		if (response.getStatus() != 200) {
			throw new ServerException("Faild to createEntity using actionURI '" + actionURI + "'. Status code: " + response.getStatus() + " " + json);
		}

		// After logging, the response body is taken as the new record's id and converted to an
		// Integer by CastUtils.
		log.info("json: " + json);

		//parse result
		return CastUtils.getIntegerValue(json);
	}

	public void doUpdate(String targetTableName, Integer targetEntityId, Map<String, Object> myEntity) {
		// Updates address the row under /row/, a different segment from the /rows/ used by
		// getRecordById.
		String actionURI = getBaseURI() + API_URI + "/entity/" + targetTableName + "/row/" + targetEntityId;
		_doUpdate(actionURI, myEntity);
	}

	private void _doUpdate(String actionURI, Map<String, Object> myEntity) {
		ClientResponse response = getAuthBuilder(actionURI).entity(RestClientUtils.mapToJson(myEntity)).put(ClientResponse.class);

		String json = response.getEntity(String.class);

		if (response.getStatus() != 200) {
			throw new ServerException("Faild to updateEntity using actionURI '" + actionURI + "'. Status code: " + response.getStatus() + " " + json);
		}
	}

	/**
	 * Expects a reply whose head and body fields each hold JSON text: head.tableName selects the
	 * cached entity description and the body map supplies the values.
	 */
	private EntityDTO jsonToEntityDTO(String responseJson) throws JsonParseException, JsonMappingException, JSONException, IOException {
		log.info("clientResponseToEntity: " + responseJson);
		JSONObject obj = new JSONObject(responseJson);

		Map headMap = RestClientUtils.jsonToMap(obj.getString("head"));
		Map bodyMap = RestClientUtils.jsonToMap(obj.getString("body"));

		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(CastUtils.getStringValue(headMap.get("tableName")));
		EntityDTO entityDTO = new EntityDTO(eDescription, bodyMap);

		return entityDTO;
	}

}
