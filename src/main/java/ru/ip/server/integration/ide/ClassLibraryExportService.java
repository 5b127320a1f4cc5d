/*
 * Writes the active class library entries of both the system workspace and the given workspace as
 * Java files in a "Lib" package directory, and can zip that directory. Each file wraps the stored
 * definition between two marker lines. ClassLibraryImportService searches for those markers to cut
 * the definition back out, and everything outside them is generated scaffolding.
 */
package ru.ip.server.integration.ide;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.Constants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ZipUtils;

public class ClassLibraryExportService implements WorkspaceCodeExportInterface {
    /**
     * ClassLibraryImportService looks for these exact texts, so changing either one makes
     * previously exported files unreadable on import.
     */
    public static final String START_CLASS_LIBRARY_CODE = "// START_CLASS_LIBRARY_CODE. Не удаляйте эту строку!";
    public static final String END_CLASS_LIBRARY_CODE = "// END_CLASS_LIBRARY_CODE. Не удаляйте эту строку!";

    public static final String CLASS_PACKAGE = "Lib";

    /**
     * The %s receives either an empty string or a "* Folder: ..." line, which getClassCode builds.
     */
    public static final String DISCLAIMER = """
    /**
    %s* Данный класс сформирован автоматически в результате экспорта библиотеки классов.
    * Код библиотеки классов содержится между строками 'START_CLASS_LIBRARY_CODE' и 'END_CLASS_LIBRARY_CODE'.
    * Код вне этого блока НЕ будет сохранен при импорте в систему.
    */""";

    @Override
    public String exportCodeToDirectory(Integer workspaceId, String exportDirectory) throws IOException {
        List<EntityDTO> classNameDefinition = QueryUtils.select("displayName, definition, folder")
                .from("classlibrary")
                .where("isActive=1 and workspaceId in (:_ws_ids)")
                .bind("_ws_ids", Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, workspaceId))
                .getRecordList();

        prepareDirectory(exportDirectory, CLASS_PACKAGE);

        for (EntityDTO classEntity : classNameDefinition) {
            // A class that fails to write stops the export and its IOException goes to the caller.
            exportClass(classEntity.getAsString("displayName") + ".java", exportDirectory, CLASS_PACKAGE, getClassCode(classEntity));
        }

        return CLASS_PACKAGE;
    }

    @Override
    public byte[] exportCodeToZipByteArray() throws IOException {
        // Builds the subpath classLibrary/<workspace schema> under java.io.tmpdir.
        String exportDirectory = String.join(File.separator, Arrays.asList("classLibrary", ContextUtils.getWorkspaceSchemaName()));

        String tempExportDirectory = FilenameUtils.concat(System.getProperty("java.io.tmpdir"), exportDirectory);
        // The directory is wiped first so files from an earlier export of the same schema do not
        // end up in the archive.
        FileUtils.deleteDirectory(new File(tempExportDirectory));

        OSUtils.createDirectory(tempExportDirectory);

        exportCodeToDirectory(ContextUtils.getWorkspaceId(), tempExportDirectory);

        // Only the Lib subdirectory that exportCodeToDirectory filled is zipped.
        return ZipUtils.zipAndGetByteArray(FilenameUtils.concat(tempExportDirectory, CLASS_PACKAGE));
    }

    public String getClassCode(EntityDTO classEntity) {
        String className = classEntity.getAsString("displayName");
        String folder = classEntity.getAsString("folder");
        // An empty folder adds no line to the header comment.
        String folderTitle = CommonUtils.isEmpty(folder) ? "" : "* Folder: " + folder + "\n";

        // The package line, imports, disclaimer and logger field sit outside the markers and are
        // dropped on import; only the definition between them is stored back.
        return "package " + CLASS_PACKAGE + ";" + "\n\n" +
        JavaInterpreter.getBaseImportString() + "\n\n"
        + String.format(DISCLAIMER, folderTitle) + "\n\n"
        + "public class " + className + " {\n\n"
                + "private static final Log log = Log.getLogger(" + className + ".class); // Logger" + "\n\n"
        + START_CLASS_LIBRARY_CODE + "\n\n"
        + classEntity.getAsString("definition") + "\n\n"
        + END_CLASS_LIBRARY_CODE + "\n"
        + "}";
    }

}
