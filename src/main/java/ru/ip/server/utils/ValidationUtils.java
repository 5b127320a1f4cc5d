package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;

/**
 * Набор утилитных методов для валидации различных объектов
 */
public class ValidationUtils {

	/** Регулярное выражение для проверки адреса электронной почты */
	private static final String EMAIL_ADDRESS_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/** Регулярное выражение для проверки кода подтверждения */
	private static final String CONFIRMATION_CODE_REGEX = "[a-zA-Z0-9]+";
	/** Регулярное выражение для проверки SQL-имени таблицы или поля */
	private static final String SQL_RELATION_NAME_REGEX = "[a-zA-Z_]+[a-zA-Z0-9_]*";
	
	/** Класс является утилитным, нельзя создать экземпляр */
	private ValidationUtils() {}
	
	/**
	 * Не допустить значение null
	 * 
	 * @param value Значение
	 * @param exceptionMessage Текст сообщения, которое выбрасывается
	 */
	public static void validateNotNull(Object value, String exceptionMessage) {
		if (value == null) {
			throw new ValidationException(exceptionMessage);
		}
	}
	
	/**
	 * Не допустить пустое значение (например, для коллекции). См. {@link CommonUtils#isEmpty(Object)}
	 * 
	 * @param value Значение
	 * @param exceptionMessage Текст сообщения, которое выбрасывается
	 */
	public static void validateNotEmpty(Object value, String exceptionMessage) {
		// Emptiness is decided by CommonUtils.isEmpty, so empty collections and strings fail, not
		// only null.
		if (CommonUtils.isEmpty(value)) {
			throw new ValidationException(exceptionMessage);
		}
	}
	
	/** Выбросить исключение {@link IllegalArgumentException}, если значение пустое
	 * 
	 * @param value Значение
	 * @param exceptionMessage Текст сообщения, которое выбрасывается
	 */
	public static void throwIllegalArgumentExceptionIfEmpty(Object value, String exceptionMessage) {
		// Same check as validateNotEmpty, but it throws IllegalArgumentException for wrong
		// arguments rather than ValidationException.
		if (CommonUtils.isEmpty(value)) {
			throw new IllegalArgumentException(exceptionMessage);
		}
	}

	/**
	 * Валидация значения Boolean, при этом не допускается пустое значение
	 * 
	 * @param val Значение
	 * @param exceptionMessage Текст сообщения, которое выбрасывается
	 */
	public static void validateTrue(Boolean val, String exceptionMessage) {
		// A null Boolean fails the same way as false.
		if (!Boolean.TRUE.equals(val)) {
			throw new ValidationException(exceptionMessage);
		}
	}

	/**
	 * Валидация адреса электронной почты
	 * 
	 * @param emailAddress
	 *            Адрес электронной почты для проверки
	 * @return true - адрес содержал валидный адрес электронной почты, false -
	 *         адрес не является адресом электронной почты
	 */
	public static Boolean validateEmailAddress(String emailAddress) {
		if (emailAddress == null)
			return false;
		// The pattern is compiled anew on each call. matches() requires the whole string to match,
		// and the last domain part must have at least two letters.
		Pattern emailPattern = Pattern.compile(EMAIL_ADDRESS_REGEX);
		Matcher matcher = emailPattern.matcher(emailAddress);
		return matcher.matches();
	}

	/**
	 * Валидация кода подтверждения.
	 * 
	 * @param code
	 *            Код подтверждения.
	 * @return true - код содержал валидный код, false - код не является валидным кодом.
	 */
	public static Boolean validateConfirmationCode(String code) {
		// matches() needs the whole code to be one or more ASCII letters or digits, so an empty
		// code fails.
		return code.matches(CONFIRMATION_CODE_REGEX);
	}
	

