/*
 * Manages Hibernate session factories: one system factory built from hibernate.cfg.xml plus the
 * system schema and credentials, and per-workspace factories kept in SessionFactoryCache.
 * startSystemFactory must run before start or getSystemSession, since both use the static
 * systemSessionFactory. start reads workspace rows through a system session, registers each in
 * CacheManager and in the cache, then marks Hibernate as up in ServerContext. stop invalidates the
 * cache, and its removal listener closes every cached factory.
 */
package ru.ip.server.database;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cluster.ClusterCommand;
import ru.ip.server.cluster.ClusterCommandService;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

/**
 * HibernateUtil contains:
 * - configuration
 * - SessionFactoryCache
 *
 */
public class HibernateUtil {
    private HibernateUtil() {
		throw new IllegalStateException("HibernateUtil");
	}

    private static final Log log = Log.getLogger(HibernateUtil.class.getName());

    /**
     * Set only by startSystemFactory; before that, getSystemSession throws NullPointerException.
     */
    private static SessionFactory systemSessionFactory;

    public static void start() {
        log.info(" ------------------- Start Hibernate Util ------------------- ");
        ExecutionTimer et = new ExecutionTimer(HibernateUtil.class, "Start Hibernate Util");
        // The query selects only rows whose workspaceId equals SYSTEM_WORKSPACE_ID. The session is
        // closed as soon as the list is read, before any workspace factory is built.
        Session systemSession = getSystemSession();
        List<Workspace> workspaceList = systemSession
                .createQuery("from Workspace where workspaceId=" + Constants.SYSTEM_WORKSPACE_ID)
                .list();
        closeSession(systemSession);
        for (Workspace workspace : workspaceList) {
            Integer workspaceId = workspace.getWorkspaceId();
            CacheManager.getInstance().addWorkspace(workspaceId, workspace);
            // put replaces any factory already cached for this id, and the cache's removal
            // listener then closes the replaced one.
            SessionFactoryCache.getInstance().put(workspaceId, new WorkspaceSessionFactory(workspace));
        }
        ServerContext.getInstance().setHibernateUp(true);
        et.stop();
        log.info(" ------------------- Finish Hibernate Util ------------------- ");
    }

    public static void stop() {
        SessionFactoryCache.getInstance().invalidateAll();
    }

    /**
     * SYSTEM SESSION FACTORY (workspace entries, etc)
     */
    public static void startSystemFactory() {
        log.INFO("Starting SYSTEM session factory");
        // Schema and credentials come from SystemProperties; the connection URL is added inside
        // initConfiguration.
        Configuration systemConfiguration = initConfiguration(
                SystemProperties.getDbSystemSchema(),
                SystemProperties.getDbUserName(),
                SystemProperties.getDbPassword()
        );
        // initConfiguration has already read hibernate.cfg.xml, before the URL, schema and
        // credentials are set, so the file is not read again here.
        systemSessionFactory = systemConfiguration
                .buildSessionFactory();
        log.INFO("SYSTEM session factory: OK");
    }

    public static Session getSystemSession() {
        return systemSessionFactory.openSession();
    }

    /**
     * SESSION FACTORIES FOR WORKSPACES
     * @param workspaceId workspaceId
     * @return WorkspaceSessionFactory of the workspace
     * @throws IllegalArgumentException if workspaceId is null
     */
    public static WorkspaceSessionFactory getWorkspaceSessionFactory(Integer workspaceId) {
        // After the null check the cache either returns the existing factory or builds one from
        // CacheManager's workspace. If building fails it throws ServerException, so this path does
        // not return null.
        if (workspaceId == null) {
            throw new IllegalArgumentException("getWorkspaceSessionFactory: workspaceId can't be null");
        }
        return SessionFactoryCache.getInstance().get(workspaceId);
    }

    public static SessionFactory getSessionFactory(Integer workspaceId) {
        WorkspaceSessionFactory wsf = getWorkspaceSessionFactory(workspaceId);
        if (wsf == null) {
            log.error("SessionFactory for workspace with id: " + workspaceId + " not found!");
            throw new ServerException("SessionFactory for workspace " + workspaceId + " not configured.");
        }
        return wsf.getSessionFactory();
    }

    /**
     * Reconfigures the session factory of the specified workspace and, when cluster sync is enabled,
     * sends the restart command to the cluster.
     * @param workspaceId workspaceId
     */
    public static void reloadSessionFactory(Integer workspaceId) {
        // refresh only logs its own reconfiguration errors, so the cluster command is still sent
        // afterwards. Only a cluster failure surfaces, as ServerException.
        SessionFactoryCache.getInstance().refresh(workspaceId);
        if (ClusterCommandService.isClusterSyncEnabled()) {
            try {
                ServerContext.getInstance().execClusterCommand(
                        ClusterCommand.getRestartWorkspaceSessionFactoryCommand(workspaceId));
            } catch (Exception e) {
                throw new ServerException("Failed to update cluster cache", e);
            }
        }
    }


    public static void closeSession(Session dbSession) {
        // Null and already closed sessions are ignored. clear detaches every entity from the
        // persistence context before the session closes.
        if (dbSession != null && dbSession.isOpen()) {
            dbSession.clear();
            dbSession.close();
        }
    }

    public static Boolean isSessionFactoryUp(Integer workspaceId) {
        try {
            // get may build a factory for a workspace not yet cached. Any failure, including one
            // that cannot be loaded, gives false instead of an exception.
            WorkspaceSessionFactory wsf = SessionFactoryCache.getInstance().get(workspaceId);
            return wsf.isUp();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            log.error("isSessionFactoryUp: " + ExceptionUtils.getCauseMessage(e));
            return false;
        }
    }

    /**
     * Метод генерирует конфигурацию хибернейта
     * @param schemaName имя схемы
     * @param userName имя пользователя БД
     * @param password пароль пользователя БД
     * @return конфигурационный объект
     */
    public static Configuration initConfiguration(String schemaName, String userName, String password) {
		// configure() reads the default hibernate.cfg.xml from the classpath. Properties set
		// afterwards override the same keys from that file, so URL, schema, user and password
		// always come from here.
		Configuration configuration = new Configuration();
        configuration.configure();
        configuration.setProperty(Environment.URL, SystemProperties.getDbConnectionURL());
        configuration.setProperty(Environment.DEFAULT_SCHEMA, schemaName);
        configuration.setProperty(Environment.USER, userName);
        configuration.setProperty(Environment.PASS, password);
        return configuration;
	}
}
