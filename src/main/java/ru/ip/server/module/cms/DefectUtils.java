package ru.ip.server.module.cms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс для работы с дефектами
 */
public class DefectUtils {

    public static final String DEFECT_TABLE_NAME = "defect";
    public static final String DEFECT_CODE_FIELD = "code_defect";
    public static final String DEFECT_TYPE_FAULT_TABLE_NAME = "defect_type_fault";
    public static final String DEFECT_INCIDENT_TABLE_NAME = "defect_incident";
    public static final String DEFECT_DTO_VAR_NAME = "defectDTO";
    public static final String DEFECT_TYPE_FAULT_DTO_VAR_NAME = "defectTypeFaultDTO";
    public static final String INCIDENT_DTO_VAR_NAME = "incidentDTO";
    public static final String CREATE_INCIDENT_BY_DEFECT_METHOD = "Lib.RSMDefectUtils.createIncidentByDefect(" +
            DEFECT_DTO_VAR_NAME + ", " + DEFECT_TYPE_FAULT_DTO_VAR_NAME + ")";
    public static final String UPDATE_INCIDENT_BY_DEFECT_METHOD = "Lib.RSMDefectUtils.updateIncidentByDefect(" +
            INCIDENT_DTO_VAR_NAME + ", " + DEFECT_DTO_VAR_NAME + ", " + DEFECT_TYPE_FAULT_DTO_VAR_NAME + ")";

    private DefectUtils() {
    }

    /**
     * Находит по записи КЕ связанные с этим объектом дефекты и создает / обновляет для них нарушения.
     *
     * @param ciTypeId Иденитификатор типа КЕ
     * @param ciId     Идентификатор КЕ
     */
    public static void createOrUpdateIncidentsByDefects(Integer ciTypeId, Integer ciId) {
        // Only active defects that have both a code and a value can produce incidents.
        List<EntityDTO> defects = QueryUtils.select().from(DEFECT_TABLE_NAME)
                .where("isActive=1 and ci_type=:_c_type and ci_id=:_ci_id " +
                        "and " + DEFECT_CODE_FIELD + " is not null and value is not null")
                .bind("_c_type", ciTypeId)
                .bind("_ci_id", ciId).getRecordList();
        if (defects == null || defects.isEmpty()) {
            return;
        }
        // In system case, as the query compares the lower-cased field with the list.
        List<String> defectCodes = defects.stream().map(defect -> CommonUtils.toSystemCase(defect.getAsString(DEFECT_CODE_FIELD))).collect(Collectors.toList());
        // Fault definitions for all codes are loaded in one query rather than once per defect.
        Map<String, List<EntityDTO>> defectTypeFaults = getDefectTypeFaultsByCodes(defectCodes);
        if (MapUtils.isEmpty(defectTypeFaults)) {
            return;
        }
        defects.forEach(defect -> {
            // Codes are normalised the same way as the map keys in getDefectTypeFaultsByCodes;
            // without this, case differences would miss matches.
            String defectCode = CommonUtils.toSystemCase(defect.getAsString(DEFECT_CODE_FIELD));
            List<EntityDTO> codedFaults = Optional.ofNullable(defectTypeFaults.get(defectCode))
                    .orElse(new ArrayList<>());
            // Every matching fault definition is processed, so one defect can trigger several
            // create or update calls.
            for (EntityDTO faultDef : codedFaults) {
                if (faultDef != null &&
                        isInRange(defect.getAsDouble("value"), faultDef.getAsDouble("lowerValue"), faultDef.getAsDouble("upperValue"))
                        && checkIncidentCondition(defect, faultDef, defects)) {
                    processDefectFault(defect, faultDef);
                }
            }
        });
    }

    /**
     * Запускает обработку нарушения
     *
     * @param defect   Запись дефекта
     * @param faultDef Запись типового нарушения дефекта
     */
    public static void processDefectFault(EntityDTO defect, EntityDTO faultDef) {
        Map<String, Object> setParams = new HashMap<>();
        setParams.put(DEFECT_DTO_VAR_NAME, defect);
        setParams.put(DEFECT_TYPE_FAULT_DTO_VAR_NAME, faultDef);
        // One incident per defect: the first link found is reused and updated; otherwise a new
        // incident is created through the script library and linked.
        Integer incidentId = getIncidentIdByDefectId(defect.getId());
        if (incidentId == null) {
            incidentId = CastUtils.getIntegerValue(JavaInterpreter.evalBase("Integer incidentId = " + CREATE_INCIDENT_BY_DEFECT_METHOD,
                    setParams, "incidentId"));
            // If the script returns no id, no link is stored, so a later run will create another
            // incident.
            createDefectIncidentRelation(defect.getId(), incidentId);
        } else {
            EntityDTO incidentDTO = QueryUtils.getRecordById("incident", incidentId);
            setParams.put(INCIDENT_DTO_VAR_NAME, incidentDTO);
            JavaInterpreter.evalBase(UPDATE_INCIDENT_BY_DEFECT_METHOD, setParams, new ArrayList<>());
        }
    }

