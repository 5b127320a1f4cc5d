/*
 * Builds the license module list for one workspace from its stored tariff, reading the Workspace
 * row without linked or calculated fields. WorkspaceModulesCache uses it to fill cache misses.
 */
package ru.ip.server.security;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.QueryUtils;

public class WorkspaceModuleLoader {
    private WorkspaceModuleLoader() {}

    /**
     * Loads the workspace record and returns the portal module together with the workspace tariff module
     */
    public static List<LicenseModule> getWorkspaceModules(Integer workspaceId) {
        EntityDTO workspaceDTO = QueryUtils.select()
                .from("Workspace")
                .whereId(workspaceId)
                .skipLinkedFields(true)
                .skipCalculatedFields(true)
                .getRecord();
        // Through WorkspaceModulesCache.get, this ValidationException surfaces as a
        // ServerException.
        if (workspaceDTO == null) {
            throw new ValidationException("Workspace with id=" + workspaceId + " not found");
        }

        // The list always has two entries with PORTAL first. The second is whatever fromString
        // returns for tariff_name, even a duplicate of PORTAL.
        LicenseModule workspaceTariff = LicenseModule.fromString(workspaceDTO.getAsString("tariff_name"));
        return Collections.unmodifiableList(Stream.of(LicenseModule.PORTAL, workspaceTariff)
                .collect(Collectors.toList()));
    }

}
