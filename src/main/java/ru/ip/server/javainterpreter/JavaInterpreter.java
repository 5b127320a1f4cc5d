/*
 * Evaluates script text with the BeanShell interpreter for query fragments, boolean conditions and
 * whole scripts. Every public entry point ends in the list-based evalBase, which prepends a fixed
 * block of import statements, creates a fresh Interpreter per call, binds a default log, the
 * caller's arguments and session context values, adds the workspace jars to its class path,
 * evaluates, and reads back the requested variables. Wrappers build code such as "Boolean
 * __evaluatedCondition = <condition>;" so the result can be read from a named variable. BeanShell
 * errors are logged and turned into ServerException by JavaInterpreterExceptionUtils; other
 * failures are wrapped.
 */
package ru.ip.server.javainterpreter;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.ServerDTO;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContext;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Основной класс интерпретации Java кода
 * Используется BeanShell.jar
 */
public class JavaInterpreter {

    private static final Log log = Log.getLogger(JavaInterpreter.class.getName());

    private static final String EVAL_ERROR_LOG_MESSAGE = "FAILED to evaluate Code. Cause %s: %s";

    private static final List<String> JAVA_IMPORTS = Arrays.asList(
        "java.util.*",
        "java.math.*",
        "java.util.concurrent.*",
        "java.sql.Timestamp",
        "org.joda.time.*"
    );

    private static final List<String> CORE_IMPORTS = Arrays.asList(
        "ru.ip.server.logging.Log",
        "ru.ip.server.logic.message.MessageType",
        "ru.ip.server.entity.EntityDTO",
        "ru.ip.server.utils.*",
        "ru.ip.server.utils.http.*",
        "ru.ip.server.exception.*",
        "ru.ip.server.rest.client.EntityRestClient",
        "ru.ip.server.database.sql.SQLUtils",
        "ru.ip.server.database.sql.SimpleQuery",
        "ru.ip.server.database.sql.ScrollQuery",
        "ru.ip.server.threadpool.*",
        "ru.ip.server.integration.v2.*",
        "ru.ip.server.integration.v2.elements.*",
        "ru.ip.server.office.loop.ExcelDataHolder",
        "ru.ip.server.measureunit.*"
    );

    private static final List<String> MODULE_IMPORTS = Arrays.asList(
            "ru.ip.server.module.*",
            "ru.ip.server.module.cms.*",
            "ru.ip.server.module.cms.model.*",
            "ru.ip.server.module.itsm.*",
            "ru.ip.server.module.itsm.model.*",
            "ru.ip.server.module.planning.*",
            "ru.ip.server.integration.mdm.*",
            "ru.ip.server.integration.mdm.model.*"
    );

    /**
     * Built once at class initialisation in the order Java, core, module, then the configured
     * imported classes, each as "import x;" joined by newlines, e.g. "java.util.*" becomes "import
     * java.util.*;"; imported classes configured later are not picked up.
     */
    public final static String BASE_IMPORT_STRING = Stream
            .of(JAVA_IMPORTS, CORE_IMPORTS, MODULE_IMPORTS, SystemProperties.getInstance().getImportedClasses())
            .flatMap(Collection::stream)
            .map(i -> "import "+i+";")
            .collect(Collectors.joining("\n"));

    private JavaInterpreter() {
    }

    /**
     * Заменяет вычисляемые части в свойства без параметра
     */
    public static String resolveQueryVars(String query) {
        // Evaluates with an empty ServerDTO, so only a default log and session context values are
        // visible to the expression.
        return resolveQueryVars(query,new ServerDTO());
    }

    /**
     * Заменяет вычисляемые части в свойства в контексте currentRecord
     */
    public static String resolveQueryVars(String query, EntityDTO currentRecord) {
        return resolveQueryVars(query, new ServerDTO(currentRecord));
    }

