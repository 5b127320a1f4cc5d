/*
 * Handles RULE records. On insert an empty shortName gets a random UUID, and every save checks
 * that shortName is unique. Server rules have their Java code validated, and mandatory-fields
 * rules must name only real table fields. UI rules may not use the "?." operator. Deletion is
 * blocked while other objects reference the rule; afterwards its rule_history rows are removed.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.rule.RuleDependObjectsDeleteValidator;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.logic.rule.mandatory_fields.RuleTitleType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name="RULE")
public class RuleSystemLogic implements SystemLogicInterface{

    public static final String MANDATORY_COMMENTS_TYPE = "mandatory_comments_type";
    public static final String PREFIX = "prefix";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // Filling shortName first means the uniqueness check below never runs on an empty value.
        entityDTO.setIfEmpty(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        // No id is excluded because the new record has none yet.
        ValidationUtils.checkUniqueFieldValue(entityDTO.getTableName(), FieldNameConstants.SHORT_NAME, entityDTO.getAsString(FieldNameConstants.SHORT_NAME), null);
        validateJavaCodeFields(entityDTO);
        validateMandatoryFieldsRule(entityDTO);
        validateClientRule(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        // The record's own id is excluded so it doesn't clash with its stored shortName.
        ValidationUtils.checkUniqueFieldValue(entityDTO.getTableName(), FieldNameConstants.SHORT_NAME, entityDTO.getAsString(FieldNameConstants.SHORT_NAME), entityDTO.getId());
        validateJavaCodeFields(entityDTO);
        validateMandatoryFieldsRule(entityDTO);
        validateClientRule(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    @Override
    public void beforeDelete(EntityDTO entityDTO){
        validateDependObjectsBeforeDeleting(entityDTO);
    }

    @Override
    public void afterDelete(EntityDTO entityDTO) {
        // History rows are matched by entityId equal to the deleted rule's key.
        QueryUtils.deleteRecords("rule_history", "entityId = " + entityDTO.getKeyValue());
    }

    /**
     * Проверка полей с кодом Java
     */
    private void validateJavaCodeFields(EntityDTO entityDTO){
        // UI rules skip server-side code validation; validateClientRule covers them instead.
        if (entityDTO.getAsBoolean("isui")) return;
        // The condition is compiled with two parameters, "EntityDTO record, EntityDTO oldrecord".
        JavaCodeValidator.validateCondition(entityDTO.getTableName(), entityDTO.getId(), entityDTO.getAsString("ifCondition"),
               String.join(", ", EntityDTO.class.getSimpleName() + " " + "record", EntityDTO.class.getSimpleName() + " " + "oldrecord"));
        JavaCodeValidator.validateRuleCode(entityDTO);
        //Если Rule.ruleType == MANDATORY_FIELDS и Rule.titleType == CALCULATION - провалидировать код
        if (((RuleType)RuleType.fromString(entityDTO.getAsString("ruleType")).orElse(RuleType.CODE)).equals(RuleType.MANDATORY_FIELDS) &&
                ((RuleTitleType)RuleTitleType.fromString(entityDTO.getAsString("titleType")).orElse(RuleTitleType.CONSTANT)).equals(RuleTitleType.CALCULATION)){
            // A missing or unknown ruleType counts as CODE and titleType as CONSTANT, so such
            // rules skip this step. Otherwise the title script must return a String named title
            // from record, oldrecord, log and emptyFields.
            JavaCodeValidator.builtClassAndValidateScript(entityDTO,"script", String.class.getSimpleName(), "title",
                    String.join(", ", EntityDTO.class.getSimpleName()+" "+"record", EntityDTO.class.getSimpleName()+" "+"oldrecord",
                            Log.class.getSimpleName()+" log", "List<String> emptyFields"));
        }
    }

    /**
     * Проверка на существование полей в описании таблицы
     */
    private void validateMandatoryFieldsRule(EntityDTO entityDTO){
        // Same CODE default as above: only rules parsed as MANDATORY_FIELDS have their field list
        // checked.
        if (((RuleType)RuleType.fromString(entityDTO.getAsString("ruleType")).orElse(RuleType.CODE)).equals(RuleType.MANDATORY_FIELDS)){
            EntityDescription table = CacheManager.getInstance().getEntityDescription(entityDTO.getAsString("tableName")); // ссылка на таблицу

            // Each listed name is lowercased before lookup. With fieldNames ["Title", "foo"] and a
            // table whose physical fields include "title", only "foo" is reported.
            List<String> notEntityTypeFields = entityDTO.getStringArray("fieldNames").stream()
                    .filter(field -> !table.getPhysicalFieldList().containsKey(field.toLowerCase())).collect(Collectors.toList());
            if (!notEntityTypeFields.isEmpty()){
                throw new ValidationException(String.format("Массив \"Набор полей таблицы\" содержит поля: [%s], которые отсутствуют в Таблице: '%s'.",
                        String.join(", ", notEntityTypeFields), table.getDisplayName()));
            }
        }
    }

    /**
     * Проверить правила, которые могут использоваться как на стороне фронта, так и на стороне бэка
     *
     * @param entityDTO запись правила для проверки.
     */
    private void validateClientRule(EntityDTO entityDTO) {
        // Only UI rules are checked here, the reverse of validateJavaCodeFields.
        if (!entityDTO.getAsBoolean("isUI")) return;
        final String elvisOperator = "?.";
        // Если правило клиентское, то оно может использоваться как для фронта так и для бэка, поэтому стоит проверять в ifCondition и script.
        if (( CommonUtils.nullSub(entityDTO.getAsString("ifCondition"), "")).contains(elvisOperator)
            || (CommonUtils.nullSub(entityDTO.getAsString("script"), "")).contains(elvisOperator) ) {
            // The match is plain text, so "?." anywhere, even inside a string literal, rejects the
            // rule.
            throw new ValidationException(String.format("Запрещено использование оператора опциональной последовательности '%s'", elvisOperator));
        }
    }

    /**
     * Registers each referencing table with a condition on the rule key, then runs the check over
     * all of them at once.
     */
    private void validateDependObjectsBeforeDeleting(EntityDTO entityDTO){
        RuleDependObjectsDeleteValidator ruleDependObjectsDeleteValidator = new RuleDependObjectsDeleteValidator();
        ruleDependObjectsDeleteValidator.addDependObject("entitytyperule", "ruleId = " + entityDTO.getKeyValue());
        ruleDependObjectsDeleteValidator.addDependObject("buttonrule", "ruleId = " + entityDTO.getKeyValue());
        ruleDependObjectsDeleteValidator.addDependObject("workflowtransitionrule", "ruleId = " + entityDTO.getKeyValue());
        // The wizard transition table stores the reference in a column named "rule", not ruleId.
        ruleDependObjectsDeleteValidator.addDependObject("wizard_transition_rule", "rule = " + entityDTO.getKeyValue());
        // Кавычки в shortName экранируются удвоением, т.к. значение подставляется в SQL-литерал
        ruleDependObjectsDeleteValidator.addDependObject("deamonjob", "logicObject = 'RULE' and (logicObjectShortName = '" + String.valueOf(entityDTO.getShortName()).replace("'", "''") + "' or logicObjectId = " + entityDTO.getKeyValue() + ")");

        // Daemon jobs are registered as referencing the rule by either its shortName or its id.
        ruleDependObjectsDeleteValidator.validateDependObjects();
    }

}
