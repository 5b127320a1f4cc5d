/*
 * Exposes the current user's account as one flat record that joins the user row and its workspace
 * row. GET /getinfo loads both rows and prefixes every field with "user_" or "workspace_". It
 * merges their field metadata under the same keys and attaches one onDataChange rule. POST
 * /setinfo reverses the prefixing, checks that the caller edits only their own user, and runs
 * update logic on the user. For workspace owners it also updates the workspace, then returns a
 * freshly read account record through the same private builder.
 */
package ru.ip.server.rest.v2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.meta.DisplayMetadata;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.response.AccountSingleObjectResponse;
import ru.ip.server.security.UserRole;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/account")
public class AccountRestController implements ApiV2RestController {

	private static final Log log = Log.getLogger(AccountRestController.class);
	/**
	 * The same prefixes tag outgoing keys and are stripped from incoming keys, so the client's
	 * keys round-trip between getinfo and setinfo.
	 */
	private static final String USER_PREFIX = "user_";
	private static final String WORKSPACE_PREFIX = "workspace_";

	@GET
	@GZIP
	@NoCache
	@Path("/getinfo")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAccountInfo() {
		return getAccountInfo(ContextUtils.getCurrentUserId());
	}

	/**
	 * Shared by the GET endpoint and by setinfo after saving. Any failure is logged and turned
	 * into an error response by toErrorResponse.
	 */
	private Response getAccountInfo(Integer userId) {
		try {
			EntityDescription userEntityDescription = CacheManager.getInstance()
					.getEntityDescription(EntityNameConstants.USER);
			EntityDescription workEntityDescription = CacheManager.getInstance()
					.getEntityDescription(EntityNameConstants.WORKSPACE_ID);
			DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription("Display");

			RecordMetadata userMeta = new RecordMetadata(userEntityDescription, null);
			RecordMetadata workMeta = new RecordMetadata(workEntityDescription, null);
			EntityDTO user = QueryUtils.select().from(userEntityDescription).whereId(userId).getRecord();
			// The workspace id is chosen by CommonUtils.emptySub from the user's workspace field
			// and the session's workspace id.
			EntityDTO workspace = QueryUtils.select().from(workEntityDescription)
					.whereId(CommonUtils.emptySub(user.getAsInteger(FieldNameConstants.WORKSPACE_ID),
							ContextUtils.getWorkspaceId()))
					.getRecord();
			AccountSingleObjectResponse singleObjectResponse = new AccountSingleObjectResponse();
			Map<String, Object> joinedFieldValues = new HashMap<>();
			// A user field "name" becomes "user_name" and a workspace field "name" becomes
			// "workspace_name". The two prefixes differ, so the entries cannot overwrite each
			// other.
			Server2ClientConverter.toClientDTO(user, userEntityDescription).forEach((k, v) -> {
				joinedFieldValues.put(USER_PREFIX + k, v);
			});
			Server2ClientConverter.toClientDTO(workspace, workEntityDescription).forEach((k, v) -> {
				joinedFieldValues.put(WORKSPACE_PREFIX + k, v);
			});

			Map<String, Map<String, Object>> joinedFieldMetadata = new HashMap<>();
			userMeta.getFields().forEach((k, v) -> {
				joinedFieldMetadata.put(USER_PREFIX + k, v);
			});
			workMeta.getFields().forEach((k, v) -> {
				joinedFieldMetadata.put(WORKSPACE_PREFIX + k, v);
			});

			// The joined metadata takes the user entity's type id. Its table name is the two table
			// names joined with "_". Its key field name is the user key field name plus "_" plus
			// the workspace table name.
			RecordMetadata joinedMetadata = new RecordMetadata(userMeta.getEntityTypeId(),
					userMeta.getTableName() + "_" + workMeta.getTableName(),
					userMeta.getKeyFieldName() + "_" + workMeta.getTableName(), joinedFieldMetadata);

			DisplayMetadata joinedDisplayMetadata = new DisplayMetadata(displayDescription);
			joinedDisplayMetadata.setEntity(joinedMetadata);

			Map<String, List<RuleDto>> eventMap = new HashMap<>();
			// Clients get exactly one rule, the cached rule named "getinfo_events", under the
			// "onDataChange" event.
			eventMap.put("onDataChange",
					Collections.singletonList(
							CacheManager.getInstance().getRuleByIdOrName("getinfo_events").toRuleDto()));

			singleObjectResponse.setContents(joinedFieldValues);
			singleObjectResponse.setMetadata(joinedDisplayMetadata);
			singleObjectResponse.setEventRules(eventMap);
			return toSuccessResponse(singleObjectResponse);
		} catch (Exception e) {
			log.error("Failed to get account info for " + ContextUtils.getCurrentUserId(), e);
			return toErrorResponse(e);
		}
	}

	@POST
	@GZIP
	@NoCache
	@Path("/setinfo")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAccountInfo(Map<String, Object> fields) {
		try {
			Map<String, Object> userFields = new HashMap<>();
			Map<String, Object> workspaceFields = new HashMap<>();
			// Keys are lowercased before the prefix test, so "User_Name" becomes user field
			// "name". Keys without either prefix are dropped.
			fields.forEach((k, v) -> {
				String lowerK = k.toLowerCase();
				if (lowerK.startsWith(USER_PREFIX)) {
					userFields.put(lowerK.substring(USER_PREFIX.length()), v);
				} else if (lowerK.startsWith(WORKSPACE_PREFIX)) {
					workspaceFields.put(lowerK.substring(WORKSPACE_PREFIX.length()), v);
				}
			});

			// The target user comes from the "user_userid" entry. If it differs from the logged-in
			// user, an AccessException is thrown, which toErrorResponse maps to 403.
			Integer userId = CastUtils.getIntegerValue(userFields.get("userid"));
			if (!CommonUtils.isSame(userId, ContextUtils.getCurrentUserId())) {
				throw new AccessException("You are not authorized update userinfo for user " + userId);
			}

			EntityDescription entityDescription = CacheManager.getInstance()
					.getEntityDescription(EntityNameConstants.USER);
			EntityDTO userDTO = QueryUtils.select().from(entityDescription).whereId(userId)
					.getRecord();
			// Only user fields are applied onto the stored record, which is then saved through the
			// external logic engine's update button handling.
			Client2ServerConverter.applyFields(entityDescription, userFields, userDTO);

			ExternalLogicEngine userLogicEngine = new ExternalLogicEngine(EntityNameConstants.USER);
			userLogicEngine.processButton(ExternalLogicEngine.UPDATE_BUTTON_ID, userDTO);
			// Workspace fields are used only when the caller's role is workspace owner; for other
			// roles they are ignored without error.
			if (UserRole.WORKSPACE_OWNER.getName().equalsIgnoreCase(ContextUtils.getCurrentUserRoleShortName())) {
				ExternalLogicEngine wsLogicEngine = new ExternalLogicEngine(EntityNameConstants.WORKSPACE_ID);
				// Without a workspace key field in the map this builds a new entity; with one it
				// loads that record and overlays the fields.
				EntityDTO workspaceDTO = Client2ServerConverter.toEntityDTO(
						CacheManager.getInstance().getEntityDescription(EntityNameConstants.WORKSPACE_ID),
						workspaceFields);
				wsLogicEngine.processButton(ExternalLogicEngine.UPDATE_BUTTON_ID, workspaceDTO);
			}
			// Re-reads the data so the response shows the saved state rather than the submitted
			// values.
			return getAccountInfo(userDTO.getId());
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

}
