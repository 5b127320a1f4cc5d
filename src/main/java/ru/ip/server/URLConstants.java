/*
 * Default scheme and path fragments; each path starts with a slash so it can follow a host
 * directly.
 */
package ru.ip.server;

// URL Константы
public class URLConstants {
    private URLConstants() {
    }
    
    public static final String DEFAULT_PROTOCOL = "http://";
    public static final String NO_AUTH_PATH = "/noauth";
    public static final String CLUSTER_PATH = "/cluster";
    public static final String PAYMENT_PATH = "/payment";
}
