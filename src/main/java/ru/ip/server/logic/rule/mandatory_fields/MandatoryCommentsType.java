/*
 * Each constant decides how comment fields affect the mandatory-field check: it takes the names of
 * empty mandatory fields found by the rule and returns the list to report. The lowercase key given
 * to each constant is both its toString and what fromString matches. Configuration text therefore
 * maps to a constant through that key, not through the constant name.
 */
package ru.ip.server.logic.rule.mandatory_fields;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.utils.CommonUtils;

public enum MandatoryCommentsType {
    /**
     * Returns the list untouched, so comment fields are never required.
     */
    NOT_MANDATORY("not") {
        @Override
        public List<String> enrichEmptyFields(EntityDescription description, List<String> emptyFields, EntityDTO record) {
            return emptyFields;
        }
    },
    MANDATORY("mandatory") {
        @Override
        public List<String> enrichEmptyFields(EntityDescription description, List<String> emptyFields, EntityDTO record) {
            // Appends the name of every COMMENT_LIST field in the description whose value in the
            // record is empty, then passes the combined list through NOT_MANDATORY, which returns
            // it unchanged.
            List<String> emptyFieldsList = NOT_MANDATORY.enrichEmptyFields(description, Stream.concat(emptyFields.stream(), description.getFieldList().values().stream()
                        .filter(field -> field.getFieldFormat().getWidgetType().equals(WidgetType.COMMENT_LIST))
                        .map(EntityField::getFieldName)
                        .filter(fieldName -> CommonUtils.isEmpty(record.get(fieldName)))).collect(Collectors.toList()), record);
            Optional<EntityField> commentField = description.getFieldList().values().stream()
                        .filter(field -> field.getFieldFormat().getWidgetType().equals(WidgetType.COMMENT_LIST))
                        .findFirst();
            // Also requires a comment when the record's last_comment value is empty; the first
            // COMMENT_LIST field found in the description stands for that comment.
            if (commentField.isPresent() && Boolean.TRUE.equals(CommonUtils.isEmpty(record.getAsString("last_comment")))) {
                emptyFieldsList.add(commentField.get().getFieldName());
            }
            return emptyFieldsList;
        }
    },
    MANDATORY_WITH_PREFIX("prefix") {
        @Override
        public List<String> enrichEmptyFields(EntityDescription description, List<String> emptyFields, EntityDTO record) {
            // Checks exactly the same fields as MANDATORY; this constant adds nothing of its own
            // to the list.
            return MANDATORY.enrichEmptyFields(description, emptyFields, record);
        }
    };

    private final String string;

    MandatoryCommentsType(String string) {
        this.string = string;
    }

    public abstract List<String> enrichEmptyFields(EntityDescription description, List<String> emptyFields, EntityDTO record);

    /**
     * Matching is case-insensitive against the key, so "Prefix" yields MANDATORY_WITH_PREFIX,
     * while null or an unknown key yields an empty Optional.
     */
    public static Optional<MandatoryCommentsType> fromString(String inputString) {
        return Arrays.stream(MandatoryCommentsType.values())
                .filter(type -> type.toString().equalsIgnoreCase(inputString))
                .findFirst();
    }

    @Override
    public String toString() {
        return string;
    }
}
