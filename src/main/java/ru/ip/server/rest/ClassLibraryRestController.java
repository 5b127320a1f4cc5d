/*
 * Serves JSON descriptions of classes and their public methods. GET /meta/classlibrary/lib
 * describes the classes cached for the caller's workspace. GET /meta/classlibrary/utils describes
 * server utility classes found once by reflection when this class is initialised. Both go through
 * buildClassLibraryMetaResponse, which turns each non-anonymous class into a map of its simple
 * name and its methods, the methods coming from buildMethodsPartOfPesponse. Failures are logged
 * and turned into a response by toErrorResponse, which is inherited from ApiV2RestController.
 */
package ru.ip.server.rest;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.response.classlibrary.ClassLibraryMethodMetaResponse;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ReflectionUtils;

@Path("/meta/classlibrary")
public class ClassLibraryRestController implements ApiV2RestController {
	/**
	 * Each key is passed with its boolean to ReflectionUtils.findAllClassesOfApplicationPackage.
	 * HashMap iteration order does not affect the result because the final list is sorted.
	 */
	private static final Map<String, Boolean> SERVER_UTILS_PACKAGE_PATHS = new HashMap<>();
	private static final Log log = Log.getLogger(ClassLibraryRestController.class);
	/**
	 * Built once in the static block and shared by every request, whatever the caller's workspace.
	 */
	private static final List<Map<String, Object>> metaUtilsInfo;

	static {
		SERVER_UTILS_PACKAGE_PATHS.put("ru.ip.server.utils", true);
		SERVER_UTILS_PACKAGE_PATHS.put("ru.ip.server.support", false);
		SERVER_UTILS_PACKAGE_PATHS.put("ru.ip.server.database.sql.SQLUtils.class", false);
		// An exception thrown during this reflection makes class initialisation fail with
		// ExceptionInInitializerError, so the whole controller becomes unusable.
		metaUtilsInfo = buildClassLibraryMetaResponse(SERVER_UTILS_PACKAGE_PATHS
				.entrySet()
				.stream()
				.flatMap(path ->
						ReflectionUtils.findAllClassesOfApplicationPackage(path.getKey(), path.getValue()).stream()
				)
				.collect(Collectors.toList()));
	}

	@SuppressWarnings("unchecked")
	@GET
	@GZIP
	@NoCache
	@Path("/lib")
	@Produces("application/json")
	public Response getClassLibraryMetaInformation() {
		try {
			// The class list depends on the caller's workspace, so the metadata is rebuilt on
			// every request rather than cached here.
			Integer workspaceId = ContextUtils.getWorkspaceId();
			List<Class<?>> libraryClasses =
					CacheManager.getInstance().getClassLibraryListOfClassesByWorkspaceIdOrName(workspaceId);
			List<Map<String, Object>> entity = buildClassLibraryMetaResponse(libraryClasses);
			return Response.status(Response.Status.OK).entity(entity).build();
		} catch (Exception e) {
			log.error("Failed to get class library meta information.", e);
			return toErrorResponse(e);
		}
	}

	@GET
	@GZIP
	@NoCache
	@Path("/utils")
	@Produces("application/json")
	public Response getUtilsMetaInformation() {
		try {
			return Response.status(Response.Status.OK).entity(metaUtilsInfo).build();
		} catch (Exception e) {
			log.error("Failed to get system utils meta information.", e);
			return toErrorResponse(e);
		}
	}

	/**
	 * Anonymous classes are dropped. The rest are sorted by simple name ignoring case, so "alpha",
	 * "Beta", "gamma" keep that order. Two classes with the same simple name from different
	 * packages both appear and cannot be told apart.
	 */
	private static List<Map<String, Object>> buildClassLibraryMetaResponse(List<Class<?>> libraryClasses) {
		return libraryClasses
				.stream()
				.filter(c -> !c.isAnonymousClass())
				.map(c -> {
					// LinkedHashMap keeps "class" ahead of "methods" when Jackson serialises the
					// map.
					LinkedHashMap<String, Object> params = new LinkedHashMap<>();
					params.put("class", c.getSimpleName());
					List<ClassLibraryMethodMetaResponse> methods = buildMethodsPartOfPesponse(c.getDeclaredMethods());
					params.put("methods", methods);
					return params;
				})
				.sorted(Comparator.comparing(map -> ((String) map.get("class")), String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toList());
	}

	/**
	 * Only methods declared on the class itself are listed; inherited ones are not. Synthetic
	 * methods such as bridges are excluded, and overloads all remain. Sorting by name is
	 * case-sensitive, so "Zeta" comes before "alpha".
	 */
	private static List<ClassLibraryMethodMetaResponse> buildMethodsPartOfPesponse(Method[] declaredMethods) {
		return Arrays
				.stream(declaredMethods)
				.filter(m -> !m.isSynthetic())
				.filter(m -> Modifier.isPublic(m.getModifiers()))
				.map(method ->
						new ClassLibraryMethodMetaResponse(ReflectionUtils.buildSimpleMethodName(method),
								ReflectionUtils.getSimpleGenericTypeName(method.getGenericReturnType())))
				.sorted(Comparator.comparing(ClassLibraryMethodMetaResponse::getName))
				.collect(Collectors.toList());
	}

}
