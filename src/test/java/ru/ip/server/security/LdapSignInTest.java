/*
 * Checks that a user whose authType is LDAP signs in against a local in-memory directory that maps
 * a login@domain bind to the matching account. The directory method builds and starts that
 * directory with one account, and both main and the class setup use it. The setup points the
 * server's LDAP settings at the directory's port before starting the server; the teardown stops
 * it. The test creates the user, then tries the right and a wrong password, and checks the results
 * and the failed-attempt count.
 */
package ru.ip.server.security;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.Properties;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Sign-in of a user whose authType is LDAP against a directory (UnboundID's in-memory server) that answers as a
 * domain controller does: a bind as login@domain (the account's userPrincipalName), accounts of objectClass user
 * found by sAMAccountName. Run alone, it serves that directory for a try of the started server:
 * java -cp "target/test-classes:target/classes:$(cat target/test.classpath)" ru.ip.server.security.LdapSignInTest 3389
 */
public class LdapSignInTest {

    /**
     * Root entry of the directory; the search base given to the server is the people unit below
     * it.
     */
    private static final String BASE = "dc=example,dc=com";

    private static InMemoryDirectoryServer directory;

    /** The directory on 127.0.0.1 and the port (0: a free one), with the account ivan (password Secret-1). */
    static InMemoryDirectoryServer directory(int port) throws Exception {
        // setSchema(null) turns off schema checking, so entries of objectClass user with
        // sAMAccountName and userPrincipalName are accepted without defining them.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setSchema(null);
        // Listens on the loopback address only, without TLS; port 0 lets the system choose a free
        // port, read back later with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        // A one-element array lets the interceptor, created before the server, reach the server
        // once it is assigned below.
        InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                String name = request.getRequest().getBindDN();
                // An empty name (anonymous bind) or a valid DN passes unchanged; any other name,
                // such as a login@domain name, is looked up by userPrincipalName.
                if (!name.isEmpty() && !DN.isValidDN(name)) {
                    SearchResultEntry account = server[0].searchForEntry(BASE, SearchScope.SUB,
                            Filter.createEqualityFilter("userPrincipalName", name));
                    // With no matching account, the bind is sent to a DN that has no entry, so it
                    // fails as a wrong login would.
                    request.setRequest(new SimpleBindRequest(account == null ? "cn=" + name + "," + BASE : account.getDN(),
                            request.getRequest().getPassword().getValue()));
                }
            }
        });
        server[0] = new InMemoryDirectoryServer(config);
        // Entries are added parent first, since each DN needs its parent in the directory.
        server[0].add("dn: " + BASE, "objectClass: domain", "dc: example");
        server[0].add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        server[0].add("dn: cn=Ivan Petrov,ou=people," + BASE, "objectClass: user", "cn: Ivan Petrov", "sAMAccountName: ivan",
                "userPrincipalName: ivan@example.com", "userPassword: Secret-1");
        server[0].startListening();
        return server[0];
    }

    public static void main(String[] args) throws Exception {
        // Takes the port from the first argument and prints the directory's URL with its base,
        // then leaves it listening.
        System.out.println("ldap://127.0.0.1:" + directory(Integer.parseInt(args[0])).getListenPort() + "/" + BASE);
    }

    @BeforeClass
    public static void start() throws Exception {
        directory = directory(0);
        Properties settings = new Properties();
        // The server is given the directory's chosen port, a domain for login@domain binds and the
        // people unit as its search base.
        settings.setProperty("ldapHost", "127.0.0.1:" + directory.getListenPort());
        settings.setProperty("ldapDomain", "example.com");
        settings.setProperty("ldapSearchBase", "ou=people," + BASE);
        TestServer.start("ipserver_ldap", settings);
    }

    @AfterClass
    public static void stop() {
        // Stops the directory and closes any open connections.
        directory.shutDown(true);
    }

    @Test
    public void rightPasswordReachesTheLicenceCheckAndAWrongOneIsRefused() throws Exception {
        // The user is created with authType LDAP and no password of its own, so only the directory
        // can check it.
        assertEquals(201, TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"ivan\",\"fullName\":\"Ivan Petrov\","
                + "\"roleId\":1,\"status\":\"REGISTERED\",\"emailStatus\":\"CONFIRMED\",\"authType\":\"LDAP\"}").getStatus());
        // The right password passes the directory check, so the refusal comes from the licence
        // limit and not from the credentials.
        assertEquals("401 Превышен лимит лицензий", login("Secret-1"));
        assertEquals("401 Неверное имя пользователя или пароль", login("Secret-2"));
        // Only the wrong password counts as a failed attempt, so the count is 1 after two tries.
        assertEquals(1, TestServer.value("SELECT failed_login_attempts FROM system.ipuser WHERE login_name = 'ivan'"));
    }

    static String login(String password) throws Exception {
        MockHttpResponse response = TestServer.request("POST", "/json/login", null,
                "{\"user\":\"ivan\",\"password\":\"" + password + "\"}");
        // The status and body are joined as "status body", so one assertion checks both.
        return response.getStatus() + " " + response.getContentAsString();
    }
}
