/*
 * Builds news-wall items from a query row or an entity record, and merges items that belong
 * together. createNewsItem reads the row by the alias constants below and fills in the author and
 * related-entity fields. It then picks one of three setters by the rec_type value, and each setter
 * sets the news type, the feed color and the body. getRegistrationNewsItem builds a REGISTRATION
 * item straight from an entity record through setCommonInfo. join folds a second item into this
 * one when their type, related entity and author match and their times are close enough.
 */
package ru.ip.server.entity;

import java.sql.Timestamp;
import java.util.Optional;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.report.news.NewsFeedDescription;
import ru.ip.server.report.news.NewsType;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.SystemUtils;
import ru.ip.server.utils.UserUtils;

/**
 * Inner presentation of news (wall)
 *
 */
public class NewsDTO {

    /**
     * Column aliases that createNewsItem and its setters read the row by. text1 and text2 hold the
     * old and new values for history rows, the text for comments, or the two body parts for
     * publications.
     */
    public static final String ENTITY_TYPE_ID_ALIAS = "entitytype_id";
    public static final String ENTITY_ID_ALIAS = "entity_id";
	public static final String RECORD_TYPE_ALIAS = "rec_type";
	public static final String CREATED_BY_ID_ALIAS = "created_by_id";
	public static final String CREATED_TIME_ALIAS = "created_time";
    public static final String OLD_VALUE_ALIAS = "text1";
    public static final String NEW_VALUE_ALIAS = "text2";
    public static final String PARENT_ID_ALIAS = "parent_id";
    public static final String FIELD_NAME_ALIAS = "field_name";
    public static final String WORKSPACE_ID_ALIAS = "workspace_id";
    public static final String RECORD_ID_ALIAS = "rec_id";
    /**
     * Values of rec_type, compared ignoring case in createNewsItem; any other value, including
     * null, is built as a publication.
     */
    public static final String RECORD_TYPE_HISTORY = "history";
    public static final String RECORD_TYPE_COMMENT = "comment";
    public static final String RECORD_TYPE_PUBLICATION = "publication";

    private NewsType newsType;
    private Integer entityTypeId;
    private Integer entityId;
    private Integer parentEntityId;
    private String body;
    private Integer avatarId;
    private Integer createdById;
    private String createdByName;
    private Timestamp createdTime;
    /**
     * The related* fields name the entity an item is about; relatedTitle is only ever set through
     * its setter.
     */
    private Integer relatedEntityTypeId;
    private Integer relatedEntityId;
    private String relatedEntityDisplayName;
    private String relatedTitle;
    /**
     * Taken from the feed description, one color per news type.
     */
    private String colorCode;
    /**
     * Starts as false rather than null, so getIsOnTop returns false unless setOnTop passed another
     * value.
     */
    private Boolean isOnTop = false;



    /**
     * Private, so instances come only from createNewsItem and getRegistrationNewsItem.
     */
    private NewsDTO() {

    }

    /**
     * @return the newsType
     */
    public NewsType getNewsType() {
        return newsType;
    }

    /**
     * @return the entityTypeId
     */
    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    /**
     * @return the entityId
     */
    public Integer getEntityId() {
        return entityId;
    }

    /**
     * @return the body
     */
    public String getBody() {
        return body;
    }

    /**
     * @return the createdById
     */
    public Integer getCreatedById() {
        return createdById;
    }

    /**
     * @return the createdByName
     */
    public String getCreatedByName() {
        return createdByName;
    }

    /**
     * @return the createdTime
     */
    public Timestamp getCreatedTime() {
        return createdTime;
    }

    /**
     * @return the relatedEntityTypeId
     */
    public Integer getRelatedEntityTypeId() {
        return relatedEntityTypeId;
    }

    public Integer getRelatedDisplayId() {
        // Looks up the list-view display settings for relatedEntityTypeId; any exception is
        // swallowed and null returned, so callers must accept null.
        try { return SystemUtils.getDisplaySettingsIdByEntityTypeId(relatedEntityTypeId, ViewType.LIST); } catch(Exception ignore) {}
        return null;
    }

