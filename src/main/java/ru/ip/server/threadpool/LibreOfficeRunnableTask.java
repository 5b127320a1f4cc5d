/*
 * Runs an OS command in a given folder through the inherited exec routine and only logs the
 * outcome. A positive exit value is turned into a ServerException that is caught at once, so a
 * failure never reaches the caller: it is logged, and the child process is destroyed.
 */
package ru.ip.server.threadpool;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

public class LibreOfficeRunnableTask extends OSCommandRunnableTask{
    private static final String EXT_PROCESS_INFO = "LibreOffice: workspaceId=%s, runAppCommandArgs=%s, appFolder=%s";

    public LibreOfficeRunnableTask(String runAppCommand, String appFolder) {
        this.runAppCommand = runAppCommand;
        this.appFolder = appFolder;
        this.log = Log.getLogger(LibreOfficeRunnableTask.class);
    }

    @Override
    void runTask() {
        try {
            int exitVal = execCommandAndWaitForEnd();
            log.info("External process has been finished with exitValue=" + exitVal);

            if (exitVal > 0) {
                throw new ServerException("External process has been finished with exitValue=" + exitVal);
            }
        } catch (Exception e) {
            Throwable causeException = ExceptionUtils.getRootCause(e);

            if (process != null) {
                process.destroy();
            }

            log.error("FAILED Thread " + String.format(EXT_PROCESS_INFO, this.workspaceId, this.runAppCommand, this.appFolder), e);
            // The interrupt flag is restored here because the catch block consumed the
            // InterruptedException that listenInputStream or waitFor threw.
            if (e instanceof InterruptedException || causeException instanceof InterruptedException) {
                log.warn("InterruptedException for thread " + Thread.currentThread().getId());
                Thread.currentThread().interrupt();
            }
        }
    }
}
