package ru.ip.server.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.w3c.dom.Document;

import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * The Hibernate SessionFactory of one workspace. It connects as the workspace database user with
 * the workspace schema as default schema, and maps one dynamic-map entity per batch of every
 * active, non-abstract TABLE entity type of the workspace (entity name = table name + batch).
 * <p>
 * While reconfiguration is disabled, reconfiguration requests only mark the factory as stale and
 * the current factory stays in use. Once reconfiguration is enabled again, a stale factory is
 * rebuilt on the next getSessionFactory, unless a caller rebuilds it before.
 */
public class WorkspaceSessionFactory {

    private static final Log log = Log.getLogger(WorkspaceSessionFactory.class.getName());

    private final Workspace workspace;

    /**
     * Volatile, because getSessionFactory and isUp read it without the lock.
     */
    private volatile SessionFactory sessionFactory;

    private volatile boolean isReconfigurationEnabled = true;

    /**
     * Volatile, because getSessionFactory checks it before taking the lock.
     */
    private volatile boolean isReconfigurationPending = false;

    /**
     * Builds the factory right away, so a failure to build it is thrown from here.
     */
    public WorkspaceSessionFactory(Workspace workspace) {
        this.workspace = workspace;
        configureSessionFactory();
    }

    /**
     * A rebuild requested while reconfiguration was disabled is done here, once it is enabled
     * again. If that rebuild fails, the failure is logged and the current factory is returned.
     */
    public SessionFactory getSessionFactory() {
        // The unlocked check keeps the lock off the usual path. The check is repeated under the
        // lock, since another thread may have rebuilt the factory meanwhile.
        if (isReconfigurationPending && isReconfigurationEnabled) {
            synchronized (this) {
                if (isReconfigurationPending && isReconfigurationEnabled) {
                    try {
                        configureSessionFactory();
                    } catch (Exception e) {
                        // Cleared, so a rebuild that fails is not tried again on every call; a
                        // later reConfigureSessionFactory marks it again.
                        isReconfigurationPending = false;
                        log.error("Deferred reconfiguration of SessionFactory for workspace " + getSignature() + " failed: "
                                + ExceptionUtils.getCauseMessage(e), e);
                    }
                }
            }
        }
        return sessionFactory;
    }

    public boolean isUp() {
        // One read of the field, so the null check and isClosed see the same factory.
        SessionFactory currentSessionFactory = sessionFactory;
        return currentSessionFactory != null && !currentSessionFactory.isClosed();
    }

    public synchronized void close() {
        // The field keeps the closed factory, so isUp reports false afterwards.
        closeSessionFactory(sessionFactory);
    }

    /**
     * Unconditional rebuild: the new factory replaces the current one, which is then closed. If
     * the build fails, the current factory stays in use and the failure is thrown.
     */
    public synchronized void configureSessionFactory() {
        ExecutionTimer et = new ExecutionTimer(WorkspaceSessionFactory.class, "configureSessionFactory " + getSignature());
        SessionFactory newSessionFactory;
        try {
            // Built before anything is swapped, so a failure leaves the current factory and the
            // pending flag as they were.
            newSessionFactory = buildSessionFactory();
        } catch (Exception e) {
            log.error("SessionFactory for workspace " + getSignature() + " could not be configured: " + ExceptionUtils.getCauseMessage(e), e);
            throw ServerException.wrap2ServerException(e);
        }
        SessionFactory oldSessionFactory = sessionFactory;
        // The new factory is published before the old one is closed, so readers of the field after
        // the swap get an open factory.
        sessionFactory = newSessionFactory;
        isReconfigurationPending = false;
        closeSessionFactory(oldSessionFactory);
        et.stop();
        log.info("SessionFactory for workspace " + getSignature() + " has been configured");
    }

    /**
     * Rebuilds the factory, or, while reconfiguration is disabled, only records that a rebuild is
     * due.
     */
    public synchronized void reConfigureSessionFactory() {
        // Only marks the rebuild; getSessionFactory carries it out once reconfiguration is enabled
        // again.
        if (!isReconfigurationEnabled) {
            isReconfigurationPending = true;
            log.info("Reconfiguration of SessionFactory for workspace " + getSignature() + " is disabled and has been deferred");
            return;
        }
        configureSessionFactory();
    }

    public synchronized void enableReconfiguration() {
        // Enabling does not rebuild by itself; a pending rebuild waits for the next
        // getSessionFactory.
        isReconfigurationEnabled = true;
    }

    public synchronized void disableReconfiguration() {
        isReconfigurationEnabled = false;
    }

    SessionFactory buildSessionFactory() {
        Configuration configuration = HibernateUtil.initConfiguration(
                workspace.getShortName(),
                workspace.getDBUserName(),
                workspace.getDBUserPass());
        // A type whose description fails is logged and left out; the factory is still built from
        // the other types.
        for (EntityType entityType : getMappedEntityTypes()) {
            EntityDescription entityDescription;
            try {
                // A fresh description, not the cached one, so the mapping follows the stored
                // metadata even when the cache has not been refreshed yet.
                entityDescription = new EntityDescription(entityType);
            } catch (Exception e) {
                log.error("EntityType " + entityType.getTableName() + " (" + entityType.getEntityTypeId()
                        + ") is not mapped in workspace " + getSignature() + ": " + ExceptionUtils.getCauseMessage(e), e);
                continue;
            }
            // One mapping document per batch, each naming its entity as table name plus batch.
            for (Integer batch : entityDescription.getFieldByBatch().keySet()) {
                // A null document has already been logged by the mapping engine.
                Document document = HibernateMappingEngine.generatePartialMappingByEntity(entityDescription, batch);
                if (document != null) {
                    // Configuration.addDocument cannot read a DOM document on Java 17, so the
                    // document is serialised and added as a stream.
                    configuration.addInputStream(new ByteArrayInputStream(documentToBytes(document)));
                }
            }
        }
        return configuration.buildSessionFactory();
    }

    /**
     * Active TABLE entity types of the workspace. Abstract types have no tables, and QUERY types
     * are read through native SQL only.
     */
    private List<EntityType> getMappedEntityTypes() {
        Session session = HibernateUtil.getSystemSession();
        try {
            List<EntityType> entityTypes = session
                    .createQuery("from EntityType where workspaceId = :wsId and isActive = :isActive", EntityType.class)
                    .setParameter("wsId", workspace.getWorkspaceId())
                    .setParameter("isActive", Boolean.TRUE)
                    .list();
            // A null isAbstract counts as not abstract.
            entityTypes.removeIf(entityType -> CommonUtils.nullSub(entityType.getIsAbstract(), false)
                    || SourceType.fromString(entityType.getDsType()) != SourceType.TABLE);
            return entityTypes;
        } finally {
            // The system session is closed even when the query fails.
            HibernateUtil.closeSession(session);
        }
    }

    private static byte[] documentToBytes(Document document) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // The feature is set on the factory before a transformer is made, so the transform
            // runs under the JAXP secure-processing limits.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = factory.newTransformer();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(outputStream));
            return outputStream.toByteArray();
        } catch (TransformerException e) {
            throw new ServerException("Failed to serialise Hibernate mapping document", e);
        }
    }

    private void closeSessionFactory(SessionFactory sessionFactoryToClose) {
        // A null or already closed factory is skipped, so closing twice does nothing.
        if (sessionFactoryToClose != null && !sessionFactoryToClose.isClosed()) {
            sessionFactoryToClose.close();
            log.info("SessionFactory for workspace " + getSignature() + " has been closed");
        }
    }

    private String getSignature() {
        return workspace.getSignature();
    }
}
