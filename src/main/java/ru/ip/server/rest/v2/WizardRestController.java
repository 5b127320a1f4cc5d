/*
 * Handles the REST API for step-by-step wizards that are bound to a single record of a target
 * table. Start finds or creates an EntityWizard for that record, save stores the current step's
 * fields without moving, terminate deletes the wizard instance, and transition moves it along a
 * WizardTransition. tryToBuildTransitionResponse checks the current step, required fields and the
 * transition condition, then performs the move. If the resulting step is AUTOMATIC, it calls
 * itself again with the next transition, so a chain of automatic steps is walked within one
 * request. Each success reply carries the wizard, the current step id, the short name and the
 * editing entity.
 */
package ru.ip.server.rest.v2;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.wizard.EntityWizard;
import ru.ip.server.logic.wizard.Wizard;
import ru.ip.server.logic.wizard.WizardStep;
import ru.ip.server.logic.wizard.WizardStepType;
import ru.ip.server.logic.wizard.WizardTransition;
import ru.ip.server.logic.wizard.WizardUtils;
import ru.ip.server.rest.v2.request.WizardRequest;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.rest.v2.response.wizard.CompleteWizardResponse;
import ru.ip.server.utils.ContextUtils;

/**
 * Класс REST контроллера wizard
 */
@Path("/v2/wizard")
public class WizardRestController implements ApiV2RestController {
    /**
     * Метод запуска мастера
     * Мастер запускается для 1 записи целевой таблицы
     *
     * @param wizardIdOrName идентификатор протяжения мастера
     * @return Response (Wizard, EntityWizard)
     */
    @POST
    @GZIP
    @NoCache
    @Path("/start/{wizardIdOrName}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response startWizard(@PathParam("wizardIdOrName") String wizardIdOrName, WizardRequest request) {
        try {
            // Resolution happens in order: the wizard by id or name, then the entity type it
            // targets, then the held record by id or short name. Each step throws when nothing is
            // found, and the catch turns that into an error response.
            Wizard wizard = WizardUtils.getWizardOrThrowNotFound(wizardIdOrName);
            Integer entityTypeId = WizardUtils.getWizardEntityTypeOrThrow(wizard);
            Integer recordId = WizardUtils.getHeldRecordByIdOrShortNameOrThrowNotFound(entityTypeId, request.getRecordIdOrName());
            EntityWizard entityWizard = new EntityWizard(wizard.getWizardId(), entityTypeId, recordId);
            // If an instance already exists for this wizard, entity type and record, its current
            // state is returned and the request's fields are not applied.
            if (entityWizard.isExists())
                return buildSuccessResponse(wizard, entityWizard);
            // A new instance is built from the request fields, with the record's key value added
            // by WizardUtils.
            return buildSuccessResponse(wizard, new EntityWizard(wizard, entityTypeId, WizardUtils.addKeyValueToFieldsIfExists(request.getFields(), entityTypeId, recordId)));
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Метод выполнения перехода мастера
     *
     * @param transitionIdOrName идентификатор перехода
     * @return Response (Wizard)
     */
    @POST
    @GZIP
    @NoCache
    @Path("/transition/{transitionIdOrName}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response moveWizard(@PathParam("transitionIdOrName") String transitionIdOrName, WizardRequest request) {
        try {
            WizardTransition transition = WizardUtils.getWizardTransitionOrThrowNotFound(transitionIdOrName);
            // The wizard is taken from the transition itself, so the transition id alone decides
            // which wizard is used.
            Wizard wizard = CacheManager.getInstance().getWizardByIdOrName(transition.getWizardId());
            // The running instance is looked up within that wizard by the step id or short name
            // sent in the request.
            EntityWizard entityWizard = WizardUtils.getEntityWizardOrThrowIllegal(wizard, request.getEntityWizardStepIdOrShortName());
            WizardUtils.addKeyValueToFieldsIfExists(request.getFields(), entityWizard.getEntityTypeHeldRecordId(), entityWizard.getHeldRecordId());
            return tryToBuildTransitionResponse(transition, wizard, entityWizard, request.getFields());
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Метод удаления wizard
     *
     * @param entityWizardStepIdOrShortName идентификатор
     * @return Response (void)
     */
    @GET
    @GZIP
    @NoCache
    @Path("/terminate/{entityWizardStepIdOrShortName}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteWizard(@PathParam("entityWizardStepIdOrShortName") String entityWizardStepIdOrShortName) {
        try {
            (new EntityWizard(entityWizardStepIdOrShortName)).delete();
            return Response.status(Response.Status.OK).build();
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Метод для сохранения значений текущего шага мастера
     *
     * @param wizardIdOrName идентификатор протяжение wizard
     * @return Response (Wizard, EntityWizard)
     */
    @POST
    @GZIP
    @NoCache
    @Path("/save/{wizardIdOrName}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveWizardStepState(@PathParam("wizardIdOrName") String wizardIdOrName, WizardRequest request) {
        try {
            Wizard wizard = WizardUtils.getWizardOrThrowNotFound(wizardIdOrName);
            EntityWizard entityWizard = WizardUtils.getEntityWizardOrThrowIllegal(wizard, request.getEntityWizardStepIdOrShortName());
            // The fields are applied to the current editing entity and saved. Unlike a transition,
            // no required-field check or condition check runs and the step does not change.
            entityWizard.updateCurrentEditingEntity(request.getFields());
            entityWizard.save();
            return buildSuccessResponse(wizard, entityWizard);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Метод - подготовка ответа перехода
     *
     * @param transition   переход
     * @param wizard       протяжение Wizard
     * @param entityWizard текущий шаг
     * @return Response (Wizard, EntityWizard) | error
     */
    private Response tryToBuildTransitionResponse(WizardTransition transition, Wizard wizard, EntityWizard entityWizard, Map<String, Object> fields) {
        // The instance must be on the transition's FROM step, and not already on its TO step. So a
        // transition whose FROM and TO are the same step passes the first check but fails the
        // second, and both failures return BAD_REQUEST.
        if (!entityWizard.getCurrentStepId().equals(transition.getFromStepId()))
            return buildErrorResponse("Текущее состояние шага не совпадает с шагом wizard_transition.TO: " + transition.getToStepId(), Response.Status.BAD_REQUEST);
        if (entityWizard.getCurrentStepId().equals(transition.getToStepId()))
            return buildErrorResponse("Текущее состояние шага не совпадает с шагом wizard_transition.FROM: " + transition.getFromStepId(), Response.Status.BAD_REQUEST);
        // The current step's editing entity is taken before the request fields are applied at the
        // next line, and both are passed to doTransition.
        EntityDTO currentEditingEntity = entityWizard.getOrCreateCurrentStepEditingEntity(fields);
        EntityDTO newEntity = entityWizard.updateCurrentEditingEntity(fields);
        // Required fields are checked only on non-AUTOMATIC steps, so steps reached through the
        // automatic chain skip this check.
        if (!wizard.getSteps().get(entityWizard.getCurrentStepId()).getWizardStepType().equals(WizardStepType.AUTOMATIC)) {
            List<String> notEmptyRequiredFields = WizardUtils.findNotEmptyRequiredFields(entityWizard.getCurrentStepId(), newEntity);
            // A non-empty list does not fail the request. It adds an ERROR message listing the
            // field names and returns the unchanged step with a success status.
            if (notEmptyRequiredFields.size() > 0) {
                ContextUtils.addMessage("Не заполнены обязательные поля: " + String.join(",", notEmptyRequiredFields), MessageType.ERROR);
                return buildSuccessResponse(wizard, entityWizard);
            }
        }
        // The transition's condition is evaluated on the updated entity. If it is false, the reply
        // is FORBIDDEN and the wizard stays on its step.
        if (!transition.getTransitionPossibility(new ServerDTO(newEntity)))
            return buildErrorResponse("Переход невозможен по условию перехода", Response.Status.FORBIDDEN);
        WizardUtils.doTransition(wizard, transition, entityWizard, newEntity, currentEditingEntity);
        // After the move, the editing entity for the new current step is created if it does not
        // exist, using the same request fields.
        entityWizard.createIfNotExistsNextStepEditingEntity(fields);
        WizardStep currentWizardStep = wizard.getSteps().get(entityWizard.getCurrentStepId());
        if (currentWizardStep.getWizardStepType().equals(WizardStepType.AUTOMATIC)) {
            // The AUTOMATIC step computes which step to go to next from the updated entity, and
            // the matching transition out of this step is then looked up.
            Integer automaticStepTransition = currentWizardStep.getAutomaticStepTransition(new ServerDTO(newEntity));
            Optional<WizardTransition> automaticTransition = wizard.findAutomaticTransition(currentWizardStep.getWizardStepId(), automaticStepTransition);
            if (automaticTransition.isPresent())
                return tryToBuildTransitionResponse(automaticTransition.get(), wizard, entityWizard, fields);
            return buildErrorResponse("В данном Wizard нет автоматического перехода с шагами FROM: " + currentWizardStep.getWizardStepId() + " TO: " + automaticStepTransition, Response.Status.NOT_FOUND);
        }
        return buildSuccessResponse(wizard, entityWizard);
    }

    /**
     * Метод построения успешного ответа
     *
     * @param wizard       протяжение Wizard
     * @param entityWizard текущий шаг
     * @return Response (Wizard, EntityWizard)
     */
    private Response buildSuccessResponse(Wizard wizard, EntityWizard entityWizard) {
        return toSuccessResponse(new CompleteWizardResponse(wizard, entityWizard.getCurrentStepId(), entityWizard.getShortName(), entityWizard.getCurrentEditingEntity()));
    }

    /**
     * Построение Error ответа
     *
     * @param message    текст ошибки
     * @param statusCode код ошибки
     * @return Response (void)
     */
    private Response buildErrorResponse(String message, Response.Status statusCode) {
        // The error is added to the request context as a ServerException before the body is filled
        // from the context vars. The HTTP status is the one passed in.
        ContextUtils.addMessage(new ServerException(message));
        BaseServerResponse response = new BaseServerResponse();
        response.setContextVars();
        return Response.status(statusCode).entity(response).build();
    }
}
