/*
 * Fills in default names for IntegrationEntityMapping rows and compiles the Java snippets they
 * store. beforeInsert gives a row with no displayName a shortName, generating a random UUID if
 * none is set, and copies that shortName into displayName. afterInsert and afterUpdate both call
 * validateJavaCodeFields, which checks the reconciliation query and then the two mapping code
 * fields. Because these checks run in the after-hooks, they see the record as it was written.
 */
package ru.ip.server.logic.system;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.elements.ObjectElement;
import ru.ip.server.integration.v2.reconciliation.IntegrationReconciliationType;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.CommonUtils;

/**
 * <p>
 * Logic for table IntegrationEntityMapping
 */
@SystemTableName(name = "IntegrationEntityMapping")
public class IntegrationEntityMappingSystemLogic implements SystemLogicInterface {

    /**
     * Parameter names under which the mapping scripts receive the element being processed and its
     * raw string data. Both code fields are compiled with these names in their signatures.
     */
    public static final String VAR_CODE_ELEMENT = "element";
    public static final String VAR_CODE_STRING_DATA = "stringData";

    @Override
    public void beforeInsert(EntityDTO entityRecord) {
        // set displayName if it not set
        if (CommonUtils.isEmpty(entityRecord.getAsString(FieldNameConstants.DISPLAY_NAME))) {
            // set default shortName if it not set
            if (CommonUtils.isEmpty(entityRecord.getAsString(FieldNameConstants.SHORT_NAME))) {
                // Only reached when displayName is empty, so a row that has a displayName but no
                // shortName keeps its empty shortName.
                entityRecord.set(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
            }
            // displayName takes either the shortName that was given, e.g. orders, or the UUID
            // generated just above.
            entityRecord.set(FieldNameConstants.DISPLAY_NAME, entityRecord.getShortName());
        }
    }

    @Override
    public void afterInsert(EntityDTO entityRecord) {
        validateJavaCodeFields(entityRecord);
    }

    @Override
    public void beforeUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {

    }

    @Override
    public void afterUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
        // Updates rerun the same validation as inserts, but unlike inserts they get no default
        // names, because beforeUpdate is empty.
        afterInsert(entityRecord);
    }


    private void validateJavaCodeFields(EntityDTO record) {
        validateReconciliationQuery(record);
        validateCodeAfterMapping(record);
    }

    private void validateReconciliationQuery(EntityDTO record) {
        // A missing or unrecognised reconciliationType falls back to FIELD, and then no query is
        // validated.
        IntegrationReconciliationType reconciliationType = IntegrationReconciliationType.fromString(
                        record.getAsString("reconciliationType"))
                .orElse(IntegrationReconciliationType.FIELD);

        if (reconciliationType.equals(IntegrationReconciliationType.QUERY)
                && !CommonUtils.isEmpty(record.getAsString("reconciliationQuery"))) {

            // Carriage returns, line feeds and tabs become spaces, so the query fits on one line
            // after the String __query = prefix.
            String query = record.getAsString("reconciliationQuery")
                    .replace("\r", " ")
                    .replace("\n", " ")
                    .replace("\t", " ");

            // Compiles the query as the initializer of a String variable with EntityDTO record in
            // scope, so the query must be a Java expression that yields a String.
            JavaCodeValidator.builtClassAndValidateScript(
                    String.class.getSimpleName() + " " + "__query = " + query,
                    record.getTableName(),
                    record.getKeyValue(),
                    "reconciliationQuery",
                    String.class.getSimpleName(), "__query",
                    EntityDTO.class.getSimpleName() + " record");
        }
    }

    private void validateCodeAfterMapping(EntityDTO record) {
        if (!CommonUtils.isEmpty(record.getAsString("code"))) {
            // The after-mapping code sees record, oldrecord, parentRecord, element and stringData.
            // It is compiled without a return type or a result variable.
            JavaCodeValidator.builtClassAndValidateScript(record, "code",
                    null, null,
                    EntityDTO.class.getSimpleName()
                            + " record"
                            + ", " + EntityDTO.class.getSimpleName()
                            + " oldrecord"
                            + ", " + EntityDTO.class.getSimpleName()
                            + " parentRecord"
                            + ", " + ObjectElement.class.getSimpleName() + " " + VAR_CODE_ELEMENT
                            + ", " + String.class.getSimpleName() + " " + VAR_CODE_STRING_DATA);

        }
        // The before-reconciliation code gets the same parameters except oldrecord. Each of the
        // two fields is compiled only when it is non-empty.
        if (!CommonUtils.isEmpty(record.getAsString("code_before_reconciliation"))) {
            JavaCodeValidator.builtClassAndValidateScript(record, "code_before_reconciliation",
                    null, null,
                    EntityDTO.class.getSimpleName()
                            + " record"
                            + ", " + EntityDTO.class.getSimpleName()
                            + " parentRecord"
                            + ", " + ObjectElement.class.getSimpleName() + " " + VAR_CODE_ELEMENT
                            + ", " + String.class.getSimpleName() + " " + VAR_CODE_STRING_DATA);
        }
    }
}
