/*
 * Holds the server's configuration in one lazily created instance, filled from a system.properties
 * file and exposed mostly through static getters that call getInstance(). Loading first tries the
 * application server's configuration directory, or a configuration folder four levels above the
 * working directory, then the class path root. initializeSystemProperties then reads the mandatory
 * keys, parses booleans and numbers with defaults, and clamps the inactive-session timeout. The
 * path helpers join the loaded base paths with per-workspace folder names looked up through
 * CacheManager, so the workspace cache must already know the id.
 */
package ru.ip.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;

import ru.ip.server.attachment.StorageType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.search.text.TextSearchProvider;
import ru.ip.server.security.AuthenticationType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;

/**
 * Класс, описывающий параметры системы. Используется полный список параметров, из файла system.properties.
 */
public class SystemProperties {
	/**
	 * Separator for list-valued properties such as accountUniqueFields, nodeDaemons and
	 * importedClasses; on Windows hosts it also becomes the class path separator.
	 */
	private static final String ARRAY_VALUES_SEP_CHAR = ";";

	private final static Log log = Log.getLogger(SystemProperties.class);

	public final static String SYSTEM_PROPERTIES_FILE_NAME = "system.properties";

	/**
	 * Resolves to "UTC"; each load makes this the default zone for both the JVM and Joda-Time.
	 */
	public final static String SERVER_TIMEZONE = DateTimeZone.UTC.getID();
	public final static String SERVER_OS = System.getProperty("os.name");
	/**
	 * Read from the host once when the class is initialised and wrapped read-only, so later
	 * address changes are not seen; only toString uses it here.
	 */
	public final static List<String> SERVER_ADDRESS_LIST =
			Collections.unmodifiableList(OSUtils.getHostAddressList());

	/**
	 * Not read from the properties file; getStaticPath fills it lazily on first use, and load
	 * never resets it.
	 */
	private String staticPath;

	private String[] accountUniqueFields;
	private String clusterNodeLocalAddress;

	private String dbConnectionURL;
	private String dbSystemSchema;
	private String dbUserName;
	private String dbPassword;
	private Integer dbQueryTimeout;
	private Long dbInactiveSessionTimeout;

	private String baseDataPath;
	private String baseClassPath;

	private String applicationName;
	private String versionControlSystemRoot;
	private String javaHomeJDK;
	private String javaHomeJRE;
	private String deploymentFolder;
	/**
	 * Holds ';' until a load runs, then ';' on Windows hosts and ':' elsewhere; getPlatformLibPath
	 * joins jar paths with it.
	 */
	private String javaClasspathSepChar = ARRAY_VALUES_SEP_CHAR;

	private Boolean isTraceHttpRequestTimeOn = false;
	private Boolean isStartupTextReindexOn = false;
	private Boolean isStartupClassLibraryCompilationOn = false;

	private boolean isMultiTenantMode = false;
	private Boolean isDaemonModeOn = true;
	private boolean isKafkaModeOn = false;
	private String kafkaServiceURL = "";
	private Integer daysOfStoringKafkaSentData;
	private List<String> nodeDaemons;

	private String baseURL = "";
	private Boolean enableSendingEmails = false;
	private String sendEmailFromAddress;
	private Boolean enableReceivingEmails = false;

	private String clusterNodes = null;
	private String clusterKey = null;

	/**
	 * Kept across reloads when the file has no defaultAuthenticationType key, because load only
	 * assigns it when the key is present.
	 */
	private AuthenticationType defaultAuthenticationType = AuthenticationType.APPLICATION;
	private String ldapDomain;
	private String ldapHost;
	private String ldapSearchBase;

	private String loginComplexityRegex;
	private String loginComplexityMessage;
	private String passwordComplexityRegex;
	private String passwordComplexityMessage;

	private Integer sessionTimeout;
	private Integer maxFailedLoginAttempts;
	private Integer failedLoginLockInterval;

	private Boolean isHloModeOn;
	private Boolean isLocalizationOn;
	private Boolean isReplicationMode = false;
	private String defaultLanguage;

	private String externalAppsLocation;
	private String updateFolderPath;

	private String gitRepoUrl;
	private String gitDirectory;
	private String importedClasses;

	private String saasCRMUrl;

	private TextSearchProvider textSearchProvider;
	private String textSearchEngineUrl;

	private StorageType attachmentStorageProvider = StorageType.FILE_SYSTEM;
	private String attachmentDataPath;

	/**
	 * The full parsed file, kept so getProperty can serve keys that have no dedicated field.
	 */
	private Properties allProperties;

	/**
	 * Assigned only after construction succeeds, so if load throws it stays null and the next
	 * getInstance call retries the whole load.
	 */
	private static SystemProperties instance;

