/*
 * Holds the single parsed license for the server and answers user-count and module queries from
 * it. The first getInstance call creates the holder, and its constructor loads the license from
 * License.txt in the JBoss config directory. That load happens only after the checker jar's MD5
 * matches a fixed value; otherwise, or on any error, a default license is used. getUserCount
 * reloads the license at most once an hour, while the module getters read whatever license the
 * last load left in place.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;

import ru.ip.server.SystemProperties;
import ru.ip.server.license.IPLicense;
import ru.ip.server.license.IPLicenseChecker;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;

public class LicenseHolder {

    private static final Log log = Log.getLogger(LicenseHolder.class);

    private IPLicense license;

    private static LicenseHolder instance;

    /**
     * Null until the first getUserCount call, so that call always reloads, even though the
     * constructor has just loaded the license.
     */
    private DateTime nextReloadTime;

    private LicenseHolder() {
        loadLicense();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two holders and load the license
     * twice.
     */
    public static synchronized LicenseHolder getInstance() {
        if (instance == null) {
            instance = new LicenseHolder();
        }
        return instance;
    }

    private static String getLicenseFilePath() {
        return FilenameUtils.concat(System.getProperty("jboss.server.config.dir"), "License.txt");
    }

    /**
     * license is not cleared before loading, so when the checksum fails or getLicense throws, the
     * previously loaded license stays; the default is used only if license ends up null.
     */
    void loadLicense() {
        log.INFO("Loading IPLicense for Host " + OSUtils.getHostName()
                + " (" + CommonUtils.join(OSUtils.getHostAddressList(), ", ") + ")");

        String licFilePath = getLicenseFilePath();
        try {
            String licJarFile = FilenameUtils.concat(SystemProperties.getServerLibDir(), "ip-license-1.4.jar");
            String md5hash = OSUtils.getMD5FileCheckSum(licJarFile);
            // the license checker jar is only trusted if its checksum matches
            if ("3a96e8f5f631ae227a0afbafb6143025".equals(md5hash)) {
                log.info("Loading License from file " + licFilePath);
                license = IPLicenseChecker.getLicense(licFilePath);
            } else {
                log.warn("Failed to validate License checker! (" + licJarFile + ")");
            }
        } catch (Exception e) {
            log.error("License Error: " + ExceptionUtils.getCauseMessage(e), e);
        }
        if (license == null) {
            log.warn("License file " + licFilePath + " not found or corrupted (Host " + OSUtils.getHostName() + ", IP " + OSUtils.getHostAddress() + "). Loading DEFAULT License.");
            license = IPLicense.getDefaultLicense();
        }
        license.printInfo();
        log.INFO("License processed");
    }

    public int getUserCount() {
        // Example: a call at 10:00 reloads and sets the next reload to 11:00; calls before 11:00
        // reuse the license, and the first call after 11:00 reloads again.
        if (nextReloadTime == null || DateTime.now().isAfter(nextReloadTime)) {
            loadLicense();
            nextReloadTime = DateTime.now().plusHours(1);
        }
        if (license == null) return 0;
        return license.getUserCount();
    }

    public Map<String, String> getModules() {
        return license.getModules();
    }

    public Integer getModuleCount(String moduleName) {
        return license.getModule(moduleName);
    }

    public List<String> getRoleModuleList(String roleShortName) {
        return CommonUtils.emptySub(license.getRoleModules(roleShortName), new ArrayList<>());
    }
}
