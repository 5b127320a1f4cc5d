/*
 * Immutable pair of total and available host memory figures; either one may be null when the
 * platform service cannot supply it.
 */
package ru.ip.server.host;

/**
 * Информация о памяти хоста.
 */
public class MemoryInfo {
    private final Long total;
    private final Long available;

    public MemoryInfo(Long total, Long available) {
        this.total = total;
        this.available = available;
    }

    public Long getTotal() {
        return total;
    }

    public Long getAvailable() {
        return available;
    }
}
