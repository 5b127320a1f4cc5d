/*
 * Gives entity actions (create, update, delete, clone, initialize, read, count, button and
 * transition handling) to callers, bound to one entity type and one user. Each constructor goes
 * through setContents, which loads the type's EntityAccess from CacheManager. Every method then
 * checks access or applies that access's restrict query before handing work to InternalLogicEngine
 * or the query/DAO layer. Denied actions are logged and thrown as AccessException through
 * accessDenied. Button ids are routed so that the standard ids reuse the create/update/delete
 * methods here, and all other ids go to the internal engine.
 */
package ru.ip.server.logic;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Связь бизнес-логики с внешним миром. Основные публичные методы, выполняющие действия с сущностью.
 * Не содержат в себе бизнес-логики, но проверяют доступ к каждой из сущностей перед выполнением действия.
 */
public class ExternalLogicEngine implements ExternalLogicEngineInterface {
    /**
     * Logger shared by all instances; accessDenied writes the user and entity type here before
     * throwing.
     */
    private static final Log log = Log.getLogger(ExternalLogicEngine.class.getName());

    /**
     * Standard form button ids that processButton handles itself; any id not listed here is
     * treated as a custom button and passed to InternalLogicEngine.
     */
    public static final Integer BACK_BUTTON_ID = 1;
    public static final String BACK_BUTTON_NAME = "BACK";

    public static final Integer CREATE_BUTTON_ID = 2;
    public static final String CREATE_BUTTON_NAME = "CREATE";

    public static final Integer UPDATE_BUTTON_ID = 3;
    public static final String UPDATE_BUTTON_NAME = "UPDATE";

    public static final Integer DELETE_BUTTON_ID = 4;
    public static final String DELETE_BUTTON_NAME = "DELETE";

    public static final Integer SEARCH_BUTTON_ID = 5;
    public static final String SEARCH_BUTTON_NAME = "SEARCH";

    public static final Integer PROCESS_AND_BACK_BUTTON_ID = 8;
    public static final String PROCESS_AND_BACK_BUTTON_NAME = "PROCESSANDBACK";

    public static final Integer CLONE_BUTTON_ID = 9;
    public static final String CLONE_BUTTON_NAME = "CLONE";

    public static final String ADD_ROW_BUTTON_NAME = "ADDROW";

    /**
     * Set once by setContents from the constructor; entityTypeId is never null after construction.
     */
    private Integer entityTypeId;
    private Integer userId;

    /**
     * Access rules for entityTypeId, taken from CacheManager in setContents; every check and
     * restrict query in this class reads it.
     */
    private  EntityAccess entityAccess = null;

    private final InternalLogicEngine internalEngine = new InternalLogicEngine();
    private final LocalizationService localizationService = LocalizationService.getInstance();

    /**
     * Uses the user id from the current session context.
     */
    public ExternalLogicEngine(Integer entityTypeId){
        setContents(entityTypeId, SessionContextHolder.getUserId());
    }

    public ExternalLogicEngine(Integer entityTypeId, Integer userId){
        setContents(entityTypeId, userId);
    }

    /**
     * Resolves the table name to its entity type id through the cached EntityDescription before
     * the usual setup.
     */
    public ExternalLogicEngine(String tableName){
        setContents(CacheManager.getInstance().getEntityDescription(tableName).getEntityTypeId(), SessionContextHolder.getUserId());
    }
    public ExternalLogicEngine(String tableName, Integer userId){
        setContents(CacheManager.getInstance().getEntityDescription(tableName).getEntityTypeId(), userId);
    }

    /**
     * Always throws, so callers can treat code after a failed check as unreachable; the message is
     * localized by the caller.
     */
    private void accessDenied(String message) {
        log.warn("AccessException: userId=" + userId + ", entityTypeId=" + entityTypeId);
        throw new AccessException(message);
    }

