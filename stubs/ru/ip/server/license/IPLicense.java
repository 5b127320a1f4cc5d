/*
 * STAND-IN for the licence class of the maker's licence jar (WEB-INF/lib/ip-license-1.4.jar), which cannot be had.
 * Only the members the server calls. The default licence grants no login seat and no module.
 */
package ru.ip.server.license;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

public class IPLicense {

    private static final Logger log = Logger.getLogger(IPLicense.class);

    private final int userCount;

    private final Map<String, String> modules;

    private IPLicense(int userCount, Map<String, String> modules) {
        this.userCount = userCount;
        this.modules = modules;
    }

    /**
     * The licence used when no licence file is accepted: no seat, no module.
     */
    public static IPLicense getDefaultLicense() {
        return new IPLicense(0, Collections.emptyMap());
    }

    public void printInfo() {
        log.info("License: DEFAULT (stand-in), users=" + userCount + ", modules=" + modules);
    }

    public int getUserCount() {
        return userCount;
    }

    public Map<String, String> getModules() {
        return modules;
    }

    /**
     * The count of a module; 0 when the licence does not list it.
     */
    public Integer getModule(String moduleName) {
        String count = modules.get(moduleName);
        return count == null ? 0 : Integer.valueOf(count);
    }

    public List<String> getRoleModules(String roleShortName) {
        return Collections.emptyList();
    }
}
