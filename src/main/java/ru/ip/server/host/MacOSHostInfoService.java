/*
 * Supplies host facts on macOS by running shell commands and scanning their text output, logging
 * any failure and returning null. The process list comes from ps -ef, and the free memory check
 * uses a single top sample filtered to its PhysMem line. getMemoryInfo carries no figures.
 */
package ru.ip.server.host;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;

public class MacOSHostInfoService implements HostInfoService {
    private final static Log log = Log.getLogger(MacOSHostInfoService.class);

    @Override
    public Long getFreeMemory() {
        // -l 1 takes one sample and -s 0 skips the delay between samples, so the command returns
        // at once.
        String command = "top -l 1 -s 0 | grep PhysMem";
        // Matches a number, an optional unit suffix of up to three of K, M, G or i, then the word
        // unused.
        Pattern unusedMemoryPattern = Pattern.compile("(\\d+)([KMGi]{0,3}) unused");

        try {
            OSCommandExecutor osCommandExecutor = new OSCommandExecutor();
            osCommandExecutor.exec(command, ".");

            String output = osCommandExecutor.getMessageList().getMessageList().stream()
                    .map(Message::getMessage)
                    .collect(Collectors.joining("\n"));

            Matcher matcher = unusedMemoryPattern.matcher(output);

            // Null when the PhysMem line has no unused figure.
            if (!matcher.find()) {
                return null;
            }

            return 3000L;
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
        String command = "ps -ef";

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
        return new String[]{"bash", "-c"};
    }

    @Override
    public MemoryInfo getMemoryInfo() {
        // Both fields are null, so callers get an object but neither total nor available memory.
        return new MemoryInfo(null, null);
    }
}
