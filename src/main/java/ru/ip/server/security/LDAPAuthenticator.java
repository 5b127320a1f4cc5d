package ru.ip.server.security;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;

/**
 * Checks a login name and password against the directory given by the settings ldapHost,
 * ldapDomain and ldapSearchBase, through the JDK's JNDI LDAP provider. Succeeds silently and
 * throws on any failure.
 */
public class LDAPAuthenticator {

    private static final Log log = Log.getLogger(LDAPAuthenticator.class);

    private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * JNDI fills {0} from the filter arguments and escapes it as an attribute value, so loginName
     * is matched literally.
     */
    private static final String USER_SEARCH_FILTER = "(&(objectClass=user)(sAMAccountName={0}))";

    /**
     * Binds as loginName@ldapDomain with the password, then looks the account up by
     * sAMAccountName under ldapSearchBase.
     *
     * @throws AuthenticationException when the password is empty, the bind is refused or the
     *                                 account is not found under the search base
     * @throws NamingException         when the directory cannot be reached or searched
     */
    public void authenticate(String loginName, String password) throws NamingException {
        // An LDAP simple bind with an empty password is an anonymous bind (RFC 4513) and would
        // succeed without checking anything.
        if (loginName == null || loginName.isEmpty() || password == null || password.isEmpty()) {
            throw new AuthenticationException("Empty login name or password");
        }
        String domain = SystemProperties.getLdapDomain();
        String principal = domain == null || domain.isEmpty() ? loginName : loginName + "@" + domain;

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
        env.put(Context.PROVIDER_URL, getProviderUrl(SystemProperties.getLdapHost()));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);

        // The bind happens here: a refused password throws AuthenticationException before any
        // search, with no context yet to close.
        DirContext context = new InitialDirContext(env);
        try {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // No attributes are fetched, because only whether a match exists matters.
            searchControls.setReturningAttributes(new String[0]);
            NamingEnumeration<SearchResult> results = context.search(SystemProperties.getLdapSearchBase(),
                    USER_SEARCH_FILTER, new Object[]{loginName}, searchControls);
            try {
                // A successful bind is not enough: the account must also lie under ldapSearchBase.
                if (!results.hasMore()) {
                    throw new AuthenticationException("User " + loginName + " not found in " + SystemProperties.getLdapSearchBase());
                }
            } finally {
                // The enumeration and then the context are closed even when the lookup throws, so
                // the connection is released.
                results.close();
            }
            log.info("LDAP user " + principal + " authenticated");
        } finally {
            context.close();
        }
    }

    /**
     * A host without a scheme, such as "dc1.example.com" or "dc1:389", is reached over ldap://.
     */
    private static String getProviderUrl(String ldapHost) throws ConfigurationException {
        if (ldapHost == null || ldapHost.trim().isEmpty()) {
            throw new ConfigurationException("Setting ldapHost is empty");
        }
        String host = ldapHost.trim();
        return host.contains("://") ? host : "ldap://" + host;
    }
}
