/*
 * Helpers for user accounts. They look up users, with a shortcut for the current context user, and
 * resolve time zones. They create or invite users with a lowercased e-mail as login, and check
 * logins and passwords against configurable regexes. They also keep USERROLE rows with optional
 * expiry, maintain records for daemon users, and map between user ids and per-workspace
 * "workspace_user" ids. Many lookups return null instead of throwing when a record is missing, and
 * several catch every exception and return null.
 */
package ru.ip.server.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.User;
import ru.ip.server.security.UserRole;
import ru.ip.server.security.UserStatus;

public class UserUtils {

	private UserUtils(){}

	public static final Integer PWD_LIFE_TIME = 3;
	public final static String SYSTEM_DAEMON_USER_PREFIX = "system_daemon_user_";
	public final static String SYSTEM_DAEMON_USER_FULL_NAME_PREFIX = "Daemon User ";

	/**
	 * The current context user is returned straight from the context; any other id goes to the
	 * cache, and any exception there yields null.
	 */
	public static User getUser(Integer userId){
		if(userId==null) {
			return null;
		}
		if(CommonUtils.isSame(userId, ContextUtils.getCurrentUserId())){
			return ContextUtils.getCurrentUser();
		}
		try {
			return CacheManager.getInstance().getUser(userId);
		}
		catch(Exception e){
			return null;
		}

	}

    /**
     * For the current user, a missing context user or zone falls back to the JVM default Joda
     * zone; any other user must exist, or IllegalArgumentException is thrown.
     */
    public static DateTimeZone getUserTimeZone(Integer userId){
        if(CommonUtils.isSame(userId, ContextUtils.getCurrentUserId())){
            return Optional.ofNullable(ContextUtils.getCurrentUser())
                    .map(User::getTimeZone)
                    .orElse(DateTimeZone.getDefault());
        } else {
            User user = getUser(userId);
            if(user == null){
                throw new IllegalArgumentException("User with id=" + userId + " not found!");
            }
            return Optional.ofNullable(user.getTimeZone())
                    .orElse(DateTimeZone.getDefault());
        }
    }

	/**
	 * Modifies the caller's map by setting status to INVITED before creating the user.
	 */
	public static Integer inviteUser(Map<String, Object> fields){
		fields.put("status", UserStatus.INVITED);
		return createUser(fields);
	}

	public static Integer createUser (Map<String, Object> fields){
		String inpEmail = CommonUtils.toLowerCase(CastUtils.getStringValue(fields.get("email")));
		if(CommonUtils.isEmpty(inpEmail) || !ValidationUtils.validateEmailAddress(inpEmail)){
			throw new LocalizedValidationException("UserUtils.incorrectEmailAddress");
		}
		if(QueryUtils.isExist(EntityNameConstants.USER, "email='"+inpEmail.replace("'", "''")+"'")){
			throw new LocalizedValidationException("UserUtils.emailAlreadyRegistered");
		}
		EntityDTO newUser = new EntityDTO(EntityNameConstants.USER, fields);
		newUser.set("loginName", inpEmail);
		newUser.set("email", inpEmail);
		newUser.setIfEmpty("fullName", inpEmail);
		newUser.doInsert();
		return newUser.getKeyValue();
	}

	/**
	 * The regex must match the whole login, because matches() is used rather than find(); a null
	 * or empty login always fails.
	 */
	public static Boolean checkLoginName(String loginName){
		if(loginName==null || loginName.isEmpty()){
			return false;
		}
		String complexityRegex = SystemProperties.getLoginComplexityRegex();
		if(complexityRegex==null || complexityRegex.isEmpty()) {
			return true; //если в системе не указаны требования к логину, то логин корректен независимо от сложности
		}
		Pattern checkPattern = Pattern.compile(complexityRegex);
		Matcher matcher = checkPattern.matcher(loginName);
		return matcher.matches();
	}


	/**
	 * Same rules as the login check: a whole-string match against the configured regex, with null
	 * or empty always failing.
	 */
	public static Boolean checkPasswordComplexity(String password){
		if(password==null || password.isEmpty()){
			return false;
		}
		String complexityRegex = SystemProperties.getPasswordComplexityRegex();
		if(complexityRegex==null || complexityRegex.isEmpty()) {
			return true; //если в системе не указаны требования к паролю, то пароль корректен независимо от сложности
		}
		Pattern checkPattern = Pattern.compile(complexityRegex);
		Matcher matcher = checkPattern.matcher(password);
		return matcher.matches();
	}

	public static void validateLoginName(String loginName) {
		if(!checkLoginName(loginName)) {
			// Uses the configured message, or the built-in Russian text when that message is
			// empty.
			throw new ValidationException(CommonUtils.emptySub(SystemProperties.getLoginComplexityMessage(), "Логин не прошел проверку сложности"));
		}
	}

