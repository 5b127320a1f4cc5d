/*
 * Shared base for tasks that launch an external OS command. A subclass constructor must set
 * runAppCommand, appFolder and log, and validate rejects a null command or folder.
 * execCommandAndWaitForEnd builds the argument array from the host service's command line plus
 * runAppCommand and starts the process in appFolder. It logs stderr lines from a helper thread and
 * stdout lines from the calling thread, then returns the exit code. process is kept in a field so
 * that subclasses can destroy it when they fail.
 */
package ru.ip.server.threadpool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.host.HostInfoServiceFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ValidationUtils;

public abstract class OSCommandRunnableTask extends RunnableTask {
    /**
     * Must be assigned by the subclass constructor; execCommandAndWaitForEnd uses it on its first
     * line.
     */
    Log log;
    String runAppCommand;
    String appFolder;
    Process process;

    int execCommandAndWaitForEnd() throws IOException, InterruptedException {
        log.info("OSCommandRunnableTask: " + runAppCommand + ", appFolder: " + appFolder);
        String[] args = CommonUtils.addItemToArray(
                HostInfoServiceFactory.getHostInfoService().getCommandLine(),
                runAppCommand
        );
        // The child inherits the server's environment.
        process = Runtime.getRuntime().exec(args, null, new File(appFolder));

        // stderr is read on its own thread while stdout is read here, so neither pipe can fill up
        // and block the process.
        Thread errorListener = new Thread(() -> {
            try {
                listenInputStream(new BufferedReader(new InputStreamReader(process.getErrorStream())), MessageType.ERROR);
            } catch (IOException | InterruptedException e) {
                // A failure while reading stderr is only logged; the main thread still reads
                // stdout and waits for the exit code.
                log.error(String.valueOf(e.getMessage()));
            }
        });
        errorListener.start();
        listenInputStream(new BufferedReader(new InputStreamReader(process.getInputStream())), MessageType.INFO);
        // Joining before waitFor ensures that every stderr line has been logged before the exit
        // value is returned.
        errorListener.join();
        return process.waitFor();
    }

    @Override
    void validate() {
        ValidationUtils.validateNotNull(this.appFolder, "Директория для запуска команды не указана");
        ValidationUtils.validateNotNull(this.runAppCommand, "Команда для выполнения не указана");
    }

    void listenInputStream(
            BufferedReader reader,
            MessageType mType
    ) throws IOException, InterruptedException {
        String line;
        while ((line = reader.readLine()) != null) {
            // The interrupt check runs only when a line arrives, so a process that stays silent is
            // not stopped until it writes output or closes the stream. isInterrupted leaves the
            // flag set.
            if (Thread.currentThread().isInterrupted()) {
                long processId = OSCommandExecutor.getPidOfProcess(this.process);
                log.warn("ExternalProcess " + "Thread " + Thread.currentThread().getId() + " has been interrupted, Destroying process with OS Process Id: " + processId);
                this.process.destroyForcibly();
                // Subclasses catch this exception and re-set the interrupt flag.
                throw new InterruptedException();
            }
            if (mType == MessageType.ERROR) {
                log.error(line);
            } else {
                log.info(line);
            }
        }
        log.info("------ > Stop listening InputStream");
    }
}