	/**
	 * Валидация обязательных полей сущности
	 * 
	 * @param entity
	 *            Сущность для проверки
	 * @return true - все обязательные поля заполнены, false - сущность пустая.
	 *         Если обязательное поле не заполнено, выбрасывается исключение с описанием поля
	 */
	public static Boolean validateEntityRequiredFields(EntityDTO entity) {
		// An empty entity gives false instead of an exception. A missing required field throws
		// instead of returning false.
		if (CommonUtils.isEmpty(entity)) {
			return false;
		}
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entity.getEntityTypeId());		
		// Only physical fields are checked, and the first empty required field stops the check.
		for (EntityField eField : eDescription.getPhysicalFieldList().values()) {
			if (eField.isRequired()) {
				if (CommonUtils.isEmpty(entity.get(eField.getFieldName()))) {
					throw new ValidationException("\u041f\u043e\u043b\u0435 '" + eField.getDisplayName() + "' \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u043c \u0434\u043b\u044f \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f.");
				}
			}
		}
		return true;
	}
	
	/**
	 * Проверить, что поля таблицы не ссылаются на форматы полей из "скрытых" рабочих областей
	 * 
	 * @param entityTypeId
	 *            Идентификатор типа сущности для валидации
	 */
	
	public static void validateWorkspaceEntityType(Integer entityTypeId) {
		// проверка, что поля таблицы не используют форматы полей из
		// скрытых рабочих областей
		EntityDescription eTypeDesc = CacheManager.getInstance().getEntityDescription(
				EntityNameConstants.ENTITYTYPE);
		EntityDescription eFieldDesc = CacheManager.getInstance().getEntityDescription(
				EntityNameConstants.ENTITYFIELD);

		EntityDescription fFormatDesc = CacheManager.getInstance().getEntityDescription(
				EntityNameConstants.FIELDFORMAT);

		StringBuilder sb = new StringBuilder("select ef.field_name as fieldname, et.table_name as tablename, ff.workspace_id as workspaceid ,");
		sb.append(" ff.display_name as formatname from ").append(
				fFormatDesc.getSqlFullTableName(0)).append(" ff");
		sb.append(" join ").append(
				eFieldDesc.getSqlFullTableName(0)).append(" ef")
				.append(" on ef.field_format_id = ff.field_format_id");
		sb.append(" join ").append(
				eTypeDesc.getSqlFullTableName(0)).append(" et")
				.append(" on ef.entitytype_id = et.entitytype_id");
		// entityTypeId goes into the SQL text as its number, and a null id gives
		// "entitytype_id=null", which matches no row.
		sb.append(" where et.entitytype_id=").append(entityTypeId);
		// A format is allowed when it comes from the table's own workspace or from the system
		// workspace. Every other row is a violation.
		sb.append(" and not (ff.workspace_id = et.workspace_id or ff.workspace_id = ")
				.append(Constants.SYSTEM_WORKSPACE_ID).append(")");

		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
				Constants.SYSTEM_WORKSPACE_ID, sb.toString(), new HashMap<String, Object>());

		List<Map<String, Object>> rawResultList = DBFactory.getInstance().getCompositeTableDAO()
				.getMapBySqlQuery(queryDefinition);

		if (CommonUtils.isEmpty(rawResultList)) {
			return;
		}

		List<String> errorList = new ArrayList<String>();

		// All violating fields are gathered first and reported in one exception, one line each.
		for (Map<String, Object> wrongField : rawResultList) {
			errorList.add("\u041f\u043e\u043b\u0435 '" + wrongField.get("fieldname") + "' \u0442\u0430\u0431\u043b\u0438\u0446\u044b '"
					+ wrongField.get("tablename")
					+ "' \u0441\u0441\u044b\u043b\u0430\u0435\u0442\u0441\u044f \u043d\u0430 \u0444\u043e\u0440\u043c\u0430\u0442 \u043f\u043e\u043b\u044f '" + wrongField.get("formatname")
					+ "' \u0438\u0437 \u0441\u043a\u0440\u044b\u0442\u043e\u0433\u043e \u0440\u0430\u0431\u043e\u0447\u0435\u0433\u043e \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441\u0442\u0432\u0430 " + wrongField.get("workspaceid"));
		}

		throw new ValidationException(StringUtils.join(errorList, "\n"));
	}

	/** Проверить, что таблицы модуля не ссылаются на таблицы вне модуля; при нарушении добавляется предупреждение
	 * 
	 * @param moduleId Идентификатор модуля
	 */
	public static void validateModuleConsistency(Integer moduleId) {
		EntityDTO module = QueryUtils.getRecordById(EntityNameConstants.MODULE, moduleId);

		// Сравнить типы сущности внутри модуля со ссылочными полями
		List<Integer> entityTypeIds = module.getIntegerArray("ENTITYTYPES");

		EntityDescription eTypeDesc = CacheManager.getInstance().getEntityDescription(
				EntityNameConstants.ENTITYTYPE);
		EntityDescription eFieldDesc = CacheManager.getInstance().getEntityDescription(
				EntityNameConstants.ENTITYFIELD);
		EntityDescription fFormatDesc = CacheManager.getInstance().getEntityDescription(
				EntityNameConstants.FIELDFORMAT);

		StringBuilder sb = new StringBuilder("select distinct(et.entitytype_id) from ").append(eFieldDesc.getSqlFullTableName(0)).append(" ef");
		sb.append(" join ").append(fFormatDesc.getSqlFullTableName(0)).append(" ff on ef.field_format_id  = ff.field_format_id");
		// A reference counts when a field format's lookup_entity names a table in the same
		// workspace. The names are compared case-insensitively via upper().
		sb.append(" join ").append(eTypeDesc.getSqlFullTableName(0)).append(" et on et.workspace_id=ff.workspace_id and upper(et.table_name) = upper(ff.lookup_entity)");
		sb.append(" where ");
		// Tables of the system workspace are left out, so references to system tables never count
		// as leaving the module.
		sb.append("ff.lookup_entity is not null ")
						.append(" and et.workspace_id<>").append(Constants.SYSTEM_WORKSPACE_ID)
						.append(" and ");
		// The result holds referenced entity types that are outside the module's own ENTITYTYPES
		// list, but only for fields whose table is in that list.
		sb.append(SQLUtils.in("ef.entitytype_id", entityTypeIds, Integer.class))
						.append(" and not ")
						.append(SQLUtils.in("et.entitytype_id", entityTypeIds, Integer.class));
		
		String sqlQuery = sb.toString();

		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(Constants.SYSTEM_WORKSPACE_ID, sqlQuery, new HashMap<String, Object>());
		List notIncludedEntityTypeIds = DBFactory.getInstance().getCompositeTableDAO().getListBySQLQuery(queryDefinition);

		// A break in consistency only adds a warning and does not throw, so saving the module goes
		// on.
		if (!CommonUtils.isEmpty(notIncludedEntityTypeIds)) {
			// Вывод сообщения о том, что нет целостности
			String message = "\u041c\u043e\u0434\u0443\u043b\u044c '" + module.getAsString("displayName") + "' \u043d\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0446\u0435\u043b\u043e\u0441\u0442\u043d\u044b\u043c: \u0442\u0430\u0431\u043b\u0438\u0446\u044b, \u043f\u0435\u0440\u0435\u0447\u0438\u0441\u043b\u0435\u043d\u043d\u044b\u043c\u0438 \u0432 \u043c\u043e\u0434\u0443\u043b\u0435, \u0441\u0441\u044b\u043b\u0430\u044e\u0442\u0441\u044f \u043d\u0430 \u0442\u0430\u0431\u043b\u0438\u0446\u044b \u0432\u043d\u0435 \u043c\u043e\u0434\u0443\u043b\u044f: " + notIncludedEntityTypeIds;
			ContextUtils.addMessage(message, MessageType.WARNING);
		}
	}

	/**
	 * Валидация префикса объекта в системе
	 * @param settingsName Имя объекта в системе (без учета регистра)
	 * @param workspaceId Идентификатор рабочей области
	 */
	public static void validateWorkspacePrefix(String settingsName, Integer workspaceId) {
		// The "__isUnloadImporting" environment flag skips all prefix checks.
		if (ContextUtils.getBooleanEnvVar("__isUnloadImporting", false)) {
			// при импорте из выгрузки можно не проверять правильность префикса
			return;
		}
		// The name is brought to the system case first, so the prefix checks ignore the case of
		// the given name.
		String sysCaseName = CommonUtils.toSystemCase(settingsName);
		// The system and template checks are chained with else-if, so at most one message is
		// thrown. The system prefix rules are checked before the template prefix rules.
		if (Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId) && !sysCaseName.startsWith(EntityTypeUtils.SYSTEM_TABLE_NAME_PREFIX)) {
			// Объект системной области обязан начинаться с системного префикса
			throw new ValidationException(String.format("System object name should starts with '%s' prefix", EntityTypeUtils.SYSTEM_TABLE_NAME_PREFIX));

		} else if (!Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId) && sysCaseName.startsWith(EntityTypeUtils.SYSTEM_TABLE_NAME_PREFIX)) {
			// Объект не системной области НЕ ДОЛЖЕН начинаться с системного префикса
			throw new ValidationException(String.format("Object name should not starts with '%s' prefix", EntityTypeUtils.SYSTEM_TABLE_NAME_PREFIX));

		} else if (Constants.TEMPLATE_WORKSPACE_ID.equals(workspaceId) && !sysCaseName.startsWith(EntityTypeUtils.TEMPLATE_TABLE_NAME_PREFIX)) {
			// Объект шаблонной области обязан начинаться с шаблонного префикса
			throw new ValidationException(String.format("Common object name should starts with '%s' prefix", EntityTypeUtils.TEMPLATE_TABLE_NAME_PREFIX));

		} else if (!Constants.TEMPLATE_WORKSPACE_ID.equals(workspaceId) && sysCaseName.startsWith(EntityTypeUtils.TEMPLATE_TABLE_NAME_PREFIX)) {
			// Объект не шаблонной области НЕ ДОЛЖЕН начинаться с шаблонного префикса
			throw new ValidationException(String.format("Object name should not starts with '%s' prefix", EntityTypeUtils.TEMPLATE_TABLE_NAME_PREFIX));
		}
	}
	
	/** Проверить на совместимость два системных типов данных
	 * 
	 * @param sdt1 Тип данных 1
	 * @param sdt2 Тип данных 2
	 * @return true - типы данных совместимы, false - типы данных несовместимы
	 */
	public static Boolean isCompatibleDataTypes(SystemDataType sdt1, SystemDataType sdt2) {
		// A null on either side always counts as incompatible, even if both are null.
		if (sdt1 == null || sdt2 == null) {
			return false;
		}
		if (sdt1 == sdt2) {
			return true;
		}
		// Besides exact equality, any two types whose data type string contains DATE's string
		// count as compatible with each other.
		if (sdt1.getDataType().contains(SystemDataType.DATE.getDataType()) && sdt2.getDataType().contains(SystemDataType.DATE.getDataType())) {
			return true;
		}
		return false;
	}

	/**
	 * Если поле {@code fieldName} не заполнено в сущности {@code entityDTO}, выбрасывает {@link ValidationException} с локализованным сообщением
	 * @param entityDTO табличная сущность объекта с рабочим пространством entityTypeId и полем {@code fieldName}
	 * @param fieldName имя поля, для которого необходимо выполнить проверку на наличие значения
	 * @see ValidationUtils#checkFieldEmpty(EntityDTO, EntityDescription, String, MessageType)
	 */
	public static void checkFieldNotEmptyOrThrowException(EntityDTO entityDTO, String fieldName) {
		if (entityDTO.isFieldEmpty(fieldName)) {
			// The description is looked up only when the field is empty. With no entity type id it
			// stays null, and the raw field name is used in the message.
			EntityDescription entityDescription = Optional.ofNullable(entityDTO.getEntityTypeId())
					.map(etId -> (EntityDescription) CacheManager.getInstance().getEntityDescription(etId)).orElse(null);
			throw new ValidationException(getExceptionMessageText(entityDescription, fieldName));
		}
	}

	/**
	 * Проверка наличия значения поля и добавление сообщения в {@link ContextUtils}
	 * @param entityDTO табличная сущность объекта с рабочим пространством entityTypeId и полем {@code fieldName}
	 * @param eDescription описание табличной сущности entityDTO; проверка выполняется, только если поле в нём есть
	 * @param fieldName имя проверяемого поля
	 * @see ValidationUtils#checkFieldNotEmptyOrThrowException(EntityDTO, String)
	 */
	public static void checkFieldEmpty(EntityDTO entityDTO, EntityDescription eDescription, String fieldName) {
		checkFieldEmpty(entityDTO, eDescription, fieldName, MessageType.ERROR);
	}

	/**
	 * Проверка наличия значения поля и добавление сообщения в {@link ContextUtils}
	 * @param entityDTO табличная сущность объекта с рабочим пространством entityTypeId и полем {@code fieldName}
	 * @param eDescription описание табличной сущности entityDTO; проверка выполняется, только если поле в нём есть
	 * @param fieldName имя проверяемого поля
	 * @param mType тип сообщения при неуспешной проверке; для ERROR дополнительно выбрасывается {@link ValidationException}
	 * @see ValidationUtils#checkFieldNotEmptyOrThrowException(EntityDTO, String)
	 */
	public static void checkFieldEmpty(EntityDTO entityDTO, EntityDescription eDescription, String fieldName, MessageType mType) {
		// Fields the description does not have are skipped, so a field name unknown to this table
		// never raises an error.
		if (eDescription.hasField(fieldName) && entityDTO.isFieldEmpty(fieldName)) {
			String localizedMessage = getExceptionMessageText(eDescription, fieldName);
			ContextUtils.addMessage(localizedMessage, mType);
			// Only ERROR throws. Other types only leave the message in the context, and processing
			// goes on.
			if (mType == MessageType.ERROR) {
				throw new ValidationException(localizedMessage);
			}
		}
	}

	/**
	 * Builds the localized "field must be filled" text. It falls back to fieldName when the
	 * description or the field is missing.
	 */
	public static String getExceptionMessageText(EntityDescription entityDescription, String fieldName) {
		// если нет описания сущности или поля, используется исходное имя поля
		String localizedFieldName = Optional.ofNullable(entityDescription)
				.map(ed -> ed.getEntityField(fieldName))
				.map(ef -> LocalizationService.getInstance().getLocalizedName(ef)).orElse(fieldName);

		return LocalizationService.getInstance().getLocalizedSystemMessage(
					"ValidationUtils.checkFieldEmpty",
					localizedFieldName
			);
	}


	/**
	 * Проверка уникальности одного поля
	 *
	 * @param tableName имя таблицы, в которой необходимо выполнить проверку
	 * @param fieldName имя проверяемого поля
	 * @param fieldValue значение, которое передаётся явно для проверки уникальности
	 * @param skipId первичный ключ, который игнорируется в проверке на уникальность поля (например, id редактируемого экземпляра сущности)
	 * @throws ValidationException если значение в tableName поле fieldName уже существует
	 */
	public static void checkUniqueFieldValue(String tableName, String fieldName, Object fieldValue, Integer skipId) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
		EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);

		Map<String, Object> bindings = new HashMap<>();
		// The value is always bound as a parameter. Only the field name, checked by
		// getEntityFieldOrThrowException, goes into the SQL text.
		String checkQuery = entityField.getFieldName() + "=:check_value";
		bindings.put("check_value", fieldValue);

		// Without skipId the edited record itself would match its own value, and every save of an
		// unchanged value would fail with count 1.
		if (skipId != null) {
			checkQuery += " and " + entityDescription.getKeyFieldName() + "<>:key_value";
			bindings.put("key_value", skipId);
		}

		Integer count = QueryUtils.select()
									.from(entityDescription)
									.where(checkQuery)
									.bind(bindings)
									.getCount();
		if (count > 0) {
			throw new ValidationException("\u0417\u043d\u0430\u0447\u0435\u043d\u0438\u0435 '" + fieldValue +"' \u043f\u043e\u043b\u044f '" + entityField.getDisplayName() + "' \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u0443\u043d\u0438\u043a\u0430\u043b\u044c\u043d\u044b\u043c \u0434\u043b\u044f \u0442\u0430\u0431\u043b\u0438\u0446\u044b '"+
					entityDescription.getDisplayName() +"'. \u041d\u0430\u0439\u0434\u0435\u043d\u043e \u0434\u0443\u0431\u043b\u0435\u0439: " + count);
		}

	}

	/**
	 * Проверка уникальности поля в существующих данных
	 *
	 * @param tableName имя таблицы, в которой необходимо выполнить проверку
	 * @param fieldValues имя проверяемых полей и их новых значений
	 * @param skipId первичный ключ, который игнорируется в проверке на уникальность поля (например, id редактируемого экземпляра сущности)
	 * @throws ValidationException если значение в tableName поле fieldName уже существует
	 */
	public static void checkUniqueFieldsValues(String tableName, Map<String, Object> fieldValues, Object skipId) {

		List<String> whereParts = new ArrayList<>();
		Map<String, Object> bindings = new HashMap<>();

		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);

		for (Map.Entry<String, Object> fieldValue : fieldValues.entrySet()) {

			EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldValue.getKey());

			Object value = fieldValue.getValue();
			// A null value becomes "is null" with no binding, because "= null" never matches in
			// SQL and the row would never count as a duplicate.
			if (value == null) {
				whereParts.add(entityField.getFieldName() + " is null");
				continue;
			}
			// The binding name is the column name with a "_" prefix, e.g. field "code" gives the
			// condition "code=:_code" and the binding "_code".
			whereParts.add(entityField.getFieldName() + "=:_" + entityField.getFieldName());
			// Each value is cast to the field's system data type before binding, so a string "5"
			// compares with an integer column as 5.
			bindings.put("_" + entityField.getFieldName(), CastUtils.toType(value, entityField.getSystemDataType()));
		}

		if (skipId != null) {
			EntityField keyField = entityDescription.getKeyEntityField();
			whereParts.add(keyField.getFieldName() + "<>:_" + keyField.getFieldName());
			// Key binding names start with "_" like the field bindings, so the key bind would
			// overwrite a field binding only if the key field also appears in fieldValues; the key
			// condition then shares that name.
			bindings.put("_" + keyField.getFieldName(), CastUtils.toType(skipId, keyField.getSystemDataType()));
		}

		// All conditions are joined with AND, so only rows matching every given value at once
		// count. For a {name, code} pair, a row with the same name but another code is not a
		// duplicate.
		Integer count = QueryUtils.select()
									.from(entityDescription)
									.where(CommonUtils.join(whereParts, " AND "))
									.bind(bindings)
									.getCount();
		if (count > 0) {
			throw new ValidationException("\u041a\u043e\u043c\u0431\u0438\u043d\u0430\u0446\u0438\u044f \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0439 \u043f\u043e\u043b\u0435\u0439 '" + fieldValues.entrySet() +
					"' \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c \u0443\u043d\u0438\u043a\u0430\u043b\u044c\u043d\u043e\u0439 \u0434\u043b\u044f \u0442\u0430\u0431\u043b\u0438\u0446\u044b '"+ entityDescription.getDisplayName() +"'. \u041d\u0430\u0439\u0434\u0435\u043d\u043e \u0434\u0443\u0431\u043b\u0435\u0439: " + count);
		}
	}

	/**
	 * Валидация SQL идентификатора (название таблицы, поля, связи или View) {@code sqlRelationName}
	 * @param sqlRelationName проверяемый SQL идентификатор
	 */
	public static void validateSqlRelationSimpleName(String sqlRelationName) {
		// The whole name must match: it starts with a letter or "_", then has letters, digits or
		// "_". An empty name fails.
		Pattern p = Pattern.compile(SQL_RELATION_NAME_REGEX);
		Matcher m = p.matcher(sqlRelationName);
		if (!m.matches()) throw new ValidationException("SQL \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440 '" + sqlRelationName + "' \u043d\u0435 \u043f\u0440\u043e\u0448\u0435\u043b \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443.");
	}

	/**
	 * Валидация внутреннего имени сущности (сохранение в systemName)
	 *
	 * @param systemName внутреннее имя
	 * @throws ValidationException если имя {@code systemName} не удовлетворяет условиям
	 */
	public static void validateSystemName(String systemName) {
		// An internal name must start with a letter, unlike an SQL identifier, which may start
		// with "_".
		Pattern p = Pattern.compile("[a-zA-Z]+[a-zA-Z0-9\\_]*");
		Matcher m = p.matcher(systemName);
		if (!m.matches()) {
			throw new ValidationException("\u0412\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0435\u0435 \u0438\u043c\u044f '" + systemName +
					"' \u043d\u0435 \u043f\u0440\u043e\u0448\u043b\u043e \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443. \u0412\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0435\u0435 \u0438\u043c\u044f \u0434\u043e\u043b\u0436\u043d\u043e \u043d\u0430\u0447\u0438\u043d\u0430\u0442\u044c\u0441\u044f \u0441 \u0431\u0443\u043a\u0432\u044b \u0438 \u043c\u043e\u0436\u0435\u0442 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u043b\u0430\u0442\u0438\u043d\u0441\u043a\u0438\u0435 \u0431\u0443\u043a\u0432\u044b," +
					" \u0446\u0438\u0444\u0440\u044b \u0438 \u0437\u043d\u0430\u043a \u043f\u043e\u0434\u0447\u0435\u0440\u043a\u0438\u0432\u0430\u043d\u0438\u044f.");
		}
		// The reserved-word check runs on the system-case form, so the reserved word check does
		// not depend on case. The error message then shows the converted name.
		systemName = CommonUtils.toSystemCase(systemName);
		if (QueryBuilderHelper.isReservedWord(systemName)) {
			throw new ValidationException("\u0412\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0435\u0435 \u0438\u043c\u044f '" + systemName + "' \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442 \u0441 \u0437\u0430\u0440\u0435\u0437\u0435\u0440\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c \u0441\u043b\u043e\u0432\u043e\u043c. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0435 \u0438\u043c\u044f.");
		}
	}

	/**
	 * Проверка отображаемого имени вложения на совпадение с уже используемыми файлами иконок
	 *
	 * @param attachmentId id загруженного вложения
	 * @return вложение, если его отображаемое имя уже используется иконкой, иначе null
	 * @throws ServerException если вложение с {@code attachmentId} не найдено
	 */
	public static EntityDTO checkIsUniqueIconFileName(Integer attachmentId) {

		//Найти идентификаторы вложений, уже используемых как файлы иконок
		List<Integer> integerList = QueryUtils.select("icon_file")
				.from("icons")
				.getIntegerList();

		// The new attachment id is added to the icon ids so that one query loads it together with
		// the existing icons.
		integerList.add(attachmentId);
		//Загрузить существующие и новое вложения для проверки
		List<EntityDTO> recordListByIds = QueryUtils.getRecordListByIds("attachment", integerList);

		//Проверка на уникальность
		Set<String> displays = new HashSet<>();

		EntityDTO attachment = null;
		EntityDTO saveApp;

		for (EntityDTO recordListById : recordListByIds) {
			// getKeyValue() is compared with equals against an Integer, so the match depends on
			// the key being returned as an Integer too.
			if (recordListById.getKeyValue().equals(attachmentId)) {
				attachment = recordListById;
			} else {
				// Only the other attachments' display names go into the set, so the new attachment
				// is not compared with itself.
				displays.add(recordListById.getAsString(FieldNameConstants.DISPLAY_NAME));
			}
		}
		if (Objects.nonNull(attachment)) {
			// A name match returns the new attachment itself. A null return means the name is
			// free.
			saveApp = displays.contains(attachment.getAsString(FieldNameConstants.DISPLAY_NAME)) ? attachment : null;
		} else {
			// Reached when no record with attachmentId was loaded, i.e. the new attachment does
			// not exist.
			throw new ServerException(
					"\u041f\u0440\u043e\u0431\u043b\u0435\u043c\u0430 \u0441 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u043e\u0439 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f " + attachmentId + ", \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u0444\u0430\u0439\u043b."

			);
		}

		return saveApp;
	}

	/**
	 * Получить список идентификаторов, которые соответствуют логическому выражению {@code refQuery} в таблице {@code refTableName}
	 * @param refTableName имя таблицы, куда передаётся логическое выражение
	 * @param refQuery логическое выражение, которое возвращает список значений первичного ключа таблицы refTableName, удовлетворяющий условию
	 * @return список первичных ключей
	 */
	public static List<Integer> getReferencedIds(String refTableName, String refQuery) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(refTableName);

		// refQuery goes into the where clause as it is. The caller builds a valid condition for
		// this table.
		return QueryUtils.select(entityDescription.getKeyFieldName())
				.from(entityDescription)
				.where(refQuery)
				.getIntegerList();
	}

	/**
	 * Получить первичные ключи таблицы {@code refTableName} по полю {@code refFieldName} и значению, связанному с ним {@code refValue}
	 * @param refTableName имя таблицы, в которой необходимо осуществить проверку
	 * @param refFieldName имя поля, которое используется в логическом условии
	 * @param refValue значение для поля refFieldName
	 * @return список первичных ключей
	 */
	public static List<Integer> getReferencedIds(String refTableName, String refFieldName, Object refValue) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(refTableName);

		return QueryUtils.select(entityDescription.getKeyFieldName())
				.from(entityDescription)
				.where(refFieldName + "=:_ref_val")
				.bind("_ref_val", refValue)
				.getIntegerList();
	}

}