    /**
     * @return the relatedEntityId
     */
    public Integer getRelatedEntityId() {
        return relatedEntityId;
    }

    /**
     * @return the relatedEntityDisplayName
     */
    public String getRelatedEntityDisplayName() {
        return relatedEntityDisplayName;
    }

    /**
     * @return the relatedTitle
     */
    public String getRelatedTitle() {
        return relatedTitle;
    }

    /**
     * @return the colorCode
     */
    public String getColorCode() {
        return colorCode;
    }

    /**
     * @return the parentEntityId
     */
    public Integer getParentEntityId() {
        return parentEntityId;
    }

    /**
     * @return Avatar ID
     */
    public Integer getAvatarId() {
        return avatarId;
    }

    public Boolean getIsOnTop() {
        return isOnTop;
    }


    /**
     * @param newsType
     *            the newsType to set
     */
    public void setNewsType(NewsType newsType) {
        this.newsType = newsType;
    }

    /**
     * @param entityTypeId
     *            the entityTypeId to set
     */
    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /**
     * @param entityId
     *            the entityId to set
     */
    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    /**
     * @param parentEntityId
     *            the parentEntityId to set
     */
    public void setParentEntityId(Integer parentEntityId) {
        this.parentEntityId = parentEntityId;
    }

    /**
     * @param body
     *            the body to set
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @param avatarId
     *            the avatar to set
     */
    public void setAvatarId(Integer avatarId) {
        this.avatarId = avatarId;
    }

    /**
     * @param createdById
     *            the createdById to set
     */
    public void setCreatedById(Integer createdById) {
        this.createdById = createdById;
    }

