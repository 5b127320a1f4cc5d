/*
 * Tracks one run of a wizard over a record, using a row in entity_wizard_step and one
 * entity_wizard_step_state row per visited step. The wizard row holds the wizard id, the held
 * record's type and id, and the current step id; each state row holds that step's edited entity
 * serialized to JSON. The step-to-state map is loaded or seeded in the constructor and grows as
 * steps are visited, and every "current" method looks up the state by the wizard row's
 * wizard_step_id, so updateCurrentStep redirects all of them. In-memory changes to state rows
 * reach the database only through doUpdate calls in save, updateEntityStateByStepId,
 * updateHeldEntityById and saveWizard, which merges step snapshots into real records.
 */
package ru.ip.server.logic.wizard;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * EntityWizard instance
 */
public class EntityWizard {

    /**
     * The entity_wizard_step row for this run, or null when the constructor was given an empty
     * record id; isExists tests this field.
     */
    private final EntityDTO entityWizardStepDto;
    /**
     * Keyed by wizard step id, valued by entity_wizard_step_state rows; when no wizard row exists
     * it is an immutable empty map, so new states cannot be added.
     */
    private final Map<Integer, EntityDTO> stepIdToEntityWizardStepStatesMap;

    /**
     * Конструктор для создания мастера по начальной записи
     */
    public EntityWizard(Wizard wizard, Integer entityTypeId, Map<String, Object> fields) {
        // The new run starts at the step with the smallest wizardStepOrder, e.g. steps with orders
        // 3, 1 and 2 start at the one with order 1; a wizard with no steps throws ServerException.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("entity_wizard_step");
        EntityDTO entityWizard = new EntityDTO(entityDescription);
        entityWizard.set("wizard_id", wizard.getWizardId());
        entityWizard.set("entityType_id", entityTypeId);
        // The held record id is read from fields under the key field name of the given entity
        // type, so it is null when fields carry no key.
        entityWizard.set("entity_id", fields.get(CacheManager.getInstance().getEntityDescription(entityTypeId).getKeyFieldName()));
        entityWizard.set("wizard_step_id", wizard.getSteps().values().stream()
                .min(Comparator.comparingInt(WizardStep::getWizardStepOrder))
                .orElseThrow(() -> new ServerException("Не удалось найти минимальный порядок шага"))
                .getWizardStepId());
        // Inserted first so the row has a key, which createEntityWizardStepState writes into the
        // state's entity_wizard column.
        entityWizard.doInsert();

        // Assigned before the map because createEntityWizardStepState reads the wizard row; a
        // state for the first step is created only when a held record id is present, otherwise the
        // map starts empty.
        this.entityWizardStepDto = entityWizard;
        // карта изменяемая: состояния следующих шагов добавляются в неё позже
        this.stepIdToEntityWizardStepStatesMap = CommonUtils.isEmpty(getHeldRecordId()) ?
                new HashMap<>() : new HashMap<>(Collections.singletonMap(getCurrentStepId(), createEntityWizardStepState(fields)));

    }

    /**
     * Loads the active run for this wizard, entity type and record; an empty record id yields a
     * run for which isExists is false.
     */
    public EntityWizard(Integer wizardId, Integer entityTypeId, Integer recordId) {
        if (!CommonUtils.isEmpty(recordId)) {
            this.entityWizardStepDto = QueryUtils.select()
                    .from("entity_wizard_step")
                    .where("is_active = 1 and entityType_id = :etid and entity_id = :eid and wizard_id = :wid")
                    .bind("etid", entityTypeId)
                    .bind("eid", recordId)
                    .bind("wid", wizardId)
                    .getRecord();
            // Must follow the assignment above because getStepStates queries by the wizard row's
            // key.
            this.stepIdToEntityWizardStepStatesMap = getStepStates();
        } else {
            // пустая запись и пустой набор записей
            this.entityWizardStepDto = null;
            this.stepIdToEntityWizardStepStatesMap = Collections.emptyMap();
        }
    }

