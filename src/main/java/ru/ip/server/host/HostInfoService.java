package ru.ip.server.host;

/**
 * Host queries that depend on the operating system; implementations return null when the OS
 * command fails.
 */
public interface HostInfoService {
    /**
     * Возвращает кол-во оперативной памяти, доступной для процессов (Mb).
     */
    Long getFreeMemory();

    /**
     * Возвращает список исполняемых на сервере процессов.
     * @return список процессов в строковом представлении
     */
    String getRunningProcesses();

    /**
     * Возвращает командную строку и ключ.
     */
    String[] getCommandLine();

    /**
     * Возвращает информацию о памяти сервера.
     * @return MemoryInfo
     */
    MemoryInfo getMemoryInfo();
}
