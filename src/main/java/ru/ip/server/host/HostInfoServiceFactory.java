/*
 * Picks the host-info implementation for the current OS: Windows and macOS each get their own, and
 * any other host falls back to the Linux one.
 */
package ru.ip.server.host;

import ru.ip.server.SystemProperties;

/**
 * Фабрика по созданию реализации {@link HostInfoService} под конкретную ОС.
 */
public class HostInfoServiceFactory {
    public static HostInfoService getHostInfoService() {
        if (SystemProperties.isWindowsHost()) {
            return new WindowsHostInfoService();
        } else if (SystemProperties.isMacHost()) {
            return new MacOSHostInfoService();
        }

        return new LinuxHostInfoService();
    }
}
