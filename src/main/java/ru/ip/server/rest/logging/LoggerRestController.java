/*
 * Receives client-side log events posted as a JSON map and writes each one to the server log at
 * info level as a single multi-line entry. It then answers with an empty success response built
 * through the toSuccessResponse helper of ApiV2RestController.
 */
package ru.ip.server.rest.logging;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

@Path("/v2/logging")
public class LoggerRestController implements ApiV2RestController {

	private static final Log log = Log.getLogger(LoggerRestController.class);
	
	@POST
	@NoCache @Produces("application/json")
	@Path("log")
	public Response logEvent(Map<String, Object> logData) {
		// Each field is read independently, so any of them may be absent; level, browser, url and
		// stackTrace are concatenated even when null, which Java string concatenation prints as
		// the text null.
		String level = CastUtils.getStringValue(logData.get("level"));
		String message = CastUtils.getStringValue(logData.get("message"));
		String stackTrace = CastUtils.getStringValue(logData.get("stackTrace"));
		String url = CastUtils.getStringValue(logData.get("url"));
		String browser = CastUtils.getStringValue(logData.get("browser"));
		String other = CastUtils.getStringValue(logData.get("other"));
		
		// Browser, URL and StackTrace lines are always present in that order, and the list is
		// extended below, so it must stay mutable.
		List<String> logParts = Stream.of("Browser: " + browser, "URL: " + url, "StackTrace: " + stackTrace).collect(Collectors.toList());
		if (other != null) {
			logParts.add("Other: " + other);
		}
		
		// Example: level "ERROR" and message "boom" with no other field give "FRONTEND EVENT
		// [ERROR] boom: Browser: ...", followed by the URL and StackTrace lines separated by
		// newlines.
		log.info("FRONTEND EVENT [" + level + "] " + CommonUtils.nullSub(message, "") + ": " + CommonUtils.join(logParts, "\n"));
		
		// The response carries no payload and only confirms that the event was received.
		ApiV2Response response = new BaseServerResponse();
		return toSuccessResponse(response);
	}
}