    /**
     * Заменяет вычисляемые части в свойства в контексте serverDTO
     */
    public static String resolveQueryVars(String query, ServerDTO serverDTO) {
        // An empty query yields "1=1", a condition that is always true.
        if (CommonUtils.isEmpty(query))
            return "1=1";

        // Only text that containsCode flags is evaluated; line breaks and tabs are flattened to
        // spaces so the whole expression sits on one line of the generated assignment, e.g. "\"id
        // = \" + Lib.x()" becomes "String __evaluatedQuery = \"id = \" + Lib.x();".
        if (!"".equals(query) && containsCode(query)) {
            query = query.replace("\r", " ")
                    .replace("\n", " ")
                    .replace("\t", " ");
            return (String)evalBase("String __evaluatedQuery = " + query + ";", serverDTO, "__evaluatedQuery");
        } else {
            return query;
        }
    }

    /**
     * Возвращает результат вычисления условия
     *
     * @param condition - условие, возвращающее Boolean.TRUE или Boolean.FALSE
     * @return - результат вычисления выражения
     */
    public static Boolean evalCondition(String condition, ServerDTO serverDTO) {
        // A null condition is false, and "true" in any letter case returns true without starting
        // an interpreter.
        if (condition != null) {
            if (condition.equalsIgnoreCase("true")) {
                return true;
            }
            // "oldrecord.get" is removed first so that it is not counted as "record.get"; e.g.
            // "oldrecord.get(\"a\") != null" needs only the saved record, while
            // "record.get(\"a\")" needs the current one.
            if (condition.replace("oldrecord.get", "").contains("record.get") && (serverDTO == null || serverDTO.getRecord() == null)) {
                throw new ServerException("record is null");
            }
            if (condition.contains("oldrecord.get") && (serverDTO == null || serverDTO.getSavedRecord() == null)) {
                throw new ServerException("oldrecord is null");
            }
            Boolean evaluatedCondition = (Boolean) evalBase("Boolean __evaluatedCondition = " + condition + ";", serverDTO, "__evaluatedCondition");
            // A null evaluation result is treated as false.
            return CommonUtils.nullSub(evaluatedCondition, false);
        }
        return false;
    }

    /**
     * Возвращает результат вычисления условия в контексте текущей и сохранённой записей
     *
     * @param condition - условие, возвращающее Boolean.TRUE или Boolean.FALSE
     * @return - результат вычисления выражения
     */
    public static Boolean evalCondition(String condition, EntityDTO currentRecord, EntityDTO oldRecord) {
        return evalCondition(condition,new ServerDTO(currentRecord, oldRecord));
    }

    /**
     * Выполнение скрипта в контексте текущей и сохранённой записей
     *
     * Так же в скрипт происходит автоматическое добавление импорта
     * импортирующего классы модели
     *
     * @param script - скрипт, которые следует выполнить
     */
    public static void evalScript(String script,
                                  EntityDTO currentRecord,
                                  EntityDTO oldRecord) {
        // Nothing is read back from the interpreter, since the requested variable name is null.
        evalBase(script, new ServerDTO(currentRecord, oldRecord), null);
    }

    /**
     * The DTO's arguments become interpreter variables; a null DTO means no arguments beyond the
     * defaults.
     */
    public static Object evalBase(String toEvaluate, ServerDTO serverDTO, String getParam) {
        Map<String, Object> setParams = null;
        if (serverDTO != null) {
            setParams = serverDTO.getArguments();
        }
        return evalBase(toEvaluate, setParams, getParam);
    }

    /**
     * With a null getParam the list is empty, the result map stays empty, and get(null) on the
     * HashMap returns null.
     */
    public static Object evalBase(String toEvaluate, Map<String, Object> setParams, String getParam) {
        ArrayList<String> getParams = new ArrayList<>();
        if (getParam != null) {
            getParams.add(getParam);
        }
        Map<String, Object> resultMap = evalBase(toEvaluate, setParams, getParams);
        return resultMap.get(getParam);
    }