    /**
     * Инициализация EntityWizard.
     */
    public EntityWizard(String entityWizardStepIdOrShortName) {
        // A purely numeric argument is looked up as a row id and anything else as a short name,
        // e.g. "42" by id and "wiz_a" by short name.
        this.entityWizardStepDto = CastUtils.isNumberContent(entityWizardStepIdOrShortName) ?
                QueryUtils.getRecordById("entity_wizard_step",
                        CastUtils.getIntegerValue(entityWizardStepIdOrShortName)) :
                QueryUtils.getRecordByShortName("entity_wizard_step", entityWizardStepIdOrShortName);
        this.stepIdToEntityWizardStepStatesMap = getStepStates();

    }

    /**
     * Обновить текущую редактируемую сущность мастера
     *
     * @param fields - изменяемые поля
     * @return сущность текущего шага мастера
     */
    public EntityDTO updateCurrentEditingEntity(Map<String, Object> fields) {
        // Client fields overwrite same-named fields of the current step's entity, and the result
        // is serialized back into the state's entity_json only in memory; save() must be called to
        // persist it.
        EntityDTO currentEditingEntity = getCurrentEditingEntity();
        // вливаем изменённые на клиенте поля
        currentEditingEntity.getFieldList().putAll(fields);
        stepIdToEntityWizardStepStatesMap.get(getCurrentStepId())
                .set("entity_json", WizardUtils.serializeEntity(currentEditingEntity));
        return currentEditingEntity;
    }

    /**
     * Получить текущую редактируемую сущность мастера
     *
     * @return сущность текущего шага мастера
     */
    public EntityDTO getCurrentEditingEntity() {
        // Without a held record id the state is not consulted and a blank entity of the held type
        // is returned.
        if (CommonUtils.isEmpty(getHeldRecordId())) {
            return new EntityDTO(CacheManager.getInstance().getEntityDescriptionByIdOrName(getEntityTypeHeldRecordId()));
        }

        // The entity is rebuilt from the current step's JSON using the type id stored on that
        // state row.
        return WizardUtils.deserializeEntity(stepIdToEntityWizardStepStatesMap.get(getCurrentStepId()).getAsString("entity_json"),
                stepIdToEntityWizardStepStatesMap.get(getCurrentStepId()).getAsInteger("entitytype_id"));
    }

    /**
     * Создать текущую редактируемую сущность мастера, если её нет, иначе обновить существующую
     *
     * @param fields - изменяемые поля
     */
    public void createIfNotExistsNextStepEditingEntity(Map<String, Object> fields) {
        // An existing state is rewritten from fields using the entity type recorded on the wizard
        // row; otherwise a new state row is inserted and registered under the current step.
        if (stepIdToEntityWizardStepStatesMap.containsKey(getCurrentStepId())) {
            EntityDTO state = stepIdToEntityWizardStepStatesMap.get(getCurrentStepId());
            EntityDescription stateDescription = CacheManager.getInstance()
                    .getEntityDescription(entityWizardStepDto.getAsInteger("entitytype_id"));
            updateHeldEntityById(state, stateDescription, fields);
        } else {
            EntityDTO state = createEntityWizardStepState(fields);
            stepIdToEntityWizardStepStatesMap.put(getCurrentStepId(), state);
        }
    }

