/*
 * After each insert or update of an IntegrationMappingScript row, compiles the row's
 * multipleRequestsCondition, but only when the row fetches its data over HTTP. The dataGetType
 * text is parsed with FILE as the fallback, so rows with no type or an unknown type skip the
 * check. beforeInsert and beforeUpdate do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.script.IntegrationDataGetType;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "IntegrationMappingScript")
public class IntegrationMappingScriptSystemLogic implements SystemLogicInterface {

    private static final String VAR_CODE_CONTEXT_VARIABLES = "contextVariables";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO record) {
        validateJavaCodeFields(record);
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    @Override
    public void afterUpdate(EntityDTO record, EntityDTO oldRecord) {
        afterInsert(record);
    }

    private void validateJavaCodeFields(EntityDTO record) {
        IntegrationDataGetType dataGetType = IntegrationDataGetType.fromString(
                        record.getAsString("dataGetType"))
                .orElse(IntegrationDataGetType.FILE);
        if (dataGetType.equals(IntegrationDataGetType.HTTP)) {
            // The condition is compiled with parentRecord and a Map<String, Object> named
            // contextVariables in scope. It identifies the row by its key value.
            JavaCodeValidator.validateCondition(
                    record.getTableName(),
                    record.getKeyValue(),
                    record.getAsString("multipleRequestsCondition"),
                    EntityDTO.class.getSimpleName() + " parentRecord"
                            + ", Map<String, Object> " + VAR_CODE_CONTEXT_VARIABLES);
        }
    }
}
