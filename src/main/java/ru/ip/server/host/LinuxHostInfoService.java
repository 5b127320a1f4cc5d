/*
 * Collects host facts on Linux by running shell commands through OSCommandExecutor and parsing
 * their text output. getMemoryInfo runs free -m, takes the first line containing Mem: and reads
 * total and available megabytes from fixed columns via parseMemLine. getFreeMemory simply returns
 * the available figure from that result. Any failure is logged and yields null, and an interrupt
 * is re-flagged on the current thread.
 */
package ru.ip.server.host;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class LinuxHostInfoService implements HostInfoService {
    /**
     * Column positions after splitting the Mem: line of free: 0 is the label, 1 is total and 6 is
     * available.
     */
    public final static int TOTAL_MEM_INDEX = 1;
    public final static int AVAILABLE_MEM_INDEX = 6;
    private final static Log log = Log.getLogger(LinuxHostInfoService.class);

    @Override
    public Long getFreeMemory() {
        return Optional.ofNullable(getMemoryInfo())
                .map(MemoryInfo::getAvailable)
                .orElse(null);
    }

    @Override
    public String getRunningProcesses() {
        // Drops lines ending in ], which in ps output are kernel threads shown in brackets.
        String command = "ps auxf | grep -v ]$";

        try {
            OSCommandExecutor osCommandExecutor = new OSCommandExecutor();
            osCommandExecutor.exec(command, ".", false);

            return osCommandExecutor.getMessageList().getMessageList().stream()
                    .map(Message::getMessage)
                    .collect(Collectors.joining("\n"));
        } catch (Exception e) {
            log.error("Failed to get process list from " + SystemProperties.SERVER_OS + " using command: " + command, e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt status that catching InterruptedException cleared.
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
        String command = "free -m";

        try {
            OSCommandExecutor osCommandExecutor = new OSCommandExecutor();
            osCommandExecutor.exec(command, ".");

            Optional<String> memLine = osCommandExecutor.getMessageList().getMessageList().stream()
                    .map(Message::getMessage)
                    .filter(line -> line.contains("Mem:"))
                    .findFirst();

            // A missing Mem: line means there are no memory figures, so null is returned rather
            // than an empty MemoryInfo.
            if (!memLine.isPresent()) {
                return null;
            }

            Long total = parseMemLine(memLine.get(), TOTAL_MEM_INDEX);
            Long available = parseMemLine(memLine.get(), AVAILABLE_MEM_INDEX);

            return new MemoryInfo(total, available);
        } catch (Exception e) {
            log.error("Failed to get free memory from " + SystemProperties.SERVER_OS + " using command: " + command, e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        return null;
    }

    /**
     * Парсит строку вида:
     * "Mem:           23665         24291       21389        4142       20426        -2625"
     * и возвращает целочисленное значение с позиции memIndex
     * @param memLine строка вывода free
     * @param memIndex позиция значения в строке
     */
    public static Long parseMemLine(String memLine, int memIndex) {
        // Collapses runs of whitespace to one space so the line splits into one token per column.
        String newMemLine = memLine
                .replaceAll("\\s{2,}", " ")
                .trim();

        List<String> memItems = Arrays.asList(newMemLine.split(" "));

        // Exactly seven tokens are required; for the documented example the split gives Mem:,
        // 23665, 24291, 21389, 4142, 20426 and -2625, so index 1 yields 23665 and index 6 yields
        // -2625.
        if (CommonUtils.size(memItems) != 7) {
            return null;
        }

        return CastUtils.getLongValue(memItems.get(memIndex));
    }
}