    /**
     * Базовый метод интерпретации Java кода
     * К скрипту добавляются импорты, в интерпретатор передаются параметры setParams
     * и значения контекста сессии; после выполнения считываются переменные getParams
     *
     * @param toEvaluate скрипт или код условия
     * @param setParams  параметры {имя-значение}, передаваемые в скрипт
     * @param getParams  имена переменных, значения которых следует вернуть
     * @return Map [имя переменной, значение]
     */
    public static Map<String, Object> evalBase(String toEvaluate, Map<String, Object> setParams, List<String> getParams) {
        // Null or empty text returns an empty map without creating an interpreter.
        Map<String, Object> resultMap = new HashMap<>();
        if (toEvaluate != null && !toEvaluate.isEmpty()) {
            try {

                // The reassigned, enriched text is what normalizeEvalErrorException receives, so
                // BeanShell line numbers, which count the import lines too, index the same text
                // there.
                toEvaluate = enrichScript(toEvaluate);

                Interpreter interpreter = new Interpreter();
                // The default log is bound only when the caller does not supply its own "log".
                if (setParams == null || !setParams.containsKey("log")) {
                    interpreter.set("log", log);
                }
                // Caller parameters are set before session context values, so a session entry with
                // the same name replaces the caller's value.
                setClassLoader(interpreter);
                setValues(interpreter, setParams);
                setSessionContext(interpreter);

                interpreter.eval(toEvaluate);

                // Variables are read only after the whole script has run; null names are skipped.
                for (String getParam : getParams) {
                    if (getParam != null) {
                        resultMap.put(getParam, interpreter.get(getParam));
                    }
                }

            } catch (EvalError evalError) {
                // The cause is logged when present, otherwise the EvalError itself.
                Throwable originalException = CommonUtils.nullSub(evalError.getCause(), evalError);
                log.error(String.format(EVAL_ERROR_LOG_MESSAGE, originalException.getClass().getName(), originalException.getMessage()));
                ExceptionUtils.printFilteredStackTrace(originalException);
                throw JavaInterpreterExceptionUtils.normalizeEvalErrorException(evalError, toEvaluate);
            } catch (Exception e) {
                log.error(String.format(EVAL_ERROR_LOG_MESSAGE, e.getClass().getName(), e.getMessage()));
                ExceptionUtils.printFilteredStackTrace(e);
                // Any other failure, such as an IOException from adding the class path, is wrapped
                // as a ServerException.
                throw ServerException.wrap2ServerException(e);
            }
        }
        return resultMap;
    }


    private static void setValues(Interpreter interpreter, Map<String, Object> enrichParams) throws EvalError {
        if (enrichParams != null) {
            for (Map.Entry<String, Object> param : enrichParams.entrySet()) {
                interpreter.set(param.getKey(), param.getValue());
            }
        }
    }

    /**
     * When a session context is present, each entry of its map is bound as a variable under its
     * key.
     */
    private static void setSessionContext(Interpreter interpreter) throws EvalError {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            setValues(interpreter, sessionContext.getMap());
        }
    }

    /**
     * Yields BASE_IMPORT_STRING followed by a final line "import ru.classlibrary.*;".
     */
    private static String getImportString() {
        return  new StringBuilder()
                .append(JavaInterpreter.BASE_IMPORT_STRING)
                .append("\nimport ")
                .append("ru.classlibrary")
                .append(".*;")
                .toString();
    }

    /**
     * E.g. "x = 1" becomes the imports, a newline, then "x = 1;"; the semicolon is appended even
     * when the text already ends with one.
     */
    public static String enrichScript(String toEvaluate) {
        return getImportString() + "\n" + toEvaluate + ";";
    }

    public static String getBaseImportString() {
        return BASE_IMPORT_STRING;
    }

    /**
     * Treats text as code only when it contains "+" or "Lib" or starts with a double quote; e.g.
     * "status = 'OPEN'" is returned unchanged by resolveQueryVars, while "\"a\" + b" is evaluated.
     */
    private static Boolean containsCode(String toEval) {
        if (toEval == null) {
            return false;
        }
        return toEval.contains("+") || toEval.contains("Lib") || toEval.startsWith("\"");
    }
    
    /**
     * Adds the current workspace's entity jar and workspace jar to the interpreter's class path,
     * so scripts can refer to classes in them.
     */
    private static void setClassLoader(Interpreter interpreter) throws IOException {
        interpreter.getClassManager().addClassPath(SystemProperties.getEntityJarURL(ContextUtils.getWorkspaceId()));
        interpreter.getClassManager().addClassPath(SystemProperties.getJarURL(ContextUtils.getWorkspaceId()));
    }
}