	public static void validatePasswordComplexity(String password) {
		if(!checkPasswordComplexity(password)) {
			throw new ValidationException(CommonUtils.emptySub(SystemProperties.getPasswordComplexityMessage(), "Пароль не прошел проверку сложности"));
		}
	}

	public static void processRestorePasswordRequest(EntityDTO user) {
		SecurityUtils.processResotrePasswordRequest(user);
	}

	/**
	 * Gives each user that has a roleId a matching USERROLE row; createUserRole skips existing
	 * pairs, so running this again adds no duplicates.
	 */
	public static void createDefaultUserRoleRecords() {
		List<EntityDTO> userList = QueryUtils.select().from(EntityNameConstants.USER)
				.where("roleId is not null").getRecordList();
		userList.forEach(u -> {
			createUserRole(u.getAsInteger("userId"), u.getAsInteger("roleId"));
		});
	}

	public static void createUserRole(Integer userId, Integer roleId) {
		if(QueryUtils.isExist("USERROLE", "userId="+userId+" and roleId="+roleId)) {
			return;
		}
		EntityDTO userRole = new EntityDTO("USERROLE");
		userRole.set("userId", userId);
		userRole.set("roleId", roleId);
		userRole.doInsert();
	}

	/**
	 * A role is active when its expiry is null or later than the database's LOCALTIMESTAMP.
	 */
	public static Boolean checkActiveUserRole(Integer userId, Integer roleId) {
		if(userId==null || roleId == null) {
			return false;
		}
		return QueryUtils.isExist("USERROLE", "userId="+userId+
				" and roleId="+roleId+
	    " and (access_expired_date is null or access_expired_date>LOCALTIMESTAMP)");
	}

	/**
	 * Takes one unexpired USERROLE row, copies its roleId onto the user and saves it; returns
	 * false and leaves the user unchanged when there is none.
	 */
	public static Boolean setUnexpiredRole(EntityDTO user) {
		EntityDTO userRole = QueryUtils.select().from("USERROLE").where("userId="+user.getId()+
				" and (access_expired_date is null or access_expired_date>LOCALTIMESTAMP)").getRecord();
		if(!CommonUtils.isEmpty(userRole)) {
			user.set("roleId", userRole.getAsInteger("roleId"));
			user.doUpdate();
			return true;
		}
		return false;
	}

	/**
	 * The daemon must exist in DEAMONINFO, or a ValidationException is thrown. A user whose
	 * loginName equals the short name is left as is; otherwise a new one is written with
	 * DatabaseUtils.directInsert.
	 */
	public static void createDaemonUser(String daemonShortName, Integer workspaceId) {
		EntityDTO daemonInfo = QueryUtils.getRecordByShortName(EntityNameConstants.DEAMONINFO, daemonShortName);
		if(CommonUtils.isEmpty(daemonInfo)) throw new ValidationException("Can't createDaemonUser: DaemonInfo with name=" +
				daemonShortName + " not found");
		EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER).where("loginName=:_l_name")
				.bind("_l_name", daemonShortName).getRecord();

		if(!CommonUtils.isEmpty(userDTO)) return;

