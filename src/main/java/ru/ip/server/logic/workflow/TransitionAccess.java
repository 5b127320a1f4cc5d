/*
 * Holds one access rule of a workflow transition, built from a DTO record, and answers who may act
 * on the transition and whether the required votes exist. The constructor resolves the access
 * object once. A short name is looked up as an access group in CacheManager or as a user record;
 * otherwise the stored id is taken. The id-resolving methods return the fixed id, or evaluate code
 * or an entity field through AccessCalculationUtils. The status methods resolve that id, count
 * matching rows in the transition vote table via getVoteCount, and turn the count into SKIP,
 * PENDING or AUTHORIZED, using approvalStrategy for groups.
 */
package ru.ip.server.logic.workflow;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessCalculationType;
import ru.ip.server.access.AccessCalculationUtils;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class TransitionAccess {

    /**
     * Filter on the vote table. Its five named parameters are bound in getVoteCount, so renaming
     * one here requires the same change there.
     */
    public static final String VOTE_QUERY = "entityTypeId=:_et_id AND entityId=:_e_id AND transitionId=:_t_id AND accessObject=:_access_obj AND accessObjectId=:_access_obj_id";

    private static final Log log = Log.getLogger(TransitionAccess.class.getName());

    private Integer transitionAccessId;
    private Integer transitionId;
    /**
     * Decides for group rules how many members must vote. It is parsed by
     * TransitionStrategy.fromString, so a missing or unknown value makes the constructor throw.
     */
    private TransitionStrategy approvalStrategy;
    private AccessObjectType accessObject;
    private Integer accessObjectId; // ACCESSGROUP/USER ID если актуально
    private String accessCalculation; // AccessGroup/User Id есть результат выполнения кода
    /**
     * Selects between evaluating accessCalculation as code and reading the entity field named by
     * fieldName. It defaults to CODE when the record leaves it empty.
     */
    private AccessCalculationType calculationType;
    private String fieldName;

    public TransitionAccess(EntityDTO transitionAccessDTO){
        setContents(transitionAccessDTO);
    }

    public Integer getTransitionAccessId(){
        return this.transitionAccessId;
    }

    public Integer getTransitionId(){
        return this.transitionId;
    }

    /**
     * Returns the stored id for a fixed group, or evaluates it for a calculated group according to
     * calculationType. For user types, and for a calculated group whose calculationType is neither
     * CODE nor FIELD, the result is null.
     */
    public Integer getAccessGroupId(EntityDTO entityDTO){
        if (this.accessObject == AccessObjectType.ACCESS_GROUP) {
            return this.accessObjectId;
        } else if (this.accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP) {
            if (AccessCalculationType.CODE.equals(calculationType)) {
                return AccessCalculationUtils.evaluateCalculatedAccessGroup(accessCalculation, entityDTO, getAccessSettingsInfo());
            } else if (AccessCalculationType.FIELD.equals(calculationType)) {
                return AccessCalculationUtils.evaluateFieldNameBasedAccessGroup(fieldName, entityDTO, getAccessSettingsInfo());
            }
        } else {
            log.info("!!!!!! AccessObject Type "+this.accessObject.getName()+" is not an AccessGroup type");
        }
        return null;
    }

    public AccessObjectType getAccessObject(){
        return this.accessObject;
    }

    public Integer getAccessObjectId() {
        return this.accessObjectId;
    }

    /**
     * Unlike the no-argument getter, this resolves calculated types against the given entity. For
     * fixed group or user types the stored id is returned unchanged.
     */
    public Integer getAccessObjectId(EntityDTO entityDTO) {
        if (this.accessObject == AccessObjectType.ACCESS_GROUP || this.accessObject == AccessObjectType.USER) {
            return this.accessObjectId;
        } else if (AccessObjectType.CALCULATED_USER.equals(this.accessObject)) {
            return getAccessUserId(entityDTO);
        } else if (AccessObjectType.CALCULATED_ACCESS_GROUP.equals(this.accessObject)) {
            return getAccessGroupId(entityDTO);
        }
        return null;
    }

    /**
     * Mirror of getAccessGroupId for user rules: the stored id for USER, an evaluated id for
     * CALCULATED_USER, and null for group types.
     */
    public Integer getAccessUserId(EntityDTO entityDTO){
        if (this.accessObject == AccessObjectType.USER){
            return this.accessObjectId;
        } else if (this.accessObject == AccessObjectType.CALCULATED_USER){
            if (AccessCalculationType.CODE.equals(this.calculationType)) {
                return AccessCalculationUtils.evaluateCalculatedUser(accessCalculation, entityDTO, getAccessSettingsInfo());
            } else if (AccessCalculationType.FIELD.equals(calculationType)) {
                return AccessCalculationUtils.evaluateFieldNameBasedUser(fieldName, entityDTO, getAccessSettingsInfo());
            }
        }
        return null;
    }

    /**
     * Group rules check membership of the resolved group, and user rules compare the resolved user
     * id with userId. Any other access type yields false.
     */
    public Boolean isAccessibleForUser(EntityDTO entity, Integer userId){
        if ((accessObject == AccessObjectType.ACCESS_GROUP) || (accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP)) {
            Integer accessGroupId = getAccessGroupId(entity);
            // An unresolved calculated group, or a group short name that failed to resolve at
            // construction, denies access instead of raising an error.
            if (CommonUtils.isEmpty(accessGroupId)){
                log.info("isAccessibleForUser: accessGroupId: "+accessGroupId);
                return false;
            }
            AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessGroupId);
            // A resolved id that the cache does not know is reported to the caller as a localized
            // validation error rather than a denial.
            if (accessGroup == null) {
                throw new LocalizedValidationException("AccessGroup.notFound", accessGroupId);
            }
            return accessGroup.hasUser(userId);
        } else if (
                (accessObject == AccessObjectType.USER) || (accessObject == AccessObjectType.CALCULATED_USER)) {
                    return CommonUtils.isSame(userId, getAccessUserId(entity));
        }
        return false;
    }

    /**
     * Dispatches on the access type. Types that are neither user nor group stay PENDING, so they
     * never count as authorized.
     */
    public AuthorizationStatus getAuthorizationStatus(EntityDTO entity){
        if ((this.accessObject == AccessObjectType.USER) || (this.accessObject == AccessObjectType.CALCULATED_USER)){
            return getUserAuthorizationStatus(entity);
        } else if ((this.accessObject == AccessObjectType.ACCESS_GROUP) || (this.accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP)){
            return getAccessGroupAuthorizationStatus(entity);
        } else {
            return AuthorizationStatus.PENDING;
        }
    }

    /**
     * Same dispatch, but the caller supplies an already resolved access object id, which is used
     * instead of this rule's own stored id or calculation.
     */
    public AuthorizationStatus getAuthorizationStatus(Integer accessObjectId, Integer entityTypeId, Integer entityId){
        if ((this.accessObject == AccessObjectType.USER) || (this.accessObject == AccessObjectType.CALCULATED_USER)){
            return this.getUserAuthorizationStatus(accessObjectId, entityTypeId, entityId);
        } else if ((this.accessObject == AccessObjectType.ACCESS_GROUP) || (this.accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP)){
            return this.getAccessGroupAuthorizationStatus(accessObjectId, entityTypeId, entityId);
        } else {
            return AuthorizationStatus.PENDING;
        }
    }

    /*Возвращает статус авторизации для группы доступа
    * за AUTHORIZED принимается:
    * для типа "ANY" - хотя бы один проголосовавший пользователь,
    * для типа "ALL" - все пользователи голосуют,
    * для типа "MAJORITY" - проголосовало не меньше половины пользователей (половина округляется вверх)
    * за SKIP принимается ситуация когда группа пока не участвует в голосовании*/
    public AuthorizationStatus getAccessGroupAuthorizationStatus(EntityDTO entity){
        Integer accessGroupId = this.getAccessGroupId(entity);
        return getAccessGroupAuthorizationStatus(accessGroupId, entity.getEntityTypeId(), entity.getId());
    }

    /**
     * SKIP means the group takes no part: it has no resolvable id or no members. Otherwise votes
     * recorded for this transition under the group's id are counted. Example with MAJORITY: a
     * group of 4 needs (4+1)/2 = 2 votes, and a group of 5 needs 3.
     */
    public AuthorizationStatus getAccessGroupAuthorizationStatus(Integer accessGroupId, Integer entityTypeId, Integer entityId){
        if (accessGroupId == null){
            return AuthorizationStatus.SKIP;
        }
        AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessGroupId);
        Integer groupSize = accessGroup.size();
        if ( groupSize == 0 ){
            return AuthorizationStatus.SKIP;
        }
        // Votes are counted under the plain ACCESS_GROUP type even for calculated groups, so a
        // vote attaches to the resolved group id rather than to the rule.
        Integer voteCount = getVoteCount(entityTypeId, entityId, AccessObjectType.ACCESS_GROUP, accessGroupId);
        if ((this.approvalStrategy == TransitionStrategy.ANY) && (voteCount > 0)) {
            return AuthorizationStatus.AUTHORIZED;
        } else if ((this.approvalStrategy == TransitionStrategy.MAJORITY) && (voteCount >= (groupSize + 1)/2)) {
            return AuthorizationStatus.AUTHORIZED;
        } else if ((this.approvalStrategy == TransitionStrategy.ALL) && (groupSize.equals(voteCount))) {
            return AuthorizationStatus.AUTHORIZED;
        } else {
            return AuthorizationStatus.PENDING;
        }

    }

    /*Возвращает Авторизован ли пользователь*/
    public AuthorizationStatus getUserAuthorizationStatus(EntityDTO entity){
        Integer userId = this.getAccessUserId(entity);
        return getUserAuthorizationStatus(userId, entity.getEntityTypeId(), entity.getId());
    }

    /**
     * A single vote under the USER type for this user, transition and entity is enough. A null
     * user id means the rule does not apply and gives SKIP.
     */
    public AuthorizationStatus getUserAuthorizationStatus(Integer userId, Integer entityTypeId, Integer entityId){
        if (userId == null){
            return AuthorizationStatus.SKIP;
        }
        Integer voteCount = getVoteCount(entityTypeId, entityId, AccessObjectType.USER, userId);
        return (voteCount > 0) ? AuthorizationStatus.AUTHORIZED : AuthorizationStatus.PENDING;
    }

    /**
     * Counts vote rows for this rule's transitionId. The access object type is matched by its
     * lower-cased name, so stored values must use that form.
     */
    private Integer getVoteCount(Integer entityTypeId, Integer entityId, AccessObjectType accessObjectType, Integer accessObjectId){
        return QueryUtils.select()
                .from(EntityNameConstants.ENTITYTRANSITIONVOTE)
                .where(VOTE_QUERY)
                .bind("_et_id", entityTypeId)
                .bind("_e_id", entityId)
                .bind("_t_id", transitionId)
                .bind("_access_obj", accessObjectType.getName().toLowerCase())
                .bind("_access_obj_id", accessObjectId)
                .getCount();
    }

    /**
     * Throws IllegalArgumentException on a null or empty record, so a constructed instance always
     * has its fields read from a real row.
     */
    private void setContents (EntityDTO transitionAccessDTO) {
        if ((transitionAccessDTO == null) || (transitionAccessDTO.isEmpty())){
            throw new IllegalArgumentException("WorkFlowTransitionAccess is NULL");
        } else {

            this.transitionAccessId = transitionAccessDTO.getKeyValue();
            this.transitionId = transitionAccessDTO.getAsInteger("TRANSITIONID");
            this.accessObject = AccessObjectType.fromString(transitionAccessDTO.getAsString("accessObject"));
            // A short name takes precedence over accessObjectId. It is resolved to an id here
            // once, so the later lookups work only with ids.
            if (!transitionAccessDTO.isFieldEmpty("accessObjectSn")) {
                if ((accessObject == AccessObjectType.ACCESS_GROUP) || (accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP)) {
                    // Any failure to find the group by short name is logged and leaves the id
                    // null. Group status is then SKIP and access is denied, instead of
                    // construction failing.
                    try{
                        AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(transitionAccessDTO.getAsString("accessObjectSn"));
                        this.accessObjectId = accessGroup.getAccessGroupId();
                    } catch (Exception e) {
                        log.error("TransitionAccess " + this.transitionAccessId + ": AccessGroup with shortName='" + transitionAccessDTO.getAsString("accessObjectSn") + "' not found");
                        this.accessObjectId = null;
                    }
                } else {
                    // Every non-group type is looked up as a user by short name. If no record is
                    // found, accessObjectId keeps its null default.
                    EntityDTO userDTO = QueryUtils.getRecordByShortName(EntityNameConstants.USER, transitionAccessDTO.getAsString("accessObjectSn"));
                    if (userDTO != null) {
                        this.accessObjectId = userDTO.getKeyValue();
                    }
                }
            } else {
                this.accessObjectId = transitionAccessDTO.getAsInteger("accessObjectId");
            }
            this.approvalStrategy = TransitionStrategy.fromString(transitionAccessDTO.getAsString("TRANSITIONSTRATEGRY"));
            this.accessCalculation = transitionAccessDTO.getAsString("accessCalculation");
            // emptySub substitutes CODE when the parsed calculation type is empty, so code
            // evaluation is the default.
            this.calculationType = CommonUtils.emptySub(AccessCalculationType.fromString(transitionAccessDTO.getAsString("calculationType")), AccessCalculationType.CODE);
            this.fieldName = transitionAccessDTO.getAsString("fieldName");
        }
    }

    public TransitionStrategy getApprovalStrategy(){
        return this.approvalStrategy;
    }

    @Override
    public String toString() {
        return "TransitionAccess [transitionAccessId=" + transitionAccessId + ", transitionId=" + transitionId
                + ", approvalStrategy=" + approvalStrategy + ", accessObject=" + accessObject + ", accessObjectId=" + accessObjectId
                + "]";
    }

    /**
     * Null-safe check that covers both fixed and calculated group rules; isUser does the same for
     * user rules.
     */
    public Boolean isGroup(){
        return this.accessObject != null && (
                this.accessObject == AccessObjectType.ACCESS_GROUP || this.accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP);
    }

    public Boolean isUser(){
        return this.accessObject != null && (
                this.accessObject == AccessObjectType.USER || this.accessObject == AccessObjectType.CALCULATED_USER);
    }

    /**
     * Label passed to AccessCalculationUtils to identify this rule, for example
     * TransitionAccess#12 for transitionAccessId 12.
     */
    private String getAccessSettingsInfo() {
        return "TransitionAccess#" + transitionAccessId;
    }

}
