package ru.ip.server.utils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import javassist.bytecode.ClassFile;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class ReflectionUtils {

    private static final Log log = Log.getLogger(ReflectionUtils.class);

    private static final String CLASS_SUFFIX = ".class";
    private static final Scanner CLASS_NAME_SCANNER = new ClassNameScanner();

    private ReflectionUtils() {
    }

    /**
     * The classes of a package of the application, or a single class given as
     * "pkg.ClassName.class". With recursive the classes of subpackages are included too. Nested
     * classes count as classes of their package. The list is sorted by class name.
     */
    public static List<Class<?>> findAllClassesOfApplicationPackage(String packageOrClassName, Boolean recursive) {
        if (packageOrClassName.endsWith(CLASS_SUFFIX)) {
            String className = packageOrClassName.substring(0, packageOrClassName.length() - CLASS_SUFFIX.length());
            try {
                return Collections.singletonList(Class.forName(className, false, ReflectionUtils.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new ServerException("Class " + className + " not found", e);
            }
        }
        Reflections reflections = new Reflections(new ConfigurationBuilder()
                .forPackage(packageOrClassName, ReflectionUtils.class.getClassLoader())
                .filterInputsBy(new FilterBuilder().includePackage(packageOrClassName))
                .setScanners(CLASS_NAME_SCANNER));
        List<Class<?>> classes = new ArrayList<>();
        reflections.getAll(CLASS_NAME_SCANNER).stream()
                .filter(name -> Boolean.TRUE.equals(recursive) || packageOrClassName.equals(getPackageName(name)))
                .sorted()
                .forEach(name -> {
                    try {
                        classes.add(Class.forName(name, false, ReflectionUtils.class.getClassLoader()));
                    } catch (ClassNotFoundException | LinkageError e) {
                        log.warn("Class " + name + " skipped: " + e);
                    }
                });
        return classes;
    }

    private static String getPackageName(String className) {
        int lastDot = className.lastIndexOf('.');
        return lastDot < 0 ? "" : className.substring(0, lastDot);
    }

    /**
     * Records the name of every class file it is given.
     */
    private static final class ClassNameScanner implements Scanner {
        @Override
        public List<Map.Entry<String, String>> scan(ClassFile classFile) {
            return Collections.singletonList(entry(classFile.getName(), classFile.getName()));
        }
    }

    /**
     * The method as "name(ParamType, ParamType)" with simple type names, e.g.
     * "getValues(List<String>, Integer)".
     */
    public static String buildSimpleMethodName(Method method) {
        return method.getName() + "(" + Arrays.stream(method.getGenericParameterTypes())
                .map(ReflectionUtils::getSimpleGenericTypeName)
                .collect(Collectors.joining(", ")) + ")";
    }

    /**
     * The type name without packages and outer classes, generic arguments included:
     * "java.util.Map<java.lang.String, java.util.List<ru.classlibrary.Lib$Item>>" becomes
     * "Map<String, List<Item>>".
     */
    public static String getSimpleGenericTypeName(Type type) {
        return type.getTypeName()
                .replaceAll("(?:[A-Za-z_][\\w]*\\.)+(?=[A-Za-z_$])", "")
                .replaceAll("(?:[\\w]+\\$)+", "");
    }

    /**
     * Loads a class from a directory of compiled classes (such as a workspace's class library)
     * with a class loader of its own, whose parent is the application's loader, so a recompiled
     * library is loaded afresh.
     */
    public static Class<?> loadClassFromFile(String classPathDir, String className)
            throws MalformedURLException, ClassNotFoundException {
        URL classPathUrl = new File(classPathDir).toURI().toURL();
        ClassLoader classLoader = new URLClassLoader(new URL[]{classPathUrl}, ReflectionUtils.class.getClassLoader());
        return Class.forName(className, true, classLoader);
    }
}
