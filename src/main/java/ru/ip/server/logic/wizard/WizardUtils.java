/*
 * Static helpers that move an entity through a wizard and look up the wizard, the transition, the
 * running entity wizard and the target record. doTransition runs the before-move rules, then saves
 * and advances the entity wizard (or finishes it on the last transition). It then writes a log
 * row, runs the after-move rules and stores the entity state for the step it left. Step data is
 * kept as JSON per step and merged back into one record by collectRecordFromSteps.
 */
package ru.ip.server.logic.wizard;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.logic.rule.RuleEngine;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;

public class WizardUtils {
    private WizardUtils() {
    }

    /**
     * Only the field map goes into the JSON and the entity type id is not stored, so
     * deserializeEntity needs it passed back in.
     */
    public static String serializeEntity(EntityDTO entity) {
        return JSONUtils.map2json(entity.getFieldList());
    }

    public static EntityDTO deserializeEntity(String json, Integer entityTypeId) {
        return new EntityDTO(entityTypeId, JSONUtils.json2Map(json));
    }

    /**
     * Rows come newest first, ordered by log id descending, and they are the rows that
     * logEntityWizardTransition inserts.
     */
    public static List<EntityDTO> getEntityWizardStepLog(String entityWizardStepShortName) {
        return QueryUtils.select().from("wizardentitytransitionlog")
                .where("entity_wizard_shortname = :_ews")
                .bind("_ews", entityWizardStepShortName)
                .orderBy("wizardentitytransitionlogid desc")
                .getRecordList();
    }

    public static void doTransition(Wizard wizard, WizardTransition transition,
                                    EntityWizard entityWizard, EntityDTO newEntity, EntityDTO oldEntity) {
        // Captured before the move because moveEntityWizardStep may change the current step, so
        // the state is stored against the step the entity left.
        Integer currentStepId = entityWizard.getCurrentStepId();

        // Before-transition rules see the entity before the wizard is saved or advanced, and
        // after-transition rules see it once the step has moved; both passes get the same new and
        // old entity.
        processWizardRules(newEntity, oldEntity, transition, false);

        moveEntityWizardStep(wizard, transition, entityWizard);

        processWizardRules(newEntity, oldEntity, transition, true);

        entityWizard.updateEntityStateByStepId(currentStepId, newEntity);
    }

    private static void processWizardRules(EntityDTO newEntity, EntityDTO oldEntity, WizardTransition transition, boolean executeAfterTransition) {
        RuleEngine.processRules(transition.getTransitionsRuleIdByExecuteFilter(executeAfterTransition), newEntity, oldEntity);
    }

    private static void moveEntityWizardStep(Wizard wizard, WizardTransition transition, EntityWizard entityWizard) {
        // The entity wizard is saved before the step changes. A last transition finishes through
        // saveWizard instead of moving to a next step, and in both cases one log row is written.
        entityWizard.save();

        if (transition.isLast()) {
            entityWizard.saveWizard(wizard);
        } else {
            entityWizard.updateCurrentStep(transition);
        }
        logEntityWizardTransition(wizard, transition, entityWizard);
    }

    private static void logEntityWizardTransition(Wizard wizard, WizardTransition transition, EntityWizard entityWizard) {
        EntityDTO entityTransitionLog = new EntityDTO(CacheManager.getInstance().getEntityDescriptionByIdOrName("wizardentitytransitionlog"));
        entityTransitionLog.set("wizard_transition_id", transition.getWizardTransitionId());
        entityTransitionLog.set("wizard_id", wizard.getWizardId());
        entityTransitionLog.set("entity_wizard_shortname", entityWizard.getShortName());
        entityTransitionLog.doInsert();
    }

    public static Wizard getWizardOrThrowNotFound(String wizardIdOrName) {
        try {
            return CacheManager.getInstance().getWizardByIdOrName(wizardIdOrName);
        } catch (Exception e) {
            throw new NotFoundException("Визард с идентификатором: " + wizardIdOrName + " не найден по причине: " + e.getMessage());
        }
    }

    public static WizardTransition getWizardTransitionOrThrowNotFound(String transitionIdOrName) {
        try {
            return CacheManager.getInstance().getWizardTransitionByIdOrName(transitionIdOrName);
        } catch (Exception e) {
            throw new NotFoundException("Переход с идентификатором: " + transitionIdOrName + " не найден по причине: " + e.getMessage());
        }
    }

    public static EntityWizard getEntityWizardOrThrowIllegal(Wizard wizard, String entityWizardStepIdOrShortName) {
        // The argument may be an id or a short name of a running entity wizard; if none exists,
        // the wizard is reported as not started for the record.
        EntityWizard entityWizard = new EntityWizard(entityWizardStepIdOrShortName);
        if (!entityWizard.isExists()) {
            throw new IllegalArgumentException("Визард с id:" + wizard.getWizardId() + " не запущен для этой записи");
        }

        // With no held record yet, the current step's editing entity is fetched or created with no
        // initial fields.
        if (CommonUtils.isEmpty(entityWizard.getHeldRecordId())) {
            entityWizard.getOrCreateCurrentStepEditingEntity(Collections.emptyMap());
        }

        return entityWizard;
    }