    /**
     * @param createdByName
     *            the createdByName to set
     */
    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    /**
     * @param createdTime
     *            the createdTime to set
     */
    public void setCreatedTime(Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * @param relatedEntityTypeId
     *            the relatedEntityTypeId to set
     */
    public void setRelatedEntityTypeId(Integer relatedEntityTypeId) {
        this.relatedEntityTypeId = relatedEntityTypeId;
    }

    /**
     * @param relatedEntityId
     *            the relatedEntityId to set
     */
    public void setRelatedEntityId(Integer relatedEntityId) {
        this.relatedEntityId = relatedEntityId;
    }

    /**
     * @param relatedEntityDisplayName
     *            the relatedEntityDisplayName to set
     */
    public void setRelatedEntityDisplayName(String relatedEntityDisplayName) {
        this.relatedEntityDisplayName = relatedEntityDisplayName;
    }

    /**
     * @param relatedTitle
     *            the relatedTitle to set
     */
    public void setRelatedTitle(String relatedTitle) {
        this.relatedTitle = relatedTitle;
    }


    /**
     * @param colorCode
     *            the colorCode to set
     */
    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    /**
     * @param isOnTop
     *           whether the news is on top
     */
    public void setOnTop(Boolean isOnTop) {
        this.isOnTop = isOnTop;
    }

    /**
     * @param newsFeed
     *            the NEWS_FEED record
     * @param entityDTO
     *            the entity record to get updates
     * @param userInfo
     *            the author record
     * @return news ready to join and to send out
     */
    public static NewsDTO createNewsItem(NewsFeedDescription newsFeed, EntityDTO entityDTO, EntityDTO userInfo) {
        NewsDTO news = new NewsDTO();
        String recType = entityDTO.getAsString(RECORD_TYPE_ALIAS);

        // Time and author id come from the row itself, while name and avatar come from userInfo,
        // which may be null.
        news.createdTime = entityDTO.getAsTimestamp(CREATED_TIME_ALIAS);
        news.createdById = entityDTO.getAsInteger(CREATED_BY_ID_ALIAS);
        news.createdByName = getUserFullName(userInfo);
        // AVATAR_FILE is read only when userInfo is present; otherwise the avatar stays null.
        news.avatarId = Optional.ofNullable(userInfo).map(usr -> usr.getAsInteger("AVATAR_FILE")).orElse(null);

        news.relatedEntityTypeId = entityDTO.getAsInteger(ENTITY_TYPE_ID_ALIAS);
        news.relatedEntityId = entityDTO.getAsInteger(ENTITY_ID_ALIAS);
        // The description found by the row's entity type gives the localized display name, and
        // setHistoryFields reuses it to resolve the changed field.
        EntityDescription recordEntityDescription = CacheManager.getInstance().getEntityDescription(news.relatedEntityTypeId);
        news.relatedEntityDisplayName = LocalizationService.getInstance().getLocalizedName(recordEntityDescription);
        // Comment rows are complete here; every other rec_type goes to history or publication
        // below.
        if (RECORD_TYPE_COMMENT.equalsIgnoreCase(recType)) {
            setCommentFields(news, newsFeed, entityDTO);
            return news;
        }

        if (RECORD_TYPE_HISTORY.equalsIgnoreCase(recType)) {
            setHistoryFields(news, newsFeed, recordEntityDescription, entityDTO);
        } else {
            setPublicationFields(news, newsFeed, entityDTO);
        }
        return news;
    }

    public static String getUserFullName(EntityDTO userInfo) {
        LocalizationService localizationService = LocalizationService.getInstance();
        // A null userInfo or a null fullName gives the localized unknownUser message; the orElse
        // argument is looked up on every call, even when a name exists.
        String fullName = Optional.ofNullable(userInfo).map(u -> u.getAsString("fullName")).orElse(localizationService.getLocalizedSystemMessage("NewsDTO.unknownUser"));
        // A case-sensitive prefix test, so "Daemon User 3" becomes the localized systemUser
        // message, while "daemon user 3" is kept as is.
        if (fullName.startsWith("Daemon User ")) return localizationService.getLocalizedSystemMessage("NewsDTO.systemUser");
        return fullName;
    }

    public static void setHistoryFields(NewsDTO news, NewsFeedDescription newsFeed, EntityDescription recordEntityDescription,
                                  EntityDTO entityDTO) {
        LocalizationService localizationService = LocalizationService.getInstance();
        news.newsType = NewsType.UPDATE;
        news.colorCode = newsFeed.getUpdateColorCode();
        // The changed field is named by the field_name column and resolved in the entity
        // description passed in by createNewsItem.
        EntityField entityField = recordEntityDescription
                .getEntityFieldOrThrowException(entityDTO.getAsString(FIELD_NAME_ALIAS));
        // The old and new text pass through CommonUtils.emptySub, with the localized
        // emptyFieldValue message given as the second argument.
        String oldFieldValue = CommonUtils.emptySub(entityDTO.getAsString(OLD_VALUE_ALIAS), localizationService.getLocalizedSystemMessage("NewsDTO.emptyFieldValue"));
        String newFieldValue = CommonUtils.emptySub(entityDTO.getAsString(NEW_VALUE_ALIAS), localizationService.getLocalizedSystemMessage("NewsDTO.emptyFieldValue"));
        // The message gets three arguments in this order: the field's localized name, the old
        // value, the new value.
        news.body = localizationService.getLocalizedSystemMessage("NewsDTO.fieldValueChanged", localizationService.getLocalizedName(entityField), oldFieldValue, newFieldValue);
    }

    public static void setCommentFields(NewsDTO news, NewsFeedDescription newsFeed, EntityDTO entityDTO) {
        news.newsType = NewsType.COMMENT;
        news.colorCode = newsFeed.getCommentColorCode();
        // The comment text is in text2; text1 is not read for comments.
        news.body = entityDTO.getAsString(NEW_VALUE_ALIAS);
        news.parentEntityId = entityDTO.getAsInteger(PARENT_ID_ALIAS);
    }

    /**
     * @param newsFeed
     *            the NEWS_FEED record
     * @param entityDTO
     *            the entity record to get updates
     * @return news ready to join and to send out
     */
    public static NewsDTO getRegistrationNewsItem(NewsFeedDescription newsFeed, EntityDTO entityDTO) {
        // Unlike createNewsItem, author name and avatar come from the User record through
        // setCommonInfo, and the display name is the description's plain getDisplayName, not the
        // localized name.
        NewsDTO news = new NewsDTO();
        news.setNewsType(NewsType.REGISTRATION);
        news.setCommonInfo(entityDTO);
        // The related ids equal the entity's own type and key, which setCommonInfo also stores in
        // entityTypeId and entityId.
        news.relatedEntityTypeId = entityDTO.getEntityTypeId();
        news.relatedEntityId = entityDTO.getKeyValue();
        news.colorCode = newsFeed.getCreateColorCode();
        EntityDescription recordEntityDescription = CacheManager.getInstance().getEntityDescription(news.relatedEntityTypeId);
        news.relatedEntityDisplayName = recordEntityDescription.getDisplayName();
        news.body = entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        return news;
    }

    public static void setPublicationFields(NewsDTO news, NewsFeedDescription newsFeed, EntityDTO entityDTO) {
        news.newsType = NewsType.PUBLICATION;
        news.colorCode = newsFeed.getPublicationColorCode();
        // The body is text1, two line breaks, then text2; string concatenation turns a null part
        // into the text "null".
        news.body = entityDTO.getAsString(OLD_VALUE_ALIAS) + "<br/><br/>" + entityDTO.getAsString(NEW_VALUE_ALIAS);
        news.parentEntityId = entityDTO.getAsInteger(PARENT_ID_ALIAS);
    }

    private void setCommonInfo(EntityDTO entityDTO) {
        this.entityTypeId = entityDTO.getEntityTypeId();
        this.entityId = entityDTO.getKeyValue();
        this.createdById = entityDTO.getCreatedById();
        // createdById must be set on the line above, because getUser reads that field; if no user
        // is found, name and avatar stay null.
        User user = UserUtils.getUser(createdById);
        if (user != null) {
            this.createdByName = user.getFullName();
            this.avatarId = user.getAvatarId();
        }
        this.createdTime = entityDTO.getCreatedTime();
    }

    /**
     * @param jNews
     *            the news to join into this one
     * @return true if join is successful
     */
    public Boolean join(NewsDTO jNews) {
        // A null item is never joined.
        if (jNews == null) {
            return false;
        }
        // All four must match by CommonUtils.isSame; entityId and colorCode are not compared.
        if (!CommonUtils.isSame(this.newsType, jNews.getNewsType())
                || !CommonUtils.isSame(this.relatedEntityId, jNews.getRelatedEntityId())
                || !CommonUtils.isSame(this.createdById, jNews.getCreatedById())
                || !CommonUtils.isSame(this.relatedEntityTypeId, jNews.getRelatedEntityTypeId())) {
            return false;
        }
        // Both items need a non-null createdTime. The gap is in milliseconds: 10:00:00 and
        // 10:00:30 give 30000, which joins unless JOIN_TIMEOUT is smaller, and a gap equal to the
        // timeout still joins.
        if (Math.abs(this.createdTime.getTime() - jNews.getCreatedTime().getTime()) > NewsFeedDescription.JOIN_TIMEOUT) {
            return false;
        }

        // An equal body is not appended twice, yet the join still returns true; this item keeps
        // its own time and ids.
        if (!CommonUtils.isSame(this.body, jNews.getBody())) {
            this.body += "<BR>" + jNews.body;
        }
        return true;
    }

    @Override
    public String toString() {
        // avatarId, colorCode, parentEntityId and isOnTop are not printed.
        return "NewsDTO [newsType=" + newsType + ", entityTypeId=" + entityTypeId + ", entityId=" + entityId
                + ", body=" + body + ", createdById=" + createdById + ", createdByName=" + createdByName
                + ", createdTime=" + createdTime + ", relatedEntityTypeId=" + relatedEntityTypeId
                + ", relatedEntityId=" + relatedEntityId + ", relatedEntityDisplayName=" + relatedEntityDisplayName
                + ", relatedTitle=" + relatedTitle + "]";
    }
}
