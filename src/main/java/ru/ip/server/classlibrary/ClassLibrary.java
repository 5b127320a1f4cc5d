/*
 * Generates, compiles and packages a workspace's shared Java code. Construction reads the
 * workspace from the cache and puts two sources into classMap: ru.classlibrary.ET with one nested
 * class per entity table, and ru.classlibrary.Lib with one nested class per active class-library
 * record of the system workspace or this one. classCount counts nested classes across both.
 * compile turns classMap into class files in the workspace's class directory, packs each outer
 * class with its nested classes into its own jar when no errors come back, then refreshes the
 * cached library classes.
 */
package ru.ip.server.classlibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.ide.EntityTypeExportService;
import ru.ip.server.javainterpreter.JarBuilder;
import ru.ip.server.javainterpreter.JavaCompilerUtils;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class ClassLibrary {
    private static final Log log = Log.getLogger(ClassLibrary.class);

    private Integer workspaceId;
    private String packageName;
    private String classFullName;
    private String definition;
    /**
     * Summed by setEntityDefinition and setDefinition; zero makes compile return an empty error
     * list without compiling.
     */
    private Integer classCount = 0;
    /**
     * Full class name to source text; both generated sources are compiled together in one call.
     */
    private final Map<String, String> classMap = new HashMap<>();

    public ClassLibrary(Integer workspaceId) {
        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
        this.setContents(workspace);
    }

    private void setContents(Workspace workspace) {
        this.workspaceId = workspace.getWorkspaceId();
        this.packageName = "ru.classlibrary";
        this.classFullName = packageName + "." + "Lib";
        this.setEntityDefinition();
        this.setDefinition();
    }

    public static String getClassLibraryQuery(Integer workspaceId) {
        // Merges the system workspace's records with this workspace's own by putting both ids in
        // one IN condition next to isActive=1.
        return "isActive=1 and " +
                SQLUtils.in("workspaceId", Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, workspaceId), Integer.class);
    }

    private void setDefinition() {
        StringBuilder sb = new StringBuilder();
        sb.append(JavaInterpreter.getBaseImportString());
        sb.append("\n").append("@SuppressWarnings(\"deprecated\")\n");
        // definition holds the class without a package line; getDefinitionWithPackage adds it for
        // compilation.
        sb.append("public class ").append("Lib").append(" {").append("\n");

        Map<String, String> classLibDefMap = QueryUtils.select()
                .from(EntityNameConstants.CLASSLIBRARY)
                .where(getClassLibraryQuery(workspaceId))
                .getMapStrStr("displayName", "DEFINITION");
        for (Map.Entry<String, String> classLibDefEntry: classLibDefMap.entrySet()) {
            // Each record's display name becomes a nested class name and its DEFINITION text the
            // body after a per-class Log field, so that text must be valid member declarations.
            sb.append("\npublic static class ").append(classLibDefEntry.getKey()).append(" {\n");
            sb.append("private static final Log log = Log.getLogger(").append(classLibDefEntry.getKey()).append(".class);\n");
            sb.append(classLibDefEntry.getValue()).append("\n}");
        }

        this.classCount += CommonUtils.size(classLibDefMap);
        sb.append("\n}");
        this.definition = sb.toString();
        this.classMap.put(this.classFullName, this.getDefinitionWithPackage());
    }

    private void setEntityDefinition() {
        StringBuilder sb = new StringBuilder();
        sb.append("package ").append(packageName).append(";\n");
        sb.append(EntityTypeExportService.importSection());
        sb.append("\n").append("@SuppressWarnings(\"deprecated\")\n");
        sb.append("public class ").append("ET").append(" {").append("\n");

        EntityTypeExportService entityTypeExportService = new EntityTypeExportService();
        entityTypeExportService.setExportComments(false);
        List<EntityDTO> tables = EntityTypeExportService.getEntityList(workspaceId);

        for (EntityDTO entity : tables) {
            try {
                // The capitalized table name is the nested class name; getEntityClassNames derives
                // it the same way so buildJar finds the matching class files.
                String subclassName = StringUtils.capitalize(entity.getAsString("tablename"));
                String classCode = "\npublic static class " + subclassName + " extends EntityDecorator {\n\t" +
                        "private static final Log log = Log.getLogger(" + subclassName + ".class);\n" +
                        entityTypeExportService.generateClassCode(entity);
                sb.append(classCode);
            } catch (Exception exc) {
                log.error("Can't generate entity class.", exc);
            }
        }
        sb.append("\n}");

        // Counts every table, including any skipped above.
        this.classCount += tables.size();
        this.classMap.put(packageName + "." + "ET", sb.toString());
    }

    public void reload() {
        this.setContents(CacheManager.getInstance().getWorkspace(workspaceId));
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDefinition() {
        return definition;
    }

    public String getDefinitionWithPackage() {
        return "package " + this.packageName + ";\n" + definition;
    }

    public List<String> compile() {
        if (this.classCount == 0) {
            return new ArrayList<>();
        }

        List<String> classPathList = new ArrayList<>();
        classPathList.add(SystemProperties.getPlatformClassPath());
        classPathList.add(SystemProperties.getPlatformLibPath());
        List<String> errorList = JavaCompilerUtils.compileClasses(this.classMap, SystemProperties.getClassLibraryClassPath(workspaceId), classPathList);

        // Jars are built only when compilation reports no errors, but the cache update below runs
        // either way.
        if (CommonUtils.isEmpty(errorList)) {
            buildJar("ET", getEntityClassNames(),
                    SystemProperties.getEntityClassJarPath(workspaceId));

            buildJar("Lib", getClassNames(),
                    SystemProperties.getClassLibraryJarPath(workspaceId));
        }

        CacheUpdater.updateClassLibraryClasses(workspaceId);
        return errorList;
    }

    public List<String> getClassNames() {
        // Re-queries display names with the same filter as setDefinition, so they name Lib's
        // nested classes.
        return QueryUtils.select("displayName").from(EntityNameConstants.CLASSLIBRARY)
                .where(ClassLibrary.getClassLibraryQuery(workspaceId))
                .getStringList();
    }

    public List<String> getEntityClassNames() {
        Function<EntityDTO, String> className = e -> StringUtils.capitalize(e.getAsString("tablename"));
        return EntityTypeExportService.getEntityList(workspaceId).stream()
                .map(className)
                .collect(Collectors.toList());
    }

    public void buildJar(String className, List<String> clNames, String classLibraryJarPath) {
        ExecutionTimer et = new ExecutionTimer(ClassLibrary.class, "Build " + className + " Jar for workspaceId=" + workspaceId);
        // Entry paths follow the compiled layout: for className "ET" and a table "order" the files
        // are ru/classlibrary/ET.class and ru/classlibrary/ET$Order.class.
        String baseLibPath =  "ru.classlibrary".replace(".", "/") + "/" + className;

        List<String> srcFiles = new ArrayList<>();
        srcFiles.add(baseLibPath + ".class");
        for (String clName : clNames) {
            srcFiles.add(baseLibPath + "$" + clName + ".class");
        }
        JarBuilder.build(SystemProperties.getClassLibraryClassPath(workspaceId), srcFiles, classLibraryJarPath);
        et.stop();
    }
}
