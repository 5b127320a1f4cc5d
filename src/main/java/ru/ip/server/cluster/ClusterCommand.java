/*
 * Encodes cache and session-factory commands for other cluster nodes and carries them out when
 * they arrive. Each builder puts the command name and its ids into a map, turns it into JSON and
 * passes it through encryptCommand. executeClusterCommand runs the reverse path: decryptCommand,
 * then JSON parsing, then a dispatch on the command name. Encryption depends on shared static
 * state: the first call to encryptCommand or decryptCommand reads the cluster key once and fixes
 * isEncryptionOn and encryptionKey for the rest of the process. A node without a key sends and
 * reads plain JSON, while a node with one expects Base64 ciphertext.
 */
package ru.ip.server.cluster;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.database.SessionFactoryCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.client.RestClientUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;

public class ClusterCommand implements Serializable {

    private static final Log log = Log.getLogger(ClusterCommand.class.getName());

    public static final String ADD_CACHE = "addCache";
    public static final String UPDATE_CACHE = "updateCache";
    public static final String REMOVE_CACHE = "removeCache";
    public static final String RESTART_HIBERNATE = "restartWorkspaceSessionFactory";

    private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";

    // IV length and authentication tag length used by the default AES/GCM provider
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH_BITS = 128;

    /**
     * Stays null unless isEncryptionOn becomes 'y'.
     */
    private static Key encryptionKey = null;

    /**
     * Three-state flag: 'u' until initEncryptionKey first runs, then 'y' when a cluster key is set
     * or 'n' when it is empty; nothing in this class sets it back to 'u', so a later change to the
     * key is not picked up.
     */
    private static char isEncryptionOn = 'u'; // unknown

    private static final long serialVersionUID = 6734402838977589418L;

    /**
     * Serializes the command map to JSON and encrypts it, so every public builder returns the
     * exact string that executeClusterCommand accepts.
     */
    private static String getJSONCommand(Map<String, Object> commandMap)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException {
        return encryptCommand(RestClientUtils.mapToJson(commandMap));
    }

    /**
     * Carries only the entity type id and entity id; the receiving node reloads the record itself
     * before passing it to CacheUpdater. The update and remove builders below differ only in the
     * command name.
     */
    public static String getAddCacheCommand(Integer entityTypeId, Integer entityId)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException {
        Map<String, Object> command = new HashMap<>();
        command.put(ClusterCommandField.COMMAND, ADD_CACHE);
        command.put(ClusterCommandField.ENTITY_TYPE_ID, entityTypeId);
        command.put(ClusterCommandField.ENTITY_ID, entityId);
        return getJSONCommand(command);
    }

    public static String getUpdateCacheCommand(Integer entityTypeId, Integer entityId)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException {
        Map<String, Object> command = new HashMap<>();
        command.put(ClusterCommandField.COMMAND, UPDATE_CACHE);
        command.put(ClusterCommandField.ENTITY_TYPE_ID, entityTypeId);
        command.put(ClusterCommandField.ENTITY_ID, entityId);
        return getJSONCommand(command);
    }

    public static String getRemoveCacheCommand(Integer entityTypeId, Integer entityId)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException {
        Map<String, Object> command = new HashMap<>();
        command.put(ClusterCommandField.COMMAND, REMOVE_CACHE);
        command.put(ClusterCommandField.ENTITY_TYPE_ID, entityTypeId);
        command.put(ClusterCommandField.ENTITY_ID, entityId);
        return getJSONCommand(command);
    }

    /**
     * Carries only the workspace id; the receiver reconfigures that workspace's session factory if
     * it holds one.
     */
    public static String getRestartWorkspaceSessionFactoryCommand(Integer workspaceId)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException {
        Map<String, Object> command = new HashMap<>();
        command.put(ClusterCommandField.COMMAND, RESTART_HIBERNATE);
        command.put(ClusterCommandField.WORKSPACE_ID, workspaceId);
        return getJSONCommand(command);
    }

