/*
 * Contract shared by the form layouts: add, remove and look up fields by name, sync them with
 * stored definitions, and serialize to JSON on a 12-column grid.
 */
package ru.ip.server.logic.forms2;

import ru.ip.server.entity.EntityDTO;

public interface DisplayFormInterface {
    Integer MAX_COL_NUMBER = 12;
    String BASE_FORM_DEFINITION = "baseFormDefinitionTmp";
    void addField(EntityDTO eField);
    void removeField(String fieldName);
    void resetFields(Integer entityTypeId);
    void refreshFields(Integer entityTypeId);
    Boolean hasField(String fieldName);
    String toJson();
}
