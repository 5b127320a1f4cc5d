/*
 * Handles REST requests that save display settings, either per user or system-wide, and that list
 * and delete the current user's Favorites entries. Saving reads loosely typed values from a JSON
 * map, fills in defaults and sends them to one of two stores depending on the isSystem flag.
 * Favorites are rows of DisplayUserSettings whose isFavorites flag is set and whose userId matches
 * the current user. getFavoritesList builds the list, and the save and delete endpoints also call
 * it so the client gets a fresh list in the same reply.
 */
package ru.ip.server.rest.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.rest.client.RestClientUtils;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.rest.v2.response.favorites.FavoritesItemResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/** Управление настройками отображения и Избранным. */
@Path("/v2/user_settings")
public class UserSettingsRestController implements ApiV2RestController {
    /**
     * Shared by all endpoints to log failures before they are turned into error responses.
     */
    private static Log log = Log.getLogger(UserSettingsRestController.class);

    /**
     * Сохранение настроек пользовательских или системных.
     */
    @POST
    @Path("/display/save/{displayId : \\d+}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response saveDisplaySettings(
            @PathParam("displayId") int displayId
            , Map<String, Object> displaySettingsMap) {
        try {
            // An unchecked cast: if paramValues is not a JSON object, or the body itself is null,
            // the exception is caught below and an error response is returned.
            Map<String, Object> paramValues = (Map<String, Object>) displaySettingsMap.get("paramValues");
            // The filter arrives as an encoded JSON string, not a nested object, and is decoded
            // into a map here.
            Map<String, Object> filterQuery = RestClientUtils.encodedJsonToMap(CastUtils.getStringValue(displaySettingsMap.get("filter")));
            String baseFormDefinition = CastUtils.getStringValue(displaySettingsMap.get("baseFormDefinition"));
            String searchFormDefinition = CastUtils.getStringValue(displaySettingsMap.get("searchFormDefinition"));
            List<String> groupByFields = CastUtils.getStringArray(displaySettingsMap.get("groupByFields"));
            // The request key is sortByFields, but the value is used as the ordering list.
            List<String> orderByFields = CastUtils.getStringArray(displaySettingsMap.get("sortByFields"));
            // isSystem and isFavorites default to false when absent, so a bare request saves plain
            // user settings.
            Boolean isSystem = CommonUtils.nullSub(CastUtils.getBooleanValue(displaySettingsMap.get("isSystem")), false);
            Boolean isFavorites = CommonUtils.nullSub(CastUtils.getBooleanValue(displaySettingsMap.get("isFavorites")), false);
            String displayName = CastUtils.getStringValue(displaySettingsMap.get("displayName"));
            // favoritesId becomes 0 when not sent, so the user-settings call always receives a
            // non-null value.
            Integer favoritesId = CommonUtils.nullSub(CastUtils.getIntegerValue(displaySettingsMap.get("favoritesId")), 0); //при !isFavorites может не передаваться
            String pinnedColumnDefinition = CastUtils.getStringValue(displaySettingsMap.get("pinnedColumnDefinition"));
            // User settings take paramValues and the Favorites fields but not
            // searchFormDefinition. System settings take searchFormDefinition but ignore
            // paramValues, isFavorites, favoritesId and displayName.
            if (!isSystem) {
                DisplayUserSettings.setDisplayUserSettings(displayId, paramValues, filterQuery, baseFormDefinition, groupByFields, orderByFields, isFavorites, favoritesId, displayName, pinnedColumnDefinition);
            } else {
                DisplayUtils.saveDisplaySystemSettings(displayId, filterQuery, baseFormDefinition, searchFormDefinition, groupByFields, orderByFields, pinnedColumnDefinition);
            }

            SingleObjectResponse response = new SingleObjectResponse();
            // When saving a Favorite, the re-read Favorites list is returned next to the result so
            // the client can refresh its list without a second call.
            if (isFavorites) {
                Map<String, Object> body = new HashMap<>();
                body.put("favorites", getFavoritesList());
                body.put("result", "OK");
                response.setContents(body);
            } else
                response.setContents(Collections.singletonMap("result", "OK"));
            return toSuccessResponse(response);
        } catch (Exception e) {
            log.error("Failed to save DisplayUserSettings for displayId=" + displayId, e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/favorites/")
    @Produces({"application/json"})
    public Response getFavorites() {
        try {
            // Unlike the other endpoints, the bare list is the entity, not wrapped in a
            // SingleObjectResponse.
            return Response.status(Response.Status.OK).entity(getFavoritesList()).build();
        } catch (Exception e) {
            log.error("Failed to get Favorites", e);
            return toErrorResponse(e);
        }
    }

    @DELETE
    @Path("/favorites/{favoritesId}")
    @Produces({"application/json"})
    public Response deleteFavoriteDisplay(
            @PathParam("favoritesId") int favoritesId
    ) {
        // Built before the try so the catch block can use it in the log message.
        String settingsDescription = "Display user settings with id " + favoritesId;
        try {
            EntityDTO record = QueryUtils.getRecordById("DisplayUserSettings", favoritesId);
            // The checks run in order: a missing record gives NotFoundException, then a record
            // whose isFavorites is false or null gives IllegalArgumentException, then a record
            // owned by another user gives AccessException. Only a record that passes all three is
            // deleted.
            if (record == null) {
                return toErrorResponse(new NotFoundException("There is no " + settingsDescription));
            }
            if (!record.getAsBooleanNullSub("isFavorites", false)) {
                return toErrorResponse(new IllegalArgumentException(settingsDescription + " isn't favorites settings"));
            }
            // The current user id is the receiver of equals, so a record with a null userId fails
            // the check and is refused.
            if (!ContextUtils.getCurrentUserId().equals(record.getAsInteger("userId")))
                return toErrorResponse(new AccessException(settingsDescription + " isn't your settings"));

            record.doDelete();

            SingleObjectResponse response = new SingleObjectResponse();
            Map<String, Object> body = new HashMap<>();
            // The list is read after doDelete, so the reply no longer includes the deleted entry.
            body.put("favorites", getFavoritesList());
            body.put("result", settingsDescription + " was deleted");
            response.setContents(body);
            return toSuccessResponse(response);
        } catch (Exception e) {
            log.error("Failed to delete " + settingsDescription, e);
            return toErrorResponse(e);
        }
    }


    /**
     * Returns the current user's Favorites as response items. It returns an empty list both when
     * the Favorites metadata is absent and when the query fails, so callers never get an exception
     * from the query itself.
     */
    private List<FavoritesItemResponse> getFavoritesList() {
        // если метаданных Избранного нет - возвращаем пустой список
        if (!DisplayUserSettings.hasFavoritesMetadata())
            return Collections.emptyList();

        try {
            // The table and view names come through a join from displayId, and they are lowercased
            // because the result fields are looked up by this exact name.
            String joinedTableName = QueryBuilderHelper.makeJoinChain("displayId", "tableName").toLowerCase();
            String joinedViewName = QueryBuilderHelper.makeJoinChain("displayId", "viewName").toLowerCase();
            // Only rows with isFavorites = 1 that belong to the current user are selected. Each
            // row maps to id, displayId, displayName, tableName and viewName.
            return QueryUtils.select(Arrays.asList("displayUserSettingsId", "displayId", "displayName", joinedTableName, joinedViewName))
                    .from("DisplayUserSettings")
                    .where("isFavorites = 1 and userid = :userid")
                    .bind("userId", ContextUtils.getCurrentUserId())
                    .getRecordList().stream()
                    .map(r -> new FavoritesItemResponse(
                            r.getAsInteger("displayUserSettingsId")
                            , r.getAsInteger("displayId")
                            , r.getAsString("displayName")
                            , CastUtils.getStringValue(r.getFieldList().get("\"" + joinedTableName + "\""))
                            , CastUtils.getStringValue(r.getFieldList().get("\"" + joinedViewName + "\""))
                    ))
                    .collect(Collectors.toList()
                    );
        } catch (Exception e) {
            // The error is logged with its cause message, and an empty list is returned in place
            // of a failure.
            log.error("Failed getFavoritesList for user " + ContextUtils.getCurrentUserId() + ": " + ExceptionUtils.getCauseMessage(e), e);
            return Collections.emptyList();
        }

    }
}
