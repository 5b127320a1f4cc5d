/*
 * Builds the WorkspaceIntegrationService described by a workspace integration record. One overload
 * finds the active sys_workspace_integration row of the current workspace for a type name and
 * hands it to the other. That one reads the type and connection settings from the row, decrypts
 * stored secrets with decryptValue and constructs the matching email or Telegram service. Both
 * return null when no row or no supported type is found.
 */
package ru.ip.server.integration.workspace;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.AESUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class WorkspaceIntegrationServiceFactory {

    private WorkspaceIntegrationServiceFactory() {}

    public static WorkspaceIntegrationService getIntegrationService(String integrationTypeString) {
        // The name is resolved to the enum first, and its canonical name is what the query binds.
        WorkspaceIntegrationType integrationType = CommonUtils.searchEnumItemByName(WorkspaceIntegrationType.class, integrationTypeString);
        EntityDTO workspaceIntegrationDTO = QueryUtils.select()
                .from("sys_workspace_integration")
                .where("workspaceId=:_ws_id and integrationType=:_i_type and isActive=1")
                .bind("_ws_id", ContextUtils.getWorkspaceId())
                .bind("_i_type", CastUtils.toTypedBindingValue(integrationType.name(), SystemDataType.STRING))
                .getRecord();

        // No active integration of this type in the current workspace gives null.
        if (CommonUtils.isEmpty(workspaceIntegrationDTO)) {
            return null;
        }

        return getIntegrationService(workspaceIntegrationDTO);
    }

    public static WorkspaceIntegrationService getIntegrationService(EntityDTO workspaceIntegrationDTO) {
        // A row without a type yields no service.
        if (workspaceIntegrationDTO.isFieldEmpty("integrationType")) {
            return null;
        }

        WorkspaceIntegrationType integrationType = CommonUtils.searchEnumItemByName(WorkspaceIntegrationType.class,
                workspaceIntegrationDTO.getAsString("integrationType"));

        Integer workspaceId = workspaceIntegrationDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);

        // Both email directions share these connection settings; the three flags count as false
        // when stored as null.
        if (WorkspaceIntegrationType.EMAIL_OUT.equals(integrationType)
                || WorkspaceIntegrationType.EMAIL_IN.equals(integrationType)) {
            String protocol = workspaceIntegrationDTO.getAsString("protocol");
            String hostName = workspaceIntegrationDTO.getAsString("remoteHost");
            Integer portNumber = workspaceIntegrationDTO.getAsInteger("remotePort");
            boolean isTls = workspaceIntegrationDTO.getAsBooleanNullSub("enableTls", false);
            boolean isSsl = workspaceIntegrationDTO.getAsBooleanNullSub("enableSsl", false);
            boolean authRequired = workspaceIntegrationDTO.getAsBooleanNullSub("authenticationRequired", false);
            String userName = workspaceIntegrationDTO.getAsString("userName");
            // Null when the row holds no access token, since decryptValue returns null for an
            // empty value.
            String accessToken = decryptValue(workspaceIntegrationDTO, "accessToken");
            if (WorkspaceIntegrationType.EMAIL_OUT.equals(integrationType)) {
                EmailOutWorkspaceIntegrationService integrationService = new EmailOutWorkspaceIntegrationService(workspaceId,
                        protocol, hostName, portNumber, isSsl, isTls, authRequired, userName, accessToken);
                // The outgoing service also gets a DKIM signer from the domain, the selector and
                // the decrypted RSA key.
                integrationService.initDKIMSigner(workspaceIntegrationDTO.getAsString("dkimDomain"),
                        workspaceIntegrationDTO.getAsString("dkimSelector"),
                        decryptValue(workspaceIntegrationDTO, "dkimRsaKey"));
                return integrationService;
            } else {
                EmailInWorkspaceIntegrationService integrationService = new EmailInWorkspaceIntegrationService(workspaceId,
                        protocol, hostName, portNumber, isSsl, isTls, authRequired, userName, accessToken);
                // The incoming service also needs the name of the folder it reads.
                integrationService.setInboxFolderName(workspaceIntegrationDTO.getAsString("inboxFolderName"));
                return integrationService;
            }
        }

        if (WorkspaceIntegrationType.TELEGRAM.equals(integrationType)) {
            // Telegram needs only the decrypted bot token.
            String accessToken = decryptValue(workspaceIntegrationDTO, "accessToken");
            return new TelegramWorkspaceIntegrationService(workspaceId, accessToken);
        }

        // Any type not handled above yields null.
        return null;
    }

    /**
     * Returns null for an empty stored value; otherwise decrypts with AES using the record's short
     * name and an IV derived from it, so a value only decrypts under the short name it was stored
     * for.
     */
    private static String decryptValue(EntityDTO workspaceIntegrationDTO, String fieldName) {
        try {
            String encryptedValue = workspaceIntegrationDTO.getAsString(fieldName);
            if (CommonUtils.isEmpty(encryptedValue)) {
                return null;
            }
            byte[] iv = AESUtils.getIV(workspaceIntegrationDTO.getShortName());
            return AESUtils.decrypt(encryptedValue, workspaceIntegrationDTO.getShortName(), "<AES_PASSWORD>", iv);
        } catch (Exception e) {
            // Any failure is rethrown with the field name and record id in the message.
            throw new ServerException("Failed decrypt " + fieldName + " for workspaceIntegration with id=" + workspaceIntegrationDTO.getId(), e);
        }
    }

}
