/*
 * Imports class library code from the Lib subdirectory of a working copy. Every file in it is read
 * and compiled as one set, and only when compilation reports no errors is each class body written
 * to the classlibrary table. A new class is inserted, a changed one in the current workspace is
 * updated, and an unchanged one is skipped. Each outcome is recorded in the instance lists, which
 * are never cleared, so a second call on the same instance adds to the first call's results. The
 * library is recompiled once at the end only if something was inserted or updated.
 */
package ru.ip.server.integration.ide;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCompilerUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class ClassLibraryImportService {
    private final static Log log = Log.getLogger(ClassLibraryImportService.class.getName());

    /**
     * A class found only in another workspace is logged but added to none of these lists.
     */
    private final List<String> createdClasses = new ArrayList<>();
    private final List<String> updatedClasses = new ArrayList<>();
    private final List<String> skippedClasses = new ArrayList<>();

    /**
     * Holds the definition a class had before this import overwrote it, keyed by class name; only
     * updated classes appear here.
     */
    private final Map<String, String> changedClassesBackup = new HashMap<>();

    public void importClasses(String classDirectory) throws IOException {
        log.info("START ClassLibraryImportService.importClasses() from classDirectory=" + classDirectory);
        // Looks a class up by display name in either the system workspace or the current one.
        final String classLibraryWhereQuery = "displayName" + "=:_d_name and " + SQLUtils.in("workspaceId", SystemDataType.INTEGER,
                Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, ContextUtils.getWorkspaceId()));

        String libDirectory = FilenameUtils.concat(classDirectory, ClassLibraryExportService.CLASS_PACKAGE);
        Map<String, String> classDefinitions = readClassesCode(libDirectory);

        // Compiles the full file texts before any database write, so a single compilation error
        // aborts the import with all messages joined and nothing stored.
        List<String> errorMessages = JavaCompilerUtils.validateCompilationClasses(classDefinitions);

        if (!CommonUtils.isEmpty(errorMessages)) {
            throw new ValidationException("Обнаружены ошибки при компиляции классов при импорте:\n" + CommonUtils.join(errorMessages, "\n --------------------------\n"));
        } else {
            // Per-class compilation is switched off during the writes and the library is compiled
            // once afterwards; the flag is cleared even if a write throws.
            ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", true);
            try {
            // The map is a HashMap, so classes are written in no particular order.
            classDefinitions.forEach((className, classCodeWithImports) -> {
                // Compilation does not check the markers. A file without them throws here and
                // stops the loop, and classes processed before it stay written.
                String classCode = extractClassBody(classCodeWithImports);
                EntityDTO classLibrary = QueryUtils.select().from("classlibrary")
                    .where(classLibraryWhereQuery)
                    .bind("_d_name", className)
                    .getRecord();

                if (CommonUtils.isEmpty(classLibrary)) {
                    log.info("Create ClassLibrary " + className);
                    classLibrary = initClassLibrary(className, classCode);
                    DatabaseUtils.directInsert(classLibrary);
                    createdClasses.add(className);
                } else if (!CommonUtils.isSame(classLibrary.getAsInteger(FieldNameConstants.WORKSPACE_ID), ContextUtils.getWorkspaceId())) {
                    log.warn("Skip ClassLibrary " + className + " update: workspaceId mismatch (classLibrary wsId=" + classLibrary.getAsInteger(FieldNameConstants.WORKSPACE_ID) + ", current wsId=" + ContextUtils.getWorkspaceId() + ")");
                } else if (!classCode.equals(classLibrary.getAsString("definition"))) {
                    log.info("Update ClassLibrary " + className + " definition from git");
                    // The old text is stored before the update so the caller can read it through
                    // getChangedClassesBackup.
                    changedClassesBackup.put(className, classLibrary.getAsString("definition"));

                    classLibrary.set("definition", classCode);
                    DatabaseUtils.directUpdate(classLibrary);
                    updatedClasses.add(className);
                } else {
                    log.info("Skip ClassLibrary " + className + ": definition wasn't changed");
                    skippedClasses.add(className);
                }
            });
            log.info("Classes has been updated in system:\nAdded: " + CommonUtils.join(createdClasses, ", ") + "\nUpdated: " + CommonUtils.join(updatedClasses, ", "));
            } finally {
            ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", false);
            }

            // Compiles once for the whole batch instead of once per write, and not at all when
            // every class was skipped.
            if (!CommonUtils.isEmpty(createdClasses) || !CommonUtils.isEmpty(updatedClasses))
                ClassLibraryUtils.compileClassLibrary(ContextUtils.getWorkspaceId());
        }

        log.info("FINISH ClassLibraryImportService.importClasses() from classDirectory=" + classDirectory);
    }

    private Map<String, String> readClassesCode(String classesDirectory) throws IOException {
        Set<String> classFileNames = getDirectoryFileNames(classesDirectory);

        Map<String, String> classDefinitions = new HashMap<>();

        for (String classFileName : classFileNames) {
            // "Orders.java" gives "Orders". Every ".java" occurrence in the name is removed, and a
            // file without that extension keeps its full name as the class name.
            String className = classFileName.replace(".java", "");

            String classCode = FileUtils.readFileToString(new File(FilenameUtils.concat(classesDirectory, classFileName)), StandardCharsets.UTF_8);
            classDefinitions.put(className, classCode);
        }

        return classDefinitions;
    }

    public Set<String> getDirectoryFileNames(String dir) throws IOException {
        Set<String> fileList = new HashSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir))) {
            for (Path path : stream) {
                // Subdirectories are skipped and not searched, so only files directly inside the
                // given directory are read.
                if (!Files.isDirectory(path))
                    fileList.add(path.getFileName().toString());
            }
        }
        return fileList;
    }

    public String extractClassBody(String classCode) {
        int startIndex = classCode.indexOf(ClassLibraryExportService.START_CLASS_LIBRARY_CODE);

        int endIndex = classCode.indexOf(ClassLibraryExportService.END_CLASS_LIBRARY_CODE);

        // The test uses 1, not 0, so a marker at the very first character counts as missing.
        // Exported files always start with the package line, so a marker there never appears.
        if (startIndex >= 1 && endIndex >= 1) {
            // Takes the text after the start marker and before the end marker. If the end marker
            // comes first, substring throws StringIndexOutOfBoundsException.
            return classCode.substring(startIndex + ClassLibraryExportService.START_CLASS_LIBRARY_CODE.length(), endIndex).trim();
        } else {
            throw new ValidationException("Маркеры начала и конца изменяемого блока не найдены");
        }
    }

    public EntityDTO initClassLibrary(String displayName, String definition) {
        EntityDTO classLibrary = new EntityDTO("classlibrary");

        // New records are always created in the current workspace, never in the system workspace.
        classLibrary.set(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        classLibrary.set(FieldNameConstants.DISPLAY_NAME, displayName);
        classLibrary.set("definition", definition);

        return classLibrary;
    }

    public List<String> getCreatedClasses() {
        return createdClasses;
    }

    public List<String> getUpdatedClasses() {
        return updatedClasses;
    }

    public List<String> getSkippedClasses() {
        return skippedClasses;
    }

    public Map<String, String> getChangedClassesBackup() {
        return changedClassesBackup;
    }

}