    /**
     * Decrypts, parses and dispatches a string built by one of the get...Command methods. Unknown
     * command names fall through both branches without error, while unparsable JSON or missing ids
     * raise IllegalArgumentException.
     */
    public static void executeClusterCommand(String commandString)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, IOException {

        commandString = decryptCommand(commandString);

        // An empty string, whether after decryption or with encryption off, is treated as nothing
        // to do rather than as an error.
        if (CommonUtils.isEmpty(commandString)) {
            return;
        }

        Map<String, Object> commandMap = RestClientUtils.jsonToMap(commandString);

        if (CommonUtils.isEmpty(commandMap)) {
            throw new IllegalArgumentException("Failed to parse commandString: " + commandString);
        }

        String command = CastUtils.getStringValue(commandMap.get(ClusterCommandField.COMMAND));

        if (CommonUtils.isEmpty(command)) {
            throw new IllegalArgumentException("Command not found.");
        }

        // The three cache commands share the id checks and the record lookup, and then differ only
        // in which CacheUpdater method receives the record.
        if (command.equals(ADD_CACHE) || command.equals(UPDATE_CACHE) ||
                command.equals(REMOVE_CACHE)) {

            Integer entityTypeId = CastUtils.getIntegerValue(commandMap.get(ClusterCommandField.ENTITY_TYPE_ID));
            Integer entityId = CastUtils.getIntegerValue(commandMap.get(ClusterCommandField.ENTITY_ID));

            if (entityTypeId == null || entityId == null) {
                throw new IllegalArgumentException("entityTypeId or entityId is null. (entityTypeId=" + entityTypeId +
                        ", entityId=" + entityId + ")");
            }

            // The record is read afresh by type and id on this node, so the command carries ids
            // only, never entity data.
            EntityDTO entityDTO = QueryUtils.getRecordById(entityTypeId, entityId);
            if (command.equals(ADD_CACHE)) {
                CacheUpdater.addCache(entityDTO);
            } else if (command.equals(UPDATE_CACHE)) {
                CacheUpdater.updateCache(entityDTO);
            } else if (command.equals(REMOVE_CACHE)) {
                CacheUpdater.removeCache(entityDTO);
            }
        } else if (command.equals(RESTART_HIBERNATE)) {
            Integer workspaceId = CastUtils.getIntegerValue(commandMap.get(ClusterCommandField.WORKSPACE_ID));
            if (workspaceId == null) {
                throw new IllegalArgumentException("workspaceId is null");
            }
            // A workspace for which this node holds no session factory is skipped silently.
            if (SessionFactoryCache.getInstance().isPresent(workspaceId)) {
                SessionFactoryCache.getInstance().get(workspaceId).reConfigureSessionFactory();
            }
        }
    }

    /**
     * Only called after the flag has been checked as 'y', so the null key of the 'n' state never
     * reaches a cipher from here.
     */
    private static Key getEncryptionKey() throws NoSuchAlgorithmException {
        if (isEncryptionOn == 'u') {
            initEncryptionKey();
        }
        return encryptionKey;
    }

    private static void initEncryptionKey() throws NoSuchAlgorithmException {
        String systemClusterKey = SystemProperties.getClusterKey();
        if (!CommonUtils.isEmpty(systemClusterKey)) {
            // The key bytes are the characters of the checksum string, so that string's length
            // sets the AES key size; a length other than 16, 24 or 32 bytes makes cipher init fail
            // with InvalidKeyException.
            encryptionKey = new SecretKeySpec(OSUtils.getMD5StringCheckSum(systemClusterKey).getBytes(), "AES");
            isEncryptionOn = 'y';
            log.info("initEncryptionKey: clusterKey is not null. isEncryptionOn='y'");
        } else {
            isEncryptionOn = 'n'; // No encryption key - no encryption
            log.info("initEncryptionKey: clusterKey is NULL. isEncryptionOn='n' (see system.properties file)");
        }
    }

    public static String encryptCommand(String plainTextCommand)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        if (isEncryptionOn == 'u') {
            initEncryptionKey();
        }

        if (isEncryptionOn != 'y') {
            return plainTextCommand; // Encryption turned off
        }

        // A new Cipher is created on each call, so these static methods share no cipher state.
        // Init without parameters lets the provider pick a fresh random IV each time.
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getEncryptionKey());
        byte[] iv = cipher.getIV();
        // GCM output is the ciphertext followed by the 16-byte tag. For a 100-byte JSON string
        // that gives 116 bytes; adding the IV gives 128 bytes, which Base64 encodes to 172
        // characters.
        byte[] encValue = cipher.doFinal(plainTextCommand.getBytes());
        // The IV is sent in front of the ciphertext so the receiving node can decrypt
        byte[] ivAndValue = new byte[iv.length + encValue.length];
        System.arraycopy(iv, 0, ivAndValue, 0, iv.length);
        System.arraycopy(encValue, 0, ivAndValue, iv.length, encValue.length);
        return Base64.getEncoder().encodeToString(ivAndValue);
    }

    public static String decryptCommand(String encryptedCommand)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        if (isEncryptionOn == 'u') {
            initEncryptionKey();
        }

        if (isEncryptionOn != 'y') {
            return encryptedCommand; // Encryption turned off
        }

        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        // The layout read back is the one encryptCommand writes: the first GCM_IV_LENGTH bytes are
        // the IV, and the rest is ciphertext plus tag.
        byte[] decodedValue = Base64.getDecoder().decode(encryptedCommand);
        try {
            cipher.init(Cipher.DECRYPT_MODE, getEncryptionKey(),
                    new GCMParameterSpec(GCM_TAG_LENGTH_BITS, decodedValue, 0, GCM_IV_LENGTH));
        } catch (InvalidAlgorithmParameterException e) {
            // Wrapped so that callers only deal with the exceptions this method already declares.
            throw new InvalidKeyException(e);
        }
        // doFinal checks the tag; a wrong key or an altered message throws AEADBadTagException, a
        // BadPaddingException, instead of returning garbage.
        byte[] decValue = cipher.doFinal(decodedValue, GCM_IV_LENGTH, decodedValue.length - GCM_IV_LENGTH);
        // Uses the platform default charset, matching getBytes() in encryptCommand.
        return new String(decValue);
    }
}
