/*
 * Chooses how a record's workflow and workflow step are filled in, with one strategy per constant,
 * matched by its type string. Each strategy that cannot finish hands off to the next: CALCULATION
 * evaluates the table's expression and falls back to CONSTANT, which falls back to LEGACY when the
 * table has no default workflow. CALCULATION and CONSTANT both end in the shared setWorkflow,
 * which keeps a record's current step whenever it still belongs to the chosen workflow.
 */
package ru.ip.server.logic.workflow;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

public enum WorkflowCalculationType {

    CALCULATION("calculation") {
        @Override
        public void setWorkflowFields(EntityDTO entityDTO, EntityDescription entityDescription,
                                      Map<String, Object> fieldValueMap) {
            // Stays empty when evaluation throws or returns null, which later selects the "empty
            // or error" warning text.
            Optional<Object> optionalId = Optional.empty(); //id или имя вычисленного жц, если вычисление удалось
            try {
                // вычисление жц через выражение таблицы над entityDTO
                optionalId = Optional.ofNullable(JavaInterpreter.evalBase(entityDescription.getWorkflowCalculation(), new ServerDTO(entityDTO), "workflowIdOrName"));
            } catch (Exception e) {
                // в случае любой непредвиденной ошибки выполнения используем жц по умолчанию
                ExceptionUtils.printFilteredStackTrace(e);
            }

            // Any failure in the lookup or in setWorkflow is printed and swallowed, so control
            // falls through to the warning and the CONSTANT fallback below.
            if(optionalId.isPresent()) {
                try {
                    // используем вычисленный жц (если возможно)
                    Workflow workflow = CacheManager.getInstance().getWorkflowByIdOrName(optionalId.get());
                    setWorkflow(entityDTO, workflow);
                    return;
                }catch (Exception e) {
                    ExceptionUtils.printFilteredStackTrace(e);
                }
            }

            // The warning tells apart a value that was computed but matched no workflow, which is
            // quoted, from no value at all.
            String resultMessage = optionalId.map(o -> "Несуществующий id/name Жизненного цикла -> " + o).orElse("Результат расчёта пуст или привёл к ошибке.");
            ContextUtils.addMessage(String.format("Вычисление Жизненного цикла не дало действительного результата: %s. Будет установлен жизненный цикл по-умолчанию.", resultMessage), MessageType.WARNING);
            CONSTANT.setWorkflowFields(entityDTO, entityDescription, fieldValueMap);
        }
    },
    CONSTANT("constant") {
        @Override
        public void setWorkflowFields(EntityDTO entityDTO, EntityDescription entityDescription,
                                      Map<String, Object> fieldValueMap) {
            // Берем константный жц из defaultworkflow таблицы
            if(!CommonUtils.isEmpty(entityDescription.getDefaultWorkflow())){
                // Only runs when the table names a default workflow; the workflow read from the
                // cache is then applied through setWorkflow.
                Workflow workflow = CacheManager.getInstance().getWorkflow(entityDescription.getDefaultWorkflow());
                setWorkflow(entityDTO, workflow);
            }else{
                // невозможно узнать workflow! Пытаемся использовать значения по-умолчанию для полей жизненного цикла (legacy)
                ContextUtils.addMessage("Жизненный цикл по умолчанию не задан, будет попытка рассчитать из значений по умолчанию полей жизненного цикла таблицы", MessageType.WARNING);
                // With no default workflow, the LEGACY strategy copies the two workflow fields
                // from stored values or their field defaults.
                LEGACY.setWorkflowFields(entityDTO, entityDescription, fieldValueMap);
            }
        }
    },
    LEGACY("legacy") {
        @Override
        public void setWorkflowFields(EntityDTO entityDTO, EntityDescription entityDescription,
                                      Map<String, Object> fieldValueMap) {
            // Leaves the record untouched unless workflow is on and the record is writable.
            if(entityDTO.isWorkflowOn() && !entityDTO.isReadOnly()){
                // Если таблица - с жизненным циклом
                List<String> workflowFields = Arrays.asList(FieldNameConstants.WORKFLOW_ID, FieldNameConstants.WORKFLOW_STEP_ID);
                workflowFields.forEach(fieldName -> {
                    //заполняем поле жц по следующим условиям: берется из БД -> берется из значения по умолчанию того же поля.
                    EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
                    // A null map, a missing alias or a stored null all yield the field's default
                    // value, because Optional.map turns a null result into empty.
                    Object fieldValue = Optional.ofNullable(fieldValueMap)
                            .map(m -> m.get(entityField.getSqlAlias()))
                            .orElse(entityField.getDefaultValue());

                    entityDTO.set(fieldName, fieldValue);
                });
            }
        }
    };

    /**
     * Lower-case key that fromString matches and toString returns.
     */
    private final String type;

    WorkflowCalculationType(String type) {
        this.type = type;
    }

    public abstract void setWorkflowFields(EntityDTO entityDTO, EntityDescription entityDescription,
                                           Map<String, Object> fieldValueMap);

    /**
     * Matching ignores case, so "Constant" selects CONSTANT; a null or unknown string gives an
     * empty Optional.
     */
    public static Optional<WorkflowCalculationType> fromString(String type){
        return Objects.isNull(type) ? Optional.empty() : Arrays.stream(WorkflowCalculationType.values()).filter(t -> t.type.equalsIgnoreCase(type)).findAny();
    }

    /**
     * Keeps the current step only when both the workflow id and the step still fit. Example: a
     * record on workflow 5 given workflow 7 gets id 7 and workflow 7's first step; a record
     * already on workflow 5 whose step 12 is not in workflow 5 gets only its step reset.
     */
    void setWorkflow(EntityDTO entityDTO, Workflow workflow){
        // смотрим какие данные о workflow+workflow step есть в entityDTO
        Integer currentWorkflowId = entityDTO.getWorkflowId();
        if(currentWorkflowId == null || !CommonUtils.isSame(workflow.getWorkflowId(), currentWorkflowId)){
            // если workflow_id не задан или отличается от рассчитанного
            entityDTO.setWorkflowId(workflow.getWorkflowId());
            entityDTO.setWorkflowStepId(workflow.getFirstStepId());
        } else {
            // workflow записи совпадает с рассчитанным
            Integer currentStepId = entityDTO.getWorkflowStepId();
            // если текущий step_id не задан или не содержится в workflow
            if(currentStepId == null || !workflow.hasStep(currentStepId))
                entityDTO.setWorkflowStepId(workflow.getFirstStepId());
            // иначе ничего не меняем
        }
    }

    @Override
    public String toString() {
        return type;
    }
}
