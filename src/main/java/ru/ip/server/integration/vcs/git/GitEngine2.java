package ru.ip.server.integration.vcs.git;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.ide.ButtonRuleExportService;
import ru.ip.server.integration.ide.ClassLibraryExportService;
import ru.ip.server.integration.ide.ClassLibraryImportService;
import ru.ip.server.integration.ide.EntityTypeExportService;
import ru.ip.server.integration.ide.EntityTypeRuleExportService;
import ru.ip.server.integration.ide.RuleImportService;
import ru.ip.server.integration.ide.WorkFlowTransitionRulesExportService;
import ru.ip.server.integration.ide.WorkspaceCodeExportInterface;
import ru.ip.server.integration.vcs.VCSEngineStatus;
import ru.ip.server.integration.vcs.VCSSyncLog;
import ru.ip.server.integration.vcs.VCSSyncLogUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageList;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Класс, выполняющий синхронизацию метаданных
 * системы с Git-репозиторием.<br/>
 */
public class GitEngine2 {
    private static final Log log = Log.getLogger(GitEngine2.class.getName());

    private final String gitDirectory;

    /**
     * Url git репозитория.
     */
    private final String repoUrl;

    /**
     * Результат выполнения команд.
     */
    private VCSSyncLog vcsSyncLog = new VCSSyncLog();

    /**
     * The repository URL and directory are read from SystemProperties once, at construction; later
     * property changes do not affect this instance.
     */
    public GitEngine2() {
        this.repoUrl = SystemProperties.getInstance().getGitRepoUrl();
        this.gitDirectory = SystemProperties.getInstance().getGitDirectory();
    }

    public GitEngine2(String gitDirectory, String repoUrl) {
        this.gitDirectory = gitDirectory;
        this.repoUrl = repoUrl;
    }

    /**
     * Алиас для git директории
     *
     * @return gitDirectory
     */
    public String getGitDirectory() {
        return gitDirectory;
    }

    /**
     * Url git репозитория.
     */
    public String getRepoUrl() {
        return repoUrl;
    }

    /**
     * Both values are stripped of quotes, backticks, dollars and backslashes because they are
     * wrapped in double quotes on a shell line. The two config commands are joined with && so the
     * name is set only after the email command succeeds.
     */
    public void setAuthor(String email, String name) throws IOException, InterruptedException {
        String setEmail = "git config user.email \"" + sanitizeQuotedArg(email) + "\"";
        String setName = "git config user.name \"" + sanitizeQuotedArg(name) + "\"";
        execOSCommand(setEmail + " && " + setName, gitDirectory);
    }

    /**
     * Выполнение команды fetch.
     *
     * @throws IOException          in failed to execute OS command
     * @throws InterruptedException in failed to execute OS command
     */
    public void fetch() throws IOException, InterruptedException {
        execOSCommand("git fetch", gitDirectory);
    }

    /**
     * Проверка - что локальное состояние кода в workspace
     * НЕ отстает от последнего состояния удаленного репозитория
     *
     * @throws InterruptedException Failed to execute OS command
     * @throws IOException          Failed to execute OS command
     * @throws ValidationException  if behind remote branch
     */
    public void validateBehindRemoteBranch() throws IOException, InterruptedException {
        //проверка - локальная версия кода не устарела
        String localLastCommitId = VCSSyncLogUtils.getLastSuccessfulSynchronizedCommitId();
        String remoteLastCommitId = getRemoteLastCommit();
        // A null local id (nothing synchronized yet) skips the check, and equal ids need no
        // comparison. Different ids are compared by commit time in seconds, so a local commit that
        // is newer than or as old as the remote one passes.
        if (localLastCommitId != null && !localLastCommitId.equals(remoteLastCommitId)) {
            Long localCommitTimestamp = getCommitTimestamp(localLastCommitId);
            Long remoteCommitTimestamp = getCommitTimestamp(remoteLastCommitId);
            if (localCommitTimestamp < remoteCommitTimestamp) {
                // Timestamps are in seconds and are multiplied by 1000 for formatting in
                // milliseconds, e.g. 1700000000 becomes 1700000000000.
                throw new ValidationException("Локальная версия кода отстает от репозитория. " +
                        "Дата локальной версии: " + CastUtils.getDateTimeWithUserTimeZone(localCommitTimestamp * 1000) +
                        ", дата версии в репозитории: " + CastUtils.getDateTimeWithUserTimeZone(remoteCommitTimestamp * 1000));
            }
        }
    }

