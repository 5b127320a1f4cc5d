/*
 * Before each insert and update of a "ciparam" record, these hooks require the "ciParam"
 * reference. They then set "ciType" from the referenced CI type parameter, so the stored type
 * always matches the chosen parameter.
 */
package ru.ip.server.logic.system.rsm;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.cms.cache.CITypeParamCache;
import ru.ip.server.module.cms.model.CITypeParam;

/**
 * Параметры КЕ
 */
@SystemTableName(name = "ciparam")
public class CIParamSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO ciParamDto) {
        beforeSave(ciParamDto);
    }

    @Override
    public void afterInsert(EntityDTO ciParamDto) {
    }

    @Override
    public void beforeUpdate(EntityDTO ciParamDto, EntityDTO oldCIParamDto) {
        beforeSave(ciParamDto);
    }

    @Override
    public void afterUpdate(EntityDTO ciParamDto, EntityDTO oldCIParamDto) {
    }

    /**
     * Both before-hooks call this. An empty "ciParam" fails with a ValidationException. Otherwise
     * "ciType" is overwritten with the CI type id that CITypeParamCache holds for that parameter,
     * so any ciType value sent by the client is replaced.
     */
    public void beforeSave(EntityDTO ciParamDto) {
        if (ciParamDto.isFieldEmpty("ciParam")) {
            throw new ValidationException("Параметр КЕ не задан.");
        }
        Integer ciTypeParamId = ciParamDto.getAsInteger("ciParam");
        CITypeParam ciTypeParam = CITypeParamCache.getInstance().get(ciTypeParamId);
        ciParamDto.set("ciType", ciTypeParam.getCiTypeId());
    }

}
