/*
 * Manages workspace integration settings and the cluster daemons that serve them. Before save, an
 * empty short name receives a random UUID, the access token and DKIM RSA key are AES-encrypted,
 * and an active row's connection is tested by logging in, testing and logging out. After save,
 * activating a row creates its daemon info record if needed and starts the daemon for that
 * workspace and integration type. Deactivating a row stops the daemon only when no active row of
 * that type remains in the workspace. Daemon names map to the EMAIL_OUT, EMAIL_IN and TELEGRAM
 * types in both directions.
 */
package ru.ip.server.logic.system;

import java.util.Objects;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cluster.service.ClusterService;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.deamon.DaemonList;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.workspace.WorkspaceIntegrationService;
import ru.ip.server.integration.workspace.WorkspaceIntegrationServiceFactory;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.utils.AESUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "sys_workspace_integration")
public class WorkspaceIntegrationSystemLogic implements SystemLogicInterface {
    /**
     * Salt passed to AESUtils.encrypt for each encrypted field.
     */
    public static final String SALT = "12340987";

    public static final String INTEGRATION_TYPE_FIELD = "integrationType";
    public static final String PROTOCOL_FIELD = "protocol";
    public static final String REMOTE_HOST_FIELD = "remoteHost";
    public static final String REMOTE_PORT_FIELD = "remotePort";
    public static final String ENABLE_TLS_FIELD = "enableTls";
    public static final String ENABLE_SSL_FIELD = "enableSsl";
    public static final String USER_NAME_FIELD = "userName";
    public static final String ACCESS_TOKEN_FIELD = "accessToken";
    public static final String INBOX_FOLDER_NAME = "inboxFolderName";
    public static final String AUTHENTICATION_REQUIRED_FIELD = "authenticationRequired";
    public static final String DKIM_RSA_KEY_FIELD = "dkimRsaKey";
    public static final String DKIM_DOMAIN_NAME = "dkimDomain";
    public static final String DKIM_SELECTOR = "dkimSelector";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // The short name must be filled before encryption, because encryptFieldValue builds both
        // its key input and its IV from it.
        entityDTO.setIfEmpty(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        // Encryption comes before validateConnection, so the connection test receives the
        // already-encrypted values.
        encryptFieldValue(entityDTO, ACCESS_TOKEN_FIELD);
        encryptFieldValue(entityDTO, DKIM_RSA_KEY_FIELD);
        validateConnection(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        if (entityDTO.isActive()) {
            Integer workspaceId = entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            WorkspaceIntegrationType integrationType = CommonUtils.searchEnumItemByName(WorkspaceIntegrationType.class, entityDTO.getAsString(INTEGRATION_TYPE_FIELD));
            enableWorkspaceIntegrationDaemon(workspaceId, integrationType);
        }
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        entityDTO.setIfEmpty(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        // On update, a field is encrypted only when its text differs from the stored value. An
        // unchanged value is already ciphertext, and encrypting it again would wrap it a second
        // time.
        if (!CommonUtils.isSame(entityDTO.getAsString(ACCESS_TOKEN_FIELD), oldEntityDTO.getAsString(ACCESS_TOKEN_FIELD))) {
            encryptFieldValue(entityDTO, ACCESS_TOKEN_FIELD);
        }
        if (!CommonUtils.isSame(entityDTO.getAsString(DKIM_RSA_KEY_FIELD), oldEntityDTO.getAsString(DKIM_RSA_KEY_FIELD))) {
            encryptFieldValue(entityDTO, DKIM_RSA_KEY_FIELD);
        }
        validateConnection(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        final Integer workspaceId = entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        final WorkspaceIntegrationType integrationType =
                CommonUtils.searchEnumItemByName(WorkspaceIntegrationType.class, entityDTO.getAsString(INTEGRATION_TYPE_FIELD));

        // Only a change of the active flag matters here; editing other fields of an active row
        // does not restart its daemon.
        if (!Objects.equals(entityDTO.isActive(), oldEntityDTO.isActive())) {
            // Only a count of 0 stops the daemon. For example, if one EMAIL_IN row is switched off
            // and the query still finds 1 active EMAIL_IN row for the workspace, the daemon keeps
            // running.
            final int activeCount = getActiveIntegrationsCount(workspaceId, integrationType);
            if (entityDTO.isActive()) {
                enableWorkspaceIntegrationDaemon(workspaceId, integrationType);
            } else {
                if (activeCount == 0) {
                    disableWorkspaceIntegrationDaemon(workspaceId, integrationType);
                }
            }
        }
    }

    /**
     * Replaces the field with ciphertext produced with the row's short name, the fixed salt, and
     * an IV derived from the short name. An empty value is stored as null instead of being
     * encrypted. Any failure is rethrown as a ServerException that names the field.
     */
    public static void encryptFieldValue(EntityDTO entityDTO, String fieldName) {
        try {
            final String valueToEncode = entityDTO.getAsString(fieldName);
            if (!CommonUtils.isEmpty(valueToEncode)) {
                final String encrypted = AESUtils.encrypt(valueToEncode, entityDTO.getShortName(), SALT, AESUtils.getIV(entityDTO.getShortName()));
                entityDTO.set(fieldName, encrypted);
            } else {
                entityDTO.set(fieldName, null);
            }
        } catch (Exception e) {
            throw new ServerException("Failed encrypt " + fieldName, e);
        }
    }

    private void validateConnection(EntityDTO entityDTO) {
        // Inactive rows are saved untested, and so is a row for which the factory returns no
        // service. Nothing here catches an exception from login or testConnection, so one thrown
        // there propagates out of the before-save hook.
        if (entityDTO.isActive()) {
            final WorkspaceIntegrationService integrationService = WorkspaceIntegrationServiceFactory.getIntegrationService(entityDTO);
            if (integrationService == null) {
                return;
            }
            integrationService.login();
            integrationService.testConnection();
            integrationService.logout();
            ContextUtils.addMessage("Test Connection: SUCCESS");
        }
    }

    private int getActiveIntegrationsCount(Integer workspaceId, WorkspaceIntegrationType integrationType) {
        // Workspace id and type name are bound as parameters, and only rows with isActive=1 are
        // counted.
        return QueryUtils.select().from("sys_workspace_integration").where("workspaceId=:_ws_id and integrationType=:_i_type and isActive=1")
                .bind("_ws_id", workspaceId)
                .bind("_i_type", CastUtils.toTypedBindingValue(integrationType.name(), SystemDataType.STRING))
                .getCount();
    }

    private void enableWorkspaceIntegrationDaemon(Integer workspaceId, WorkspaceIntegrationType integrationType) {
        final String daemonName = getDaemonNameByIntegrationType(integrationType);
        // Makes sure a daemon info record exists, then re-reads it so that its short name can be
        // passed to ClusterService.
        DaemonList.createDaemonInfoIfNotExists(workspaceId, daemonName, 20);
        final EntityDTO daemonInfo = getDaemonInfoRecord(workspaceId, daemonName);
        if (!CommonUtils.isEmpty(daemonInfo)) {
            final ClusterService clusterService = new ClusterService();
            clusterService.startClusterDaemon(daemonInfo.getShortName());
        }
    }

    private void disableWorkspaceIntegrationDaemon(Integer workspaceId, WorkspaceIntegrationType integrationType) {
        final String daemonName = getDaemonNameByIntegrationType(integrationType);
        final EntityDTO daemonInfo = getDaemonInfoRecord(workspaceId, daemonName);
        if (!CommonUtils.isEmpty(daemonInfo)) {
            final ClusterService clusterService = new ClusterService();
            clusterService.stopClusterDaemon(daemonInfo.getShortName());
            // The stored record is marked inactive only if it was active, and it is written
            // through DatabaseUtils.directUpdate rather than doUpdate.
            if (daemonInfo.isActive()) {
                daemonInfo.set(FieldNameConstants.IS_ACTIVE, false);
                DatabaseUtils.directUpdate(daemonInfo);
            }
        }
    }

    private EntityDTO getDaemonInfoRecord(Integer workspaceId, String daemonName) {
        return QueryUtils.select().from("deamonInfo").where("workspaceId=:_ws_id and deamonName=:_d_name")
                .bind("_ws_id", workspaceId)
                .bind("_d_name", CastUtils.toTypedBindingValue(daemonName, SystemDataType.STRING))
                .getRecord();
    }

    public static boolean isWorkspaceIntegrationDaemonName(String daemonName) {
        return getWorkspaceIntegrationTypeByDaemonName(daemonName) != null;
    }

    public static WorkspaceIntegrationType getWorkspaceIntegrationTypeByDaemonName(String daemonName) {
        // Names are compared ignoring case; any other name gives null, so
        // isWorkspaceIntegrationDaemonName returns false for it.
        if ("workspace_sending_emails".equalsIgnoreCase(daemonName)) {
            return WorkspaceIntegrationType.EMAIL_OUT;
        } else if ("workspace_receiving_emails".equalsIgnoreCase(daemonName)) {
            return WorkspaceIntegrationType.EMAIL_IN;
        } else if ("workspace_telegram_bot".equalsIgnoreCase(daemonName)) {
            return WorkspaceIntegrationType.TELEGRAM;
        }
        return null;
    }

    public static String getDaemonNameByIntegrationType(WorkspaceIntegrationType integrationType) {
        if (WorkspaceIntegrationType.EMAIL_OUT.equals(integrationType)) {
            return "workspace_sending_emails";
        } else if (WorkspaceIntegrationType.EMAIL_IN.equals(integrationType)) {
            return "workspace_receiving_emails";
        } else if (WorkspaceIntegrationType.TELEGRAM.equals(integrationType)) {
            return "workspace_telegram_bot";
        }
        // Any integration type other than the three above has no daemon name and gives null.
        return null;
    }
}