    /**
     * Сброс локальных изменений и выполнение команды pull.
     *
     * @throws IOException          in failed to execute OS command
     * @throws InterruptedException in failed to execute OS command
     */
    public void pullCode() throws IOException, InterruptedException {
        // The hard reset discards uncommitted changes in the git directory, including exported
        // files that were not pushed, so the pull runs on a clean tree.
        execOSCommand("git reset --hard HEAD && git pull", gitDirectory);
    }

    /**
     * Получение идентификтора последней ревизии в удаленном репозитории
     *
     * @return last commit id
     */
    public String getRemoteLastCommit() throws IOException, InterruptedException {
        // ls-remote prints the commit id, a tab and the ref name, and only the part before the tab
        // is returned. With no tab, or a tab at index 0, the whole line is returned. Empty output
        // throws a ServerException with an empty message.
        String lastCommitLine = execOSCommandWithSingleLineResult("git ls-remote " + repoUrl + " HEAD", gitDirectory, "");
        int spaceIdx = lastCommitLine.indexOf("\t");
        if (spaceIdx > 0) {
            return lastCommitLine.substring(0, spaceIdx);
        }
        //TODO надо кидать исключение?
        return lastCommitLine;
    }

    /**
     * Выгрузить метаданные из системы в git-каталог и закоммитить их в репозиторий.<br/>
     * В состав метаданных входят:<br/>
     * - классы<br/>
     * - правила, привязанные к классам<br/>
     * - бизнес-правила, привязанные к кнопкам<br/>
     * - бизнес-правила переходов по статусам сущностей<br/>
     * - типы сущностей<br/>
     *
     * @throws IOException          in failed to execute OS command
     * @throws InterruptedException in failed to execute OS command
     */
    public void pushClassLibraryToGit() throws IOException, InterruptedException {
        // A null serializer means all five exporters write into the directory and everything in it
        // is committed.
        pushClassLibraryToGit(null);
    }

    /**
     * Выгрузить код переданным сериализатором в git-каталог и закоммитить его в репозиторий
     *
     * @throws IOException          in failed to execute OS command
     * @throws InterruptedException in failed to execute OS command
     */
    public void pushClassLibraryToGit(WorkspaceCodeExportInterface exportInterface)
            throws IOException, InterruptedException {
        log.info("START pushClassLibraryToGit");
        // pullClassLibraryFromGit sets this flag while importing, so saves made by the import do
        // not push straight back to the repository.
        if (ContextUtils.getBooleanEnvVar("__skipVcsPush", false)) {
            log.warn("Skip pushClassLibraryToGit: SKIP_VCS_PUSH == true");
            return;
        }
        // A fresh log for each run, because execOSCommand appends every command and its output to
        // the current vcsSyncLog.
        vcsSyncLog = new VCSSyncLog();
        vcsSyncLog.setEventType("push ClassLibrary");
        try {
            String exportDirectory;
            if (exportInterface == null) {
                //если нет - собираем список из всех присутствующих сериализаторов и передаем в функцию экспорта
                List<WorkspaceCodeExportInterface> exportServices = new ArrayList<>();
                exportServices.add(new ClassLibraryExportService());
                exportServices.add(new EntityTypeRuleExportService());
                exportServices.add(new ButtonRuleExportService());
                exportServices.add(new WorkFlowTransitionRulesExportService());
                exportServices.add(new EntityTypeExportService());

                // Every exporter writes into the same gitDirectory, in the order of the list.
                for (WorkspaceCodeExportInterface exServ : exportServices) {
                    exServ.exportCodeToDirectory(ContextUtils.getWorkspaceId(), gitDirectory);
                }
                // Not used in this branch, because the push command then uses "git add ." without
                // paths.
                exportDirectory = "";
            } else {
                //если есть - вызываем функцию конкретного сериализатора
                exportDirectory = exportInterface.exportCodeToDirectory(ContextUtils.getWorkspaceId(), gitDirectory);
            }

            // Commits are always made under the fixed system author. The fetch brings remote
            // objects in, so the remote commit's time can be read locally during validation.
            String setAuthorAndFetchCommand = "git config user.email \"system@mail.example\" && git config user.name \"System\" && git fetch";
            execOSCommand(setAuthorAndFetchCommand, gitDirectory);
            // This runs after the export. If the workspace is behind, the exported files stay in
            // the working directory and nothing is committed or pushed.
            validateBehindRemoteBranch();//проверка - локальная версия кода не устарела

            // The login is stripped of quoting characters because it goes inside the double-quoted
            // -m argument.
            String commitMessage = "Committed by " + sanitizeQuotedArg(ContextUtils.getCurrentUserLogin());
            // With a serializer, %1$s is the commit message and %2$s the path text it returned,
            // used for both add and commit so only those paths are committed.
            String pushCommand;
            //если сериализатор не передан - экспорт производится всей модели разом
            //в этом случае вызываем обычную команду (без указания директорий)
            if (exportInterface == null) {
                // The commands are chained with &&, so if the commit fails, for example because
                // there are no changes, the push is skipped.
                pushCommand = "git add . && git commit -m \"" + commitMessage + "\" && git push";
            } else {
                //в ином случае - указываем директории AND файлы, сформированные конкретным сериализатором
                pushCommand = String.format("git add -- %2$s && git commit -m \"%1$s\" -- %2$s && git push", commitMessage, exportDirectory);
            }

            //выполнение команды
            execOSCommand(pushCommand, gitDirectory);

            //сразу после выполнения команды узнаем, какая ревизия
            vcsSyncLog.setSynchronizedVersion(getRemoteLastCommit());
            // The synchronized version is the remote HEAD read right after the push.
            vcsSyncLog.setStatus(VCSEngineStatus.SUCCESS);
            VCSSyncLogUtils.saveLog(vcsSyncLog);
        } catch (Exception e) {
            // On any failure the run is saved as FAILED with the cause, then rethrown, so the
            // finishing message below appears only on success.
            vcsSyncLog.setStatus(VCSEngineStatus.FAILED);
            vcsSyncLog.addMessage(ExceptionUtils.getCauseMessage(e));
            VCSSyncLogUtils.saveLog(vcsSyncLog);
            throw e;
        }

        ContextUtils.addMessage("Export ClassLibrary to git repository has been finished.");
        log.info("FINISH pushClassLibraryToGit");
    }

