/*
 * Validates and normalizes "citypeparams" records before insert and update. A value format is
 * required. It is resolved to a FieldFormat, from the cache by id alone or, when a field type is
 * given, from the id together with that data type. value_format and fieldType are then rewritten
 * from the resolved format so the two agree. Last, the "calculation" script is built and
 * validated. After an insert, a "cms_mgmt" trial use is reported.
 */
package ru.ip.server.logic.system.rsm;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.itsm.ITSMTrialUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.FieldFormatUtils;

@SystemTableName(name = "citypeparams")
public class CITypeParamSystemLogic implements SystemLogicInterface {

    public static final String VALUE_FORMAT_FIELD = "value_format";
    public static final String FIELD_TYPE_FIELD = "fieldType";

    @Override
    public void beforeInsert(EntityDTO ciTypeParamDto) {
        if (ciTypeParamDto.isFieldEmpty(VALUE_FORMAT_FIELD)) {
            throw new ValidationException("Укажите формат поля");
        }
        FieldFormat fieldFormat;
        // Without a field type the format alone decides the type. With one, the id and the parsed
        // data type both feed the lookup.
        if (ciTypeParamDto.isFieldEmpty(FIELD_TYPE_FIELD)) {
            fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(ciTypeParamDto.getAsInteger(VALUE_FORMAT_FIELD));
        } else {
            fieldFormat = FieldFormatUtils.getFieldFormatByIdOrDataType(ciTypeParamDto.getAsInteger(VALUE_FORMAT_FIELD), SystemDataType.fromString(ciTypeParamDto.getAsString(FIELD_TYPE_FIELD)));
        }
        // Both fields are overwritten from the resolved format, so the stored id and type always
        // come from one FieldFormat.
        ciTypeParamDto.set(VALUE_FORMAT_FIELD, fieldFormat.getFieldFormatId());
        ciTypeParamDto.set(FIELD_TYPE_FIELD, fieldFormat.getSystemDataType().getDataType());

        validateJavaCodeFields(ciTypeParamDto);
    }

    @Override
    public void afterInsert(EntityDTO ciTypeParamDto) {
        ITSMTrialUtils.trackTrialUsage(ContextUtils.getWorkspaceId(), "cms_mgmt");
    }

    @Override
    public void beforeUpdate(EntityDTO ciTypeParamDto, EntityDTO oldCITypeParamDto) {
        // Update runs the insert checks unchanged and ignores the old record, so the format is
        // resolved again and the script is validated again on every update.
        beforeInsert(ciTypeParamDto);
    }

    @Override
    public void afterUpdate(EntityDTO ciTypeParamDto, EntityDTO oldCITypeParamDto) {
    }

    // private ==========================================================================

    private void validateJavaCodeFields(EntityDTO ciTypeParamDto) {
        // The script in the "calculation" field is checked against a fixed parameter list: the CI,
        // its parameters, its down CIs and their parameters.
        JavaCodeValidator.builtClassAndValidateScript(
                ciTypeParamDto,
                "calculation",
                null,
                null,
                "CI ci, List<CIParam> ciParams, List<CI> downCIs, List<CIParam> downCIParams"
        );
    }

}
