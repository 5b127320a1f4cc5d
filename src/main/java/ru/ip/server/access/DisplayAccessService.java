/*
 * Decides display access. The ANY access type always allows, DISABLED always denies, and any other
 * type defers to the cached DisplayAccess for that display and user. checkAccessOrThrowException
 * applies this to the current context user and throws AccessException naming the display when
 * access is denied.
 */
package ru.ip.server.access;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.AccessException;
import ru.ip.server.presentation.DisplayAccessType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.ContextUtils;

public class DisplayAccessService {

    public void checkAccessOrThrowException(DisplayDescription displayDescription) {
        if (!validateDisplayAccess(displayDescription, ContextUtils.getCurrentUserId())) {
            throw new AccessException("У вас нет прав на просмотр экрана '" + displayDescription.getDisplayName() + "'");
        }
    }

    public boolean validateDisplayAccess(DisplayDescription displayDescription, Integer userId) {
        DisplayAccessType displayAccessType = displayDescription.getAccessType();
        if (displayAccessType == DisplayAccessType.ANY) {
            return true;
        } else if (displayAccessType == DisplayAccessType.DISABLED) {
            return false;
        } else {
            DisplayAccess displayAccess = CacheManager.getInstance().getDisplayAccess(displayDescription.getDisplayId(), userId);
            return displayAccess.hasAccess();
        }
    }

}
