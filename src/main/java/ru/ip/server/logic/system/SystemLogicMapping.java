/*
 * Builds a process-wide registry from table names to lifecycle-hook objects. It does this by
 * scanning this package with Reflections for every SystemLogicInterface implementation and
 * creating one instance of each. Each instance is registered under the name given in its
 * @SystemTableName annotation. Lookups fall back to a shared DefaultSystemLogic when no entry
 * matches. Both registration and lookup pass names through CommonUtils.toSystemCase, so callers
 * may use any form of a table name that normalizes to the same key.
 */
package ru.ip.server.logic.system;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.reflections.Reflections;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class SystemLogicMapping {
    /**
     * The logger and the package name are declared before the instance field, so they are already
     * set when the constructor runs during static initialization.
     */
    private static final Log log = Log.getLogger(SystemLogicMapping.class.getName());
    public static final String SYSTEM_LOGIC_CLASSES_PACKAGE_NAME = SystemLogicInterface.class.getPackage().getName();

    /**
     * Keys are normalized table names. If two classes declare the same normalized name, the one
     * registered later replaces the earlier one.
     */
    private final Map<String, SystemLogicInterface> mapping = new HashMap<>();
    private final SystemLogicInterface defaultLogic;

    private static final SystemLogicMapping instance = new SystemLogicMapping();

    private SystemLogicMapping() {
        log.info("Initialize SystemLogicMapping");
        initSystemLogicMapping();
        defaultLogic = new DefaultSystemLogic();
    }

    public static SystemLogicMapping getInstance() {
        return instance;
    }

    public SystemLogicInterface getSystemLogicClass(String systemTableName) {
        // An unknown or unregistered name yields the shared default logic rather than null.
        return Optional.ofNullable(mapping.get(CommonUtils.toSystemCase(systemTableName))).orElse(defaultLogic);
    }

    private void addToMapping(String systemTableName, SystemLogicInterface systemLogicClass) {
        log.info("Register logic tableName " + systemTableName + " with class: " + systemLogicClass.getClass().getName());
        mapping.put(CommonUtils.toSystemCase(systemTableName), systemLogicClass);
    }

    /**
     * Being public, this can be called again. A repeat scan creates fresh instances and overwrites
     * the existing entries, but it removes none.
     */
    public void initSystemLogicMapping() {
        Reflections reflections = new Reflections(SYSTEM_LOGIC_CLASSES_PACKAGE_NAME);
        Set<Class<? extends SystemLogicInterface>> classes = reflections.getSubTypesOf(SystemLogicInterface.class);
        for (Class<? extends SystemLogicInterface> item : classes) {
            SystemTableName annotation = item.getAnnotation(SystemTableName.class);
            // An instance is created before the annotation is checked, so unannotated classes are
            // still instantiated and then dropped.
            SystemLogicInterface logicClass = createInstance(item);
            if (logicClass == null) {
                continue;
            }
            if (annotation != null) {
                addToMapping(annotation.name(), logicClass);
            } else if (DefaultSystemLogic.class != item) {
                log.warn("Skip not annotated SystemLogic class " + item.getName()
                        + " (Please provide @SystemTableName(name = ...) annotation or remove implementation of SystemLogicInterface");
            }
        }
    }

    /**
     * Needs an accessible no-argument constructor. Any failure is logged, and the null result
     * makes the caller skip the class.
     */
    private SystemLogicInterface createInstance(Class<? extends SystemLogicInterface> clazz) {
        if (clazz == null) return null;
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            log.error(new StringBuilder("Failed create new instance of class ")
                    .append(clazz.getName())
                    .append(": ")
                    .append(ExceptionUtils.getCauseMessage(e)).toString(), e);
            return null;
        }
    }
}