    /**
     * Получить сущность текущего шага мастера или создать новую для редактирования.
     *
     * @param fields - изменяемые поля
     * @return EntityDTO текущего шага
     */
    public EntityDTO getOrCreateCurrentStepEditingEntity(Map<String, Object> fields) {
        // Unlike createIfNotExistsNextStepEditingEntity, the entity type here comes from the
        // current step's display, so the state follows the display if it changes.
        if (stepIdToEntityWizardStepStatesMap.containsKey(getCurrentStepId())) {
            EntityDescription description = getCurrentEditingEntityDescriptionFromCache();

            EntityDTO state = stepIdToEntityWizardStepStatesMap.get(getCurrentStepId());
            EntityDTO heldEntity = WizardUtils.deserializeEntity(state.getAsString("entity_json"),
                    state.getAsInteger("entitytype_id"));

            // A type mismatch means the step's display now points at another entity type; the else
            // branch retypes the state before rewriting it.
            if (heldEntity.getEntityTypeId().equals(state.getAsInteger("entityType_id"))) {
                /*
                 * Если идентификатор записи с клиента пуст и сущность на бекенде тоже не имеет идентификатора
                 * или идентификаторы двух сущностей совпадают, то возвращается удерживаемая сущность.
                 * В противном случае удерживаемая запись обновляется по переданным полям
                 */
                if (fields.containsKey(description.getKeyFieldName())) {
                    Object key = fields.get(description.getKeyFieldName());
                    // Both keys null, or both equal, return the held entity unchanged; e.g. held
                    // key 7 with incoming key 7 returns it, while incoming key 9 rewrites the
                    // state with entity_id 9 and JSON built from fields.
                    if ((Objects.isNull(heldEntity.getKeyValue()) && Objects.isNull(key)) ||
                            Objects.nonNull(heldEntity.getKeyValue()) && Objects.nonNull(key) && heldEntity.getKeyValue().equals(key)) {
                        return heldEntity;
                    }

                    updateHeldEntityById(state, description, fields);
                    return WizardUtils.deserializeEntity(state.getAsString("entity_json"),
                            state.getAsInteger("entitytype_id"));
                } else {
                    // Fields without the key field never change the held entity, even if other
                    // fields differ.
                    return heldEntity;
                }
            } else {
                // The new type is set before updateHeldEntityById so the persisted state and its
                // JSON agree on the type.
                state.set("entityType_id", description.getEntityTypeId());
                updateHeldEntityById(state, description, fields);
                return WizardUtils.deserializeEntity(state.getAsString("entity_json"),
                        state.getAsInteger("entitytype_id"));
            }
        }

        // Создаем новую запись state
        EntityDTO state = createEntityWizardStepState(fields);
        // Registered under the current step so later calls take the update branch instead of
        // inserting again.
        stepIdToEntityWizardStepStatesMap.put(getCurrentStepId(), state);

        // Read back from the state's JSON, so the caller gets the key assigned if
        // updateHeldEntityById inserted a record.
        return WizardUtils.deserializeEntity(state.getAsString("entity_json"),
                state.getAsInteger("entitytype_id"));

    }

    /**
     * Обновить сущность в состоянии мастера по идентификатору шага.
     *
     * @param stepId      - идентификатор шага по которому будет взята запись
     * @param entityState - обновленная сущность
     */
    public void updateEntityStateByStepId(Integer stepId, EntityDTO entityState) {
        // Replaces the stored snapshot and persists at once; a state for stepId must already be in
        // the map.
        stepIdToEntityWizardStepStatesMap.get(stepId).set("entity_json",
                WizardUtils.serializeEntity(entityState));
        stepIdToEntityWizardStepStatesMap.get(stepId).doUpdate();
    }

    /**
     * Обновляем текущий шаг мастера
     *
     * @param transition переход, в котором указан следующий шаг
     */
    public void updateCurrentStep(WizardTransition transition) {
        // Persisted immediately, and from then on every current-step method reads and writes the
        // target step's state.
        this.entityWizardStepDto.set("wizard_step_id", transition.getToStepId());
        this.entityWizardStepDto.doUpdate();
    }

    public Integer getCurrentStepId() {
        return this.entityWizardStepDto.getAsInteger("wizard_step_id");
    }

    public String getShortName() {
        return this.entityWizardStepDto.getShortName();
    }

    public Integer getWizardId() {
        return this.entityWizardStepDto.getAsInteger("wizard_id");
    }

    public Boolean isExists() {
        return !CommonUtils.isEmpty(this.entityWizardStepDto);
    }

    /**
     * Only the wizard row is deleted; state rows and records created during the run are not
     * touched here.
     */
    public void delete() {
        if (isExists()) {
            this.entityWizardStepDto.doDelete();
        }
    }

