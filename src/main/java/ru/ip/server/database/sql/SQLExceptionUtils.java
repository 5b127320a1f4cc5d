/*
 * Turns database exceptions from inserts, updates, deletes and selects into the server's own
 * exception types, preferring localized validation messages that name the offending field or
 * value. Write errors are routed by type. Constraint violations, whether direct or wrapped in a
 * PersistenceException, pass through custom-constraint checks and then SQL-state handling for
 * duplicate and not-null cases. Data exceptions get a value-too-long check, and anything else is
 * wrapped. Select errors are matched on message text, and for grammar errors the error position is
 * read from the message so the surrounding SQL can be quoted. Many branches throw their result
 * instead of returning it, so callers must handle both outcomes.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.persistence.PersistenceException;

import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.DataException;
import org.hibernate.exception.SQLGrammarException;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedServerException;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.ExceptionUtils;

public class SQLExceptionUtils {

    /**
     * processCustomConstraintException handles these names. Membership is tested on the constraint
     * name after CommonUtils.toSystemCase, so the entries must be written in that form.
     */
    private static final List<String> CUSTOM_CONSTRAINT_NAMES = Arrays.asList(
            "ipuser_unique_email",
            "ipuser_unique_login_name",
            "lookup_entity",
            "sql_field_mapping"
    );

    private static final Log log = Log.getLogger(SQLExceptionUtils.class);

    private SQLExceptionUtils() {
    }

    public static ServerException normalizeInsertUpdateDeleteException(Exception exception, EntityDTO entityDTO) {
        String dbMessage = CommonUtils.nullSub(exception.getCause(), exception).getMessage();
        // The raw database text is logged before any translation, because the messages produced
        // later may no longer contain it.
        log.error("Original SQLException: " + dbMessage);
        // The direct ConstraintViolationException is tested first. The PersistenceException branch
        // applies only when its cause is a constraint violation; any other PersistenceException
        // falls through to the generic wrap.
        if (exception instanceof ConstraintViolationException) {
            return normalizeConstraintViolationException(((ConstraintViolationException) exception), entityDTO, dbMessage);
        } else if (exception instanceof PersistenceException && exception.getCause() instanceof ConstraintViolationException) {
            return normalizeConstraintViolationException(((ConstraintViolationException) exception.getCause()), entityDTO, dbMessage);
        } else if (exception instanceof DataException) {
            return normalizedDataException(((DataException) exception), entityDTO, dbMessage);
        } else {
            return ServerException.wrap2ServerException(dbMessage, exception);
        }
    }

    public static ServerException normalizeSelectException(Exception exception, String sqlQuery) {
        String dbMessage = CommonUtils.nullSub(exception.getCause(), exception).getMessage();
        log.error("Original SQLException: " + dbMessage);
        // sqlQuery must not be null, because normalizeExceptionByText calls replace on it.
        return normalizeExceptionByText(exception, sqlQuery);
    }

    public static ServerException normalizedDataException(DataException dataException, EntityDTO entityDTO, String dbMessage) {
        // 22001 -> value too long for varchar (size)
        if ("22001".equals(dataException.getSQLState())) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
            Map<String, Integer> fieldToSize = DatabaseInfo.getEntityTypeStringFieldsNameToLengthMap(entityDescription);
            // When no string lengths are known for the entity, a warning is logged. Every field of
            // type STRING is then assumed to have Constants.STRING_VAR_CHAR_DEFAULT_SIZE as its
            // limit.
            if (fieldToSize.isEmpty()) {
                log.warn(LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.INVALID_MAP_SIZE, entityDescription.getDisplayName(), entityDescription.getViewName()));

                entityDescription.getFieldList().values().stream()
                        .filter(field -> SystemDataType.STRING.getDataType().equals(field.getFieldType()))
                        .map(EntityField::getFieldName).forEach(name -> {
                    Integer integer = fieldToSize.put(name, Constants.STRING_VAR_CHAR_DEFAULT_SIZE);
                });
            }

            // One message part is built per non-empty field whose text length is at least its
            // limit, and the parts are joined by ";\n". With a limit of 10, a 12-character value
            // is reported, and so is a 10-character one, because the test is >=; a 9-character
            // value is not.
            String message = fieldToSize.entrySet().stream()
                    .filter(e -> Boolean.FALSE.equals(entityDTO.isFieldEmpty(e.getKey())))
                    .filter(e -> entityDTO.getAsString(e.getKey()).length() >= e.getValue())
                    .map(e -> LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.TOO_LONG_VARCHAR_FIELDS_PART, entityDTO.get(e.getKey()),
                            entityDescription.getEntityField(e.getKey()).getDisplayName(), e.getValue()))
                    .collect(Collectors.joining(";\n"));

            if (CommonUtils.notEmpty(message)) {
                // If no field qualifies, the message is empty and control reaches the
                // ServerException below. This method therefore never returns normally.
                throw new ValidationException(message);
            }
        }
        throw new ServerException(dbMessage, dataException);
    }

    public static ServerException normalizeConstraintViolationException(ConstraintViolationException cve, EntityDTO entityDTO, String dbMessage) {
        // Custom constraints are checked first and usually throw. lookup_entity and
        // sql_field_mapping on other entity types return quietly and continue to the SQL-state
        // handling.
        if (CUSTOM_CONSTRAINT_NAMES.contains(CommonUtils.toSystemCase(cve.getConstraintName()))) {
            processCustomConstraintException(cve, entityDTO);
        }

        String sqlState = cve.getSQLState();
        // 23505 is the standard SQLSTATE for a unique violation and 23000 for a general integrity
        // violation; both are treated as duplicate values here, while 23502 is the not-null
        // violation.
        if ("23000".equals(sqlState) || "23505".equals(sqlState)) {
            EntityConstraint ec = null;
            // The constraint id is first read from the constraint name. If that yields no
            // registered constraint, the DTO is checked against the entity's constraints instead.
            // If both fail, the generic ServerException is returned.
            Integer dbMessageConstraintId = extractEntityConstraintId(cve.getConstraintName());
            if (dbMessageConstraintId != null) {
                ec = EntityConstraintUtils.getConstraintIfExists(dbMessageConstraintId);
            }
            if (ec == null) {
                ec = EntityConstraintUtils.checkConstraintViolation(entityDTO);
            }
            if (ec != null) {
                List<String> constraintFieldValues = new ArrayList<>();
                // The message lists the DTO's values for the constraint's fields, in the
                // constraint's field order, joined by ", ".
                ec.getFieldNames().forEach(fieldName -> constraintFieldValues.add(entityDTO.getAsString(fieldName)));
                return new ValidationException(ec.getDisplayDescription() + " (Дублирующее значение: " + CommonUtils.join(constraintFieldValues, ", ") + ")");
            }
        } else if ("23502".equals(sqlState)) {
            String constraintName = cve.getConstraintName();
            // The description is looked up by the DTO's table name here, whereas
            // normalizedDataException looks it up by entity type id.
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getTableName());
            // For a not-null violation the constraint name is compared, ignoring case, with each
            // physical field's SQL column name, and only fields with sqlBatch 0 are considered.
            // The first match's field key goes into the thrown message.
            Optional<String> optionalFieldName = entityDescription.getPhysicalFieldList().entrySet().stream()
                    .filter(e -> e.getValue().getSqlBatch() == 0 && e.getValue().getSqlFieldName().equalsIgnoreCase(constraintName))
                    .findFirst()
                    .map(Map.Entry::getKey);
            if (optionalFieldName.isPresent()) {
                throw new LocalizedValidationException("SQLExceptionUtils.normalizeConstraintViolationException.notNullValidation", optionalFieldName.get());
            }
        }
        return new ServerException(dbMessage, cve);
    }

    private static void processCustomConstraintException(ConstraintViolationException constraintViolationException, EntityDTO entityDTO) {
        String constraintName = constraintViolationException.getConstraintName();
        // Names are compared ignoring case, and each matched branch throws. Only the two
        // entity-type checks below can let the method return.
        if ("ipuser_unique_email".equalsIgnoreCase(constraintName)) {
            throw new LocalizedValidationException("SQLExceptionUtils.USER_UNIQUE_EMAIL", entityDTO.getAsString("email"));
        } else if ("ipuser_unique_login_name".equalsIgnoreCase(constraintName)) {
            throw new LocalizedValidationException("SQLExceptionUtils.USER_UNIQUE_LOGIN", entityDTO.getAsString("loginName"));
        } else if ("lookup_entity".equalsIgnoreCase(constraintName)) {
            if (EntityNameConstants.FIELDFORMAT.equals(entityDTO.getEntityTypeId())) {
                throw new ValidationException("Таблица " + entityDTO.getAsString("lookupEntity")
                        + ", на которую ссылается формат поля (lookupEntity), не зарегистрирована в системе.");
            }
        } else if ("sql_field_mapping".equalsIgnoreCase(constraintName)) {
            if (EntityNameConstants.ENTITYFIELD.equals(entityDTO.getEntityTypeId())) {
                throw new ValidationException("Дублирующий sql меппинг для комбинации полей sqlTableName, sqlFieldName, sqlBatch. " +
                        "В системе уже зарегистрировано другое поля с заданным sql меппингом.\n" +
                        "Обходное решение: создайте вручную поле " + entityDTO.getAsString("fieldName") + " с внутреннем именем "
                        + entityDTO.getAsString(FieldNameConstants.SHORT_NAME) + " и повторите загрузку.");
            }
        }
    }

    public static ServerException normalizeExceptionByText(Exception e, String originalSql) {
        String causeMessage = CommonUtils.emptySub(ExceptionUtils.getCauseMessage(e), "Unknown cause");
        // Newlines become single spaces, so the length stays the same and a character position
        // reported by the database still points to the same place.
        String plainSql = originalSql.replace("\n", " ");
        // The first case needs the whole cause message to match, ignoring case. The cancellation
        // case only needs the phrase to appear somewhere in the message.
        if ("No Dialect mapping for JDBC type: 1111".equalsIgnoreCase(causeMessage)) {
            throw new LocalizedServerException("SQLExceptionUtils.noDialectMappingForJdbcType_1111", causeMessage);
        } else if (causeMessage.contains("canceling statement due to user request")) {
            throw new LocalizedServerException("SQLExceptionUtils.cancelledQuery");
        } else if (e instanceof SQLGrammarException) {
            // The "ERROR: " prefix is stripped from the database text before it goes into the
            // localized message.
            String normalizedMessage = LocalizationService.getInstance().getLocalizedSystemMessage("SQLExceptionUtils.sqlGrammarException", causeMessage.replace("ERROR: ", ""));
            //Position: 5474
            int semicolonLastIndex = causeMessage.lastIndexOf(':');
            if (semicolonLastIndex > 0) {
                // All non-digits after the last colon are removed, so a message ending in
                // "Position: 5474" yields 5474. extractFailedPart returns null for a null
                // position, and the plain grammar message is then kept.
                Integer position = CastUtils.getIntegerValue(causeMessage.substring(semicolonLastIndex).replaceAll("\\D+", ""));
                String failedPart = SQLExceptionUtils.extractFailedPart(position, plainSql);
                if (failedPart != null) {
                    normalizedMessage = LocalizationService.getInstance().getLocalizedSystemMessage("SQLExceptionUtils.sqlGrammarExceptionExplained", causeMessage.replace("ERROR: ", ""), failedPart);
                }
            }

            // Grammar errors and the two cases above are thrown; only the final branch returns its
            // exception.
            throw new ServerException(normalizedMessage);
        } else {
            return ServerException.wrap2ServerException(causeMessage, e);
        }
    }

    public static String extractFailedPart(Integer position, String plainSql) {
        // The position must lie between 0 and the SQL length, inclusive; otherwise null is
        // returned.
        if (position != null && position >= 0 && plainSql != null && position <= plainSql.length()) {
            int lastWherePartPosition = plainSql.toLowerCase().lastIndexOf(" where ");
            // If a " where " occurs before the position, everything from the last such where to
            // the end is quoted. Otherwise up to 30 characters are taken on each side: position 50
            // in a 70-character query gives the substring from 20 to 70. A where at index 0 is not
            // used, because the test is > 0.
            if (lastWherePartPosition > 0 && lastWherePartPosition < position) {
                return plainSql.substring(lastWherePartPosition);
            } else {
                int startPos = Math.max(position - 30, 0);
                int endPos = Math.min(position + 30, plainSql.length());
                return plainSql.substring(startPos, endPos);
            }
        } else {
            return null;
        }
    }

    public static Integer extractEntityConstraintId(String dbMessage) {
        if (dbMessage == null) {
            return null;
        }
        // The text is lowercased before matching, so the stored pattern is applied to lowercase
        // input.
        dbMessage = dbMessage.toLowerCase();
        Matcher matcher = EntityConstraint.INDEX_NAME_REGEX_PATTERN.matcher(dbMessage);
        if (matcher.find()) {
            String exKey = "_ec";
            String constraintName = matcher.group(0);
            // The characters after the first "_ec" in the matched text are parsed as the id; a
            // match ending in _ec42 gives 42.
            int ecIdx = constraintName.indexOf(exKey);
            return CastUtils.getIntegerValue(constraintName.substring(ecIdx + exKey.length()));
        }
        return null;
    }

    /**
     * Keys passed to LocalizationService by the value-too-long handling, for the per-field message
     * part and the fallback warning.
     */
    public static final class LocalizationKeys {
        public static final String TOO_LONG_VARCHAR_FIELDS_PART = "SQLExceptionUtils.TOO_LONG_VARCHAR_FIELDS_PART";
        public static final String INVALID_MAP_SIZE = "SQLExceptionUtils.INVALID_MAP_SIZE";

        private LocalizationKeys() {
        }
    }
}
