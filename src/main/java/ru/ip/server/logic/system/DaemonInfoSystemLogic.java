/*
 * Handles deamonInfo rows. Before each save, two boolean flags default to false. After an insert,
 * or an update that makes the row active, a daemon user is created from the shortName and
 * workspace id. A delete is refused for an active row or a base-logic row.
 */
package ru.ip.server.logic.system;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.UserUtils;

@SystemTableName(name = "deamonInfo")
public class DaemonInfoSystemLogic implements SystemLogicInterface {

    public static final String DAEMON_NAME_FIELD = "deamonName";
    public static final String WAKEUP_INTERVAL_FIELD = "wakeupInterval";
    public static final String STATUS_FIELD = "status";
    public static final String LAST_ACTIVITY_DATE_FIELD = "lastActivityDate";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        UserUtils.createDaemonUser(entityDTO.getShortName(), entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // Only the change from inactive to active creates the user, so updates that keep a row
        // active do not repeat the call.
        if (entityDTO.isActive() && !oldEntityDTO.isActive()) {
            UserUtils.createDaemonUser(entityDTO.getShortName(), entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
    }

    @Override
    public void beforeDelete(EntityDTO entityDTO) {
        // The active check comes first, so a row that is both active and base logic gets the
        // active message.
        if (entityDTO.isActive()) {
            throw new ValidationException("You can't delete active record");
        }
        if (entityDTO.getAsBooleanNullSub(FieldNameConstants.IS_BASE_LOGIC, false)) {
            throw new ValidationException("You can't delete base logic record");
        }
    }

    private void beforeSave(EntityDTO entityDTO) {

        // setIfEmpty keeps flags the caller set and fills only empty ones.
        entityDTO.setIfEmpty("isParticularAppRun", false);
        entityDTO.setIfEmpty(FieldNameConstants.IS_BASE_LOGIC, false);
    }
}
