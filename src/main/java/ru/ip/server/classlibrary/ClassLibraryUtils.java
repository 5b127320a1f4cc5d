/*
 * Drives class-library compilation for every active workspace at once, for one workspace, or as a
 * compile check of a single class-library record. Whole-workspace compilation goes through
 * ClassLibrary; the single-record check wraps the record in a throwaway class and compiles it
 * against the workspace's last built entity and library jars.
 * getWorkspaceClassLibraryClassesMapById loads the compiled Lib class back and lists its public
 * nested classes.
 */
package ru.ip.server.classlibrary;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCompilerUtils;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ReflectionUtils;

public class ClassLibraryUtils {

    private static final String FULL_LIB_CLASS_NAME = "ru.classlibrary.Lib";

    private static final String TEMP_CODE_VALIDATION_PACKAGE_NAME = "ru.ip.temp.code.validation";

    private ClassLibraryUtils() {

    }

    private static final Log log = Log.getLogger(ClassLibraryUtils.class.getName());

    public static Map<Integer, List<String>> compileClassLibrary() {
        log.INFO("COMPILATION CLASS LIBRARY");
        ExecutionTimer timer = new ExecutionTimer(ClassLibraryUtils.class, "compileClassLibraryOnStartup");

        Map<Integer, List<String>> result = new HashMap<>();
        List<Integer> workspaceIds = QueryUtils.select(FieldNameConstants.WORKSPACE_ID).from("Workspace")
                .where("isActive=1").getIntegerList();

        // Each workspace is compiled on its own, so a failure is recorded and the loop goes on;
        // the result maps every workspace id to its error list, empty on success.
        for (Integer workspaceId : workspaceIds) {
            List<String> errorList = new ArrayList<>();
            String workapcesClassesCode = null;
            try {
                ClassLibrary cl = new ClassLibrary(workspaceId);
                // Captured before compile so the log below can show the generated source; if the
                // constructor throws it is still null.
                workapcesClassesCode = cl.getDefinitionWithPackage();
                errorList = cl.compile();
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
                log.error("Failed to compile ClassLibrary for WS #" + workspaceId + ": " +
                        ExceptionUtils.getCauseMessage(e) + "\nworkapcesClassesCode:\n\n" + workapcesClassesCode);
                errorList.add("Failed to compile ClassLibrary for WS #" + workspaceId + ": " + ExceptionUtils.getCauseMessage(e));
            }
            result.put(workspaceId, errorList);
        }
        timer.stop();
        return result;
    }

    public static void compileClassLibrary(Integer workspaceId) {
        ClassLibrary cl = new ClassLibrary(workspaceId);
        // Only exceptions reach the caller; the error list from compile is dropped.
        cl.compile();
    }

    public static void compileClassLibrary(EntityDTO classLibraryDTO) {
        // Setting the __skipClassLibraryCompilation flag to true skips the check; it defaults to
        // false.
        if (!ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
            builtClassAndValidateCode(classLibraryDTO);
        }
    }

    private static void builtClassAndValidateCode(EntityDTO classLibraryDTO) {
        String script = classLibraryDTO.getAsString("definition");
        String displayName = classLibraryDTO.getAsString("displayName");
        Integer recordId = classLibraryDTO.getId();
        // The record id keeps the name unique per record: display name "Utils" with id 42 gives
        // UtilsWithId42 in package ru.ip.temp.code.validation.
        String className = displayName + "WithId" + recordId;
        String classForValidation = "\nclass TempClass {\n" +
                "   private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"ClassLibraryUtils\");\n" +
                "   public static class "
                + className + " {\n      " + script + "\n   }}\n";

        String classFullName = TEMP_CODE_VALIDATION_PACKAGE_NAME + "." + className;

        String resultClassCode = "package " + TEMP_CODE_VALIDATION_PACKAGE_NAME + ";\n" +
                JavaInterpreter.enrichScript(classForValidation);
        Map<String, String> classDefMap = new HashMap<>();
        classDefMap.put(classFullName, resultClassCode);

        List<String> classPath = new ArrayList<>();
        // The workspace's ET and Lib jars are on the class path, so the record is checked against
        // the last built versions of both, not their sources.
        classPath.add(SystemProperties.getEntityClassJarPath(ContextUtils.getWorkspaceId()));
        classPath.add(SystemProperties.getClassLibraryJarPath(ContextUtils.getWorkspaceId()));
        classPath.add(SystemProperties.getPlatformClassPath());
        classPath.add(SystemProperties.getPlatformLibPath());

        // Output goes to the directory named by the jboss.server.temp.dir system property, apart
        // from the workspace class directories.
        List<String> errorMessages = JavaCompilerUtils.compileClasses(classDefMap, System.getProperty("jboss.server.temp.dir"), classPath);

        // Any entry in the returned error list rejects the code with ValidationException.
        if (!CommonUtils.isEmpty(errorMessages)) {
            throw new ValidationException("Обнаружены ошибки при компиляции");
        }
    }

    public static List<Class<?>> getWorkspaceClassLibraryClassesMapById(int workspaceId)
            throws MalformedURLException, ClassNotFoundException {
        Class<?> aClass = ReflectionUtils.loadClassFromFile(SystemProperties.getClassLibraryClassPath(workspaceId),
                FULL_LIB_CLASS_NAME);
        // getClasses lists Lib's public member classes, which include the nested class generated
        // for each record.
        return Arrays.asList(aClass.getClasses());
    }
}
