/*
 * Checks a calculation line between an up CI type parameter and a down one before each insert and
 * update. Both parameter ids and a calculation type must be present. Both parameters are then
 * loaded from CITypeParamCache and compared. If they belong to the same CI type, the calculation
 * type is forced to CURRENT_CI_PARAM_VALUE. If they belong to different types, that value is
 * rejected. Differing field types only add a warning to the context, and the save goes on.
 */
package ru.ip.server.logic.system.rsm;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.cms.cache.CITypeParamCache;
import ru.ip.server.module.cms.model.CITypeParam;
import ru.ip.server.module.cms.model.ParamLineCalculationType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Линия расчета для связи параметров КЕ
 */
@SystemTableName(name = CITypeParamCalcLineSystemLogic.TABLE_NAME)
public class CITypeParamCalcLineSystemLogic implements SystemLogicInterface {

    public static final String TABLE_NAME = "citypeparamcalcline";
    public static final String UP_CI_TYPE_PARAM = "upCiTypeParam";
    public static final String DOWN_CI_TYPE_PARAM = "downCiParam";
    public static final String CALCULATION_TYPE = "calculationType";
    public static final String PARAM_WEIGHT = "paramWeight";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
    }

    /**
     * Shared by both before-hooks. The presence checks run first, because the cache lookups below
     * use the same ids.
     */
    private void beforeSave(EntityDTO entityDTO) {
        ValidationUtils.validateNotEmpty(entityDTO.getAsInteger(UP_CI_TYPE_PARAM), "Please provide UP parameter");
        ValidationUtils.validateNotEmpty(entityDTO.getAsInteger(DOWN_CI_TYPE_PARAM), "Please provide DOWN parameter");
        ValidationUtils.validateNotEmpty(entityDTO.getAsString(CALCULATION_TYPE), "Please provide calculation type");

        CITypeParam upParam = CITypeParamCache.getInstance().get(entityDTO.getAsInteger(UP_CI_TYPE_PARAM));
        CITypeParam downParam = CITypeParamCache.getInstance().get(entityDTO.getAsInteger(DOWN_CI_TYPE_PARAM));

        // Example: if both parameters belong to CI type 3, the user's choice is replaced with
        // CURRENT_CI_PARAM_VALUE. With types 3 and 4, that value fails on the next branch.
        if (CommonUtils.isSame(upParam.getCiTypeId(), downParam.getCiTypeId())) {
            entityDTO.set(CALCULATION_TYPE, ParamLineCalculationType.CURRENT_CI_PARAM_VALUE.name());
        } else if (ParamLineCalculationType.CURRENT_CI_PARAM_VALUE.name().equalsIgnoreCase(entityDTO.getAsString(CALCULATION_TYPE))) {
            throw new ValidationException("CURRENT_CI_PARAM_VALUE calculation type can't be applied to parameters for different ci types");
        }

        // A differing field type does not stop the save. The warning names both parameters and
        // their types.
        if (!CommonUtils.isSame(upParam.getFieldType(), downParam.getFieldType())) {
            ContextUtils.addMessage("Potentially incompatible data types between ciParam '" + upParam.getParamName() +
                    "' (" + upParam.getFieldType() + ") and '" + downParam.getParamName() +
                    "' (" + downParam.getFieldType() + ")", MessageType.WARNING);
        }
    }


}
