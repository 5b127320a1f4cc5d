/*
 * JPA entity for a row of the system.ipworkspace table, exposing its columns read-only through
 * getters. Several values are derived from the short name: the database user name, the attachment
 * folder name and a readable signature. The database password is not stored in the row but read
 * from SystemProperties.
 */
package ru.ip.server.database.table.single;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import ru.ip.server.SystemProperties;
import ru.ip.server.utils.CommonUtils;

@Entity
@Table(name = "ipworkspace", schema = "system")
public class Workspace {
	@Id
	@GeneratedValue
	@Column(name = "WORKSPACE_ID")
	private Integer workspaceId;

	/**
	 * Hibernate's NumericBooleanType stores the flag as a numeric 0/1 column instead of a boolean
	 * one.
	 */
	@Column(name = "IS_ACTIVE")
	@Type(type = "org.hibernate.type.NumericBooleanType")
	private Boolean isActive;

	@Column(name = "SHORT_NAME")
	private String shortName;

	@Column(name = "displayName")
	private String displayName;

	@Column(name = "manager")
	private Integer managerId;

	@Column(name = "newsfeed_id")
	private Integer newsFeedId;

	@Column(name = "calendar")
	private Integer calendarId;

	@Column(name = "status")
	private String status;

	public Integer getWorkspaceId() {
		return workspaceId;
	}

	/**
	 * A null column is passed to nullSub with false as the substitute, so callers get false rather
	 * than null for an unset flag.
	 */
	public Boolean isActive() {
		return CommonUtils.nullSub(isActive, false);
	}

	public String getShortName() {
		return shortName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Integer getManagerId() {
		return managerId;
	}

	public Integer getNewsFeedId() {
		return newsFeedId;
	}

	public Integer getCalendarId() {
		return calendarId;
	}

	public String getDBUserName() {
		return getDBUserName(shortName);
	}

	/**
	 * The value comes from SystemProperties, so every workspace returns the same password.
	 */
	public String getDBUserPass() {
		return SystemProperties.getDbPassword();
	}

	public String getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "Workspace [workspaceId=" + workspaceId + ", isActive=" + isActive + ", shortName=" + shortName
				+ ", displayName=" + displayName + ", manager=" + managerId + "]";
	}

	public String getAttachmentFolderName() {
		return CommonUtils.toLowerCase(shortName);
	}

	/**
	 * Combines the short name and id into one label, e.g. short name "crm" and id 7 give "crm
	 * (7)".
	 */
	public String getSignature() {
		return shortName + " (" + workspaceId + ")";
	}

	/**
	 * Static so callers holding only a schema name get the same user name as the instance method,
	 * e.g. "CRM" gives "crm_user".
	 */
	public static String getDBUserName(String schemaName) {
		return CommonUtils.toLowerCase(schemaName) + "_user";
	}
}
