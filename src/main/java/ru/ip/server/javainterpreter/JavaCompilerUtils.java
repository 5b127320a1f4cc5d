/*
 * Writes each supplied class source to a .java file under a destination folder, compiles them all
 * in one javac run through the javax.tools API, and returns readable error strings. compileClasses
 * switches the JDK home on before compiling and back to the JRE in its finally block, so the
 * switch is undone even when compilation throws. On failure, getCompilationErrors turns each
 * diagnostic into a line that quotes the offending source line, which getFileLine finds by
 * re-reading the written .java file; these lines are also logged and added as ERROR messages to
 * the context. After every completed compile run, successful or not, the workspace-to-classes
 * cache is invalidated.
 */
package ru.ip.server.javainterpreter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.SystemUtils;
import ru.ip.server.cache.ClassLibraryWorkspaceIdToListOfClassesCache;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Компиляция Java классов
 */
public class JavaCompilerUtils {
    private static final Log log = Log.getLogger(JavaCompilerUtils.class.getName());

    /**
     * The constructor always throws, so even a reflective instantiation of this static-only holder
     * fails.
     */
    private JavaCompilerUtils() {
        throw new IllegalStateException("JavaCompilerUtils");
    }

    /**
     * Компилит список классов в dstFolder с использованием classPathList
     *
     * @param classLibraryMap Map [className, classJavaText]
     * @param dstFolder       куда поместить скомпёленные .class файлы
     * @param classPathList   дополнительные элементы classpath
     * @return список ошибок компиляции
     */
    public static List<String> compileClasses(Map<String, String> classLibraryMap, String dstFolder, List<String> classPathList) {
        try {
            // Paired with setJavaHomeJRE in the finally block, so the switch is reverted whether
            // the method returns or throws.
            SystemUtils.setJavaHomeJDK();

            List<File> javaFilesToCompile = new ArrayList<>();
            // Формируем список всех .java файлов, которые будем компилировать
            for (Map.Entry<String, String> classLibraryDef : classLibraryMap.entrySet()) {
                String className = classLibraryDef.getKey();
                String classDefinition = classLibraryDef.getValue();

                // The package path mirrors the class name, e.g. className "com.acme.Foo" with
                // dstFolder "/tmp/out" gives "/tmp/out/com/acme/Foo.java" on Unix, so sources sit
                // beside the .class files that -d writes to the same root.
                String srcJavaFile = FilenameUtils.concat(dstFolder, className.replace(".", File.separator)) + ".java";
                File classLibraryJavaFile = new File(srcJavaFile);
                // Parent directories are created only when missing; a failed mkdirs raises
                // IllegalArgumentException, which the outer catch wraps into ServerException.
                if (!classLibraryJavaFile.getParentFile().exists())
                    if (!classLibraryJavaFile.getParentFile().mkdirs())
                        throw new IllegalArgumentException("JavaCompilerUtils.compileClasses: Не удалось создать файл '" + srcJavaFile + "'");
                // An existing file at that path is overwritten, and try-with-resources closes the
                // writer before compilation reads it.
                try (Writer writer = new FileWriter(classLibraryJavaFile)) {
                    writer.write(classDefinition);
                    writer.flush();
                }

                javaFilesToCompile.add(classLibraryJavaFile);
            }

            // getSystemJavaCompiler returns null when the running Java installation has no
            // compiler, hence the explicit check mentioning java.home.
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            if (compiler == null) {
                throw new IllegalArgumentException("JavaCompiler is NULL. Check 'javaHomeJRE' system parameter. hava.home is: " +
                        System.getProperty("java.home"));
            }

            List<String> optionList = new ArrayList<>();
            List<String> cpList = new ArrayList<>();
            // Classpath order is the server's own classpath, then the caller's entries, then the
            // platform lib path; javac takes a duplicated class from the earliest entry that has
            // it.
            cpList.add(System.getProperty("java.class.path"));
            cpList.addAll(classPathList);
            cpList.add(SystemProperties.getPlatformLibPath());

            // Entries are joined with the platform separator, e.g. "a.jar" and "b.jar" become
            // "a.jar:b.jar" where the separator is a colon.
            String fullClassPath = StringUtils.join(cpList, SystemProperties.getJavaClasspathSepChar());
            // -parameters keeps method parameter names in the class files; -d sets the output root
            // to the same folder the sources were written to.
            optionList.addAll(Arrays.asList("-parameters", "-classpath", fullClassPath));
            optionList.addAll(Arrays.asList("-d", dstFolder));
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            boolean compiled;
            // The same collector is given to the file manager and the task, so all diagnostics
            // land in one list; the manager is closed once the task has run.
            try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null)) {
                Iterable<? extends JavaFileObject> fileObjects = fileManager.getJavaFileObjectsFromFiles(javaFilesToCompile);
                JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, optionList, null, fileObjects);
                // call returns false only when compilation had errors; with warnings alone it
                // returns true and the error list stays empty.
                compiled = task.call();
            }

            List<String> compilationErrors = new ArrayList<>();

            if (!compiled) {
                // Компиляция не удалась
                log.warn("Обнаружены ошибки компиляции:");
                log.warn("optionList: ");
                log.warn("-parameters -classpath:\n" + CommonUtils.join(fullClassPath.split(SystemProperties.getJavaClasspathSepChar()), "\n"));
                log.warn("-d: " + dstFolder);
                // Every diagnostic in the collector, warnings included, is formatted and then
                // logged and added to the context as an ERROR message.
                compilationErrors = getCompilationErrors(diagnostics);
                compilationErrors.forEach(errLine -> {
                    log.warn(errLine);
                    ContextUtils.addMessage(errLine, MessageType.ERROR);
                });
            }

            // Reached on both outcomes, but skipped when an exception escapes earlier in the try
            // block.
            ClassLibraryWorkspaceIdToListOfClassesCache.getInstance().invalidateAll();

            return compilationErrors;

        } catch (Exception e) {
            // Any failure, including file writing, directory creation or a missing compiler,
            // surfaces as this single ServerException with the cause attached.
            throw new ServerException("Failed to compile ClassLibrary", e);
        } finally {
            SystemUtils.setJavaHomeJRE();
        }
    }

    /**
     * Проверка компиляции классов во временном каталоге сервера
     *
     * @param classDefMap Map [className, classJavaText]
     * @return список ошибок компиляции
     */
    public static List<String> validateCompilationClasses(Map<String, String> classDefMap) {
        // Compiles into the server temp directory given by the jboss.server.temp.dir property; the
        // platform lib path is added here and again inside compileClasses.
        List<String> classPathList = new ArrayList<>();
        classPathList.add(SystemProperties.getPlatformClassPath());
        classPathList.add(SystemProperties.getPlatformLibPath());
        return compileClasses(classDefMap, System.getProperty("jboss.server.temp.dir"), classPathList);

    }

    /**
     * Produces one string per diagnostic, in collector order, shaped as "<source line info>.
     * ERROR: <message>.\n"; diagnostics without a source get no prefix, and a failure while
     * formatting one is logged and replaced by a fixed text, so the list still has one entry per
     * diagnostic.
     */
    public static List<String> getCompilationErrors(DiagnosticCollector<JavaFileObject> diagnostics) {
        List<String> errorList = new ArrayList<>();

        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {

            StringBuilder sb = new StringBuilder();
            try {
                // getSource is null for diagnostics not tied to a file, in which case only the
                // message part is written.
                Optional<String> fileFullName = Optional.ofNullable(diagnostic.getSource())
                        .map(FileObject::getName);
                fileFullName.ifPresent(s -> sb
                        .append(getFileLine(s, diagnostic.getLineNumber()))
                        .append(". "));
                // getMessage(null) renders the message in the default locale.
                sb.append("ERROR: ").append(diagnostic.getMessage(null)).append(".\n");
            } catch (Exception e) {
                log.error("Failed to process compilation exception", e);
                sb.append("Failed to process compilation exception, see log file for details");
            }
            errorList.add(sb.toString());
        }
        return errorList;
    }

    private static String getFileLine(String fileFullName, long lineNumber) {
        try (BufferedReader br = new BufferedReader(new FileReader(fileFullName))) {
            String lastClassName = null;
            Integer classLineNumber = 0;
            StringBuilder classInfo = new StringBuilder();
            String line;
            int currentLineNumber = 1;
            while ((line = br.readLine()) != null) {
                // Plain substring match, so the same words inside comments or string literals also
                // reset the class name and counter.
                if (line.contains("public static class") || line.contains("public class")) {
                    lastClassName = ExceptionUtils.getClassName(line);
                    classLineNumber = 0;
                }
                if(currentLineNumber == lineNumber) {
                    if (lastClassName != null) {
                        classInfo.append("Класс ")
                                .append(lastClassName)
                                .append(", Строка ")
                                .append(classLineNumber)
                                .append(": '")
                                .append(line)
                                .append("'");
                    }
                    // Appended in every case, so with a known class the source line appears twice:
                    // once after the class info and once here.
                    classInfo.append("Строка: '")
                            .append(line)
                            .append("'");
                    return classInfo.toString();
                }
                classLineNumber++;
                currentLineNumber++;
            }
        } catch (Exception e) {
            // Read failures are wrapped here and caught per diagnostic by getCompilationErrors.
            throw new ServerException(e);
        }
        return null;
    }
    
}