    /**
     * Проверяет условия для типового нарушения
     *
     * @param defect          Запись дефекта
     * @param faultDef        Запись типового нарушения дефекта
     * @param relatedDefects  список других дефектов
     * @return Результат проверки
     */
    public static boolean checkIncidentCondition(EntityDTO defect, EntityDTO faultDef, List<EntityDTO> relatedDefects) {
        String conditionScript = faultDef.getAsString(CITypeParamTypicalFaultService.CONDITION_SCRIPT_FIELD);
        if (conditionScript == null || conditionScript.isEmpty()) {
            return true;
        }
        CI ci = new CI(defect.getAsInteger("ci_type"), defect.getAsInteger("ci_id"));
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set(DEFECT_DTO_VAR_NAME, defect);
        serverDTO.set(DEFECT_TYPE_FAULT_DTO_VAR_NAME, faultDef);
        serverDTO.set("relatedDefects", relatedDefects);
        serverDTO.set("ci", ci);

        return JavaInterpreter.evalCondition(conditionScript, serverDTO);
    }

    /**
     * Проверяет попадает ли значение дефекта в диапазон значений нарушения
     * <p>
     * При обеих заданных границах: faultLowerValue ≤ defectValue ≤ faultUpperValue;
     * при одной заданной границе она не включается в диапазон.
     *
     * @param defectValue     Значение дефекта
     * @param faultLowerValue Нижняя граница значений типового нарушения
     * @param faultUpperValue Верхняя граница значений типового нарушения
     * @return Признак нахождения значения в диапазоне
     */
    public static boolean isInRange(Double defectValue, Double faultLowerValue, Double faultUpperValue) {
        if (defectValue == null || (faultLowerValue == null && faultUpperValue == null)) {
            return false;
        }
        if (faultLowerValue != null && faultUpperValue != null &&
                (faultLowerValue <= defectValue && defectValue <= faultUpperValue)) {
            return true;
        } else if (faultUpperValue == null && faultLowerValue < defectValue) {
            return true;
        } else return faultLowerValue == null && defectValue < faultUpperValue;
    }

    /**
     * Ищет и возвращает записи типовых нарушений дефектов для кодов дефектов, сгруппированные по коду
     *
     * @param defectCodes Коды дефектов
     * @return Коллекция типовых нарушений дефектов для кодов дефектов
     */
    public static Map<String, List<EntityDTO>> getDefectTypeFaultsByCodes(List<String> defectCodes) {
        Map<String, List<EntityDTO>> faultByCodes = new HashMap<>();
        List<EntityDTO> defectFaults = QueryUtils.select().from(DEFECT_TYPE_FAULT_TABLE_NAME)
                .where("lower(defectTypeCode) in (:_codes)").bind("_codes", defectCodes).getRecordList();
        defectFaults.forEach(defectFault -> {
            // Keys are normalised with toSystemCase so lookups by defect code match whatever the
            // stored case.
            String defectTypeCode = CommonUtils.toSystemCase(defectFault.getAsString("defectTypeCode"));
            if (faultByCodes.containsKey(defectTypeCode)) {
                faultByCodes.get(defectTypeCode).add(defectFault);
            } else {
                List<EntityDTO> codedFaults = new ArrayList<>();
                codedFaults.add(defectFault);
                faultByCodes.put(defectTypeCode, codedFaults);
            }
        });
        return faultByCodes;
    }

    /**
     * Ищет и возвращает ИД нарушения, связанного с записью дефекта
     *
     * @param defectId Идентификатор записи дефекта
     * @return ИД нарушения, связанного с дефектом
     */
    public static Integer getIncidentIdByDefectId(Integer defectId) {
        List<Integer> incidentIds = QueryUtils.select().from(DEFECT_INCIDENT_TABLE_NAME)
                .where("defectId=:_def_id").bind("_def_id", defectId).getIntegerList("incidentId");
        // If several links exist, only the first is used.
        if (incidentIds.isEmpty()) {
            return null;
        }
        return incidentIds.get(0);
    }

    /**
     * Создает связь между дефектов и нарушением
     *
     * @param defectId   Идентификатор записи дефекта
     * @param incidentId Идентификатор записи нарушения
     */
    public static void createDefectIncidentRelation(Integer defectId, Integer incidentId) {
        // Silently skips the link when either id is missing.
        if (defectId == null || incidentId == null) {
            return;
        }
        EntityDTO defectIncident = new EntityDTO(DEFECT_INCIDENT_TABLE_NAME);
        defectIncident.set("defectId", defectId);
        defectIncident.set("incidentId", incidentId);
        defectIncident.doInsert();
    }
}
