/*
 * Checks a record against a configured list of mandatory fields and signals failure by throwing
 * MandatoryFieldsException when any of them are empty. The constructor reads the table, field
 * names, title settings, comment mode and prefix from the rule's EntityDTO. evalScript checks the
 * record's table and gathers empty fields through getEmptyMandatoryFields, which lets the
 * MandatoryCommentsType add comment fields. It then picks a window title, either taken from
 * configuration or computed by the rule's script. toRuleDto exposes the same settings through the
 * nested CodeRuleDto.
 */
package ru.ip.server.logic.rule.mandatory_fields;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.MandatoryFieldsException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Правило для обязательных полей
 */
public class MandatoryFieldsRule extends Rule {

    public static final Log log = Log.getLogger(MandatoryFieldsRule.class.getName());

    /**
     * Filled with the missing field names, the entity's display name and the rule signature; it is
     * only written to the log as a warning.
     */
    private static final String VALIDATION_ERROR_MESSAGE_OF_NOT_EXISTED_FIELDS = "Обязательные поля для заполнения: [%s] неактивны или не существуют, в Таблице: '%s', По правилу: %s";
    /**
     * Added as an info message when the title script fails, after which the exception is thrown
     * with a null title.
     */
    private static final String COMPILATION_ERROR_MESSAGE_MANDATORY_FIELDS_TITLE = "Не удалось вычислить заголовок окна по правилу '%s', выставлен заголовок по-умолчанию";
    private final String tableName;
    private final List<String> mandatoryFields;
    private final RuleTitleType titleType;
    private final String title;
    private final MandatoryCommentsType mandatoryCommentsType;
    private final String prefix;

    /**
     * A missing or unrecognised titleType falls back to CONSTANT and an unknown
     * mandatory_comments_type to NOT_MANDATORY, so those two fields are never null; the other
     * settings are stored exactly as read.
     */
    public MandatoryFieldsRule(EntityDTO ruleDTO) {
        super(ruleDTO);
        this.tableName = ruleDTO.getAsString("tableName");
        this.mandatoryFields = ruleDTO.getStringArray("fieldNames");
        this.titleType = RuleTitleType.fromString(ruleDTO.getAsString("titleType")).orElse(RuleTitleType.CONSTANT);
        this.title = ruleDTO.getAsString("title");
        this.mandatoryCommentsType = MandatoryCommentsType.fromString(ruleDTO.getAsString("mandatory_comments_type")).orElse(MandatoryCommentsType.NOT_MANDATORY);
        this.prefix = ruleDTO.getAsString("prefix");
    }

    @Override
    public Boolean evalCondition(EntityDTO record, EntityDTO oldRecord) {
        return null;
    }

    @Override
    public RuleDto toRuleDto() {
        return new CodeRuleDto(this);
    }