    /**
     * Применяет Restrict Query к переданной строке запроса
     */
    public String appendRestrictQuery(String whereQuery){
        // Combines the caller's condition with the access restriction: "1=1" means no restriction,
        // so the condition is returned unchanged, and "0=1" means nothing is visible.
        String restrictQuery = entityAccess.getRestrictQuery();
        if("1=1".equals(restrictQuery)){ // Убираем заглушки
            return whereQuery;
        } else if ("0=1".equals(restrictQuery)) {
            // Доступ запрещён полностью: исходное условие не нужно
            return "0=1";
        } else{
            // Any other restriction is joined to the condition by SQLUtils, e.g. "status=1" with
            // "owner=5".
            return SQLUtils.appendQuery(whereQuery,restrictQuery);
        }
    }
    public String getRestrictQuery(){
        return entityAccess.getRestrictQuery();
    }

    @Override
    public EntityDTO cloneEntity(EntityDTO entity) {
        // Cloning counts as creating, so only the type-level create right is checked, not rights
        // on the source record.
        if (!entityAccess.canCreate()) {
            accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canCreate", entityTypeId));
        }

        // The copy goes through display processing so the clone is ready to show on a form; it is
        // not saved here.
        EntityDTO clonedEntity = entity.clone();
        internalEngine.processDisplay(clonedEntity);

        return clonedEntity;
    }

    @Override
    public Integer createAttachment(String fileName, byte[] data){
        // Registers the file without any access check on this engine's entity type and returns the
        // new attachment id.
        AttachmentService attachmentService = new AttachmentService();
        return attachmentService.registerAttachment(new AttachmentFile(fileName, data));
    }
    @Override
    public Integer createAttachment(String fileName, InputStream is){
        try {
            // Reads the whole stream into memory first; any read or registration error is wrapped
            // in ServerException.
            return createAttachment(fileName, IOUtils.toByteArray(is));
        }catch (Exception e){
            throw new ServerException("Failed create attachment", e);
        }
    }

    /**
     * Checks the type-level create right, then lets the internal engine persist and run logic; the
     * same object is returned, changed in place.
     */
    @Override
    public EntityDTO createEntity(EntityDTO entity) {
        // Проверка на каждую запись сущности
        if (!entityAccess.canCreate()) {
            accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canCreate", entityTypeId));
        }
        internalEngine.processCreate(entity);
        return entity;
    }

    @Override
    public EntityDTO createEntityByEntity(EntityDTO sourceEntity, Integer destinationEntityTypeId) {
        // Builds a new entity of the target type, fills it through the field mapping between
        // source and target types, then runs display processing; no access check is done here.
        EntityDTO destinationEntity = new EntityDTO(destinationEntityTypeId);
        EntityFieldMapping efm = new EntityFieldMapping(sourceEntity.getEntityTypeId(), destinationEntityTypeId);
        efm.processInitializationMapping(sourceEntity, destinationEntity);
        internalEngine.processDisplay(destinationEntity);
        return destinationEntity;
    }

    @Override
    public void deleteAttachment(Integer attachmentId) {
        EntityDTO attachment = QueryUtils.getRecordById(EntityNameConstants.ATTACHMENT, attachmentId);
        // If the attachment record is not found, the delete check is skipped and removal is still
        // attempted.
        if (attachment != null && !entityAccess.canDelete(attachment)) {
            accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canDelete", attachmentId, attachment.getTableName()));
        }
        AttachmentService attachmentService = new AttachmentService();
        attachmentService.removeAttachment(attachmentId);
    }

    @Override
    public void deleteEntity(EntityDTO entity) {
        // Проверка на каждую запись сущности
        if (!entityAccess.canDelete(entity)) {
            accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canDelete", entity.getId(), entity.getTableName()));
        }
        // Runs only after canDelete passed for this particular record.
        internalEngine.processDelete(entity);
    }

    @Override
    public Integer getCount() {
        // "1=1" is a neutral condition, so the count covers all records allowed by the restrict
        // query, or is taken under "0=1" when access is fully denied.
        return QueryUtils.getCount(entityTypeId, appendRestrictQuery("1=1"));
    }

    @Override
    public Integer getCount(String whereQuery) {
        return QueryUtils.getCount(entityTypeId, appendRestrictQuery(whereQuery));
    }

