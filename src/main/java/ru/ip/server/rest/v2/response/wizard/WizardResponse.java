/*
 * Turns a wizard definition and one entity's transition log into the client's view of progress.
 * The constructor copies identifiers, loads the log, then derives step statuses and visit flags,
 * the transitions offered from the current step, and a completion fraction. The log is first
 * reduced to a chain of visited step ids, and that chain drives the VISITED, ROLLBACK, NOT_VISITED
 * and CURRENT statuses. Completion reads the steps and transitions fields that are already built,
 * so the constructor must assign them before computing it.
 */
package ru.ip.server.rest.v2.response.wizard;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.wizard.Wizard;
import ru.ip.server.logic.wizard.WizardStep;
import ru.ip.server.logic.wizard.WizardStepType;
import ru.ip.server.logic.wizard.WizardTransition;
import ru.ip.server.logic.wizard.WizardUtils;
import ru.ip.server.utils.CastUtils;

public class WizardResponse {
    private final String tableName;
    private final String displayName;
    private final Integer recordId;
    private final Integer wizardId;
    private final String entityWizardStep;
    private final Double complete;
    private final List<WizardStepDto> steps;
    private final List<WizardTransitionDto> transitions;

    public WizardResponse(Wizard wizard, Integer currentWizardStepId, String entityWizardStep, EntityDTO entity) {
        // tableName and recordId are set before the log is read because getStepVisitNode quotes
        // them in its consistency error.
        this.tableName = entity.getTableName();
        this.displayName = wizard.getDisplayName();
        this.recordId = entity.getKeyValue();
        this.wizardId = wizard.getWizardId();
        this.entityWizardStep = entityWizardStep;

        //Получаем лог
        List<EntityDTO> entityTransitionLog = WizardUtils.getEntityWizardStepLog(entityWizardStep);

        this.steps = getStepsAndSortByOrder(wizard.getSteps(), wizard.getTransitions(), entity, currentWizardStepId,
                entityTransitionLog);

        this.transitions = getFilteredTransitionsAndSortByOrder(wizard.getTransitions(), entity, currentWizardStepId);

        // This comes last on purpose: calculateCompete reads this.steps through getSteps() and
        // reads this.transitions, and both are null until the two assignments above. Its
        // two-decimal string is turned back into a Double here.
        this.complete = CastUtils.getDoubleValue(calculateCompete(wizard.getTransitions(), entityTransitionLog));
    }

