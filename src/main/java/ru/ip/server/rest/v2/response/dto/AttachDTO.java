/*
 * Describes one attachment for a response: its id, file name, creation time, a read-only flag that
 * defaults to false, and the creator's id and display name. The two constructors resolve the
 * creator differently: one looks the id up in the user cache, the other takes a User object that
 * is already at hand.
 */
package ru.ip.server.rest.v2.response.dto;

import java.sql.Timestamp;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;

public class AttachDTO {
    private static final Log log = Log.getLogger(AttachDTO.class.getName());

    private Integer attachId;
    private String fileName;
    private Integer createdById;
    private String createdByName;
    private Timestamp createdTime;
    private Boolean isReadOnly = false;

    public AttachDTO(Integer attachId, String fileName, Integer createdById, Timestamp createdTime) {
        this.attachId = attachId;
        this.fileName = fileName;
        this.createdById = createdById;
        this.createdTime = createdTime;
        // Without an id there is no lookup and createdByName stays null; a cache failure is only
        // logged, so construction still completes and the name stays null.
        if(this.createdById != null) {
            try {
                User user = CacheManager.getInstance().getUser(createdById);
                // The full name is preferred, and the login name is the fallback when the full
                // name is null.
                this.createdByName = user.getFullName() != null ? user.getFullName() : user.getLoginName();
            } catch (Exception e) {
                log.error("Faield to load user " + createdById + " from cache", e);
            }
        }
    }

    public AttachDTO(Integer attachId, String fileName, User user, Timestamp createdTime) {
        setContents(attachId, fileName, user, createdTime);
    }

    private void setContents(Integer attachId, String fileName, User user, Timestamp createdTime) {
        this.attachId = attachId;
        this.fileName = fileName;
        this.createdTime = createdTime;
        // A null user leaves both createdById and createdByName null; otherwise the name comes
        // from CommonUtils.emptySub over the full and login names.
        if(user != null) {
            this.createdById = user.getUserId();
            this.createdByName = CommonUtils.emptySub(user.getFullName(), user.getLoginName());
        }
    }

    public Boolean getIsReadOnly() {
        return isReadOnly;
    }

    public void setIsReadOnly(Boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public Integer getAttachId() {
        return attachId;
    }

    public String getFileName() {
        return fileName;
    }

    public Integer getCreatedById() {
        return createdById;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }
}
