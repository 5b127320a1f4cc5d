/*
 * Loads the display conditions of active form buttons for one entity type and display mode, keyed
 * by button id. The query runs once, when the object is constructed.
 */
package ru.ip.server.access;

import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.utils.QueryUtils;

/**
 * Получает условия отображения кнопок формы
 */
public class EntityButtons {
    public static final String ENTITY_BUTTONS_QUERY = "isActive=1 and entityTypeId=:_et_id and displayMode=:_d_type";

    Integer entityTypeId;
    DisplayType displayType;
    Map<Integer, String> buttonConditions;

    public EntityButtons(Integer entityTypeId, DisplayType displayType) {
        this.entityTypeId = entityTypeId;
        this.displayType = displayType;
        initButtonConditions();
    }

    /**
     * Binds the type id and the display type's name into the query; the map is fetched only here,
     * so changed buttons need a new instance.
     */
    private void initButtonConditions() {
        this.buttonConditions = QueryUtils.select().from(EntityNameConstants.ENTITYBUTTON).where(ENTITY_BUTTONS_QUERY)
                .bind("_et_id", entityTypeId).bind("_d_type", displayType.getName())
                .getMapIntStr("buttonId", "ifCondition");
    }

    /**
     * @return ид бизнес сущности
     */
    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    /**
     * @return тип отображения
     */
    public DisplayType getDisplayType() {
        return displayType;
    }

    /**
     * @return условия отображения кнопок
     */
    public Map<Integer, String> getButtonConditions() {
        return buttonConditions;
    }

}