    @Override
    public void evalScript(EntityDTO record, EntityDTO oldRecord) {
        try {
            ContextUtils.addExecutionEvent(ExecutionEventFactory.start("Rule", getRuleId(), record));
            // Records of any other table pass without a check and without an exception.
            if (getTableName().equalsIgnoreCase(record.getTableName())) {
                List<String> emptyMandatoryFields = getEmptyMandatoryFields(record);
                if (!emptyMandatoryFields.isEmpty()) {
                    // Stays null when the calculation mode has an empty script or when the script
                    // fails, and that null is then handed to the exception.
                    String title = null;
                    // If title type is CONSTANT, the configured title is used as is
                    if (titleType.equals(RuleTitleType.CONSTANT)) {
                        title = this.title;
                    } else if (titleType.equals(RuleTitleType.CALCULATION) && !CommonUtils.isEmpty(getScript())) {
                        // The script's context holds the current and old record plus the logger
                        // and the list of empty fields, so the title can be built from them.
                        ServerDTO serverDTO = new ServerDTO(record, oldRecord);
                        serverDTO.set("log", log);
                        serverDTO.set("emptyFields", emptyMandatoryFields);
                        try {
                            // The cast sits inside the try, so a non-String result is handled like
                            // any other script failure.
                            title = (String) JavaInterpreter.evalBase(getScript(), serverDTO, "title");
                        } catch (Exception e) {
                            // a failed title calculation is only reported, the validation exception is still thrown
                            ContextUtils.addMessage(
                                    String.format(COMPILATION_ERROR_MESSAGE_MANDATORY_FIELDS_TITLE, getSignature()),
                                    MessageType.INFO
                            );
                            ExceptionUtils.printStackTrace(e);
                        }
                    }
                    // Thrown whenever at least one field is empty; the outer catch below logs it
                    // as well before rethrowing.
                    throw new MandatoryFieldsException(emptyMandatoryFields, title, prefix, getTableName(), getSignature());
                }
            }
        } catch (Exception e) {
            // Reached for validation failures as well as real errors, so each record that fails
            // the check also produces this warning; the exception then propagates unchanged.
            log.warn("Failed to execute code for " + getSignature());
            throw e;
        }
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getMandatoryFields() {
        return mandatoryFields;
    }

    public RuleTitleType getTitleType() {
        return titleType;
    }

    public String getTitle() {
        return title;
    }

    public MandatoryCommentsType getMandatoryCommentsType() {
        return mandatoryCommentsType;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return "MandatoryFieldsRule{" +
                "tableName='" + tableName + '\'' +
                ", mandatoryFields=" + mandatoryFields +
                ", titleType=" + titleType +
                ", title='" + title + '\'' +
                ", mandatoryCommentsType=" + mandatoryCommentsType +
                ", prefix='" + prefix + '\'' +
                "} " + super.toString();
    }

    /**
     * Snapshot of the rule's settings returned by toRuleDto; it holds the same mandatoryFields
     * list object as the rule rather than a copy.
     */
    private static class CodeRuleDto extends RuleDto {
        private final String tableName;
        private final List<String> mandatoryFields;
        private final RuleTitleType titleType;
        private final String title;
        private final MandatoryCommentsType mandatoryCommentsType;
        private final String prefix;

        public CodeRuleDto(MandatoryFieldsRule rule) {
            super(rule);
            this.tableName = rule.getTableName();
            this.mandatoryFields = rule.getMandatoryFields();
            this.titleType = rule.getTitleType();
            this.title = rule.getTitle();
            this.mandatoryCommentsType = rule.getMandatoryCommentsType();
            this.prefix = rule.getPrefix();
        }

        public String getTableName() {
            return tableName;
        }

        public List<String> getMandatoryFields() {
            return mandatoryFields;
        }

        public RuleTitleType getTitleType() {
            return titleType;
        }

        public String getTitle() {
            return title;
        }

        public MandatoryCommentsType getMandatoryCommentsType() {
            return mandatoryCommentsType;
        }

        public String getPrefix() {
            return prefix;
        }

        @Override
        public String toString() {
            return "CodeRuleDto{" +
                    "tableName='" + tableName + '\'' +
                    ", mandatoryFields=" + mandatoryFields +
                    ", titleType=" + titleType +
                    ", title='" + title + '\'' +
                    ", mandatoryCommentsType=" + mandatoryCommentsType +
                    ", prefix='" + prefix + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Repeats the table check and additionally requires the rule type MANDATORY_FIELDS, returning
     * an empty list otherwise, which evalScript treats as nothing to report.
     */
    private List<String> getEmptyMandatoryFields(EntityDTO record) {
        if (getRuleType().equals(RuleType.MANDATORY_FIELDS) && getTableName().equalsIgnoreCase(record.getTableName())) {
            EntityDescription description = CacheManager.getInstance().getEntityDescription(getTableName());
            Map<String, EntityField> physicalFieldList = description.getPhysicalFieldList();
            // grouping into:
            // true -> existing and empty fields
            // false -> not existing fields within given entity description
            Map<Boolean, List<String>> notExistedOrEmptyMandatoryFieldNames = getMandatoryFields().stream()
                    .filter(fieldName -> !record.getFieldList().containsKey(fieldName) || CommonUtils.isEmpty(record.get(fieldName)))
                    .collect(Collectors.groupingBy(physicalFieldList::containsKey));
            // trigger warn if any not existed field
            if (!notExistedOrEmptyMandatoryFieldNames.getOrDefault(false, Collections.emptyList()).isEmpty()) {
                log.warn(String.format(VALIDATION_ERROR_MESSAGE_OF_NOT_EXISTED_FIELDS,
                        String.join(", ", notExistedOrEmptyMandatoryFieldNames.get(false)),
                        CacheManager.getInstance().getEntityDescription(getTableName()).getDisplayName(),
                        getSignature())
                );
            }
            // Only existing empty fields go on to the comments step; names unknown to the table
            // are warned about above but never reach the exception.
            return mandatoryCommentsType.enrichEmptyFields(description, notExistedOrEmptyMandatoryFieldNames.getOrDefault(true, Collections.emptyList()), record);
        }
        return Collections.emptyList();
    }
}
