/*
 * STAND-IN for the licence checker of the maker's licence jar (WEB-INF/lib/ip-license-1.4.jar), which cannot be had.
 * It accepts no licence file: every call is refused.
 */
package ru.ip.server.license;

public class IPLicenseChecker {

    private IPLicenseChecker() {
    }

    public static IPLicense getLicense(String licenseFilePath) {
        throw new IllegalStateException("License file " + licenseFilePath + " refused: no license checker available");
    }
}