    public static Integer getWizardEntityTypeOrThrow(Wizard wizard) {
        // Only MANUAL steps count, and each maps to the entity type of its display. The set drops
        // duplicates: manual steps on types 5 and 5 give {5}, and 5 is returned.
        Set<Integer> entityTypes = wizard.getSteps().values().stream()
                .filter(wizardStep -> wizardStep.getWizardStepType().equals(WizardStepType.MANUAL))
                .map(step -> CacheManager.getInstance()
                        .getDisplayDescription(step.getDisplayId()).getEntityTypeId())
                .collect(Collectors.toSet());
        // A single null element gives the settings error. Two or more types, such as {5, 7}, or no
        // manual steps at all fall through to the "more than one entityType" error.
        if (entityTypes.size() == 1) {
            return entityTypes.stream()
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElseThrow(() -> new ServerException("В шагах wizard с id:" + wizard.getWizardId() +
                            " невозможно вычислить единую Таблицу, которую он редактирует. " +
                            "Проверьте настройки шагов wizard(wizard_step), и display которые они хранят."));
        }
        throw new ServerException("Wizard редактирует больше одного entityType");
    }

    public static Integer getHeldRecordByIdOrShortNameOrThrowNotFound(Integer entityTypeId, String entityIdOrShortName) {
        // Empty input means there is no held record, so null is returned instead of an exception.
        if (CommonUtils.isEmpty(entityIdOrShortName)) {
            return null;
        }
        // Numeric text such as "42" is looked up by id 42, and anything else, such as "abc", by
        // short name. A miss on either path throws IllegalArgumentException; a hit returns that
        // record's key value.
        if (CastUtils.isNumberContent(entityIdOrShortName)) {
            EntityDTO recordById = QueryUtils.getRecordById(entityTypeId, CastUtils.getIntegerValue(entityIdOrShortName));
            if (CommonUtils.isEmpty(recordById)) {
                throw new IllegalArgumentException("Нет существующей записи в таблице(entityType) с id:" + entityTypeId +
                        " с идентификатором(id):" + entityIdOrShortName);
            }
            return recordById.getKeyValue();
        }
        EntityDTO recordByShortName = QueryUtils.getRecordByShortName(entityTypeId, entityIdOrShortName);
        if (CommonUtils.isEmpty(recordByShortName)) {
            throw new IllegalArgumentException("Нет существующей записи в таблице(entityType) с id:" + entityTypeId +
                    " с идентификатором(shortName):" + entityIdOrShortName);
        }
        return recordByShortName.getKeyValue();
    }

    public static Map<String, Object> addKeyValueToFieldsIfExists(Map<String, Object> fields, Integer entityTypeId, Integer recordId) {
        // The key field is always written into the given map, which is changed in place and
        // returned; an empty recordId stores null, replacing any existing key value.
        String keyFieldName = CacheManager.getInstance().getEntityDescription(entityTypeId).getKeyFieldName();
        fields.put(keyFieldName, CommonUtils.isEmpty(recordId) ? null : recordId);
        return fields;
    }

    public static List<String> findNotEmptyRequiredFields(Integer currentStepId, EntityDTO entity) {
        WizardStep wizardStepByIdOrName = CacheManager.getInstance().getWizardStepByIdOrName(currentStepId);
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(wizardStepByIdOrName.getDisplayId());

        // Loads every field of the display's entity type that is marked is_required = 1.
        List<EntityDTO> recordList = QueryUtils.select()
                .from("ENTITYFIELD")
                .where("entitytype_id = :etid and is_required = 1")
                .bind("etid", displayDescription.getEntityTypeId())
                .getRecordList();

        DetailsForm detailsForm = new DetailsForm(displayDescription.getUserSettingsLocalizedBaseFormDefinition());
        // A field is reported by its display name only when it is on the step's form and its value
        // in the entity is empty, so the list names required fields still left to fill.
        return recordList.stream()
                .filter(record -> detailsForm.hasField(record.getAsString("fieldName")))
                .filter(record -> CommonUtils.isEmpty(entity.getFieldList().get(record.getAsString("fieldName"))))
                .map(record -> record.getAsString("displayName"))
                .collect(Collectors.toList());
    }

    public static EntityDTO collectRecordFromSteps(Map<WizardStep, EntityDTO> entitySteps) {
        // An empty map leaves this null, and null is returned.
        EntityDTO entity = null;
        for (Map.Entry<WizardStep, EntityDTO> wizardStepEntityDTOEntry : entitySteps.entrySet()) {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(wizardStepEntityDTOEntry.getKey().getDisplayId());
            DetailsForm detailsForm = new DetailsForm(displayDescription.getUserSettingsLocalizedBaseFormDefinition());
            EntityDTO deserializedEntity = deserializeEntity(wizardStepEntityDTOEntry.getValue().getAsString("entity_json"), wizardStepEntityDTOEntry.getValue().getAsInteger("entitytype_id"));
            // The first entry visited supplies the base record with all of its fields, whether on
            // the form or not. Later entries add only fields on their own step's form and
            // overwrite earlier values, so the result depends on the map's iteration order.
            if (Objects.isNull(entity)) {
                entity = deserializedEntity;
                continue;
            }
            Map<String, Object> collect = deserializedEntity.getFieldList().entrySet().stream()
                    .filter(field -> detailsForm.hasField(field.getKey()))
                    .collect(HashMap::new, (m, v) -> m.put(v.getKey(), v.getValue()), HashMap::putAll);
            entity.getFieldList().putAll(collect);
        }
        return entity;
    }
}