	/**
	 * Synchronised so two threads cannot both build and load an instance; a missing file or bad
	 * mandatory value surfaces to the first caller as the exception thrown by load.
	 */
	public synchronized static SystemProperties getInstance() {
		if (instance == null) {
			instance = new SystemProperties();
		}

		return instance;
	}

	private SystemProperties() {
		load();
	}

	public static String getApplicationName() {
		return getInstance().applicationName;
	}

	/**
	 * Example: workspace 7 with short name crm and base data path /usr/IPData/SAAS/ gives
	 * /usr/IPData/SAAS/ws7_crm/attachments.
	 */
	public static String getAttachmentPath(Integer workspaceId) {
		String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "attachments");

		return FilenameUtils.concat(getInstance().baseDataPath, wsFolder);
	}

	public static String getUpdatesPath(Integer workspaceId) {
		String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "updates");

		return FilenameUtils.concat(getInstance().baseDataPath, wsFolder);
	}

	/**
	 * Chooses the data root by host OS: a fixed drive path on Windows, IPData/SAAS under the
	 * user's home on macOS, and /usr/IPData/SAAS/ otherwise; it logs its choice on every call.
	 */
	private static String getDefaultLocalDataPath() {
		String localDataPath = "/usr/IPData/SAAS/";

		if (isWindowsHost()) {
			localDataPath = "C:/IPData/SAAS/";
		} else if (isMacHost()) {
			localDataPath = FilenameUtils.concat(System.getProperty("user.home"), "IPData/SAAS");
		}

		log.info("Default local data path is: " + localDataPath);

		return localDataPath;
	}

	/**
	 * Rooted at baseClassPath, which load fills from the same ipDataPath key as baseDataPath.
	 */
	public static String getClassLibraryClassPath(Integer workspaceId) {
		String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "classlibrary");

		return FilenameUtils.concat(getInstance().baseClassPath, wsFolder);
	}

	public static String getClassLibraryJarPath(Integer workspaceId) {
		// Example: workspace 7 with short name crm gives
		// <baseClassPath>/ws7_crm/classlibrary/ws7-classlibrary.jar; the entity jar sits beside it
		// as ws7-entity.jar.
		return FilenameUtils.concat(getClassLibraryClassPath(workspaceId), "ws" + workspaceId + "-classlibrary.jar");
	}

	public static String getEntityClassJarPath(Integer workspaceId) {
		return FilenameUtils.concat(getClassLibraryClassPath(workspaceId), "ws" + workspaceId + "-entity.jar");
	}

	public static String[] getAccountUniqueFields() {
		return getInstance().accountUniqueFields;
	}

	public static List<String> getNodeDaemons() {
		return getInstance().nodeDaemons;
	}

	public String getClusterNodeLocalAddress() {
		return clusterNodeLocalAddress;
	}

	public static String getDbConnectionURL() {
		return getInstance().dbConnectionURL;
	}

	public static String getDbPassword() {
		return getInstance().dbPassword;
	}

	public static String getDbSystemSchema() {
		return getInstance().dbSystemSchema;
	}

	public static String getDbUserName() {
		return getInstance().dbUserName;
	}

	public static String getDeploymentFolder() {
		return getInstance().deploymentFolder;
	}

	public static URL getJarURL(Integer workspaceId) throws MalformedURLException {
		// File.toURI makes the path absolute against the working directory before it becomes a
		// file: URL.
		return new File(getClassLibraryJarPath(workspaceId)).toURI().toURL();
	}

	public static URL getEntityJarURL(Integer workspaceId) throws MalformedURLException {
		return new File(getEntityClassJarPath(workspaceId)).toURI().toURL();
	}

	public static String getJavaClasspathSepChar() {
		return getInstance().javaClasspathSepChar;
	}

	public static String getJavaHomeJDK() {
		return getInstance().javaHomeJDK;
	}

	public static String getJavaHomeJRE() {
		return getInstance().javaHomeJRE;
	}

	public static String getPlatformClassPath() {
		return FilenameUtils.concat(getServerWarDir(), "WEB-INF/classes/");
	}

	public static String getPlatformLibPath() {
		// Lists only the direct entries of WEB-INF/lib. It keeps regular files whose names end in
		// .jar and do not start with ip-license-, and joins their full paths with the host
		// separator. For example, a.jar and b.jar become .../lib/a.jar:.../lib/b.jar on Linux.
		// Order follows the directory listing, which is not sorted, and an empty folder gives an
		// empty string.
		try (Stream<Path> jars = Files.list(Paths.get(getServerLibDir()))) {
			return jars
					.filter(file -> Files.isRegularFile(file))
					.filter(name -> Boolean.FALSE.equals(name.getFileName().toString().startsWith("ip-license-")))
					.filter(p -> p.getFileName().toString().endsWith(".jar"))
					.map(Path::toString)
					.collect(Collectors.joining(getJavaClasspathSepChar()));
		} catch (IOException e) {
			// Any listing failure, such as a missing lib folder, is logged and rethrown as an
			// unchecked ServerException.
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		}
	}

	public static String getServerLibDir() {
		return FilenameUtils.concat(getServerWarDir(), "WEB-INF/lib/");
	}

	public static String getServerWarDir() {
		// Joins jboss.server.base.dir with deploymentFolder and normalises backslashes to forward
		// slashes so later string handling sees one separator style.
		String warDir = FilenameUtils.concat(System.getProperty("jboss.server.base.dir"), getDeploymentFolder());
		warDir = CommonUtils.replaceIfNotNull(warDir, "\\", "/");
		// When the deployment folder is not a real directory, OSUtils.findDirectory is asked for
		// candidates under tmp/vfs/ using the application name. Only exactly one candidate is
		// accepted; none or several leave warDir null.
		if (!OSUtils.isDirectory(warDir)) {
			String vfsWarPath = FilenameUtils.concat(System.getProperty("jboss.server.base.dir"), "tmp/vfs/");
			List<String> pathCandidates = OSUtils.findDirectory(vfsWarPath, getApplicationName());
			if (CommonUtils.size(pathCandidates) == 1) {
				warDir = CommonUtils.replaceIfNotNull(pathCandidates.get(0), "\\", "/");
			} else {
				log.warn("getServerWarDir: Can't determine server war directory!\npathCandidates: " + pathCandidates);
				warDir = null;
			}
		}

		if (warDir == null) {
			log.WARN("SERVER WAR PATH IS NULL, user.dir=" + System.getProperty("user.dir"));
		}

		return warDir;
	}

	/**
	 * The workspace must be present in CacheManager, since its short name is read directly. The
	 * stored root is used as is, without the whitespace removal that getVersionControlSystemRoot
	 * applies.
	 */
	public static String getVersionControlSystemPath(Integer workspaceId) {
		Workspace ws = CacheManager.getInstance().getWorkspace(workspaceId);

		return FilenameUtils.concat(getInstance().versionControlSystemRoot, ws.getShortName());
	}

	public static String getVersionControlSystemRoot() {
		return StringUtils.deleteWhitespace(getInstance().versionControlSystemRoot);
	}

	public static String getTemplatesPath(Integer workspaceId) {
		String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "templates");

		return FilenameUtils.concat(getInstance().baseDataPath, wsFolder);
	}

	public static String getTextIndexPath(Integer workspaceId) {
		String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "indexes/text");

		return FilenameUtils.concat(getInstance().baseDataPath, wsFolder);
	}

	/**
	 * Example: id 12 with short name demo gives ws12_demo. Every per-workspace path helper builds
	 * on this name.
	 */
	public static String getWorkspaceFolderName(Integer workspaceId) {
		Workspace ws = CacheManager.getInstance().getWorkspace(workspaceId);
		return "ws" + workspaceId + "_" + ws.getShortName();
	}

	public static Boolean isStartupTextReindexOn() {
		return getInstance().isStartupTextReindexOn;
	}

	public static Boolean isStartupClassLibraryCompilationOn() {
		return getInstance().isStartupClassLibraryCompilationOn;
	}

	public static Boolean isTraceHttpRequestTimeOn() {
		return getInstance().isTraceHttpRequestTimeOn;
	}

	public static Boolean isWindowsHost() {
		// Tests the os.name value captured at class initialisation with a plain substring match.
		return SERVER_OS.contains("Windows");
	}

	public static Boolean isMacHost() {
		return SERVER_OS.contains("Mac");
	}

	public static Boolean isEmailSendingEnabled() {
		return getInstance().enableSendingEmails;
	}

	public Boolean isReceivingEmailsEnabled() {
		return enableReceivingEmails;
	}

	/**
	 * Must run after the cache holds the USER entity description. Each configured field name,
	 * already trimmed, must be a field of that entity; otherwise a ServerException names the first
	 * missing one. With no accountUniqueFields key it does nothing.
	 */
	public static void validateSystemProperties() {
		String[] accountUniqueFields = getInstance().accountUniqueFields;
		if (Objects.nonNull(accountUniqueFields)) {
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("USER");
			for (String field : accountUniqueFields) {
				if (Objects.isNull(entityDescription.getEntityField(field))) {
					throw new ServerException("User table doesn't contains field: " + field
							+ ", check 'accountUniqueFields' property in system.properties file.");
				}
			}
		}
	}

	public static String getSendEmailFromAddress() {
		return getInstance().sendEmailFromAddress;
	}

	public static String getBaseURL() {
		return getInstance().baseURL;
	}

	private void load() {
		// Uses the file search in getProperties; the public overload below reads one given path
		// instead.
		initializeSystemProperties(getProperties());
	}

	/**
	 * Rereads everything from the given path into this same instance, replacing earlier values.
	 * Any failure, including mandatory-key and boolean-format errors, is passed to
	 * ServerException.wrap2ServerException and the result is thrown.
	 */
	public void load(String fileFullName) {
		try {
			initializeSystemProperties(getPropertiesFromFile(fileFullName));
		} catch (Exception e) {
			throw ServerException.wrap2ServerException(e);
		}
	}

	private void initializeSystemProperties(Properties properties) {
		// Changes the process-wide default zone for both java.util and Joda-Time, so every later
		// date computation in the JVM uses UTC, not only this class.
		TimeZone.setDefault(TimeZone.getTimeZone(SERVER_TIMEZONE));
		DateTimeZone.setDefault(DateTimeZone.forID(SERVER_TIMEZONE));

		allProperties = properties;
		// A missing mandatory key throws ValidationException and aborts the load, leaving the
		// fields already read assigned.
		clusterNodeLocalAddress = readMandatoryProperty(allProperties, "clusterNodeLocalAddress");
		if (!clusterNodeLocalAddress.contains(":")) {
			clusterNodeLocalAddress += ":80";
		}

		dbConnectionURL = readMandatoryProperty(allProperties, "dbConnectionUrl");
		dbSystemSchema = allProperties.getProperty("dbSystemSchema");
		dbUserName = readMandatoryProperty(allProperties, "dbUserName");
		dbPassword = readMandatoryProperty(allProperties, "dbPassword");

		// The text is parsed by CastUtils, and the constant default is supplied through
		// CommonUtils.emptySub for when the key yields no number.
		dbQueryTimeout = CommonUtils.emptySub(CastUtils.getIntegerValue(allProperties.getProperty("dbQueryTimeout")),
				SystemPropertiesConstants.DB_QUERY_TIMEOUT_DEFAULT);

		dbInactiveSessionTimeout = CommonUtils.emptySub(
				CastUtils.getLongValue(allProperties.getProperty("dbInactiveSessionTimeout")),
				SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_DEFAULT);

		// Both base paths read the same ipDataPath key. getDefaultLocalDataPath runs as an
		// argument on each line, so the default is computed and logged twice per load even when
		// ipDataPath is set.
		baseDataPath = CommonUtils.emptySub(allProperties.getProperty("ipDataPath"), getDefaultLocalDataPath());
		baseClassPath = CommonUtils.emptySub(allProperties.getProperty("ipDataPath"), getDefaultLocalDataPath());

		versionControlSystemRoot = allProperties.getProperty("versionControlSystemRoot");
		javaHomeJDK = readMandatoryProperty(allProperties, "javaHomeJDK");
		javaHomeJRE = readMandatoryProperty(allProperties, "javaHomeJRE");
		deploymentFolder = readMandatoryProperty(allProperties, "deploymentFolder");

		// Removes every occurrence of deployments/, so deployments/app.war gives app.war;
		// getServerWarDir searches the server's vfs area with this name.
		applicationName = deploymentFolder.replace("deployments/", "");
		isTraceHttpRequestTimeOn = readBooleanProperty(allProperties, "traceHttpRequestTime", false);
		isStartupTextReindexOn = readBooleanProperty(allProperties, "reindexTextOnStartup", false);
		// Unlike the other startup switches, class library compilation defaults to on when the key
		// is absent or blank.
		isStartupClassLibraryCompilationOn = readBooleanProperty(allProperties, "compileClassLibraryOnStartUp", true);
		isMultiTenantMode = readBooleanProperty(allProperties, "isMultiTenantMode", false);
		isDaemonModeOn = readBooleanProperty(allProperties, "isDaemonModeOn", true);
		isKafkaModeOn = readBooleanProperty(allProperties, "isKafkaModeOn", false);
		kafkaServiceURL = allProperties.getProperty("kafkaServiceURL");
		daysOfStoringKafkaSentData = CommonUtils.emptySub(
				CastUtils.getIntegerValue(allProperties.getProperty("daysOfStoringKafkaSentData")), 30);
		// Never null after load, because an absent key yields an empty list; toString and
		// toSimplifiedMap rely on this when joining.
		nodeDaemons = getNodeDaemons(allProperties.getProperty("nodeDaemons"));
		enableSendingEmails = readBooleanProperty(allProperties, "enableSendingEmails", false);
		enableReceivingEmails = readBooleanProperty(allProperties, "enableReceivingEmails", false);
		// Stays null when the key is absent, which validateSystemProperties treats as nothing to
		// check.
		accountUniqueFields = getUniqueFieldsArray(allProperties.getProperty("accountUniqueFields"));

		baseURL = allProperties.getProperty("baseURL");

		clusterNodes = allProperties.getProperty("clusterNodes");
		clusterKey = allProperties.getProperty("clusterKey");

		sendEmailFromAddress = allProperties.getProperty("sendEmailFromAddress");

		// Runs after the numeric defaults are applied. Among values below
		// DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE, exactly 0 is replaced by
		// DB_INACTIVE_SESSION_TIMEOUT_MAX_VALUE without a warning. Any other such value is raised
		// to the minimum and logged. Values at or above the minimum are kept.
		if (dbInactiveSessionTimeout < SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE) {
			if (dbInactiveSessionTimeout == 0) {
				dbInactiveSessionTimeout = SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_MAX_VALUE;
			} else {
				log.warn("dbInactiveSessionTimeout has changed from " + dbInactiveSessionTimeout + " to "
						+ SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE + " seconds");
				dbInactiveSessionTimeout = SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE;
			}
		}

		// Assigns only when the key exists, so the APPLICATION default, or the value from an
		// earlier load, survives an absent key.
		if (allProperties.getProperty("defaultAuthenticationType") != null) {
			defaultAuthenticationType =
					AuthenticationType.fromString(allProperties.getProperty("defaultAuthenticationType"));
		}

		ldapDomain = allProperties.getProperty("ldapDomain");
		ldapHost = allProperties.getProperty("ldapHost");
		ldapSearchBase = allProperties.getProperty("ldapSearchBase");

		loginComplexityRegex = allProperties.getProperty("loginComplexityRegex");
		loginComplexityMessage = allProperties.getProperty("loginComplexityMessage");
		passwordComplexityRegex = allProperties.getProperty("passwordComplexityRegex");
		passwordComplexityMessage = allProperties.getProperty("passwordComplexityMessage");

		sessionTimeout = CommonUtils.emptySub(
				CastUtils.getIntegerValue(allProperties.getProperty("sessionTimeout")), 60);
		// Read with get rather than getProperty and left null when absent; toString prints null as
		// no limits.
		maxFailedLoginAttempts = CastUtils.getIntegerValue(allProperties.get("maxFailedLoginAttempts"));
		failedLoginLockInterval = CastUtils.getIntegerValue(allProperties.get("failedLoginLockInterval"));

		// Unix-style default folders are used for both locations whatever the host OS.
		externalAppsLocation = CommonUtils.emptySub(allProperties.getProperty("externalAppsLocation"), "/usr/IPExtApps/");
		// The folder where a new version of the application is laid out for the platform update
		updateFolderPath = CommonUtils.emptySub(allProperties.getProperty("updateFolderPath"), "/opt/IPUpdate");

		isHloModeOn = readBooleanProperty(allProperties, "isHloModeOn", false);
		isLocalizationOn = readBooleanProperty(allProperties, "isLocalizationOn", false);
		isReplicationMode = readBooleanProperty(allProperties, "isReplicationMode", false);

		defaultLanguage = CommonUtils.emptySub(allProperties.getProperty("defaultLanguage"), "ru");
		gitRepoUrl = allProperties.getProperty("gitRepoUrl");
		gitDirectory = allProperties.getProperty("gitDirectory");
		importedClasses = allProperties.getProperty("importedClasses");

		saasCRMUrl = allProperties.getProperty("saasCRMUrl");

		textSearchProvider = TextSearchProvider.fromString(allProperties.getProperty("textSearchProvider"));
		textSearchEngineUrl = allProperties.getProperty("textSearchEngineUrl");
		// An absent key means FILE_SYSTEM. A present value is looked up by enum name through
		// CommonUtils.searchEnumItemByName; if that lookup returns null, the Optional becomes
		// empty and FILE_SYSTEM is used as well.
		attachmentStorageProvider = Optional.ofNullable(allProperties.getProperty("attachmentStorageProvider"))
				.map(v -> (StorageType) CommonUtils.searchEnumItemByName(StorageType.class, v))
				.orElse(StorageType.FILE_SYSTEM);
		attachmentDataPath = allProperties.getProperty("attachmentDataPath");

		// File-system storage without an explicit attachmentDataPath shares the base data root;
		// other storage types keep the value as read, which may be null.
		if (StorageType.FILE_SYSTEM.equals(attachmentStorageProvider) && attachmentDataPath == null) {
			attachmentDataPath = baseDataPath;
		}

		// Follows the JVM class path rules: ';' on Windows, ':' elsewhere.
		javaClasspathSepChar = isWindowsHost() ? ARRAY_VALUES_SEP_CHAR : ":";

		// Logs the summary, including every JVM system property, on each load.
		log.info(toString());
	}

	/**
	 * Only a missing key fails; an empty value such as dbPassword= is accepted as an empty string.
	 */
	private String readMandatoryProperty(Properties properties, String name) {
		String value = properties.getProperty(name);
		if (value == null) {
			throw new ValidationException(
					String.format("Missed %s mandatory param in %s file", name, SYSTEM_PROPERTIES_FILE_NAME));
		}

		return value;
	}

	/**
	 * Blank or absent values take the default. Otherwise the value is lower-cased and matched: 1,
	 * true, t, y, yes give true, and 0, false, f, n, no give false, so YES or True also work.
	 * Anything else, for example on, throws ValidationException naming the key and value.
	 */
	private Boolean readBooleanProperty(Properties properties, String name, boolean defaultValue) {
		String rawValue = CommonUtils.trim(properties.getProperty(name));
		if (rawValue == null || rawValue.isEmpty()) {
			return defaultValue;
		}

		rawValue = rawValue.toLowerCase();
		if ("1".equals(rawValue)
				|| "true".equals(rawValue)
				|| "t".equals(rawValue)
				|| "y".equals(rawValue)
				|| "yes".equals(rawValue)) {
			return true;
		} else if ("0".equals(rawValue)
				|| "false".equals(rawValue)
				|| "f".equals(rawValue)
				|| "n".equals(rawValue)
				|| "no".equals(rawValue)) {
			return false;
		} else {
			throw new ValidationException(String.format("Incorrect %s param value %s=%s",
					SYSTEM_PROPERTIES_FILE_NAME, name, rawValue));
		}
	}

	public static Boolean isDaemonModeOn() {
		return getInstance().isDaemonModeOn;
	}

	public boolean isMultiTenantMode() {
		return isMultiTenantMode;
	}

	public static boolean isKafkaModeOn() {
		return getInstance().isKafkaModeOn;
	}

	public static String kafkaServiceURL() {
		return getInstance().kafkaServiceURL;
	}

	public static Integer daysOfStoringKafkaSentData() {
		return getInstance().daysOfStoringKafkaSentData;
	}

	public static String getLoginComplexityRegex() {
		return getInstance().loginComplexityRegex;
	}

	public static String getLoginComplexityMessage() {
		return getInstance().loginComplexityMessage;
	}

	public static String getPasswordComplexityRegex() {
		return getInstance().passwordComplexityRegex;
	}

	public static String getPasswordComplexityMessage() {
		return getInstance().passwordComplexityMessage;
	}

	public static Integer getSessionTimeout() {
		return getInstance().sessionTimeout;
	}

	public static Integer getMaxFailedLoginAttempts() {
		return getInstance().maxFailedLoginAttempts;
	}

	public static Integer getFailedLoginLockInterval() {
		return getInstance().failedLoginLockInterval;
	}

	public static String getExternalAppsLocation() {
		return getInstance().externalAppsLocation;
	}

	public static String getUpdateFolderPath() {
		return getInstance().updateFolderPath;
	}

	public String getGitRepoUrl() {
		return gitRepoUrl;
	}

	public Boolean isGitEnabled() {
		// True only when both gitDirectory and gitRepoUrl have a value.
		return !CommonUtils.isEmpty(gitDirectory) && !CommonUtils.isEmpty(gitRepoUrl);
	}

	public String getGitDirectory() {
		return gitDirectory;
	}

	public List<String> getImportedClasses() {
		// Splits on ';' without trimming or dropping blanks, so "a; b" gives "a" and " b". The
		// result is a fixed-size list when the key is set and a new modifiable list otherwise.
		return importedClasses != null ? Arrays.asList(importedClasses.split(ARRAY_VALUES_SEP_CHAR)) : new ArrayList<>();
	}

	/**
	 * Получает свойства из файла system.properties.<br>
	 * 1. <jboss.server.config.dir>/system.properties . <br>
	 * 2. ../../../../configuration/system.properties, если каталог конфигурации не задан.<br>
	 * 3. из jar с помощью classloader-а. <br>
	 *
	 * @return {@link Properties}
	 */
	private static Properties getProperties() {
		// The list only ever receives one candidate: the server config directory when
		// jboss.server.config.dir is set, otherwise ../../../../configuration resolved from the
		// working directory.
		List<String> configFilePathList = new ArrayList<>();
		String wildflyConfigDirectory = System.getProperty("jboss.server.config.dir");

		if (!CommonUtils.isEmpty(wildflyConfigDirectory)) {
			configFilePathList.add(FilenameUtils.concat(wildflyConfigDirectory, SYSTEM_PROPERTIES_FILE_NAME));
		} else {
			String currentWorkingDirectory = new File(".").getAbsolutePath();
			configFilePathList.add(FilenameUtils.concat(
					FilenameUtils.concat(currentWorkingDirectory, "../../../../configuration"),
					SYSTEM_PROPERTIES_FILE_NAME));
		}

		// The first readable file wins; a failure is logged at info level and the class path
		// fallback is tried next.
		for (String path : configFilePathList) {
			try {
				log.info("Trying to load configuration from " + path);

				return getPropertiesFromFile(path);
			} catch (Exception e) {
				log.info("Failed to load configuration from " + path + ": " + ExceptionUtils.getCauseMessage(e));
			}
		}

		try {
			log.info("Trying to load configuration from class loader");

			// Last resort is system.properties at the class path root. If it is absent,
			// requireNonNull throws, and the ServerException below reaches getInstance.
			return getPropertiesFromClassLoader();
		} catch (Exception e) {
			log.info("Failed to load config file from class loader: " + ExceptionUtils.getCauseMessage(e));

			throw new ServerException("Failed to load " + SYSTEM_PROPERTIES_FILE_NAME + " file");
		}
	}

	private static Properties getPropertiesFromFile(String sourceFilePath) {
		Properties props = new Properties();

		// Reads the file as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream)
		// uses, so non-Latin values such as complexity messages survive. Any failure, including a
		// missing file, becomes a ServerException carrying the path.
		try (InputStreamReader isr =
					 new InputStreamReader(Files.newInputStream(Paths.get(sourceFilePath)), StandardCharsets.UTF_8)) {
			props.load(isr);
		} catch (Exception e) {
			throw new ServerException("Failed to load " + SYSTEM_PROPERTIES_FILE_NAME + " file " + sourceFilePath);
		}

		return props;
	}

	private static Properties getPropertiesFromClassLoader() throws IOException {
		Properties props = new Properties();
		props.load(new InputStreamReader(
				Objects.requireNonNull(SystemProperties.class.getClassLoader()
						.getResourceAsStream(SYSTEM_PROPERTIES_FILE_NAME)),
				StandardCharsets.UTF_8));

		return props;
	}

	/**
	 * Splits on ';', trims each entry and drops empty ones, so " a ;; b; " gives [a, b]. Absent
	 * input gives an immutable empty list.
	 */
	private static List<String> getNodeDaemons(String accountUniqueFields) {
		if (Objects.nonNull(accountUniqueFields)) {
			return Arrays.stream(accountUniqueFields.split(ARRAY_VALUES_SEP_CHAR))
					.map(String::trim)
					.filter(s -> !s.isEmpty())
					.collect(Collectors.toList());
		}

		return Collections.emptyList();
	}

	/**
	 * Trims entries but, unlike getNodeDaemons, keeps inner empty ones: "login; ;email" gives
	 * [login, , email]. String.split drops trailing empties, so "login;" gives [login]. Returns
	 * null when the key is absent.
	 */
	private static String[] getUniqueFieldsArray(String accountUniqueFields) {
		if (Objects.nonNull(accountUniqueFields)) {
			String[] fields = accountUniqueFields.split(ARRAY_VALUES_SEP_CHAR);
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i].trim();
			}

			return fields;
		}

		return null;
	}

	public static String getClusterNodes() {
		return getInstance().clusterNodes;
	}

	public static String getClusterKey() {
		return getInstance().clusterKey;
	}

	public static AuthenticationType getDefaultAuthenticationType() {
		return getInstance().defaultAuthenticationType;
	}

	public static String getLdapDomain() {
		return getInstance().ldapDomain;
	}

	public static String getLdapHost() {
		return getInstance().ldapHost;
	}

	public static String getLdapSearchBase() {
		return getInstance().ldapSearchBase;
	}

	public static String getProperty(String propertyName) {
		// Reads any key from the full parsed file, dedicated or not, returning null for absent
		// keys. Values are raw, without the defaults and clamping applied in load.
		return getInstance().allProperties.getProperty(propertyName);
	}

	public static String getStaticPath() {
		// Derives the path from jboss.home.dir on first call and caches it in the singleton; an
		// empty cached value counts as unset and is derived again.
		if (CommonUtils.isEmpty(getInstance().staticPath)) {
			getInstance().staticPath = System.getProperty("jboss.home.dir") + "/standalone/deployments/static";
		}

		return getInstance().staticPath;
	}

	public static void print() {
		log.info(getInstance().toString());
	}

	public Map<String, Object> toSimplifiedMap() {
		// Exposes only a handful of mode switches, in insertion order, with nodeDaemons flattened
		// to a comma-separated string.
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("isDaemonModeOn", isDaemonModeOn);
		params.put("nodeDaemons", String.join(", ", nodeDaemons));
		params.put("enableSendingEmails", enableSendingEmails);
		params.put("enableReceivingEmails", enableReceivingEmails);
		params.put("isHloModeOn", isHloModeOn);
		params.put("isReplicationMode", isReplicationMode);

		return params;
	}

	@Override
	public String toString() {
		// Lists most settings but leaves out the database password and cluster key fields; the
		// last section appends every JVM system property.
		StringBuilder sb = new StringBuilder("\n------------------------ System Properties ---------------------\n");

		sb.append("- Calculated Properties:\n");
		sb.append("serverOS:..................").append(SERVER_OS).append("\n");
		sb.append("serverAddressList..........").append(SERVER_ADDRESS_LIST).append("\n");

		sb.append("- Loaded properties:\n");
		sb.append("dbConnectionURL:...........").append(dbConnectionURL).append("\n");
		sb.append("dbSystemSchema:............").append(dbSystemSchema).append("\n");
		sb.append("dbUserName:................").append(dbUserName).append("\n");
		sb.append("dbQueryTimeout:............").append(dbQueryTimeout).append(" seconds\n");
		sb.append("dbInactiveSessionTimeout...").append(dbInactiveSessionTimeout).append(" seconds\n");
		sb.append("javaHomeJDK:...............").append(javaHomeJDK).append("\n");
		sb.append("javaHomeJRE:...............").append(javaHomeJRE).append("\n");
		sb.append("deploymentFolder:..........").append(deploymentFolder).append("\n");
		sb.append("ipApplicationName:.........").append(applicationName).append("\n");
		sb.append("ipDataPath:................").append(baseDataPath).append("\n");
		sb.append("baseClassPath:.............").append(baseClassPath).append("\n");

		sb.append("traceHttpRequestTime:......").append(isTraceHttpRequestTimeOn).append("\n");
		sb.append("baseURL:...................").append(baseURL).append("\n");
		sb.append("sessionTimeout.............").append(sessionTimeout).append(" min\n");

		sb.append("isKafkaModeOn..............").append(isKafkaModeOn).append("\n");
		sb.append("kafkaServiceURL............").append(kafkaServiceURL).append("\n");
		sb.append("daysOfStoringKafkaSentData.").append(daysOfStoringKafkaSentData).append("\n");

		sb.append("isDaemonModeOn.............").append(isDaemonModeOn).append("\n");
		sb.append("nodeDaemons................").append(String.join(", ", nodeDaemons)).append("\n");
		sb.append("externalAppsLocation.......").append(externalAppsLocation).append("\n");
		sb.append("updateFolderPath...........").append(updateFolderPath).append("\n");

		// staticPath is filled only by getStaticPath, so the print made during load shows the
		// placeholder.
		sb.append("staticPath:................").append(Objects.nonNull(staticPath) ? staticPath : "Hasn't read yet").append("\n");
		sb.append("accountUniqueFields:.......").append(
				Objects.nonNull(accountUniqueFields) ?
						Arrays.toString(accountUniqueFields) : "There are no unique field"
		).append("\n");

		sb.append("isHloModeOn................").append(isHloModeOn).append("\n");
		sb.append("isReplicationMode:.........").append(isReplicationMode).append("\n");
		sb.append("maxFailedLoginAttempts.....").append(
				Objects.nonNull(maxFailedLoginAttempts) ? maxFailedLoginAttempts : "no limits"
		).append("\n");

		sb.append("failedLoginLockInterval....").append(
				Objects.nonNull(failedLoginLockInterval) ? failedLoginLockInterval : "no limits"
		).append("\n");

		sb.append("- Cluster Properties:\n");
		sb.append("clusterNodeLocalAddress:...").append(clusterNodeLocalAddress).append("\n");
		sb.append("clusterNodes:..............").append(clusterNodes).append("\n\n");

		sb.append("-------- Wildfly Properties--------\n");
		System.getProperties().forEach((k, v) -> sb.append(k).append(": ").append(v).append("\n"));

		return sb.toString();
	}

	public Boolean getIsHloModeOn() {
		return isHloModeOn;
	}

	public Boolean getIsLocalizationOn() {
		return isLocalizationOn;
	}

	public Boolean getReplicationMode() {
		return isReplicationMode;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public Integer getDbQueryTimeout() {
		return dbQueryTimeout;
	}

	public Long getDbInactiveSessionTimeout() {
		// Already clamped during load; toString reports it in seconds.
		return dbInactiveSessionTimeout;
	}

	public String getSaasCRMUrl() {
		return saasCRMUrl;
	}

	public TextSearchProvider getTextSearchProvider() {
		return textSearchProvider;
	}

	public String getTextSearchEngineUrl() {
		return textSearchEngineUrl;
	}

	public StorageType getAttachmentStorageProvider() {
		return attachmentStorageProvider;
	}

	public String getAttachmentDataPath() {
		return attachmentDataPath;
	}

}