    /**
     * Загрузить классы из своего каталога в систему.
     *
     * @throws IOException          in failed to execute OS command
     * @throws InterruptedException in failed to execute OS command
     */
    public void pullClassLibraryFromGit() throws IOException, InterruptedException {
        log.info("START pullClassLibraryFromGit");
        vcsSyncLog = new VCSSyncLog();
        vcsSyncLog.setEventType("pull ClassLibrary");
        try {
            // Local changes are discarded before the pull, so the import sees exactly the pulled
            // state.
            pullCode();
            ClassLibraryImportService importService = new ClassLibraryImportService();
            //При сохранении изменений при импорте скрипт git push не выполнится
            ContextUtils.setEnvironmentVar("__skipVcsPush", true);
            // The flag makes pushClassLibraryToGit return early for saves made during the import.
            importService.importClasses(getGitDirectory());
            ContextUtils.setEnvironmentVar("__skipVcsPush", false);

            //Загрузка правил
            List<String> dirs = new ArrayList<>();
            // Rule directories are the exporters' package paths under gitDirectory. Directories
            // that do not exist are skipped.
            dirs.add(EntityTypeRuleExportService.getClassPackage());
            dirs.add(ButtonRuleExportService.getClassPackage());
            dirs.add(WorkFlowTransitionRulesExportService.getClassPackage());
            RuleImportService ruleImportService = new RuleImportService();
            for (String dir : dirs) {
                String rulesDirectory = gitDirectory + "/" + dir;
                File f = new File(rulesDirectory);
                if (f.exists()) {
                    ruleImportService.importRules(rulesDirectory);
                }
            }

            // The local HEAD after the pull is recorded as the synchronized version.
            vcsSyncLog.setSynchronizedVersion(getLocalLastCommit());
            vcsSyncLog.setStatus(VCSEngineStatus.SUCCESS);
            // Counts are always logged, even when they are zero. Class names are appended only
            // when the list is not empty.
            vcsSyncLog.addMessage("Created classes: " + CommonUtils.size(importService.getCreatedClasses()));
            if (!CommonUtils.isEmpty(importService.getCreatedClasses())) {
                vcsSyncLog.addMessages(importService.getCreatedClasses());
            }
            vcsSyncLog.addMessage("Updated classes: " + CommonUtils.size(importService.getUpdatedClasses()));
            if (!CommonUtils.isEmpty(importService.getUpdatedClasses())) {
                vcsSyncLog.addMessages(importService.getUpdatedClasses());
            }
            ContextUtils.addMessage("Import ClassLibrary from git repository has been finished with SUCCESS status." +
                    " Added: " + CommonUtils.size(importService.getCreatedClasses()) +
                    ", Updated: " + CommonUtils.size(importService.getUpdatedClasses()));
            VCSSyncLogUtils.saveLog(vcsSyncLog);
        } catch (Exception e) {
            vcsSyncLog.setStatus(VCSEngineStatus.FAILED);
            vcsSyncLog.addMessage(ExceptionUtils.getCauseMessage(e));
            VCSSyncLogUtils.saveLog(vcsSyncLog);
            throw e;
        }
        log.info("FINISH pullClassLibraryFromGit");
    }

