/*
 * Supplies host facts on Windows from command-line tools: free memory from wmic, the process list
 * from tasklist, and cmd.exe /c as the command prefix. Output lines from OSCommandExecutor are
 * scanned as text. Any exception is logged and turns into null, with an interrupt re-flagged on
 * the thread. getMemoryInfo returns an object with no figures.
 */
package ru.ip.server.host;

import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.DataUnitUtils;

public class WindowsHostInfoService implements HostInfoService {
    private final static Log log = Log.getLogger(WindowsHostInfoService.class);

    @Override
    public Long getFreeMemory() {
        // /Value prints each property as a Name=value line, which the filter and parseMemLine
        // below rely on.
        String command = "wmic OS get FreePhysicalMemory /Value";

        try {
            OSCommandExecutor osCommandExecutor = new OSCommandExecutor();
            osCommandExecutor.exec(command, ".");

            // The first line holding the key is used; without one the method returns null.
            Optional<String> memLine = osCommandExecutor.getMessageList().getMessageList().stream()
                    .map(Message::getMessage)
                    .filter(line -> line.contains("FreePhysicalMemory="))
                    .findFirst();

            if (!memLine.isPresent()) {
                return null;
            }

            // The value reported by wmic is in kilobytes; it is converted to bytes and divided by
            // DataUnitUtils.MB_IN_BYTES, and integer division rounds down. If parsing yields null,
            // unboxing throws and the catch returns null.
            return parseMemLine(memLine.get()) * DataUnitUtils.KB_IN_BYTES / DataUnitUtils.MB_IN_BYTES;
        } catch (Exception e) {
            log.error("Failed to get free memory from " + SystemProperties.SERVER_OS + " using command: " + command, e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        return null;
    }

    @Override
    public String getRunningProcesses() {
        String command = "tasklist";

        try {
            OSCommandExecutor osCommandExecutor = new OSCommandExecutor();
            osCommandExecutor.exec(command, ".", false);

            return osCommandExecutor.getMessageList().getMessageList().stream()
                    .map(Message::getMessage)
                    .collect(Collectors.joining("\n"));
        } catch (Exception e) {
            log.error("Failed to get process list from " + SystemProperties.SERVER_OS + " using command: " + command, e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        return null;
    }

    @Override
    public String[] getCommandLine() {
        // cmd.exe /c runs the following command string and then exits.
        return new String[]{"cmd.exe", "/c"};
    }

    @Override
    public MemoryInfo getMemoryInfo() {
        return new MemoryInfo(null, null);
    }

    /**
     * Парсит строку вида:
     * "FreePhysicalMemory=3638336 "
     * в целочисленное значение
     */
    public static Long parseMemLine(String string) {
        // Only the key prefix is stripped, so for the documented example the text passed on is
        // 3638336 with its trailing space, and any whitespace handling is left to
        // CastUtils.getLongValue.
        return CastUtils.getLongValue(
                string
                    .replace("FreePhysicalMemory=", "")
        );
    }
}
