/*
 * Exposes mobile login, logout and token validation over JSON, delegating the credential and token
 * work to one AuthService held by the controller. Login takes user, falling back to email, along
 * with password and deviceId from the request map, and asks the service for a mobile token. It
 * maps the AuthResult onto a map holding status and token, or status and error_message, sent with
 * the result's HTTP status. Validation always answers 200 and reports AUTHORIZED or UNAUTHORIZED
 * in its body.
 */
package ru.ip.server.rest.m.v1;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.security.AuthResult;
import ru.ip.server.security.AuthService;
import ru.ip.server.security.TokenType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ExceptionUtils;

@Path("/m/auth")
public class MobileAuthRestController {

	public static final String USER_REQUEST_FIELD = "user";
	public static final String EMAIL_REQUEST_FIELD = "email";
	public static final String PASSWORD_REQUEST_FIELD = "password";
	public static final String DEVICE_ID_REQUEST_FIELD = "deviceId";
	
	public static final String STATUS_RESPONSE_FIELD = "status";
	public static final String TOKEN_RESPONSE_FIELD = "token";
	public static final String ERROR_MESSAGE_RESPONSE_FIELD = "error_message";
	
	public static final String SUCCESS_STATUS = "SUCCESS";
	public static final String ERROR_STATUS = "ERROR";
	
	/**
	 * Created with the controller instance and shared by all three endpoints.
	 */
	AuthService authService = new AuthService();

	@POST
	@NoCache
	@Path("/login")
	@Produces("application/json")
	@Consumes("application/json")
	public Response login(Map<String, Object> loginForm) {
		
		// When both user and email are sent, user wins and email is ignored.
		String loginName = CastUtils.getStringValue(loginForm.get(USER_REQUEST_FIELD));
		String password = CastUtils.getStringValue(loginForm.get(PASSWORD_REQUEST_FIELD));
		String deviceId = CastUtils.getStringValue(loginForm.get(DEVICE_ID_REQUEST_FIELD)); 
		
		// Example: the body {"email":"a@b","password":"x","deviceId":"d"} has no user key, so
		// loginName comes from email here.
		if (loginName == null) {
			loginName = CastUtils.getStringValue(loginForm.get(EMAIL_REQUEST_FIELD)); 
		}
		
		// These checks run before the try block, so their exceptions propagate out of the method
		// instead of becoming the 401 error map below.
		if (loginName == null) {
			throw new IllegalArgumentException("Please provide user or email field");
		}
		
		if (password == null) {
			throw new IllegalArgumentException("Please provide password field");
		}
		
		if (deviceId == null) {
			throw new IllegalArgumentException("Please provide deviceId field");
		}
		
		Map<String, Object> result = new HashMap<>();
		
		try {
			AuthResult authResult = authService.login(loginName, loginName, password, TokenType.MOBILE, deviceId);

			// Only an OK status counts as success; for any other status the result's entity
			// becomes error_message, and that same status is returned to the client.
			if (authResult.getResponseStatus() == Response.Status.OK) {
				result.put(STATUS_RESPONSE_FIELD, SUCCESS_STATUS);
				result.put(TOKEN_RESPONSE_FIELD, authResult.getTokenValue());
			} else {
				result.put(STATUS_RESPONSE_FIELD, ERROR_STATUS);
				result.put(ERROR_MESSAGE_RESPONSE_FIELD, authResult.getEntity());
			}
			
			return Response.status(authResult.getResponseStatus()).type(MediaType.APPLICATION_JSON).entity(result).build();
		} catch (Exception e) {
			// Any exception during login is answered with 401 and its message, whatever its type.
			e.printStackTrace();
			
			result.put(STATUS_RESPONSE_FIELD, ERROR_STATUS);
			result.put(ERROR_MESSAGE_RESPONSE_FIELD, e.getMessage());
			
			return Response.status(Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON).entity(result).build();
		}
	}

	@POST
    @Path("/logout")
    @Produces(MediaType.APPLICATION_JSON)
	public Response logout() {
		// Any exception from logout is answered with 304 Not Modified rather than an error status.
		try {
			authService.logout();
			return Response.ok().build();
		} catch (Exception e) {
			ExceptionUtils.getCauseMessage(e);
			return Response.notModified().build();
		}
	}
	
	@POST
	@NoCache
	@Path("/validate")
	@Produces("application/json")
	@Consumes("application/json")
	public Response validateToken(Map<String, Object> requestData) {
		
		Map<String, Object> responseMap = new HashMap<>();
		// The status starts as UNAUTHORIZED, so a missing token, a failed check or an exception
		// thrown by validation all leave it unchanged.
		String validationStatus = "UNAUTHORIZED";
		
		try {
			String tokenValue = CastUtils.getStringValue(requestData.get("token"));
			
			if (authService.validateToken(tokenValue)) {
				validationStatus = "AUTHORIZED";
			}
			
		} catch(Exception e) {
			
		}
		
		responseMap.put("status", validationStatus);
		
		// The HTTP status is always 200, so clients must read the status field to learn the
		// outcome.
		return Response.ok().entity(responseMap).build();
	}
}