    /**
     * Выполнить произвольную команду.<br/>
     *
     * @param command command to execute
     * @throws IOException          in failed to execute OS command
     * @throws InterruptedException in failed to execute OS command
     */
    public void debug(String command) throws IOException, InterruptedException {
        execOSCommand(command, gitDirectory);
    }

    /**
     * Выполнить команду <i>git --version</i> и возвратить реузультат
     *
     * @return git version
     * @throws IOException in failed to execute OS command
     */
    public String getGitVersion() throws IOException, InterruptedException {
        // The default text is used only as the exception message when the command prints no INFO
        // line.
        return execOSCommandWithSingleLineResult("git --version", gitDirectory, "Unknown Git Version");
    }

    /**
     * Получить идентификтор последнего коммита, загруженного в рабочую папку.
     *
     * @return last commit id
     */
    public String getLocalLastCommit() throws IOException, InterruptedException {
        // %H prints the full hash, the same form that ls-remote returns, so the ids can be
        // compared with equals.
        return execOSCommandWithSingleLineResult("git log --format=\"%H\" -n 1", gitDirectory, "");
    }

    /**
     * Получить время коммита по его идентификатору в unix time
     *
     * @param commitId идентификатор коммита
     * @return время коммита в секундах
     * @throws IOException          in failed to execute OS command
     * @throws InterruptedException in failed to execute OS command
     */
    public Long getCommitTimestamp(String commitId) throws IOException, InterruptedException {
        // When --format is given twice, git uses the last one, so %ct prints the committer time as
        // unix seconds. The fetch makes the commit available locally first.
        String lastCommitLine = execOSCommandWithSingleLineResult(
                "git fetch && git show -s --format=%cd --format=%ct " + commitId,
                gitDirectory, "Failed get commitTimestamp for commitId=" + commitId);
        return CastUtils.getLongValue(lastCommitLine);
    }

    /**
     * Выполнить OS команду
     *
     * @param command команда
     * @param folder  папка, в которой выполняется команда
     * @return список сообщений в результате выполнения команды
     * @throws IOException          in failed to execute OS command
     * @throws InterruptedException in failed to execute OS command
     */
    private MessageList execOSCommand(String command, String folder) throws IOException, InterruptedException {
        // The command is logged before it runs, so it stays in the sync log even if it fails.
        vcsSyncLog.addMessage("COMMAND: " + command);
        OSCommandExecutor osCommandExecutor = new OSCommandExecutor();
        osCommandExecutor.exec(command, folder);
        vcsSyncLog.addMessages(osCommandExecutor.getMessageList().getMessages());
        return osCommandExecutor.getMessageList();
    }

    /**
     * Выполнить OS команду
     *
     * @param command       команда
     * @param folder        папка, в которой выполняется команда
     * @param exceptionText текст исключения, если результат команды пустой
     * @throws IOException          in failed to execute OS command
     * @throws InterruptedException in failed to execute OS command
     */
    private String execOSCommandWithSingleLineResult(String command, String folder, String exceptionText) throws IOException, InterruptedException {
        // Only the first INFO message counts as the result, and messages of other types are
        // ignored. With no INFO message, a ServerException is thrown with exceptionText.
        MessageList messageList = execOSCommand(command, folder);
        return messageList.getMessageList().stream()
                .filter(m -> MessageType.INFO.equals(m.getType()))
                .map(Message::getMessage)
                .findFirst()
                .orElseThrow(() -> new ServerException(exceptionText));
    }

    /**
     * Удаление символов, позволяющих выйти за пределы значения в кавычках в команде оболочки.
     *
     * @param value значение
     * @return значение без опасных символов
     */
    private static String sanitizeQuotedArg(String value) {
        // Null passes through unchanged. Otherwise the characters " ` $ and \ are removed, e.g.
        // a"b$c becomes abc.
        if (value == null) {
            return null;
        }
        return value.replaceAll("[\"`$\\\\]", "");
    }

    /**
     * Контроль включения VCS
     *
     * @return {@code true}, если работа с VCS включена
     */
    public static Boolean isEnabled() {
        //в системных настройках можно отключить работу с VCS
        return SystemProperties.getInstance().isGitEnabled();
    }
}
