/*
 * Runs the svn command-line client in the workspace's logic directory on top of
 * LogicExchangeEngine. commit cleans up, schedules the export's new paths and the removed list,
 * marks every xlsx file as resolved with the working copy's version, then commits. update cleans
 * up and force-updates. Every failure in these two is rethrown as ServerException.
 */
package ru.ip.server.integration.vcs;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class SVNEngine extends LogicExchangeEngine implements VCSInterface {

    private static final Log log = Log.getLogger(SVNEngine.class);

    private OSCommandExecutor osCommand = new OSCommandExecutor();

    private VCSEngineStatus status = VCSEngineStatus.SUCCESS;

    public SVNEngine() {
        super(ContextUtils.getWorkspaceId());
    }

    /**
     * Matches names that contain ".xlsx." and whose last extension starts with r after
     * lowercasing; for example form.xlsx.r42 matches, while form.xlsx and form.xlsx.mine do not.
     */
    private static Boolean isRevisionFile(File file) {
        if (file != null && !file.isHidden()) {
            String fileName = CommonUtils.toLowerCase(file.getName());
            String extantion = FilenameUtils.getExtension(fileName);

            return fileName.contains(".xlsx.") && extantion.startsWith("r");
        }
        return false;
    }

    public VCSEngineStatus getStatus() {
        return status;
    }

    @Override
    public void commit(String commitMessage) {
        try {
            // Uses CommonUtils.replaceIfNotNull with space and underscore; the result then goes to
            // svn as a single -m argument via String.valueOf.
            commitMessage = CommonUtils.replaceIfNotNull(commitMessage, " ", "_");

            // Cleanup runs first so that a working copy left locked by an interrupted operation
            // does not fail the following commands.
            osCommand.exec("svn cleanup", getLogicBasePath());
            for (String newFile : getAddedFiles()) {
                osCommand.exec(new ProcessBuilder("svn", "add", newFile), getLogicBasePath());
            }
            for (String removedFile : getRemovedFiles()) {
                osCommand.exec(new ProcessBuilder("svn", "delete", removedFile), getLogicBasePath());
            }
            // Runs after the add and delete steps and before commit, because svn refuses to commit
            // paths still marked as conflicted.
            resolveAll();
            osCommand.exec(new ProcessBuilder("svn", "commit", "-m", String.valueOf(commitMessage)), getLogicBasePath());
        } catch (Exception e) {
            throw new ServerException(e);
        }

    }

    @Override
    public void update() {
        try {
            osCommand.exec("svn cleanup", getLogicBasePath());
            osCommand.exec("svn update --force", getLogicBasePath());
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void resolveAll() throws Exception {
        resolveAll(null);
    }

    /**
     * A null argument starts at the logic base path; the walk mirrors importLogic and uses the
     * same isImportFile test.
     */
    public void resolveAll(File svnFile) throws Exception {

        if (svnFile == null) {
            svnFile = new File(getLogicBasePath());
        }

        if (svnFile.isDirectory()) {
            File[] subDirs = svnFile.listFiles();
            if (CommonUtils.isEmpty(subDirs)) {
                return;
            }
            for (File subDir : subDirs) {
                resolveAll(subDir);
            }
        } else if (isImportFile(svnFile)) {
            // --accept=working keeps the local file content as the resolution.
            osCommand.exec(new ProcessBuilder("svn", "resolve", "--accept=working", svnFile.getAbsolutePath()), getLogicBasePath());
        } else {
            log.info("resolveAll Skip file: " + svnFile.getAbsolutePath());
        }
    }

    /**
     * Same walk as resolveAll, but deletes the files matched by isRevisionFile and leaves every
     * other file in place.
     */
    public void removeConflictFiles(File svnFile) throws ExecutionException {

        if (svnFile == null) {
            svnFile = new File(getLogicBasePath());
        }

        if (svnFile.isDirectory()) {
            File[] subDirs = svnFile.listFiles();
            if (CommonUtils.isEmpty(subDirs)) {
                return;
            }
            for (File subDir : subDirs) {
                removeConflictFiles(subDir);
            }
        } else if (isRevisionFile(svnFile)) {
            log.info("Delete File: " + svnFile.getAbsolutePath());
            svnFile.delete();
        }
    }
}
