package ru.ip.server.logic.system;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

/**
 * Логика для системной таблицы настройки прав доступа полей
 */
@SystemTableName(name = "fieldaccessmap")
public class FieldAccessMapSystemLogic implements SystemLogicInterface {

    /**
     * Запись в системную таблицу
     *
     * @param entityDTO Запись
     */
    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // The workspace is always derived from the referenced entity field, never taken from the
        // incoming record.
        setWorkspaceId(entityDTO);
    }

    /**
     * Действия после вставки записи в системную таблицу
     *
     * @param entityDTO Запись
     */
    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    /**
     * Действия перед обновлением записи в системной таблице
     *
     * @param entityDTO    Обновление записи
     * @param oldEntityDTO Текущая версия
     */
    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // The workspace is recalculated only when the entity field reference changes, so an
        // unchanged reference keeps the stored workspace.
        if (!CommonUtils.isSame(entityDTO.getAsInteger("entityFieldId"), oldEntityDTO.getAsInteger("entityFieldId"))) {
            setWorkspaceId(entityDTO);
        }
    }

    /**
     * Действия после обновления записи в системной таблице
     *
     * @param entityDTO    Обновление записи
     * @param oldEntityDTO Текущая версия
     */
    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    /**
     * Copies the workspace id of the entity field named by entityFieldId into the record;
     * entityFieldId must point to a cached field.
     */
    private void setWorkspaceId(EntityDTO system) {
        EntityDTO entityField = CacheManager.getInstance().getEntityField(
                system.getAsInteger("entityFieldId"));
        system.set(FieldNameConstants.WORKSPACE_ID, entityField.getAsInteger(FieldNameConstants.WORKSPACE_ID));
    }
}
