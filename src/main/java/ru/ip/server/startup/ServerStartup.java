/*
 * Servlet context listener that sets the server status through startup and shutdown. On start it
 * marks the server STARTING and loads the license holder. It then starts the system persistence
 * factory, binds the system workspace context and calls HibernateUtil.start. Next it validates
 * settings, seeds defaults and optionally compiles the class library. Only after reporting ONLINE
 * does it start daemons.
 */
package ru.ip.server.startup;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.SystemProperties;
import ru.ip.server.VersionInfo;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.deamon.DaemonList;
import ru.ip.server.logging.Log;
import ru.ip.server.security.LicenseHolder;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.SystemUtils;

@WebListener
public class ServerStartup implements ServletContextListener {
    private static final Log log = Log.getLogger(ServerStartup.class);

    /**
     * Only the status changes here, and nothing started in contextInitialized, daemons included,
     * is stopped.
     */
    public void contextDestroyed(ServletContextEvent ev) {
        log.INFO("Server shutdown");
        ServerContext.getInstance().setServerStatus(ServerStatus.STOPPING);
    }
    public void contextInitialized(ServletContextEvent ev) {
        ServerContext.getInstance().setServerStatus(ServerStatus.STARTING);
        LicenseHolder.getInstance();

        // The system factory and system context must be in place before HibernateUtil.start and
        // the database-backed steps that follow, such as DefaultContent.
        HibernateUtil.startSystemFactory();
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        HibernateUtil.start();

        SystemProperties.validateSystemProperties();
        SystemUtils.deleteObsoleteSettings();
        DefaultContent.setDefaultFieldValues();

        if (SystemProperties.isStartupClassLibraryCompilationOn()) {
            ClassLibraryUtils.compileClassLibrary();
        } else {
            log.warn("compileClassLibraryOnStartUp if OFF");
        }
        ServerContext.getInstance().setServerStatus(ServerStatus.ONLINE);
        ServerContext.getInstance().report();

        DaemonList.start();
        VersionInfo.printInfo();
    }
}