    /**
     * Persists only the current step's state row, which carries pending JSON from
     * updateCurrentEditingEntity.
     */
    public void save() {
        if (isExists()) {
            this.stepIdToEntityWizardStepStatesMap.get(getCurrentStepId()).doUpdate();
        }
    }

    public Integer getHeldRecordId() {
        return this.entityWizardStepDto.getAsInteger("entity_id");
    }

    public Integer getEntityTypeHeldRecordId() {
        return this.entityWizardStepDto.getAsInteger("entityType_id");
    }

    /**
     * Обновление поля вхождения записи
     *
     * @param state       состояние записи
     * @param description описание сущности
     * @param fields      изменяемые  поля
     */
    private void updateHeldEntityById(EntityDTO state, EntityDescription description, Map<String, Object> fields) {
        // A missing key field in fields sets entity_id to null, which sends control to the insert
        // branch.
        state.set("entity_id", fields.getOrDefault(description.getKeyFieldName(), null));
        // With no id the fields are inserted as a new record and the state keeps its generated key
        // and snapshot; e.g. an insert returning key 15 sets entity_id 15 and the JSON of that
        // record.
        if (CommonUtils.isEmpty(state.getAsInteger("entity_id"))) {
            EntityDTO entityDTO = new EntityDTO(description, fields);
            entityDTO.doInsert();

            state.set("entity_id", entityDTO.getKeyValue());
            state.set("entity_json", WizardUtils.serializeEntity(entityDTO));

            // The wizard row also tracks the held id when the step edits the held entity type, so
            // getHeldRecordId is no longer empty after the first insert of that type.
            if (Objects.equals(description.getEntityTypeId(), getEntityTypeHeldRecordId())) {
                entityWizardStepDto.set("entity_id", entityDTO.getKeyValue());
                entityWizardStepDto.doUpdate();
            }
        } else {
            // With an id only the JSON snapshot is rewritten; the record itself is written later
            // by saveWizard.
            state.set("entity_json", WizardUtils.serializeEntity(new EntityDTO(description, fields)));
        }
        // Both branches end here, so the state row must already exist, which
        // createEntityWizardStepState ensures by inserting first.
        state.doUpdate();
    }

    /**
     * Получаем дескриптор сущности, с помощью текущего отображения
     */
    private EntityDescription getCurrentEditingEntityDescriptionFromCache() {
        // Resolves step to display, display to table name, and table name to entity description,
        // each through the cache.
        return CacheManager.getInstance()
                .getEntityDescription(CacheManager.getInstance()
                        .getDisplayDescription(CacheManager.getInstance()
                                .getWizardStepByIdOrName(getCurrentStepId()).getDisplayId()).getTableName());
    }

    /**
     * Создание состояния шага мастера
     *
     * @param fields поля, для сохранения если необходимо записать поля из формы ввода
     */
    private EntityDTO createEntityWizardStepState(Map<String, Object> fields) {
        EntityDescription description = getCurrentEditingEntityDescriptionFromCache();
        EntityDescription stateDescription = CacheManager.getInstance().getEntityDescription("entity_wizard_step_state");

        EntityDTO state = new EntityDTO(stateDescription);
        state.set("entityType_id", description.getEntityTypeId());
        state.set("wizard_id", getWizardId());
        // Links the state to the wizard row; getStepStates selects states by this column.
        state.set("entity_wizard", entityWizardStepDto.getKeyValue());
        state.set("wizard_step", getCurrentStepId());
        // Inserted before updateHeldEntityById so the row has a key before that method updates it.
        state.doInsert();

        updateHeldEntityById(state, description, fields);

        return state;
    }

