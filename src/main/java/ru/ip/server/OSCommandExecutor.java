/*
 * Runs operating system commands in a given working directory and collects their output. Each run
 * logs the process id, then reads stdout on the calling thread and stderr on a helper thread,
 * adding every line to one shared MessageList and, when asked, to the log. The synchronous String
 * form starts the process through cmd.exe on Windows or the host command line from
 * HostInfoServiceFactory elsewhere, waits on a Worker thread, and kills the process afterwards.
 * execAsync always uses the host command line, and the ProcessBuilder form waits directly.
 */
package ru.ip.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import ru.ip.server.host.HostInfoServiceFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageList;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;

public class OSCommandExecutor {

    private Log log = Log.getLogger(OSCommandExecutor.class);

    private static final String EXEC_COMMAND_MESSAGE = "----------->>>>> EXEC OS COMMAND: %s, FOLDER: %s";

    private static final String OS_PROCESS_PID_MESSAGE = "OS Process ID: %s";

    private String processTag;

    /**
     * Shared by the stdout and stderr readers, which lock it for each add; lines from every run on
     * this instance accumulate here, since nothing in this class clears it.
     */
    private final MessageList messageList = new MessageList();

    private long osProcessId;

    public OSCommandExecutor() {
    }

    /**
     * A null or empty tag keeps the default logger; a tag of "job1" gives the logger name
     * ru.ip.server.OSCommandExecutor (job1).
     */
    public OSCommandExecutor(String commandId) {
        this.processTag = commandId;
        if (processTag != null && !processTag.isEmpty()) {
            this.log = Log.getLogger(OSCommandExecutor.class.getName() + " (" + processTag + ")");
        }
    }

    public String getProcessTag() {
        return processTag;
    }

    public int exec(ProcessBuilder builder, String execFolder) throws IOException, InterruptedException {
        return this.exec(builder, execFolder, true);
    }

    public int exec(ProcessBuilder builder, String execFolder, Boolean writeToLog) throws IOException, InterruptedException {
        log.info("----------->>>>> EXEC OS COMMAND ProcessBuilder: " + builder + ", FOLDER: " + execFolder);
        // Replaces any directory already set on the builder; a null execFolder makes new File
        // throw NullPointerException.
        builder.directory(new File(execFolder));
        Process p = builder.start();
        log.info(String.format(OS_PROCESS_PID_MESSAGE, getPidOfProcess(p)));
        // stderr is read on its own thread while stdout is read here, so neither pipe can fill up
        // and block the process.
        logOutAndErr(p, writeToLog);
        // Reached only after both output streams have hit end of stream, so every output line is
        // already in messageList when the exit code is returned.
        return p.waitFor();
    }

    public int exec(String execCommand, String execFolder) throws IOException, InterruptedException {
        return this.exec(execCommand, execFolder, true);
    }

    public void execAsync(String execCommand, String execFolder, Boolean writeToLog) throws IOException, InterruptedException {
        log.info(String.format(EXEC_COMMAND_MESSAGE, execCommand, execFolder));
        Runtime rt = Runtime.getRuntime();
        // The command becomes one extra element after the host command line: if that returned [a,
        // b], args is [a, b, execCommand].
        String[] args = CommonUtils.addItemToArray(HostInfoServiceFactory.getHostInfoService().getCommandLine(), execCommand);
        // The child inherits this JVM's environment variables.
        Process process = rt.exec(args, null, new File(execFolder));
        log.info(String.format(OS_PROCESS_PID_MESSAGE, getPidOfProcess(process)));
        // This call blocks until the process closes stdout and stderr; only the wait for the exit
        // code is left to the Worker, whose result this method does not read.
        logOutAndErr(process, writeToLog);
        Worker worker = new Worker(process);
        worker.start();
    }

    public int exec(String execCommand, String execFolder, Boolean writeToLog) throws IOException, InterruptedException {
        log.info(String.format(EXEC_COMMAND_MESSAGE, execCommand, execFolder));

        Process process;
        // On Windows the command runs through cmd.exe /c; elsewhere the host command line is used.
        // Either way the child inherits this JVM's environment.
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            ProcessBuilder processBuilder = new ProcessBuilder( "cmd.exe", "/c", execCommand);
            processBuilder.directory(new File(execFolder));
            process = processBuilder.start();
        } else {
            Runtime rt = Runtime.getRuntime();
            String[] args = CommonUtils.addItemToArray(HostInfoServiceFactory.getHostInfoService().getCommandLine(), execCommand);
            process = rt.exec(args, null, new File(execFolder));
        }
        log.info(String.format(OS_PROCESS_PID_MESSAGE, getPidOfProcess(process)));
        logOutAndErr(process, writeToLog);
        Worker worker = new Worker(process);
        worker.start();
        try {
            // join also makes the Worker's write to exit visible to this thread.
            worker.join();
            return worker.exit;
        } catch (InterruptedException interruptedException) {
            worker.interrupt();
            Thread.currentThread().interrupt();
            throw interruptedException;
        } finally {
            // Runs on success and on interruption; after a normal exit the process has already
            // ended.
            process.destroyForcibly();
        }
    }

    /**
     * The final join makes sure all stderr lines are stored before returning. An IOException on
     * stdout propagates to the caller, while one on stderr is only logged.
     */
    private void logOutAndErr(Process p, Boolean writeToLog) throws IOException, InterruptedException {
        BufferedReader errBuffReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        Thread errReader = new Thread(() -> {
            try {
                logBufferedReader(errBuffReader, MessageType.ERROR, writeToLog);
            } catch (IOException e) {
                log.error(String.valueOf(e.getMessage()));
            }
        });
        errReader.start();
        BufferedReader outBuffReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        logBufferedReader(outBuffReader, MessageType.INFO, writeToLog);
        errReader.join();
    }

    /**
     * Loops until readLine returns null at end of stream; a null writeToLog throws
     * NullPointerException on unboxing once a line is read.
     */
    private void logBufferedReader(BufferedReader reader, MessageType mType, Boolean writeToLog) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            synchronized (messageList) {
                this.messageList.addMessage(line, mType);
            }
            if (writeToLog) {
                if (mType == MessageType.ERROR) {
                    this.log.error(line);
                } else {
                    this.log.info(line);
                }
            }
        }
    }

    private static class Worker extends Thread {

        private final Process process;

        private Integer exit;

        private Worker(Process process) {
            this.process = process;
        }

        @Override
        public void run() {
            try {
                exit = process.waitFor();
            } catch (InterruptedException interruptedException) {
                System.out.println("InterruptedException has been received from process. Ignore this and return General Error code 1");
                // An interrupted wait reports exit code 1 and restores the interrupt flag.
                exit = 1;
                Thread.currentThread().interrupt();
            }
        }
    }

    public long getOsProcessId() {
        return osProcessId;
    }

    public MessageList getMessageList() {
        return messageList;
    }

    /**
     * Reads the private pid field by reflection only when the process class is
     * java.lang.UNIXProcess; any other class, or any exception while reflecting, gives -1. Being
     * static synchronized, calls never interleave the setAccessible toggle between callers.
     */
    public static synchronized long getPidOfProcess(Process p) {
        long pid = -1;
        try {
            if (p.getClass().getName().equals("java.lang.UNIXProcess")) {
                Field f = p.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                pid = f.getLong(p);
                f.setAccessible(false);
            }
        } catch (Exception e) {
            pid = -1;
        }
        return pid;
    }
}