    public String getTableName() {
        return tableName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getRecordId() {
        return recordId;
    }

    public Integer getWizardId() {
        return wizardId;
    }

    public Double getComplete() {
        return complete;
    }

    public List<WizardStepDto> getSteps() {
        return steps;
    }

    public List<WizardTransitionDto> getTransitions() {
        return transitions;
    }

    public String getEntityWizardStep() {
        return entityWizardStep;
    }

    //Обертки
    private List<WizardTransitionDto> getFilteredTransitionsAndSortByOrder(Map<Integer, WizardTransition> transitions,
                                                                           EntityDTO entity, Integer currentWizardStepId) {
        // Keeps the non-automatic transitions that leave the current step and pass both
        // entity-dependent checks, then orders them by transition order; the ServerDTO wraps the
        // entity for those checks.
        ServerDTO serverDTO = new ServerDTO(entity);

        return transitions.values()
                .stream()
                .filter(t -> !t.getWizardTransitionType().equals(WizardStepType.AUTOMATIC)) //фильтруем только нужные трансишны
                .filter(t -> t.getFromStepId().equals(currentWizardStepId)) //получаем только с текущего
                .filter(t -> t.getDoNotShow(serverDTO))
                .filter(t -> t.getTransitionPossibility(serverDTO)) //доступен
                .map(WizardTransitionDto::new) //преобразуем
                .sorted(Comparator.comparingInt(WizardTransitionDto::getWizardTransitionOrder))
                .collect(Collectors.toList());
    }

    /**
     * Builds one DTO per wizard step and sorts them by step order. Automatic steps become
     * WizardStepAutomaticDto so they carry their chosen transition. Status comes from the
     * precomputed map and the visit flag from the log.
     */
    private List<WizardStepDto> getStepsAndSortByOrder(Map<Integer, WizardStep> steps,
                                                       Map<Integer, WizardTransition> transitions,
                                                       EntityDTO entity, Integer currentWizardStepId,
                                                       List<EntityDTO> entityTransitionLog) {
        ServerDTO serverDTO = new ServerDTO(entity);

        Map<Integer, WizardStepStatus> stepStatusMap = calculateStepStatus(steps,
                transitions, currentWizardStepId, entityTransitionLog);

        return steps.values()
                .stream()
                .map(s -> s.getWizardStepType().equals(WizardStepType.AUTOMATIC)
                        ? new WizardStepAutomaticDto(s, serverDTO, stepStatusMap.get(s.getWizardStepId()),
                        calculateVisitFlag(s.getWizardStepId(), transitions, entityTransitionLog))
                        : new WizardStepDto(s, stepStatusMap.get(s.getWizardStepId()),
                        calculateVisitFlag(s.getWizardStepId(), transitions, entityTransitionLog)))
                .sorted(Comparator.comparingInt(WizardStepDto::getWizardStepOrder))
                .collect(Collectors.toList());
    }

    //Основные методы
    private Map<Integer, WizardStepStatus> calculateStepStatus(Map<Integer, WizardStep> steps,
                                                               Map<Integer, WizardTransition> transitions,
                                                               Integer currentWizardStepId,
                                                               List<EntityDTO> entityTransitionLog) {
        //обрабатываем лог и добавляем шаги в список
        Map<Integer, WizardStepStatus> stepStatusMap = new HashMap<>();

        steps.forEach((key, value) -> {
            // Every step starts as NOT_VISITED so that lookups by step id in the loop below find a
            // value.
            WizardStepStatus status = stepStatusMap.put(key, WizardStepStatus.NOT_VISITED);
        });

        // The chain of step ids runs in reverse order of travel, each log entry stepping back to
        // its source, so the last element is where the wizard began.
        List<Integer> stepVisitNode = getStepVisitNode(transitions, entityTransitionLog);

        //реверс для начала всегда стартует с V0
        for (int i = stepVisitNode.size() - 1; i >= 0; i--) {
            // Walking forward from the start, a step that is already VISITED means the entity came
            // back to it, and the steps recorded between that return and the earlier visit become
            // ROLLBACK, while the step itself stays VISITED. Example: the chain [1,3,2,1] marks 1,
            // 2 and 3 VISITED, then at index 0 step 1 is already VISITED, so steps 3 and 2 become
            // ROLLBACK.
            if (stepStatusMap.get(stepVisitNode.get(i)).equals(WizardStepStatus.VISITED)) { //Если шаг уже посещался
                //то помечаем все новые - откатом
                for (int j = i + 1; !stepVisitNode.get(j).equals(stepVisitNode.get(i)); j++) {
                    stepStatusMap.put(stepVisitNode.get(j), WizardStepStatus.ROLLBACK);
                }
            } else {
                stepStatusMap.put(stepVisitNode.get(i), WizardStepStatus.VISITED);
            }
        }

        //помечаем текущий
        stepStatusMap.put(currentWizardStepId, WizardStepStatus.CURRENT);

        // The current step overrides whatever the log gave it, so it is CURRENT even if it was
        // also marked VISITED or ROLLBACK.
        return stepStatusMap;
    }

    /**
     * Reduces the log to a step chain. The first entry adds its target and then its source, or
     * only its source when it is a last transition. Each later non-last entry must end where the
     * chain currently ends, and it adds its source; later last transitions are skipped. Example:
     * the log [2→3, 1→2] yields [3, 2, 1].
     */
    private List<Integer> getStepVisitNode(Map<Integer, WizardTransition> transitions, List<EntityDTO> entityTransitionLog) {
        LinkedList<Integer> stepsIds = new LinkedList<>();

        entityTransitionLog.forEach(l -> {
            WizardTransition t = transitions.get(l.getAsInteger("wizard_transition_id"));
            if(stepsIds.isEmpty()) {
                if(!t.isLast()) stepsIds.addLast(t.getToStepId());
                stepsIds.addLast(t.getFromStepId());
            } else {
                if(!t.isLast()) {
                    if (!stepsIds.getLast().equals(t.getToStepId())) {
                        // A gap in the chain, where an entry does not lead to the step last added,
                        // is reported as a ServerException naming the table and record.
                        throw new ServerException("Нарушена консистентность лога WizardEntityTransitionLog " +
                                "для таблицы: " + tableName + " записи с id - " + recordId);
                    }
                    stepsIds.addLast(t.getFromStepId());
                }
            }
        });

        return stepsIds;
    }

    /**
     * Returns completion as a two-decimal string. Any last transition in the log means 1.00.
     * Otherwise completion is the number of manual steps marked VISITED or ROLLBACK, plus 1 if the
     * log holds any transition currently offered from this step, divided by the number of all
     * manual steps. Example: 4 manual steps, 2 visited and no offered transition in the log give
     * 0.50.
     */
    private String calculateCompete(Map<Integer, WizardTransition> transitions, List<EntityDTO> entityTransitionLog) {
        //проверяем не последний ли
        List<Integer> lastTransitionIds = transitions.values().stream()
                .filter(WizardTransition::isLast)
                .map(WizardTransition::getWizardTransitionId)
                .collect(Collectors.toList());

        boolean lastStepExecuted = entityTransitionLog.stream()
                .map(log -> log.getAsInteger("wizard_transition_id"))
                .anyMatch(lastTransitionIds::contains);

        if(lastStepExecuted) return formatComplete(1.0);

        //Если не последний, то уже нам придется вычислять текущий прогресс
        long manualStepCount = getSteps().stream()
                .filter(step -> step.getWizardStepType()
                        .equals(WizardStepType.MANUAL))
                .count();

        List<WizardStepDto> visitedSteps = getSteps().stream()
                .filter(step -> step.getWizardStepType().equals(WizardStepType.MANUAL))
                .filter(step -> step.getStatus().equals(WizardStepStatus.ROLLBACK) ||
                        step.getStatus().equals(WizardStepStatus.VISITED))
                .collect(Collectors.toList());

        //определяем текущий шаг
        List<Integer> potentialTransitionIdsOfCurrentStep = this.transitions.stream()
                .map(WizardTransitionDto::getWizardTransitionId)
                .collect(Collectors.toList());

        int current = entityTransitionLog.stream()
                .map(log -> log.getAsInteger("wizard_transition_id"))
                .anyMatch(potentialTransitionIdsOfCurrentStep::contains) ? 1 : 0;

        final double complete = (double) (visitedSteps.size() + current) / manualStepCount;
        // An unfinished wizard whose ratio reaches exactly 1 is capped at 0.99, so 1.00 appears
        // only when a last transition was taken.
        return formatComplete(complete == 1 ? 0.99 : complete);
    }

    private String formatComplete(double result) {
        // String.format without a Locale uses the JVM default locale for the decimal separator.
        return String.format("%.2f", result);
    }

    /**
     * A step counts as visited when the wizard is finished, meaning any last transition is in the
     * log, or when the log contains a non-last transition leaving that step; being only the target
     * of a transition does not count.
     */
    private Boolean calculateVisitFlag(Integer wizardStepId, Map<Integer, WizardTransition> transitions,
                                       List<EntityDTO> entityTransitionLog) {
        //Проверяем , на завершающей ли транзакции
        List<Integer> passedTransitions = entityTransitionLog.stream()
                .map(log -> log.getAsInteger("wizard_transition_id"))
                .collect(Collectors.toList());

        List<Integer> lastTransitionIds = transitions.values().stream()
                .filter(WizardTransition::isLast)
                .map(WizardTransition::getWizardTransitionId)
                .collect(Collectors.toList());

        if(passedTransitions.stream().anyMatch(lastTransitionIds::contains)) {
            return true;
        }

        //Если не последний, то определяем, мог ли он попасть, как по методу вычисления статуса
        List<Integer> potentialTransitions = transitions.values().stream()
                .filter(t -> !t.isLast())
                .filter(t -> t.getFromStepId().equals(wizardStepId))
                .map(WizardTransition::getWizardTransitionId)
                .collect(Collectors.toList());

        return passedTransitions.stream().anyMatch(potentialTransitions::contains);
    }
}
