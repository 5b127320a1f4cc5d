/*
 * Unchecked exception for license failures, with the message taken from localized system messages
 * by key. The constructor is package-private, so code outside the package creates it only through
 * the four factory methods. AuthService.login catches it and returns its message as an
 * UNAUTHORIZED text response.
 */
package ru.ip.server.security;

import ru.ip.server.localization.LocalizationService;

public class LicenseException extends RuntimeException{

    private static final long serialVersionUID = -8711065967210043407L;

    LicenseException(String exMsg){super(exMsg);}

    public static LicenseException getLimitExceededException(){
        return new LicenseException(LocalizationService.getInstance().getLocalizedSystemMessage("LicenseException.LIMIT_EXCEEDED"));
    }

    public static LicenseException getLimitExpiredException(){
        return new LicenseException(LocalizationService.getInstance().getLocalizedSystemMessage("LicenseException.LICENSE_EXPIRED"));
    }

    public static LicenseException getLicenseNotFoundException(){
        return new LicenseException(LocalizationService.getInstance().getLocalizedSystemMessage("LicenseException.LICENSE_NOT_FOUND"));
    }

    public static LicenseException getRoleLicenseNotFoundException(){
        return new LicenseException(LocalizationService.getInstance().getLocalizedSystemMessage("LicenseException.ROLE_LICENSE_NOT_FOUND"));
    }

}
