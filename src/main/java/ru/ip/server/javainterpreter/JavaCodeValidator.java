/*
 * Checks user-written Java snippets (rule conditions and scripts, calculations, default values,
 * view names and per-field scripts) by wrapping each in a generated class with one static method
 * and compiling it. Each validator builds the source text and hands it to compileCode, which adds
 * a package line, passes the text through JavaInterpreter.enrichScript and compiles it against the
 * workspace's entity and class-library jars and the platform class path. Compile errors surface as
 * a ValidationException. Several validators return early when the __skipClassLibraryCompilation
 * environment flag is set.
 */
package ru.ip.server.javainterpreter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class JavaCodeValidator {

	private static final String TEMP_CODE_PACKAGE_NAME = "ru.ip.temp.code.validation";

	/**
	 * Lookahead that succeeds only when the rest of the input holds an even number of double
	 * quotes, so the marker before it lies outside a string literal. In a = "x//y"; //c the first
	 * // has one quote after it and is rejected, while the second has none and matches.
	 */
	private static final String NOT_BETWEEN_QUOTES = "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*\\Z)";

	private JavaCodeValidator() {
	}

	/**
	 * Builds the full name from the temp package, e.g. class Rule5Script becomes
	 * ru.ip.temp.code.validation.Rule5Script, and the output goes to the JBoss server temp
	 * directory.
	 */
	public static void compileCode(String className, String codeDefinition) {
		String classFullName = TEMP_CODE_PACKAGE_NAME + "." + className;
		String resultClassCode = "package " + TEMP_CODE_PACKAGE_NAME + ";\n"
				+ JavaInterpreter.enrichScript(codeDefinition);

		Map<String, String> classDefMap = new HashMap<>();

		classDefMap.put(classFullName, resultClassCode);

		List<String> classPath = new ArrayList<>();

		// The workspace jars come first, so scripts can refer to the current workspace's entity
		// classes and class-library code as well as platform classes and libraries.
		classPath.add(SystemProperties.getEntityClassJarPath(ContextUtils.getWorkspaceId()));
		classPath.add(SystemProperties.getClassLibraryJarPath(ContextUtils.getWorkspaceId()));
		classPath.add(SystemProperties.getPlatformClassPath());
		classPath.add(SystemProperties.getPlatformLibPath());

		List<String> errorsList = JavaCompilerUtils.compileClasses(classDefMap, System.getProperty("jboss.server.temp.dir"), classPath);

		if (!errorsList.isEmpty()) {
			// A header line is put at index 0, and all errors are joined with newlines into one
			// exception message.
			errorsList.add(0, "Compile errors:\n");
			throw new ValidationException(String.join("\n", errorsList));
		}
	}

	public static void validateRuleCode(EntityDTO ruleDTO) {
		// A missing or unknown ruleType counts as CODE, and a null isUI counts as false, so only
		// non-UI code rules have their condition and script checked.
		if (RuleType.fromString(ruleDTO.getAsString("ruleType")).orElse(RuleType.CODE)
				.equals(RuleType.CODE) && !CommonUtils.nullSub(ruleDTO.getAsBoolean("isUI"), false)) {
			validateRuleCondition(ruleDTO.getKeyValue(), ruleDTO.getAsString("IFCONDITION"));
			validateRuleScript(ruleDTO.getKeyValue(), ruleDTO.getAsString("SCRIPT"));
		}
	}

	public static void validateRuleCondition(Integer ruleId, String ruleCondition) {
		if (CommonUtils.isEmpty(ruleCondition)) {
			ContextUtils.addMessage("Для правила " + ruleId + " не указано условие срабатывания.", MessageType.WARNING);
			return;
		}

		// The condition is compiled with EntityDTO record and oldrecord parameters; a compile
		// error is turned into a warning here, so a bad condition does not stop the caller.
		try {
			validateCondition("Rule", ruleId, ruleCondition, "EntityDTO record, EntityDTO oldrecord");
		} catch (Exception e) {
			ContextUtils.addMessage("Правило " + ruleId + " содержит ошибку в условии срабатывания (см сообщения).", MessageType.WARNING);
		}
	}

	/**
	 * Wraps the script in runCalculation. With id 5, type Integer and variable x it generates:
	 * public static Integer runCalculation(args) { script; return x; }. For void the variable is
	 * blanked, giving return ; which a void method accepts.
	 */
	public static void validateCalculationScript(Integer id, String calculationScript, String returnedType, String returnedVariableName, String inputArgs) {
		if (ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
			return;
		}
		inputArgs = CommonUtils.emptySub(inputArgs, "");
		if ("void".equalsIgnoreCase(returnedType)) {
			returnedVariableName = "";
		}

		String className = "Record" + id + "Script";

		if (!CommonUtils.isEmpty(calculationScript)) {
			String clazzFromScript = "\n" + "public class " + className + " {\n"
					+ "    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n"
					+ "    public static " + returnedType + " runCalculation(" + inputArgs + ") throws Throwable{\n"
					+ "        " + calculationScript + ";\n" + "        return " + returnedVariableName + ";\n" + "    }\n" + "}\n";

			compileCode(className, clazzFromScript);
		} else {
			ContextUtils.addMessage("Нет кода вычисления", MessageType.WARNING);
		}
	}

	public static void validateDisplayAccessMapCode(EntityDTO mapDTO) {
		String accessObjectType = mapDTO.getAsString("accessobject");

		// Only calculated-user and calculated-access-group maps carry code; that code must set an
		// Integer variable named accessObjectId and is compiled without arguments.
		if (accessObjectType.equals(AccessObjectType.CALCULATED_USER.getName())
				|| accessObjectType.equals(AccessObjectType.CALCULATED_ACCESS_GROUP.getName())) {
			validateCalculationScript(mapDTO.getKeyValue(), mapDTO.getAsString("accesscalculation"), "Integer", CodeExecutorConstants.VAR_NAME_ACCESS_OBJECT_ID,
					null);
		}
	}

	public static void validateRuleScript(Integer ruleId, String script) {
		if (CommonUtils.isEmpty(script)) {
			ContextUtils.addMessage("Для правила " + ruleId + " не указан код выполнения.", MessageType.WARNING);
			return;
		}

		String className = "Rule" + ruleId + "Script";

		// These local declarations let scripts that use the mass-operation variables compile,
		// since evalScript only receives record and oldrecord.
		List<String> addlEnvVariables = Arrays.asList("// Mass Operation Constants", "Map<String, Object> " + CodeExecutorConstants.SEARCH_FIELDS + " = new HashMap<>();",
				"Map<String, Object> " + CodeExecutorConstants.MASS_UPDATE_FIELDS + " = new HashMap<>();",
				"List<EntityDTO> " + CodeExecutorConstants.MASS_RECORD_LIST + " = new ArrayList<>();");

		StringBuilder ruleCondCode = new StringBuilder();

		ruleCondCode.append("\npublic class ").append(className).append(" {\n");
		ruleCondCode.append("    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n");
		ruleCondCode.append("    public static void evalScript(EntityDTO record, EntityDTO oldrecord) throws Throwable{\n");
		ruleCondCode.append("    ").append(StringUtils.join(addlEnvVariables, "\n    ")).append("\n\n");
		ruleCondCode.append("    ").append(script).append(";\n");
		ruleCondCode.append("    }\n");
		ruleCondCode.append("}\n");

		// Unlike the condition check, a compile error here is not caught and reaches the caller as
		// a ValidationException.
		compileCode(className, ruleCondCode.toString());
	}

	public static void validateDefaultValueCalculation(String tableName, Integer recordId, String defaultValueCalculation) {
		// Null or empty input is skipped without a warning; otherwise the code must assign a
		// variable named defaultValue, which the generated method returns.
		if ((defaultValueCalculation == null) || defaultValueCalculation.isEmpty()) {
			return;
		}

		String className = "V" + tableName + recordId + "DefaultValueCalculation";

		StringBuilder codeSb = new StringBuilder();

		codeSb.append("\n\npublic class ").append(className).append(" {\n");
		codeSb.append("    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n");
		codeSb.append("    public static Object getDefaultValue(Map<String, Object> ");
		codeSb.append(CodeExecutorConstants.SEARCH_FIELDS).append(") throws Throwable{\n    ");
		codeSb.append(defaultValueCalculation).append(";\n");
		codeSb.append("    return defaultValue;");
		codeSb.append("    }\n");
		codeSb.append("}\n");

		compileCode(className, codeSb.toString());
	}

	public static void validateCondition(String tableName, Integer recordId, String conditionCode, String codeInputArgs) {
		if (ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
			return;
		}
		// The literals true and false are not compiled, since they are valid Boolean expressions.
		// Any other code is placed after return, so it must be a single expression.
		if ((conditionCode == null) || "true".equals(conditionCode) || "false".equals(conditionCode)) {
			return;
		}

		String className = "V" + tableName + recordId + "Condition";

		String condCodeSb = "\n" + "public class " + className + " {\n"
				+ "    public static Boolean evalCondition(" + CommonUtils.nullSub(codeInputArgs, "") + ") throws Throwable{\n"
				+ "        return " + conditionCode + ";\n" + "    }\n" + "}\n";

		compileCode(className, condCodeSb);
	}

	public static void validateViewNameCalculation(Integer recordId, String viewNameCalculation, String codeInputArgs) {
		// The code is expected to assign a variable named viewName, and codeInputArgs is pasted
		// unchanged as the parameter list.
		if ((viewNameCalculation == null) || viewNameCalculation.isEmpty()) {
			return;
		}

		String className = "VEntityType" + recordId + "ViewNameCalculation";

		String codeSb = "\n" + "public class " + className + " {\n"
				+ "    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n"
				+ "    public static String getViewName(" + codeInputArgs + ") throws Throwable{\n" + "    " + viewNameCalculation + ";\n"
				+ "    return viewName;" + "    }\n" + "}\n";

		compileCode(className, codeSb);
	}
	
	public static void builtClassAndValidateScript(EntityDTO entityDTO, String fieldName, String returningType, String returningVariableName, String innerMethodArguments) {
		String script = entityDTO.getAsString(fieldName);
		// The script is read from the named field of the entity; the class name uses the entity's
		// table name and id.
		if (CommonUtils.isEmpty(fieldName) || CommonUtils.isEmpty(script)) {
			return;
		}
		String tableName = entityDTO.getTableName();
		Integer recordId = entityDTO.getId();

		builtClassAndValidateScript(script, tableName, recordId, fieldName, returningType, returningVariableName, innerMethodArguments);
	}

	public static void builtClassAndValidateScript(String script, String tableName, Integer recordId, String fieldName, String returningType, String returningVariableName, String innerMethodArguments) {
		if (ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
			return;
		}
		// Empty arguments give a method with no parameters; an empty return type makes the method
		// void and drops the return variable.
		if (CommonUtils.isEmpty(innerMethodArguments)) {
			innerMethodArguments = "";
		}
		if (CommonUtils.isEmpty(returningType)) {
			returningType = "void";
			returningVariableName = "";
		}
		
		script = script.replaceAll("(//" + NOT_BETWEEN_QUOTES + ")(.*)(\\n|\\r|$)", "\n").replaceAll("(/\\*" + NOT_BETWEEN_QUOTES + ")(.*)(\\*/" + NOT_BETWEEN_QUOTES + ")", "");

		// Table entityType, record 7 and field script give class EntityType7Script with method
		// validateScript.
		String className = Character.toUpperCase(tableName.charAt(0)) + tableName.substring(1) + recordId + "Script";

		StringBuilder classForValidation = new StringBuilder();

		classForValidation.append("\n" + "public class ").append(className).append(" {\n")
				.append("    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n")
				.append("    public static ").append(returningType).append(" validate").append(Character.toUpperCase(fieldName.charAt(0))).append(fieldName.substring(1))
				.append("(").append(innerMethodArguments).append(") throws Throwable{\n");

		// With (?s) the check spans lines. If the script declares the variable neither with the
		// return type nor as Object, a declaration is put in front. With Integer and viewName, the
		// script viewName = 5 becomes Integer viewName; followed by viewName = 5.
		if (!returningType.equals("void") && 
				(!script.matches("(?s)(.*)"+ returningType + "\\s+" + returningVariableName + "(.*)")) &&
				(!script.matches("(?s)(.*)"+ "Object" + "\\s+" + returningVariableName + "(.*)"))
				) {
			script = returningType + " " + returningVariableName + ";\n" + script; 
		}
		
		// Each line is indented, and a semicolon is added after the last line, so a script without
		// a final semicolon still compiles.
		classForValidation.append(Arrays.stream(script.split("\n")).map(line -> "        " + line).collect(Collectors.joining("\n"))).append(";\n");

		if (!returningType.equals("void") && !CommonUtils.isEmpty(returningVariableName)) {
			classForValidation.append("    ").append("    return ").append(returningVariableName).append(";");
		}

		classForValidation.append("\n    }\n");
		classForValidation.append("}\n");

		// A script that already ended in a semicolon gets a doubled one, e.g. x = 1; becomes x =
		// 1;; and is turned back into x = 1; here.
		compileCode(className, classForValidation.toString().replaceAll(";;\n", ";\n"));
	}

	//DEPRECATED
	@Deprecated
	public static void validateEntityTypeViewNameCalculations(EntityDTO eType) {
		try {
			// The details calculation is compiled with an EntityDTO record parameter and the list
			// calculation with none. Each failure is caught on its own and reported as a warning,
			// so one failure does not skip the other.
			validateViewNameCalculation(eType.getId(), eType.getAsString("detailsDisplayCalculation"), EntityDTO.class.getSimpleName()
					+ " " + CodeExecutorConstants.RECORD);
		} catch (Exception e) {
			ContextUtils.addMessage("EntityType  " + eType.getId() + " содержит ошибку в вычислении detailsDisplayCalculation.",
					MessageType.WARNING);
		}

		try {
			validateViewNameCalculation(eType.getId(), eType.getAsString("listDisplayCalculation"), "");
		} catch (Exception e) {
			ContextUtils.addMessage("EntityType  " + eType.getId() + " содержит ошибку в вычислении listDisplayCalculation.",
					MessageType.WARNING);
		}
	}
}
