/*
 * Serves JSON metadata for field formats, displays, dashboards and entities, each addressed by
 * numeric id or by name. Display lookups accept a MetadataRequest that sets the request context
 * first; a form-editor request also needs edit-form access to the display's workspace. The update
 * endpoints load the display or dashboard record, copy any supplied form definitions onto it and
 * save it through ExternalLogicEngine. They then answer through the matching GET method. Endpoints
 * in this class log exceptions and convert them with toErrorResponse.
 */
package ru.ip.server.rest.v2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.rest.v2.meta.DashboardMetadata;
import ru.ip.server.rest.v2.meta.DisplayMetadataFactory;
import ru.ip.server.rest.v2.meta.DisplayMetadataMode;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.request.MetadataRequest;
import ru.ip.server.rest.v2.request.MetadataUpdateRequest;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@SuppressWarnings("unused")
@Path("/v2/meta")
public class MetadataRestController implements ApiV2RestController {
	private static final Log log = Log.getLogger(MetadataRestController.class.getName());

	@GET
	@Path("/fieldformat/{fieldFormatIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFieldFormatMetadataByIdOrName(@PathParam("fieldFormatIdOrName") String fieldFormatIdOrName) {
		try {
			// The cache resolves the id-or-name string, and the response is built by
			// getFieldFormatMetadata, which has its own error handling.
			return getFieldFormatMetadata(CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdOrName));
		} catch (Exception e) {
			log.error("Failed to build FieldFormatMetadataByName", e);
			return toErrorResponse(e);
		}
	}

	public Response getFieldFormatMetadata(FieldFormat fieldFormat) {
		try {
			return Response.ok(RecordMetadata.getFieldFormatMetadata(fieldFormat)).build();
		} catch (Exception e) {
			log.error("Failed to build FieldFormatMetadata", e);
			return toErrorResponse(e);
		}
	}

	@GET
	@Path("/display/{displayIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDisplayMetadataByIdOrName(@PathParam("displayIdOrName") String displayIdOrName) {
		try {
			// The GET variant delegates with an empty MetadataRequest, so the form-editor check
			// and the context setup see that object's default values.
			return postDisplayMetadataByIdOrName(displayIdOrName, new MetadataRequest());
		} catch (Exception e) {
			log.error("Failed to build DisplayMetadataByName", e);
			return toErrorResponse(e);
		}
	}

	@POST
	@Path("/display/{displayIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response postDisplayMetadataByIdOrName(@PathParam("displayIdOrName") String displayIdOrName, MetadataRequest request) {
		try {
			DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
			// The access check runs before the context is touched, so a denied form-editor request
			// changes nothing; the AccessException becomes an error response through
			// toErrorResponse.
			if (request.isFormEditor() && !EntityAccess.canEditFormAccess(displayDescription.getWorkspaceId())) {
				throw new AccessException("Access denied");
			}
			// The request's context is applied before getDisplayMetadata, so the metadata build
			// runs with it already in place.
			setContextByDisplayDataRequest(displayDescription, request);
			return getDisplayMetadata(displayDescription);
		} catch (Exception e) {
			log.error("Failed to build DisplayMetadataByName", e);
			return toErrorResponse(e);
		}
	}

	@GET
	@Path("/display/{displayIdOrName}/simple")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDisplaySimpleMetadataByIdOrName(@PathParam("displayIdOrName") String displayIdOrName) {
		try {
			// Mirrors the full-metadata pair, but the result is produced in SIMPLE mode.
			return postDisplaySimpleMetadataByIdOrName(displayIdOrName, new MetadataRequest());
		} catch (Exception e) {
			log.error("getDisplaySimpleMetadataByIdOrName: Failed to build DisplaySimpleMetadataByName", e);
			return toErrorResponse(e);
		}
	}

	@POST
	@Path("/display/{displayIdOrName}/simple")
	@Produces(MediaType.APPLICATION_JSON)
	public Response postDisplaySimpleMetadataByIdOrName(@PathParam("displayIdOrName") String displayIdOrName, MetadataRequest request) {
		try {
			DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
			if (request.isFormEditor() && !EntityAccess.canEditFormAccess(displayDescription.getWorkspaceId())) {
				throw new AccessException("Access denied");
			}
			setContextByDisplayDataRequest(displayDescription, request);
			return getDisplaySimpleMetadata(displayDescription);
		} catch (Exception e) {
			log.error("postDisplaySimpleMetadataByIdOrName: Failed to build DisplaySimpleMetadataByName", e);
			return toErrorResponse(e);
		}
	}

	public Response getDisplayMetadata(DisplayDescription displayDescription) {
		try {
			// Full mode comes from DisplayMetadataFactory.getCachedMetadata, whereas
			// getDisplaySimpleMetadata below calls getMetadata.
			return Response.ok(DisplayMetadataFactory.getCachedMetadata(displayDescription, DisplayMetadataMode.FULL)).build();
		} catch (Exception e) {
			log.error("Failed to build DisplayMetadata", e);
			return toErrorResponse(e);
		}
	}

	public Response getDisplaySimpleMetadata(DisplayDescription displayDescription) {
		try {
			return Response.ok(DisplayMetadataFactory.getMetadata(displayDescription, DisplayMetadataMode.SIMPLE)).build();
		} catch (Exception e) {
			log.error("Failed to build DisplaySimpleMetadata", e);
			return toErrorResponse(e);
		}
	}

	/**
	 * @param displayIdOrName           - display name/id
	 * @param updateRequest - request to update display
	 * @return display metadata.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/display/{displayIdOrName}/update")
	public Response updateDisplayMetadata(@PathParam("displayIdOrName") String displayIdOrName, MetadataUpdateRequest updateRequest) {
		try {
			// The record is read straight from the Display entity as an EntityDTO, which can be
			// modified and saved through ExternalLogicEngine.
			SimpleQuery displayQuery = QueryUtils.select().from("Display");
			// Strings with numeric content are taken as ids and all others as short names. For
			// example, "42" selects id 42 and "orders" selects short name orders.
			if (CastUtils.isNumberContent(displayIdOrName)) {
				displayQuery.whereId(CastUtils.getIntegerValue(displayIdOrName));
			} else {
				displayQuery.whereShortName(displayIdOrName);
			}
			EntityDTO display = displayQuery.getRecord();
			if (CommonUtils.isEmpty(display)) {
				// When no record is found, a localized not-found error is raised carrying the
				// requested id or name.
				throw new LocalizedNotFoundException("Display.notFound", displayIdOrName);
			}
			// Only non-null definitions are written. If neither is supplied, nothing is saved and
			// the current metadata is returned unchanged.
			boolean isChanged = false;
			if (updateRequest.getBaseFormDefinition() != null) {
				// Both definitions are stored in the Tmp-suffixed fields of the display record.
				display.set("baseFormDefinitionTmp", updateRequest.getBaseFormDefinition());
				isChanged = true;
			}
			if (updateRequest.getSearchFormDefinition() != null) {
				display.set("searchFormDefinitionTmp", updateRequest.getSearchFormDefinition());
				isChanged = true;
			}
			if (isChanged) {
				// The engine is created for the record's own entity type and performs the save.
				ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(display.getEntityTypeId());
				externalLogicEngine.updateEntity(display);
			}
			// The response is the same one the GET endpoint gives for this display, built after
			// the save.
			return getDisplayMetadataByIdOrName(displayIdOrName);
		} catch (Exception e) {
			log.error("Failed update display metadata", e);
			return toErrorResponse(e);
		}
	}

	@GET
	@Path("/dashboard/{dashboardIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDashboardMetadataByIdOrName(@PathParam("dashboardIdOrName") String dashboardIdOrName) {
		try {
			// A numeric string is looked up by id; any other string is resolved as a name within
			// the current context workspace.
			if (CastUtils.isNumberContent(dashboardIdOrName)) {
				return getDashboardMetadata(CacheManager.getInstance().getDashboardDescription(CastUtils.getIntegerValue(dashboardIdOrName)));
			} else {
				return getDashboardMetadata(CacheManager.getInstance().getDashboardDescription(ContextUtils.getWorkspaceId(), dashboardIdOrName));
			}
		} catch (Exception e) {
			log.error("Failed to build DashboardMetadataByName", e);
			return toErrorResponse(e);
		}
	}

	public Response getDashboardMetadata(DashboardDescription dashboardDescription) {
		try {
			// DashboardMetadata is built from the cached dashboard description.
			DashboardMetadata dashboardMetadata = new DashboardMetadata(dashboardDescription);
			return Response.ok(dashboardMetadata).build();
		} catch (Exception e) {
			log.error("Failed to build DashboardMetadata", e);
			return toErrorResponse(e);
		}
	}

	/**
	 * @param dashboardIdOrName           - dashboard name/id
	 * @param updateRequest - request to update dashboard
	 * @return dashboard metadata.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/dashboard/{dashboardIdOrName}/update")
	public Response updateDashboardMetadata(@PathParam("dashboardIdOrName") String dashboardIdOrName, MetadataUpdateRequest updateRequest) {
		try {
			// Follows the same flow as updateDisplayMetadata on the dashboard entity type. Here
			// the base definition goes to baseFormDefinitionTmp and the search definition to
			// searchFormDefinition.
			SimpleQuery dashboardQuery = QueryUtils.select().from(EntityNameConstants.DASHBOARDTYPE);
			if (CastUtils.isNumberContent(dashboardIdOrName)) {
				dashboardQuery.whereId(CastUtils.getIntegerValue(dashboardIdOrName));
			} else {
				dashboardQuery.whereShortName(dashboardIdOrName);
			}
			EntityDTO display = dashboardQuery.getRecord();
			if (CommonUtils.isEmpty(display)) {
				throw new LocalizedNotFoundException("Dashboard.notFound", dashboardIdOrName);
			}
			boolean isChanged = false;
			if (updateRequest.getBaseFormDefinition() != null) {
				display.set("baseFormDefinitionTmp", updateRequest.getBaseFormDefinition());
				isChanged = true;
			}
			if (updateRequest.getSearchFormDefinition() != null) {
				display.set("searchFormDefinition", updateRequest.getSearchFormDefinition());
				isChanged = true;
			}
			if (isChanged) {
				ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(display.getEntityTypeId());
				externalLogicEngine.updateEntity(display);
			}
			// The reply is produced by the GET dashboard path, so the lookup rules above apply to
			// it.
			return getDashboardMetadataByIdOrName(dashboardIdOrName);
		} catch (Exception e) {
			log.error("Failed update dashboard metadata", e);
			return toErrorResponse(e);
		}
	}

	@GET
	@Path("/entity/{tableIdOrName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEntityMetadataByIdOrName(@PathParam("tableIdOrName") String tableIdOrName) {
		try {
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(tableIdOrName);
			// RecordMetadata is built from the entity description alone, with null as its second
			// argument.
			RecordMetadata recordMetadata = new RecordMetadata(entityDescription, null);
			return Response.ok(recordMetadata).build();
		} catch (Exception e) {
			log.error("Failed to build getEntityMetadataByIdOrName for " + tableIdOrName, e);
			return toErrorResponse(e);
		}
	}

	@POST
	@Path("/entity")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEntityMetadataByIdOrName(List<String> tableNames) {
		try {
			// Results are keyed by each requested string exactly as sent, so a name repeated in
			// the list yields one entry. The first failing lookup aborts the loop, so no partial
			// map is ever returned; a null list also ends in the catch block.
			Map<String, Object> metadataMap = new HashMap<>();
			for (String tableName : tableNames) {
				EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(tableName);
				metadataMap.put(tableName, new RecordMetadata(entityDescription, null));
			}
			return Response.ok(metadataMap).build();
		} catch (Exception e) {
			log.error("Failed to build getEntityMetadataByIdOrName for tableNames: " + tableNames, e);
			return toErrorResponse(e);
		}
	}
}