		userDTO = new EntityDTO(EntityNameConstants.USER);
		setDaemonUserFields(userDTO, daemonInfo, workspaceId);
		DatabaseUtils.directInsert(userDTO);
	}

	/**
	 * Daemon info is looked up by the new name; with no user under the old login this becomes a
	 * create, otherwise every daemon field is rewritten, loginName included.
	 */
	public static void renameDaemonUser(String oldLoginName, String newLoginName, Integer workspaceId) {
		EntityDTO daemonInfo = QueryUtils.getRecordByShortName(EntityNameConstants.DEAMONINFO, newLoginName);
		if(CommonUtils.isEmpty(daemonInfo)) throw new ValidationException("Can't createDaemonUser: DaemonInfo with name=" +
				newLoginName + " not found");
		EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER).where("loginName=:_l_name")
				.bind("_l_name", oldLoginName).getRecord();
		if(CommonUtils.isEmpty(userDTO)) {
			createDaemonUser(newLoginName, workspaceId);
			return;
		}
		setDaemonUserFields(userDTO, daemonInfo, workspaceId);
		DatabaseUtils.directUpdate(userDTO);
	}

	/**
	 * For short name "mailer" this sets loginName "mailer", shortName "system_daemon_user_mailer",
	 * email "mailer@system", localization "en", and fullName "Daemon User " plus the daemon's
	 * deamonName.
	 */
	private static void setDaemonUserFields(EntityDTO userDTO, EntityDTO daemonInfo, Integer workspaceId) {
		String loginName = daemonInfo.getShortName();
		userDTO.set("loginName", loginName);
		userDTO.set("status", UserStatus.REGISTERED.getName());
		userDTO.set("fullName", SYSTEM_DAEMON_USER_FULL_NAME_PREFIX+daemonInfo.getAsString("deamonName"));
		userDTO.set(FieldNameConstants.SHORT_NAME, SYSTEM_DAEMON_USER_PREFIX+loginName);
		userDTO.set("email", loginName+"@"+"system");
		userDTO.set("localization", "en");
		userDTO.set("isManual", true);
		userDTO.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
	}

	public static boolean isDaemonUser(EntityDTO userDTO) {
		String shortName = userDTO.getShortName();
		String email = userDTO.getAsString("email");
		return shortName!=null && email!=null && email.endsWith("@system") &&
				shortName.startsWith(SYSTEM_DAEMON_USER_PREFIX);
	}

	/**
	 * The workspace_user description is resolved per workspace and only its key field is selected;
	 * a missing description, a missing row or any exception gives null.
	 */
	public static Integer getWorkspaceUserIdByUserId(Integer userId, Integer workspaceId){
		if(workspaceId==null || userId==null) {
			return null;
		}
		try {
			EntityDescription entityDescription = CacheManager.getInstance().
					getEntityDescription(workspaceId, "workspace_user");
			String idFieldName = entityDescription.getKeyFieldName();

			EntityDTO workspaceUser = QueryUtils.select(Collections.singletonList(idFieldName))
					.from(entityDescription).where("userId=:_u_id").bind("_u_id", userId).getRecord();
			if(workspaceUser==null) {
				return null; // запись пользователя рабочего пространства не найдена
			}
			return workspaceUser.getAsInteger(idFieldName);
		} catch (Exception e) {
			return null;
		}
	  }

	public static Integer getCurrentUserWorkspaceId(){
		return getWorkspaceUserIdByUserId(ContextUtils.getCurrentUserId(),
				ContextUtils.getWorkspaceId());
	}

	/**
	 * For the current user this defers to the context workspace; for anyone else the workspace
	 * comes from the USER record, read without calculated or linked fields.
	 */
	public static Integer getWorkspaceUserIdByUserId(Integer userId) {
		if(userId==null) {
			return null;
		}
		if(CommonUtils.isSame(ContextUtils.getCurrentUserId(), userId)) {
			return getCurrentUserWorkspaceId();
		}
		EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER).whereId(userId)
				.skipCalculatedFields(true).skipLinkedFields(true).getRecord();
		if(userDTO==null) {
			return null;
		}
		return getWorkspaceUserIdByUserId(userId, userDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
	}

	/**
	 * Reverse of the mapping above: the workspace_user key gives back its userId, with null on a
	 * missing row or any exception.
	 */
	public static Integer getUserIdByWorkspaceUserId(Integer workspaceId, Integer workspaceUserId){
		try {
			EntityDescription entityDescription = CacheManager.getInstance().
					getEntityDescription(workspaceId, "workspace_user");
			EntityDTO workspaceUser = QueryUtils.select(Collections.singletonList("userId"))
					.from(entityDescription).whereId(workspaceUserId).getRecord();
			if(workspaceUser==null) {
				return null; // запись пользователя рабочего пространства не найдена
			}
			return workspaceUser.getAsInteger("userId");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only a "workspace_user" table name, compared case-insensitively, needs translation; for any
	 * other table the id is already a user id and is returned as is.
	 */
	public static Integer getUserIdByUserTableId(Integer workspaceId, String tableName, Integer userOrWsUserId){
		if("workspace_user".equalsIgnoreCase(tableName)) {
			return getUserIdByWorkspaceUserId(workspaceId, userOrWsUserId);
		}
		return userOrWsUserId;
	}

	/**
	 * Optional.of needs getRecordByShortName to return a non-null record; null comes back only
	 * when that record's id is null.
	 */
	public static Integer getRoleIdByShortName(String shortName) {
		return Optional.of(QueryUtils.getRecordByShortName(EntityNameConstants.ROLE, shortName)).map(EntityDTO::getId).orElse(null);
	}

	public static Integer getRoleIdByUserRole(UserRole userRole) {
		return Optional.of(QueryUtils.getRecordByShortName(EntityNameConstants.ROLE, userRole.getName())).map(EntityDTO::getId).orElse(null);
	}

	public static String getRoleShortNameById(Integer roleId) {
		return CacheManager.getInstance().getRole(roleId).getShortName();
	}

	/**
	 * Administrators count as workspace owners; both names are compared case-insensitively with
	 * the role's short name.
	 */
	public static boolean isWorkspaceOwnerRoleId(Integer roleId) {
		String roleShortName = getRoleShortNameById(roleId);
		return UserRole.WORKSPACE_OWNER.getName().equalsIgnoreCase(roleShortName) || UserRole.ADMINISTRATOR.getName().equalsIgnoreCase(roleShortName);
	}

	/**
	 * Only REGISTERED and INVITED are active; every other status, and null, gives false.
	 */
	public static boolean isActiveUserStatus(UserStatus userStatus) {
		return UserStatus.REGISTERED.equals(userStatus) || UserStatus.INVITED.equals(userStatus);
	}

}
