/*
 * Checks that WorkspaceSessionFactory holds back rebuilds while reconfiguration is disabled, using
 * a subclass whose builder returns a proxy that only tracks whether it was closed. One test walks
 * a single factory through enable, disable and reconfigure calls, comparing factories by identity
 * and by isClosed.
 */
package ru.ip.server.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.SessionFactory;
import org.junit.Test;

import ru.ip.server.database.table.single.Workspace;

/**
 * Reconfiguration requested while it is disabled is deferred: the current factory stays in use
 * until reconfiguration is enabled again, and is then rebuilt once.
 */
public class WorkspaceSessionFactoryTest {

    /**
     * Builds stand-in factories that only know whether they are closed, so no database is needed.
     */
    private static class StubWorkspaceSessionFactory extends WorkspaceSessionFactory {
        StubWorkspaceSessionFactory() {
            // The workspace is a bare instance; the stub builder below never reads it.
            super(new Workspace());
        }

        @Override
        SessionFactory buildSessionFactory() {
            // Each built factory has its own flag, so closing one never marks the next as closed.
            AtomicBoolean closed = new AtomicBoolean(false);
            return (SessionFactory) Proxy.newProxyInstance(SessionFactory.class.getClassLoader(), new Class<?>[] {SessionFactory.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "close":
                                closed.set(true);
                                return null;
                            case "isClosed":
                                return closed.get();
                            // equals and hashCode follow identity, so two proxies always compare
                            // as different objects.
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            // Every other method answers a fixed string; one declared with another
                            // return type would throw ClassCastException at the proxy.
                            default:
                                return "SessionFactory stub";
                        }
                    });
        }
    }

    @Test
    public void reconfigurationIsDeferredWhileDisabled() {
        WorkspaceSessionFactory wsf = new StubWorkspaceSessionFactory();
        SessionFactory first = wsf.getSessionFactory();

        wsf.disableReconfiguration();
        wsf.enableReconfiguration();
        assertSame("nothing to rebuild", first, wsf.getSessionFactory());

        // Two requests while disabled keep the first factory in use and still open.
        wsf.disableReconfiguration();
        wsf.reConfigureSessionFactory();
        wsf.reConfigureSessionFactory();
        assertSame(first, wsf.getSessionFactory());
        assertFalse(first.isClosed());

        // Re-enabling performs the pending rebuild once and closes the first factory.
        wsf.enableReconfiguration();
        SessionFactory second = wsf.getSessionFactory();
        assertNotSame(first, second);
        assertTrue(first.isClosed());
        assertSame("rebuilt once", second, wsf.getSessionFactory());

        // While enabled, a request rebuilds at once and closes the factory it replaces.
        wsf.reConfigureSessionFactory();
        assertNotSame(second, wsf.getSessionFactory());
        assertTrue(second.isClosed());
    }
}
