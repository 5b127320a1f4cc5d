/*
 * Gathers every active constraint of one entity type when constructed and sorts them into lookup
 * lists: all constraints, the UNIQUE ones, the field names of single-field UNIQUE ones, and one
 * reconciliation constraint. Each constraint loads itself with its own queries, so construction
 * costs one query for the ids plus those per constraint. Nothing is reloaded afterwards;
 * isUniqueField answers from the prepared name list.
 */
package ru.ip.server.database.table;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс, хранящий ограничения и список уникальных полей сущности/таблицы
 */
public class EntityConstraintDescription {

    private final Integer entityTypeId;
    private final List<EntityConstraint> constraintList = new ArrayList<>();
    private final List<EntityConstraint> uniqueConstraintList = new ArrayList<>();
    private final List<String> uniqueFieldList = new ArrayList<>();
    private EntityConstraint reconciliationConstraint;

    public EntityConstraintDescription(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;

        //Загрузка активных ограничений таблицы
        List<Integer> ecIds = QueryUtils.select()
                .from(EntityNameConstants.ENTITYCONSTRAINT)
                .where("isActive=1 and entityTypeId=:_et_id")
                .bind("_et_id", entityTypeId)
                .getIds();
        for (Integer ecId : ecIds) {
            EntityConstraint ec = new EntityConstraint(ecId);
            this.constraintList.add(ec);
            if (ec.getConstraintType() == ConstraintType.UNIQUE) {
                this.uniqueConstraintList.add(ec);
                List<String> fieldNames = ec.getFieldNames();
                // Only single-field constraints mark a field unique on its own; a composite such
                // as code+region adds nothing here.
                if (fieldNames != null && fieldNames.size() == 1) {
                    // Stored in system case so isUniqueField can match names given in any case.
                    this.uniqueFieldList.add(CommonUtils.toSystemCase(fieldNames.get(0)));
                }
                if (ec.forReconsiliation()) {
                    // If several qualify, the last one loaded wins; it stays null when none does.
                    this.reconciliationConstraint = ec;
                }
            }
        }

    }

    public Integer getEntityTypeId() {
        return this.entityTypeId;
    }

    public List<EntityConstraint> getConstraintList() {
        return this.constraintList;
    }

    public List<EntityConstraint> getUniqueConstraintList() {
        return this.uniqueConstraintList;
    }

    public EntityConstraint getReconciliationConstraint() {
        return this.reconciliationConstraint;
    }

    public List<String> getUniqueFieldList() {
        return this.uniqueFieldList;
    }

    public Boolean isUniqueField(String fieldName){
    	return this.uniqueFieldList.contains(CommonUtils.toSystemCase(fieldName));
    }
}
