/*
 * Static helpers that create, update and evaluate stored parameter values of a CI, and turn health
 * changes logged in the current session context into one incident. Type and parameter metadata
 * come from CITypeCache and CITypeParamCache, and stored values are read through QueryUtils from
 * the ciparam table. Every write goes through a CIParam, which is either built over an existing
 * ciparam record or created new, and then saved with saveValue. createIncidentByRSMHealthLog reads
 * ciparamhealthlog rows tagged with the current context and decides from typical faults and health
 * states whether to insert an incident.
 */
package ru.ip.server.module.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.module.cms.cache.CITypeCache;
import ru.ip.server.module.cms.cache.CITypeParamCache;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.module.cms.model.CITypeParam;
import ru.ip.server.module.cms.model.CITypeParamHealthRange;
import ru.ip.server.module.cms.model.CITypeParamHealthState;
import ru.ip.server.module.itsm.PriorityCode;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class RSMUtils {

	private static final Log log = Log.getLogger(RSMUtils.class.getName());
	
	public static final String RELATION_POINT_SEP_CHAR = "_";
	
	public static final String IM_PRIORITY_FIELD = "priority";
	public static final String IM_DEADLINE_FIELD = "deadline";
	
	/**
	 * Key of the environment variable that updateCITypeParamValueByIncident sets to the incident
	 * id while the parameter is written, and sets back to null afterwards.
	 */
	public static final String IM_RSM_ROOT_INCIDENT_ID = "IM_RSM_ROOT_INCIDENT_ID";
	
	private RSMUtils() { }
	
	/**
	 * Joins the two ids with the same underscore held in RELATION_POINT_SEP_CHAR, so (12, 345)
	 * gives "12_345"; a null id becomes the text "null" through string concatenation.
	 */
	public static String getRsmId(Integer ciTypeId, Integer ciId) {
		return ciTypeId + "_" + ciId;
    }
	    
	public static void updateParameters(Integer ciTypeId, Integer ciId) {
		RSMParamsService rsmParamsService = new RSMParamsService();		
		rsmParamsService.updateCIParamsTree(ciTypeId, ciId);
	}
	
	public static void createParameters(EntityDTO ci) {
		Integer ciTypeId = CIType.getCITypeIdByRecord(ci);
		createParameters(ciTypeId, ci.getId());
	}
	
	/**
	 * Walks every parameter of the type in ascending sortOrder and saves each one, reusing the
	 * stored ciparam record when one exists and creating a new CIParam otherwise.
	 */
	public static void createParameters(Integer ciTypeId, Integer ciId) {
		CIType ciType = CITypeCache.getInstance().get(ciTypeId);
		ciType.getCiTypeParams().values().stream().sorted(Comparator.comparing(CITypeParam::getSortOrder)).forEach(ciTypeParam -> {
			EntityDTO ciParamDTO = getCIParam(ciId, ciTypeParam.getId());
			CIParam ciParam = CommonUtils.isEmpty(ciParamDTO) ? new CIParam(ciId, ciTypeParam) : new CIParam(ciParamDTO, ciTypeParam);
			ciParam.saveValue();
		});
	}
	
	/**
	 * Returns the single ciparam record that matches both the CI id and the type parameter id;
	 * getCIParams below runs the same lookup for a list of parameter ids through an IN clause.
	 */
	public static EntityDTO getCIParam(Integer ciId, Integer ciTypeParamId) {
		return QueryUtils.select().from("ciparam").where("ci=:_ci and ciParam=:_ci_param").bind("_ci", ciId).bind("_ci_param", ciTypeParamId).getRecord();
	}
	
	public static List<EntityDTO> getCIParams(Integer ciId, List<Integer> ciTypeParamIds) {
		return QueryUtils.select().from("ciparam").where("ci=:_ci and ciParam in (:_ci_param_ids)").bind("_ci", ciId).bind("_ci_param_ids", ciTypeParamIds).getRecordList();
	}
	
	/**
	 * Looks up the parameter definition in the cache and passes it, with the record and value, to
	 * a new CITypeParamHealthService. The CI overload below goes through ci.getRecord().
	 */
	public static String getCIParamHealthIndicator(EntityDTO ciRecord, Integer ciTypeParamId, Object value) {
		CITypeParamHealthService healthService = new CITypeParamHealthService();
		
		CITypeParam ciTypeParam = CITypeParamCache.getInstance().get(ciTypeParamId);
		
		return healthService.getParamHealth(ciRecord, ciTypeParam, value);
	}
	
	public static String getCIParamHealthIndicator(CI ci, Integer ciTypeParamId, Object value) {
		return getCIParamHealthIndicator(ci.getRecord(), ciTypeParamId, value);
	}
	
	/**
	 * Returns the new incident id, or null when no parameters are tracked, no log rows match, or
	 * no row qualifies for an incident. At most one incident is inserted per call, whatever the
	 * number of rows.
	 */
	public static Integer createIncidentByRSMHealthLog() {
		// The states are converted with toSystemCase so that they compare equal to the stored
		// newHealthValue strings.
		List<String> badHealthStates = Arrays.asList(
			CommonUtils.toSystemCase(CITypeParamHealthState.WARN.getName()), CommonUtils.toSystemCase(CITypeParamHealthState.ERROR.getName()));
		
		String contextTag = ContextUtils.getContextTag();
		
		// Tracked parameters are the ones named "health" plus any parameter referenced by a
		// typical fault; the set removes duplicates that appear in both lists.
		List<Integer> healthParamIds = QueryUtils.select("ciparamsid").from("citypeparams").where("paramName=:_p_name").bind("_p_name", "health").getIntegerList();
		List<Integer> havingFaultParamIds = QueryUtils.select().from("citypicalfault").getIntegerList("ciTypeParam");
		
		Set<Integer> trackedParamIds = new HashSet<>();
		trackedParamIds.addAll(healthParamIds);
		trackedParamIds.addAll(havingFaultParamIds);
		
		if (CommonUtils.isEmpty(trackedParamIds)) {
			return null;
		}
		
		// Null ids from either query are removed before the set is bound into the IN clause.
		trackedParamIds = trackedParamIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
		
		// Only rows in which the health actually changed into WARN or ERROR during the current
		// session context are read.
		List<EntityDTO> logItems = QueryUtils.select().from("ciparamhealthlog")
			.where("oldHealthValue<>newHealthValue and newHealthValue in (:_bad_health_states) and ciTypeParamId in (:_tracked_param_ids) and sessionContextTag=:_session_context_tag")
			.bind("_bad_health_states", badHealthStates).bind("_tracked_param_ids", trackedParamIds).bind("_session_context_tag", contextTag).getRecordList();
		
		if (CommonUtils.isEmpty(logItems)) {
			return null;
		}
		
		CITypeParamTypicalFaultService faultService = new CITypeParamTypicalFaultService();
		
		Integer priority = PriorityCode.LOW.getCode();
		Integer faultId = null;
		
		Integer affectedCiTypeId = null, affectedCiId = null, affectedCiTypeParamId = null;
		DateTime deadline = null;
		
		String title = null;
		List<String> descriptionLines = new ArrayList<>();
		
		boolean doCreateIncident = false;
		
		for (EntityDTO logItem : logItems) {
			Integer ciId = logItem.getAsInteger("ciId");
			
			CIType ciType = CITypeCache.getInstance().get(logItem.getAsInteger("ciTypeId"));
			CITypeParam ciTypeParam = CITypeParamCache.getInstance().get(logItem.getAsInteger("ciTypeParamId"));
			
			CITypeParamHealthState newHealthState = CITypeParamHealthState.fromString(logItem.getAsString("newHealthValue"));
			
			CI ci = new CI(ciType.getId(), ciId);
			
			String eventName = "Показатель здоровья параметра '" + ciTypeParam.getDisplayName()
				+ "' " + "КЕ " + ciType.getDisplayName() + " " + ciId + " перешел в значение " + newHealthState;
			
			// The first log row fixes the affected CI and parameter. Later rows only add lines to
			// the description.
			if (affectedCiTypeId == null && affectedCiId == null) {
				affectedCiTypeId = ciType.getId();
				affectedCiId = ciId;
				affectedCiTypeParamId = ciTypeParam.getId();
			}
			
			// A typical fault that matches the new value takes over the priority, fault id,
			// deadline and title. When several rows match, the last one processed wins.
			EntityDTO ciTypicalFault = faultService.getTypicalFailure(ci, ciTypeParam.getId(), logItem.get("newValue"));
			
			if (ciTypicalFault != null) {
				eventName = "Типовая неисправность '" + ciTypicalFault.getAsString("displayName") + "': " + eventName;
			
				priority = ciTypicalFault.getAsInteger("priority");
				
				faultId = ciTypicalFault.getId();
				
				// The deadline is now plus the configured amount in the given units, so deadline 4
				// with units naming hours gives now + 4 hours. If either field is empty, the
				// deadline keeps whatever an earlier row set.
				if (!ciTypicalFault.isFieldEmpty("deadlineUnits") && !ciTypicalFault.isFieldEmpty("deadline")) {
					TimeUnits planningTimeUnit = CommonUtils.searchEnumItemByName(TimeUnits.class, ciTypicalFault.getAsString("deadlineUnits"));
					
					deadline = DateTime.now().plus(planningTimeUnit.toPeriod(ciTypicalFault.getAsInteger("deadline")));
				}
				
				title = eventName;
				doCreateIncident = true;
			}
			else {
				// Without a typical fault, only ERROR leads to an incident: HIGH priority and a
				// one-day deadline. This can overwrite values set by an earlier fault row. A WARN
				// row only adds a description line.
				if (newHealthState == CITypeParamHealthState.ERROR) {
					priority = PriorityCode.HIGH.getCode();
					deadline = DateTime.now().plusDays(1);
					doCreateIncident = true;
				}
			}
			
			descriptionLines.add(eventName);
		}
		
		if (!doCreateIncident) {
			return null;
		}
		
		// With no fault matched, the title falls back to the first event line, which always exists
		// because doCreateIncident implies at least one row.
		if (title == null || title.isEmpty()) {
			title = descriptionLines.get(0);
		}
		
		EntityDTO incident = new EntityDTO("incident");
		incident.set("ciType", affectedCiTypeId);
		incident.set("ci", affectedCiId);
		incident.set("ciTypeParam", affectedCiTypeParamId);
		incident.set("source", "RSM");
		incident.set("displayName", title);
		incident.set("description", CommonUtils.join(descriptionLines, "\n"));
		
		// The first id returned by getUpRelatedIDsWithType with argument 1 becomes the incident's
		// service; if the list is empty, no service is set.
		List<Integer> services = CIRelationUtils.getUpRelatedIDsWithType(affectedCiTypeId, affectedCiId, 1);
		if (!CommonUtils.isEmpty(services)) {
			incident.set("service", services.get(0));
		}
		
		incident.set("ciTypicalFault", faultId);
		incident.set("deadline", deadline);
		incident.set("priority", priority);
		
		incident.doInsert();
		
		log.info("Incident with id " + incident.getId() + " has been created by ciparamhealthlog records with context tag " + contextTag);
		
		return incident.getId();
	}
	
	/**
	 * Resolves the short name to a type id and the parameter name to its definition, then
	 * delegates to the id-based overload.
	 */
	public static void setCITypeParamValue(String ciTypeShortName, Integer ciId, String paramName, Object paramValue) {
		Integer ciTypeId = CIType.getCITypeIdByShortName(ciTypeShortName);
		
		CIType ciType = CITypeCache.getInstance().get(ciTypeId);
		
		CITypeParam ciTypeParam = ciType.getCITypeParam(paramName);
		
		setCITypeParamValue(ciTypeId, ciId, ciTypeParam.getId(), paramValue);
	}
	
	/**
	 * Returns silently when any argument is null, so a null value never reaches the stored
	 * parameter.
	 */
	public static void setCITypeParamValue(Integer ciTypeId, Integer ciId, Integer ciTypeParamId, Object paramValue) {
		if (ciTypeId == null || ciId == null || ciTypeParamId == null || paramValue == null) {
			return;
		}
		
		CITypeParam ciTypeParam = CITypeParamCache.getInstance().get(ciTypeParamId);
		
		// Rejects a parameter that belongs to a different CI type.
		if (!CommonUtils.isSame(ciTypeId, ciTypeParam.getCiTypeId())) {
			throw new ValidationException("Тип КЕ " + ciTypeId + " несовместим с параметром типа КЕ " + ciTypeParamId);
		}
		
		if (ciTypeParam.isCalculable()) { // calculated parameters can't be set manually
			throw new ValidationException("Значение параметра КЕ '" + ciTypeParam.getDisplayName() + "' не может быть задано вручную, тк является вычисляемым");
		}
		
		EntityDTO ciParamRecord = getCIParam(ciId, ciTypeParamId);
		
		// Reuses the stored record when present, so the value is updated in place instead of
		// creating a second ciparam row.
		CIParam ciParam = !CommonUtils.isEmpty(ciParamRecord) ? new CIParam(ciParamRecord, ciTypeParam) : new CIParam(ciId, ciTypeParam);
		ciParam.setCurrentValue(paramValue);
		ciParam.saveValue();
	}
	
	/**
	 * Builds the OK value from the configured OK health range. It throws ValidationException when
	 * no OK range exists.
	 */
	public static Object getCITypeParamOKValue(Integer ciTypeParamId) {
		EntityDTO okHealthSettings = CITypeParamHealthRange.getRecord(ciTypeParamId, CITypeParamHealthState.OK);
		
		if (CommonUtils.isEmpty(okHealthSettings)) {
			throw new ValidationException("Показатель здоровья для значения 'OK' не настроен для параметра КЕ " + ciTypeParamId);
		}
		
		CITypeParam ciTypeParam = CITypeParamCache.getInstance().get(ciTypeParamId);
		
		CITypeParamHealthRange okHealthRange = new CITypeParamHealthRange(okHealthSettings);
		
		// isOkValueIncreasing decides the argument order passed to emptySub: lower then upper when
		// increasing, upper then lower otherwise.
		if (ciTypeParam.isOkValueIncreasing()) {
			return CommonUtils.emptySub(okHealthRange.getLowerValue(), okHealthRange.getUpperValue());
		}
		else {
			return CommonUtils.emptySub(okHealthRange.getUpperValue(), okHealthRange.getLowerValue());
		}
	}
	
	/**
	 * A null fault id yields null. Otherwise the fault's lower and upper bounds, read as doubles,
	 * are combined with emptySub.
	 */
	public static Object getCITypeParamTypicalFaultValue(Integer failureId) {
		if (failureId == null) {
			return null;
		}
		
		EntityDTO failureDTO = QueryUtils.getRecordById("citypicalfault", failureId);
		
		Double lowerValue = failureDTO.getAsDouble("lowerValue");
		Double upperValue = failureDTO.getAsDouble("upperValue");
		
		return CommonUtils.emptySub(lowerValue, upperValue);
	}
	
	/**
	 * The incident id is published in the environment variable only for the duration of the write
	 * and cleared right after it. The value is read from the incident as a string.
	 */
	public static void updateCITypeParamValueByIncident(EntityDTO incident) {
		ContextUtils.setEnvironmentVar(IM_RSM_ROOT_INCIDENT_ID, incident.getId());
		
		setCITypeParamValue(incident.getAsInteger("citype"), incident.getAsInteger("ci"), incident.getAsInteger("citypeparam"), incident.getAsString("citypeparamvalue"));
		
		ContextUtils.setEnvironmentVar(IM_RSM_ROOT_INCIDENT_ID, null);
	}
	
	public static Integer getCITypeIdByShortName(String ciTypeShortName) {
		return CIType.getCITypeIdByShortName(ciTypeShortName);
	}
	
}
