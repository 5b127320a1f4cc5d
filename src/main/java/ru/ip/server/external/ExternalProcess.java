/*
 * Runs one external OS command as a Runnable, logs its output and can record progress in a status
 * table. run starts the process in appFolder, using the host's command-line prefix plus
 * runAppCommandArgs. It drains stderr on a daemon thread and stdout on the calling thread, then
 * waits for the exit code. Interrupting the worker thread, as shutdownNow does, ends the read loop
 * and destroys the process. An interruption or a positive exit code goes to the failure path,
 * which marks progress as ERROR.
 */
package ru.ip.server.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.exception.ServerException;
import ru.ip.server.host.HostInfoServiceFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.WorkScheduleStatusUtils;

public class ExternalProcess implements Runnable {
    /**
     * Key in addlParameters whose value becomes processTag. When non-empty, the tag is added as a
     * suffix to the logger name, so log lines from concurrent processes can be told apart.
     */
    public static final String PROCESS_TAG = "__processTag";
    private static final String EXT_PROCESS_INFO = "ExternalProcess: appType=%s, workspaceId=%s, runAppCommandArgs=%s, appFolder=%s, addlParameters=%s";

    private Log log = Log.getLogger(ExternalProcess.class);
    /**
     * Set true when run begins and back to false in finally, so it reads false after any outcome.
     */
    private Boolean isRunning = false;
    private ExternalAppType appType;
    private Integer workspaceId;
    private String runAppCommandArgs;
    private String appFolder;
    private String processTag = "";
    private Map<String, Object> addlParameters;

    private Process process;

    public ExternalProcess(ExternalAppType appType, Integer workspaceId, String runAppCommandArgs, String appFolder, Map<String, Object> addlParameters) {
        this.appType = appType;
        this.workspaceId = workspaceId;
        this.runAppCommandArgs = runAppCommandArgs;
        this.appFolder = appFolder;
        this.addlParameters = CommonUtils.emptySub(addlParameters, new HashMap<>());
        this.processTag = CastUtils.getStringValue(this.addlParameters.get(PROCESS_TAG));
        if (processTag != null && !processTag.isEmpty()) {
            this.log = Log.getLogger(ExternalProcess.class.getName() + " (" + processTag + ")");
        }
    }

    @Override
    public void run() {
        SessionContextHolder.setSystemContext(workspaceId);
        log.info("RUNNING " + String.format(EXT_PROCESS_INFO, appType, workspaceId, runAppCommandArgs, appFolder, addlParameters));
        // Progress is written only when writeProgressThreadStatus is true and both
        // progressTableName and progressEntityId are present; otherwise those updates are skipped.
        boolean writeProgressThreadStatus = CommonUtils.nullSub(CastUtils.getBooleanValue(addlParameters.get("writeProgressThreadStatus")), false);
        String progressTableName = CastUtils.getStringValue(addlParameters.get("progressTableName"));
        Integer progressEntityId = CastUtils.getIntegerValue(addlParameters.get("progressEntityId"));
        try {
            isRunning = true;
            Runtime rt = Runtime.getRuntime();
            // The command is the host-specific prefix from HostInfoServiceFactory with
            // runAppCommandArgs appended as the last element. It runs with the inherited
            // environment (null) and appFolder as its working directory.
            String[] args = CommonUtils.addItemToArray(HostInfoServiceFactory.getHostInfoService().getCommandLine(), runAppCommandArgs);
            process = rt.exec(args, null, new File(appFolder));
            // Both output streams must be read while the process runs, since a full pipe buffer
            // would block the child. stderr gets its own daemon thread so it cannot keep the JVM
            // alive, and that thread's errors are only logged.
            Thread errorListener = new Thread(() -> {
                try {
                    listenInputStream(new BufferedReader(new InputStreamReader(process.getErrorStream())), MessageType.ERROR);
                } catch (IOException | InterruptedException ex) {
                    log.warn("Error stream listener stopped: " + ex.getMessage());
                }
            });
            errorListener.setDaemon(true);
            errorListener.start();
            // Reads stdout on this thread until EOF; this loop is also where an interruption from
            // shutdownNow is noticed.
            listenInputStream(new BufferedReader(new InputStreamReader(process.getInputStream())), MessageType.INFO);

            int exitVal = process.waitFor();
            log.info("External process has been finished with exitValue=" + exitVal);
            // Only positive codes fail; 0 and negative values continue to the COMPLETED path.
            if (exitVal > 0) {
                throw new ServerException("External process has been finished with exitValue=" + exitVal);
            }

            log.info("COMPLETED " + String.format(EXT_PROCESS_INFO, appType, workspaceId, runAppCommandArgs, appFolder, addlParameters));
            if (writeProgressThreadStatus && progressTableName != null && progressEntityId != null) {
                WorkScheduleStatusUtils.setThreadStatus(progressTableName, progressEntityId, "STOPPED");
            }
            log.info("FINISHED Thread " + String.format(EXT_PROCESS_INFO, appType, workspaceId, runAppCommandArgs, appFolder, addlParameters));
            isRunning = false;
        } catch (Exception e) {
            // The root cause is checked as well, so an InterruptedException wrapped inside another
            // exception still counts as an interruption.
            Throwable causeException = ExceptionUtils.getRootCause(e);
            // process is null if exec itself failed; otherwise the child is stopped so it does not
            // outlive a failed run.
            if (process != null) {
                process.destroy();
            }
            if (writeProgressThreadStatus && progressTableName != null && progressEntityId != null) {
                WorkScheduleStatusUtils.setProgress(progressTableName, progressEntityId, "ERROR", 0, Thread.currentThread().getId());
            }
            log.error("FAILED Thread " + String.format(EXT_PROCESS_INFO, appType, workspaceId, runAppCommandArgs, appFolder, addlParameters), e);
            if (e instanceof InterruptedException || causeException instanceof InterruptedException) {
                log.warn("InterruptedException for thread " + Thread.currentThread().getId());
                // Re-sets the interrupt flag, which waitFor clears when it throws, so code further
                // up the executor thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        } finally {
            isRunning = false;
        }
    }

    /**
     * Logs each line at error or info level, depending on the stream type. The interrupt check
     * runs only after a line arrives, so an interruption is not noticed until the process prints
     * or the stream ends. On interruption the child is destroyed forcibly and InterruptedException
     * propagates to the caller.
     */
    private void listenInputStream(BufferedReader reader, MessageType mType) throws IOException, InterruptedException {
        String line = "";
        while ((line = reader.readLine()) != null) {
            if (Thread.currentThread().isInterrupted()) {
                long processId = OSCommandExecutor.getPidOfProcess(process);
                log.warn("ExternalProcess Thread " + Thread.currentThread().getId() + " has been interrupted, Destroying process " + processTag + " with OS Process Id: " + processId);
                process.destroyForcibly();
                throw new InterruptedException();
            }
            if (mType == MessageType.ERROR) {
                log.error(line);
            } else {
                log.info(line);
            }
        }
    }

    public Boolean isRunning() {
        return isRunning;
    }

    public ExternalAppType getAppType() {
        return appType;
    }
}
