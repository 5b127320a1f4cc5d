/*
 * Drives the git command-line client in the version-control root for a workspace, on top of
 * LogicExchangeEngine's export and import of logic files. commit stages the paths the export
 * recorded as new, commits all tracked changes and runs a push script; update discards local
 * changes and pulls. Any failure in either sets status to FAILED and is rethrown as
 * ServerException. Nothing here sets status back, so FAILED stays for the rest of the instance's
 * life.
 */
package ru.ip.server.integration.vcs;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class GITEngine extends LogicExchangeEngine implements VCSInterface {

    private static final Log log = Log.getLogger(GITEngine.class);

    /**
     * Fixed absolute path; every git call goes through it rather than a PATH lookup.
     */
    private static final String GIT_EXECUTABLE = "/usr/local/bin/git";

    private OSCommandExecutor osCommand = new OSCommandExecutor();

    private VCSEngineStatus status = VCSEngineStatus.SUCCESS;

    public GITEngine() {
        super(ContextUtils.getWorkspaceId());
    }

    public GITEngine(Integer workspaceId) {
        super(workspaceId);
    }

    @Override
    public void commit(String commitMessage) {
        List<ProcessBuilder> commitCommands = new ArrayList<>();

        // Runs first; the commands then run strictly in list order, and the first exception stops
        // the rest, including the push.
        commitCommands.add(makeGitProcess("--version"));

        for (String addedFileName : getAddedFiles()) {
            // "--" keeps a file name that starts with a dash from being read as a git option.
            commitCommands.add(makeGitProcess("add", "--", addedFileName));
        }

        // "-a" also stages changes to tracked files that are not in the added list; the message
        // passes through CommonUtils.replaceAllIfNotNull with space and underscore, then
        // String.valueOf, and reaches git as a single argument.
        commitCommands.add(
                makeGitProcess("commit", "-a", "-m",
                        String.valueOf(CommonUtils.replaceAllIfNotNull(commitMessage, " ", "_"))));

        try {
            for (ProcessBuilder command : commitCommands) {
                osCommand.exec(command, SystemProperties.getVersionControlSystemRoot());
            }
            // Reached only after every git command succeeded.
            osCommand.exec(new ProcessBuilder("sh", "git-push.sh"), SystemProperties.getVersionControlSystemRoot());
        } catch (Exception e) {
            status = VCSEngineStatus.FAILED;
            throw new ServerException(e);
        }

    }

    @Override
    public void update() {
        try {
            //выкачиваем ранее внесенные изменения с сервера
            osCommand.exec(makeGitCommand("reset --hard origin/master"), SystemProperties.getVersionControlSystemRoot());
            // Runs after the hard reset to origin/master, so local edits are already discarded and
            // cannot block the pull.
            osCommand.exec(makeGitCommand("pull"), SystemProperties.getVersionControlSystemRoot());
        } catch (Exception e) {
            status = VCSEngineStatus.FAILED;
            throw new ServerException(e);
        }
    }

    /**
     * Returns one string joined with a space, unlike makeGitProcess, which keeps each argument as
     * a separate list element.
     */
    public String makeGitCommand(String command) {
        return GIT_EXECUTABLE + " " + command;
    }

    private ProcessBuilder makeGitProcess(String... args) {
        List<String> command = new ArrayList<>();
        command.add(GIT_EXECUTABLE);
        for (String arg : args) {
            command.add(arg);
        }
        return new ProcessBuilder(command);
    }

    public VCSEngineStatus getStatus() {
        return status;
    }

    @Override
    public String getMessagesAsString() {
        String msgString = super.getMessagesAsString();
        // Appends the command executor's messages after the exchange messages, separated by a
        // newline, and logs the combined text.
        msgString += "\n" + osCommand.getMessageList().getMessagesAsString();
        log.info("----------------------------- RESULT MSG LIST-----------------------------------------\n" + msgString);
        return msgString;
    }

}
