package ru.ip.server.logic.forms;

import java.util.List;

import ru.ip.server.entity.EntityDTO;

/**
 * Common operations over stored form layouts that are kept in sync with the entity field table.
 */
public interface FormDescriptionInterface {
    /**
     * Добавить поле
     */
    void addField(EntityDTO eField);

    /**
     * Удалить поле
     */
    void removeField(EntityDTO eField);

    /**
     * @return true - если поле присутствует в форме
     */
    Boolean hasField(String fieldName);

    /**
     * Удалить все несуществующие поля из формы получаетв список нормальных имен
     */
    void removeBrokenFields(List<EntityDTO> normalFields);

    /**
     * Serializes the current layout for storing back as the form definition.
     */
    String toJson();

    /**
     * Добавляет новые поля, удаляет несуществующие
     * @param displayId - идентфикатор display
     */
    void refreshFields(Integer displayId);

}