    @Override
    public EntityDTO getEntity(Integer entityId) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        // The restrict query is passed to the DAO, so a record that exists but is hidden from this
        // user is reported the same as a missing one.
        EntityDTO entity = DBFactory.getInstance().getCompositeTableDAO().
                getRecordByID(entityDescription, entityId, entityAccess.getRestrictQuery());
        if(CommonUtils.isEmpty(entity)) {
            log.warn("Record #" + entityId + " not found by Id in table# "+ entityDescription.getSignature() + ", restrictionQuery: " + entityAccess.getRestrictQuery());
            throw new NotFoundException("Record #" + entityId + " not found in table '" + entityDescription.getTableName() + "'");
        }
        internalEngine.processDisplay(entity);
        return entity;
    }

    public EntityDTO getEntity(SimpleQuery query) {
        // The restriction is added to the caller's query; an empty result is reported as
        // AccessException, unlike getEntity(Integer), which throws NotFoundException.
        EntityDTO entity = query.andWhere(entityAccess.getRestrictQuery()).getRecord();
        if(CommonUtils.isEmpty(entity)) {
            throw new AccessException("Record not found.");
        }
        internalEngine.processDisplay(entity);
        return entity;
    }

    /**
     * Runs display processing without any access check.
     */
    public void processDisplay(EntityDTO entityDTO) {
        internalEngine.processDisplay(entityDTO);
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    @Override
    public EntityDTO initializeEntity(EntityInitializationType initializationType, EntityDTO sourceEntityDTO) {
        // Every initialization type needs the create right; the message uses the table name, not
        // the id.
        if (!entityAccess.canCreate()) {
            accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canCreate", CacheManager.getInstance().getEntityDescription(entityTypeId).getTableName()));
        }
        EntityDTO entity;
        // NEW starts empty, BY_ENTITY maps fields from sourceEntityDTO, and CLONE copies it;
        // BY_ENTITY and CLONE have already run display processing by this point.
        if(initializationType == EntityInitializationType.NEW){
            entity = new EntityDTO(entityTypeId);
        }else if (initializationType == EntityInitializationType.BY_ENTITY){
            entity = createEntityByEntity(sourceEntityDTO, entityTypeId);
        }else if (initializationType == EntityInitializationType.CLONE){
            entity =  cloneEntity(sourceEntityDTO);
        }else{
            throw new IllegalArgumentException("Unknown initializationType: '"+initializationType+"'");
        }
        // Initialization logic runs last for each type, so it sees fields already mapped or
        // cloned.
        internalEngine.processInitialization(entity);
        return entity;
    }
    /**
     * Standard ids reuse the checked methods of this class and return the same, changed entityDTO.
     * BACK returns it untouched and SEARCH only logs.
     */
    @Override
    public EntityDTO processButton(Integer buttonId, EntityDTO entityDTO) {

        //from form buttonId and entityDTO
        if(BACK_BUTTON_ID.equals(buttonId)) {
            //Чисто возвращаемся к форме.
            return entityDTO;
        } else if(CREATE_BUTTON_ID.equals(buttonId)) {
            createEntity(entityDTO);
        } else if(UPDATE_BUTTON_ID.equals(buttonId) || PROCESS_AND_BACK_BUTTON_ID.equals(buttonId)){
            updateEntity(entityDTO);
        } else if (DELETE_BUTTON_ID.equals(buttonId)) {
            deleteEntity(entityDTO);
        } else if (SEARCH_BUTTON_ID.equals(buttonId)) {
            //TODO: надо бы тут искать
            log.warn("TODO SEARCH button here");
        } else if (CLONE_BUTTON_ID.equals(buttonId)) {
            // Returns a new copy with no access check and no display processing, unlike
            // cloneEntity.
            return entityDTO.clone();
        } else {
            // Все остальные кнопки считаем не стандартными
           EntityDTO oldrecord = null;
           // For custom buttons, the stored record is loaded by id when the entity has a key, so
           // the internal engine can compare old and new values; new records get a null old
           // record. This lookup does not apply the restrict query.
           if (entityDTO != null && entityDTO.getKeyValue() != null){
               oldrecord = QueryUtils.getRecordById(entityDTO.getEntityTypeId(),entityDTO.getId());
           }
           internalEngine.processButton(buttonId, entityDTO, oldrecord);
        }

        return entityDTO;
    }


    /**
     * Same routing as processButton(Integer, EntityDTO), except that the caller supplies the old
     * record for custom buttons instead of having it loaded from the database.
     */
    public EntityDTO processButton(Integer buttonId, EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        if(BACK_BUTTON_ID.equals(buttonId)) {
            //Чисто возвращаемся к форме.
            return entityDTO;
        } else if(CREATE_BUTTON_ID.equals(buttonId)) {
            createEntity(entityDTO);
        } else if(UPDATE_BUTTON_ID.equals(buttonId) || PROCESS_AND_BACK_BUTTON_ID.equals(buttonId)){
            updateEntity(entityDTO);
        } else if (DELETE_BUTTON_ID.equals(buttonId)) {
            deleteEntity(entityDTO);
        } else if (SEARCH_BUTTON_ID.equals(buttonId)) {
            //TODO: надо бы тут искать
            log.warn("TODO SEARCH button here");
        } else if (CLONE_BUTTON_ID.equals(buttonId)) {
            return entityDTO.clone();
        } else {
            internalEngine.processButton(buttonId, entityDTO, oldEntityDTO);
        }

        return entityDTO;
    }

    /**
     * Hands the transition straight to the internal engine; no access check is made here.
     */
    public void processTransition(Object transitionIdOrName, EntityDTO entityDTO) {
        internalEngine.processTransition(transitionIdOrName, entityDTO);
    }


    @Override
    public void processButton(Integer buttonId, List<EntityDTO> entityList) {
        // Entities are processed one by one in list order; an exception on one entity stops the
        // loop, and entities already processed are not rolled back here.
        for (EntityDTO entity :entityList) {
            processButton(buttonId, entity);
        }
    }

    private void setContents(Integer entityTypeId, Integer userId) {
        // Rejects a null type early, because a null id would break the access lookup and every
        // later query.
        if(entityTypeId == null){
            throw new IllegalArgumentException("EntityTypeId is NULL. Unable to initialize ExternalLogicEngine");
        }
        this.entityTypeId = entityTypeId;
        this.userId = userId;

        // Must run after entityTypeId is assigned, since the lookup uses the field.
        this.entityAccess = CacheManager.getInstance().getEntityAccess(this.entityTypeId);
    }

    @Override
    public EntityDTO updateEntity(EntityDTO entity) {
        // Проверка на каждую запись сущности
        if (!entityAccess.canUpdate(entity)) {
            // Checked per record, so the rules can depend on the entity's current values.
            accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canUpdate", entity.getId(), entity.getTableName()));
        }
        // The entity is updated in place and returned to the caller.
        internalEngine.processUpdate(entity);
        return entity;
    }

    /**
     * Возвращает список сущностей по переданному запросу
     */
    public List<EntityDTO> getEntityList(SimpleQuery query, QueryType qType){
        // Null query is rejected explicitly, so the failure is a clear argument error rather than
        // a failure inside the query call.
        if(query == null){
            throw new IllegalArgumentException("Query is NULL");
        }
        //TODO: Вот тут надо уносить фильтрацию наружу к контролам
        qType = CommonUtils.nullSub(qType, QueryType.DEFAULT_DISPLAY);

        // andWhere's result is assigned back, so the restricted query is the one that gets
        // executed.
        query = query.andWhere(entityAccess.getRestrictQuery());

        // qType defaults to DEFAULT_DISPLAY when null.
        return query.getRecordList(qType);
    }


    /**
     * Counts the records matched by the caller's query after the access restriction is added, the
     * same way getEntityList does.
     */
    public Integer getCount(SimpleQuery query){
        if(query == null){
            throw new IllegalArgumentException("Query is NULL");
        }

        query = query.andWhere(entityAccess.getRestrictQuery());

        return query.getCount();

    }
}
