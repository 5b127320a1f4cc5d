/*
 * Keeps a session with a remote server that speaks JSON over HTTP through the Jersey client. login
 * posts the user name and password to /json/login and stores the token value from the reply.
 * getAuthBuilder then attaches that token as the X-AUTH header, and logout posts to /json/logout
 * with it. getAuthBuilder refuses to build a request until login has stored a token, so login must
 * run first.
 */
package ru.ip.server.rest.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.json.JSONObject;

import ru.ip.server.exception.AccessException;
import ru.ip.server.logging.Log;

public class BaseRestClient {
	private static Log log = Log.getLogger(BaseRestClient.class.getName());

	public final static String X_AUTH = "X-AUTH";
	private String baseURI;

	private String userName;
	private String authToken;

	public BaseRestClient(String baseURI) {
		this.baseURI = baseURI;
	}

	public String getBaseURI() {
		return baseURI;
	}

	public String getAuthToken() {
		return this.authToken;
	}

	public void login(String userName, String password) throws Exception {
		this.userName = userName;

		Map<String, Object> loginForm = new HashMap<>();
		loginForm.put("user", userName);
		loginForm.put("password", password);

		// A fresh Jersey Client is created per call; none is kept between requests.
		Client client = Client.create();
		WebResource webResource = client.resource(baseURI + "/json/login");

		ClientResponse response = webResource.type("application/json")
				.entity(RestClientUtils.toJsonString(loginForm)).post(ClientResponse.class);
		// The body is read before the status check so a failed login can report the server's reply
		// in the exception text.
		String json = response.getEntity(String.class);
		if (response.getStatus() != 200) {
			throw new Exception("Failed to login to '" + baseURI + "' system. Status code: " + response.getStatus() + " " + json);
		}
		JSONObject obj = new JSONObject(json);
		// The reply must be an object with a nested token.value string; any other shape makes
		// JSONObject throw, leaving authToken unchanged.
		String tokenValue = obj.getJSONObject("token").getString("value");

		authToken = tokenValue;
		log.info("User '" + userName + "' has been successfully logged in to '" + baseURI + "' system");
	}

	public void logout() throws Exception {
		Client client = Client.create();
		WebResource webResource = client.resource(baseURI + "/json/logout");

		Map<String, Object> logoutForm = new HashMap<>();

		ClientResponse response = webResource.type("application/json").header(X_AUTH, authToken).entity(RestClientUtils.toJsonString(logoutForm)).post(ClientResponse.class);
		String json = response.getEntity(String.class);
		if (response.getStatus() != 200) {
			throw new Exception("Faild to logout from '" + baseURI + "' system. Status code: " + response.getStatus() + " " + json);
		}
		log.info("Logged out successfully");
	}

	public WebResource getWebResource(String uri) {
		return Client.create().resource(uri);
	}

	public WebResource.Builder getAuthBuilder(String uri) {
		return this.getAuthBuilder(uri, new HashMap());
	}

	public WebResource.Builder getAuthBuilder(String uri, Map<String, String> queryParamMap) {
		log.info("Initialize URI client: " + uri);
		// Without a prior successful login the token is null, and an AccessException is thrown
		// before any request is built.
		if (authToken == null) {
			throw new AccessException("Anauthorized: authToken is null.");
		}
		WebResource ws = getWebResource(uri);
		for (Map.Entry<String, String> queryEntry : queryParamMap.entrySet()) {
			// queryParam returns a new WebResource rather than changing ws, so the result is
			// reassigned to keep each added parameter.
			ws = ws.queryParam(queryEntry.getKey(), queryEntry.getValue());
		}
		return ws.type(MediaType.APPLICATION_JSON).header(X_AUTH, getAuthToken());
	}
}