    /**
     * Groups states by entity type, then entity id, then steps ordered by wizardStepOrder, so
     * steps editing the same record merge into one; e.g. step1 (type 5, id 10), step2 (type 5, id
     * 10) and step3 (type 6, no id) become {5: {10: [step1, step2]}, 6: {null: [step3]}}.
     */
    public void saveWizard(Wizard wizard) {
        HashMap<Integer, Map<Integer, Map<WizardStep, EntityDTO>>> entityTypeToEntityIdMap = new HashMap<>();
        for (Map.Entry<Integer, EntityDTO> stepIdToStateEntry : stepIdToEntityWizardStepStatesMap.entrySet()) {
            Integer entityTypeId = stepIdToStateEntry.getValue().getAsInteger("entityType_id");
            Integer entityId = stepIdToStateEntry.getValue().getAsInteger("entity_id");

            if (entityTypeToEntityIdMap.containsKey(entityTypeId)) {
                if (!entityTypeToEntityIdMap.get(entityTypeId).containsKey(entityId)) {
                    entityTypeToEntityIdMap.get(entityTypeId).put(entityId,
                            new TreeMap<>(Comparator.comparingInt(WizardStep::getWizardStepOrder)));
                }
            } else {
                entityTypeToEntityIdMap.put(entityTypeId, new HashMap<>());
                entityTypeToEntityIdMap.get(entityTypeId).put(entityId,
                        new TreeMap<>(Comparator.comparingInt(WizardStep::getWizardStepOrder)));
            }

            // The step object comes from the wizard definition, so every step id in the map must
            // belong to the given wizard.
            entityTypeToEntityIdMap.get(entityTypeId).get(entityId).put(wizard.getSteps().get(stepIdToStateEntry.getKey()),
                    stepIdToStateEntry.getValue());
        }

        buildAndSaveOrUpdateEntities(entityTypeToEntityIdMap);
    }

    /**
     * Сохраняем или обновляем сущности участвующие в мастере.
     */
    private void buildAndSaveOrUpdateEntities(HashMap<Integer, Map<Integer, Map<WizardStep, EntityDTO>>> entityTypeToEntityIdMap) {
        // For a null id the merged record is inserted and its new key and JSON are copied into
        // each contributing state and persisted; with an id the record is updated with the current
        // user and timestamp.
        for (Map<Integer, Map<WizardStep, EntityDTO>> entityMap : entityTypeToEntityIdMap.values()) {
            for (Map.Entry<Integer, Map<WizardStep, EntityDTO>> integerMapEntry : entityMap.entrySet()) {
                Integer key = integerMapEntry.getKey();
                EntityDTO entity = WizardUtils.collectRecordFromSteps(integerMapEntry.getValue());
                if (Objects.isNull(key)) {
                    // A null merge result for a new record throws NullPointerException here, while
                    // for an existing id it is skipped.
                    Objects.requireNonNull(entity).doInsert();
                    Integer keyValue = entity.getKeyValue();
                    String json = WizardUtils.serializeEntity(entity);
                    integerMapEntry.getValue().keySet().stream()
                            .map(WizardStep::getWizardStepId)
                            .forEach(stepId -> {
                                EntityDTO stepDto = stepIdToEntityWizardStepStatesMap.get(stepId);
                                stepDto.set("entity_id", keyValue);
                                stepDto.set("entity_json", json);
                                stepDto.doUpdate();
                            });

                } else if (Objects.nonNull(entity)) {
                    entity.set(FieldNameConstants.UPDATED_BY_ID, ContextUtils.getCurrentUserId());
                    entity.set(FieldNameConstants.UPDATED_TIME, CommonUtils.getCurrentTimestamp());
                    entity.doUpdate();
                }
            }
        }

    }

    /**
     * Only active states of this wizard row are loaded, keyed by wizard_step; two active states
     * for one step make Collectors.toMap throw IllegalStateException.
     */
    private Map<Integer, EntityDTO> getStepStates() {
        return this.isExists() ?
                QueryUtils.select()
                        .from("entity_wizard_step_state")
                        .where("is_active = 1 and entity_wizard = :eid")
                        .bind("eid", entityWizardStepDto.getKeyValue())
                        .getRecordList().stream().collect(
                                Collectors.toMap(
                                        entityStepState -> entityStepState.getAsInteger("wizard_step"),
                                        Function.identity())) : Collections.emptyMap();
    }
}
