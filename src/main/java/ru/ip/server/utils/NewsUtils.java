/*
 * Turns stored records into NewsItemDTO entries for a news display and tracks which publications a
 * user has read. createNews chooses the builder from the source table name: history rows become
 * field-change items, comments become comment items, and any other record a registration item.
 * Publications and user messages have their own builders. Every builder first calls setCommonInfo
 * for the shared id, author and time fields. Read state lives in PUBLICATIONREADLOG rows, one per
 * user and publication; the unread count and mark-all methods select with the same filter.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.report.news.NewsFeedDescription;
import ru.ip.server.report.news.NewsItemDTO;
import ru.ip.server.report.news.NewsType;
import ru.ip.server.security.User;

public class NewsUtils {
	
	private static final Log log = Log.getLogger(NewsUtils.class.getName());
	
	/**
	 * Field names read from publication and user-message records by the builders below.
	 */
	public static final String DESCRIPTION_FIELD = "description";
	public static final String IS_ON_TOP_FIELD = "isOnTop";
	public static final String LEVEL_FIELD = "level";

	private NewsUtils() {
		super();
	}

	/**
	 * Counts publications that are active, not expired by the database clock, in a workspace the
	 * current context may access, and without a read-log row for the user. Any exception is logged
	 * and reported as 0, so callers cannot tell a failure from zero unread.
	 */
	public static Integer getUnreadPublicationsCount(Integer userId) {
		try {
			StringBuilder sb = new StringBuilder();
			EntityDescription publicationED = CacheManager.getInstance().getEntityDescription("PUBLICATION");
			EntityDescription publicationLogED = CacheManager.getInstance().getEntityDescription("PUBLICATIONREADLOG");

			// getSqlTableMain supplies the physical table names, so the query is raw SQL over both
			// tables.
			sb.append("select count(1) from ").append(publicationED.getSqlTableMain()).append(" as p where p.IS_ACTIVE=1" + " and p.EXPIRATION_TIME > LOCALTIMESTAMP");
			sb.append(" and p.workspace_id in (:_ws_ids)");
			sb.append(" and p.publication_id not in (select pl.publication_id from ").append(publicationLogED.getSqlTableMain()).append(" as pl where pl.user_id=:_user_id)");

			// The allowed workspace ids are bound as a list to the in clause; the user id goes
			// into the subquery.
			return QueryUtils.selectSql(sb.toString()).bind("_ws_ids", AccessUtils.getAllowedWorkspaceIds()).bind("_user_id", userId).getCount();
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			log.error("Failed to getUnreadPublicationsCount: " + ExceptionUtils.getCauseMessage(e));
			return 0;
		}
	}

	/**
	 * Builds one read-log row per id and writes them in a single batch; it does not itself skip
	 * ids already logged for the user or repeated in the list.
	 */
	public static void markPublicationAsRead(List<Integer> publicationIds, Integer userId) {
		List<EntityDTO> readLogs = new ArrayList<>();
		for (Integer publicationId : publicationIds) {
			EntityDTO readLog = new EntityDTO("PUBLICATIONREADLOG");
			readLog.set("publicationId", publicationId);
			readLog.set("userId", userId);
			readLogs.add(readLog);
		}

		BatchWriteUtils.insertRecords("PUBLICATIONREADLOG", readLogs);
	}

	/**
	 * Selects exactly the publications the unread count would include, marks them read and resets
	 * the user's cached unread count. If either entity description is missing it only logs a
	 * warning and writes nothing.
	 */
	public static void markAllPublicationsAsRead(Integer userId) {
		EntityDescription publicationED = CacheManager.getInstance().getEntityDescription("PUBLICATION");
		EntityDescription publicationLogED = CacheManager.getInstance().getEntityDescription("PUBLICATIONREADLOG");
		if (!CommonUtils.isEmpty(publicationED) && !CommonUtils.isEmpty(publicationLogED)) {
			String publicationsQuery = "select p.publication_id from " + publicationED.getSqlTableMain()
					+ " as p where p.IS_ACTIVE=1" + " and p.EXPIRATION_TIME > LOCALTIMESTAMP "
					+ " and p.workspace_id in (:_ws_ids) "
					+ " and p.publication_id not in (select pl.publication_id from " + publicationLogED.getSqlTableMain()
					+ " as pl where pl.user_id=:_usr_id)";

			List<Integer> publicationIds = QueryUtils.selectSql(publicationsQuery).bind("_usr_id", userId)
					.bind("_ws_ids", AccessUtils.getAllowedWorkspaceIds()).getIntegerList();
			markPublicationAsRead(publicationIds, userId);
			CacheManager.getInstance().resetUnreadNewsCount(userId);
		} else {
			log.warn("EntityDescription for 'PUBLICATION' or 'PUBLICATIONREADLOG' not found.");
		}
	}

	/**
	 * The table name is normalized with CommonUtils.toSystemCase before it is compared; any table
	 * other than history and the comment table produces a registration item.
	 */
	public static NewsItemDTO createNews(NewsFeedDescription newsFeed, EntityDTO sourceEntityDTO) {
		String tableName = CommonUtils.toSystemCase(sourceEntityDTO.getTableName());
		if ("history".equals(tableName)) {
			return getUpdateNewsItem(newsFeed, sourceEntityDTO);
		} else if (EntityNameConstants.COMMENT_NAME.equals(tableName)) {
			return getCommentNewsItem(newsFeed, sourceEntityDTO);
		} else {
			return getRegistrationNewsItem(newsFeed, sourceEntityDTO);
		}
	}

	/**
	 * The related record comes from the comment's own ENTITYTYPEID and ENTITYID columns,
	 * parentCommentId links replies, and comments use the feed's update color.
	 */
	public static NewsItemDTO getCommentNewsItem(NewsFeedDescription newsFeed, EntityDTO commentDTO) {
		NewsItemDTO news = new NewsItemDTO();
		setCommonInfo(news, commentDTO);
		news.setNewsType(NewsType.COMMENT);
		news.setRelatedEntityTypeId(commentDTO.getAsInteger("ENTITYTYPEID"));
		news.setRelatedEntityId(commentDTO.getAsInteger("ENTITYID"));
		news.setColorCode(newsFeed.getUpdateColorCode());

		EntityDescription recordEntityDescription = CacheManager.getInstance()
				.getEntityDescription(news.getRelatedEntityTypeId());
		news.setRelatedEntityDisplayName(recordEntityDescription.getDisplayName());

		news.setBody(commentDTO.getAsString("COMMENT"));
		news.setParentEntityId(commentDTO.getAsInteger("parentCommentId"));

		return news;
	}

	/**
	 * Renders one history row, a single field change, as an HTML sentence naming the field and its
	 * old and new values.
	 */
	public static NewsItemDTO getUpdateNewsItem(NewsFeedDescription newsFeed, EntityDTO historyDTO) {
		DataFormatSettings dfs = DataFormatSettings.getDefaultUserFormatSettings();

		NewsItemDTO news = new NewsItemDTO();
		news.setNewsType(NewsType.UPDATE);
		setCommonInfo(news, historyDTO);
		news.setRelatedEntityTypeId(historyDTO.getAsInteger("ENTITYTYPEID"));
		news.setRelatedEntityId(historyDTO.getAsInteger("ENTITYID"));
		news.setColorCode(newsFeed.getUpdateColorCode());

		EntityDescription recordEntityDescription = CacheManager.getInstance()
				.getEntityDescription(news.getRelatedEntityTypeId());
		news.setRelatedEntityDisplayName(recordEntityDescription.getDisplayName());

		// The history row names the changed field; its field format decides how the stored value
		// text is displayed.
		EntityField eField = recordEntityDescription.getEntityField(historyDTO.getAsString("fieldName"));
		FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());
		// lookup fields already hold display text; other values are formatted by their data type
		String oldFieldValue;
		String newFieldValue;
		if (fFormat.isLookupEntityPattern()) {
			oldFieldValue = historyDTO.getAsString("oldValueText");
			newFieldValue = historyDTO.getAsString("newValueText");
		} else {
			// Non-lookup values are cast from stored text to the field's system data type and then
			// formatted with the default user settings loaded at the start of the method.
			oldFieldValue = dfs.formatValue(CastUtils.toType(historyDTO.getAsString("oldValueText"), eField.getSystemDataType()));
			newFieldValue = dfs.formatValue(CastUtils.toType(historyDTO.getAsString("newValueText"), eField.getSystemDataType()));	
		}
		// An empty old or new value is replaced by fixed placeholder text so the sentence never
		// shows blank quotes.
		oldFieldValue = CommonUtils.emptySub(oldFieldValue, "Не указано");
		newFieldValue = CommonUtils.emptySub(newFieldValue, "Не указано");
		
		// The field name and both values are escaped because the body carries b and i markup, e.g.
		// a new value of a<b is shown as a&lt;b instead of opening a tag.
		String body = "Поле <b>" + escapeHtml(eField.getDisplayName()) + "</b> изменено с '<i>" + 
				escapeHtml(oldFieldValue) + "</i>' на '<i>" +
				escapeHtml(newFieldValue) + "</i>'";

		news.setBody(body);
		return news;
	}

	/**
	 * The related record is the source record itself, its display name becomes the body, and the
	 * feed's create color is used.
	 */
	public static NewsItemDTO getRegistrationNewsItem(NewsFeedDescription newsFeed, EntityDTO sourceEntityDTO) {
		NewsItemDTO news = new NewsItemDTO();
		setCommonInfo(news, sourceEntityDTO);
		news.setNewsType(NewsType.REGISTRATION);
		news.setRelatedEntityTypeId(sourceEntityDTO.getEntityTypeId());
		news.setRelatedEntityId(sourceEntityDTO.getKeyValue());
		news.setColorCode(newsFeed.getCreateColorCode());

		EntityDescription recordEntityDescription = CacheManager.getInstance()
				.getEntityDescription(news.getRelatedEntityTypeId());
		news.setRelatedEntityDisplayName(recordEntityDescription.getDisplayName());

		news.setBody(sourceEntityDTO.getAsString(FieldNameConstants.DISPLAY_NAME));
		return news;
	}

	/**
	 * Publications take no feed color. The item is new when no read-log row links this publication
	 * to the user from ContextUtils, not to any passed-in id.
	 */
	public static NewsItemDTO getPublicationNewsItem(EntityDTO publicationDTO) {
		NewsItemDTO news = new NewsItemDTO();
		setCommonInfo(news, publicationDTO);
		news.setNewsType(NewsType.PUBLICATION);
		news.setRelatedEntityTypeId(publicationDTO.getEntityTypeId());
		news.setRelatedEntityId(publicationDTO.getKeyValue());

		EntityDescription recordEntityDescription = CacheManager.getInstance()
				.getEntityDescription(news.getRelatedEntityTypeId());
		news.setRelatedEntityDisplayName(recordEntityDescription.getDisplayName());

		news.setBody(publicationDTO.getAsString(FieldNameConstants.DISPLAY_NAME));
		news.setDescription(publicationDTO.getAsString(DESCRIPTION_FIELD));
		news.setOnTop(publicationDTO.getAsBooleanNullSub(IS_ON_TOP_FIELD, false));
		news.setNew(!QueryUtils.isExist("PUBLICATIONREADLOG",
				"publicationId=" + publicationDTO.getKeyValue() 
				+" and userId=" + ContextUtils.getCurrentUserId()));

		return news;
	}
	
	/**
	 * Push messages carry no related record and are always marked new.
	 */
	public static NewsItemDTO getPublicationItemByUserMessage(EntityDTO userMessage) {
		NewsItemDTO news = new NewsItemDTO();
		setCommonInfo(news, userMessage);
		news.setNewsType(NewsType.PUSH_MESSAGE);
		news.setBody(userMessage.getAsString("message"));
		news.setLevel(userMessage.getAsString(LEVEL_FIELD));
		news.setNew(true);
		
		return news;
	}

	/**
	 * Ampersand must be replaced first, or the ampersands added by later replacements would be
	 * escaped twice. For example, "<" becomes "&lt;", not "&amp;lt;". Null passes through
	 * unchanged.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Fills the fields every builder shares; the author's name is set only when UserUtils resolves
	 * the creator, and is otherwise left unset.
	 */
	private static void setCommonInfo(NewsItemDTO news, EntityDTO sourceEntityDTO) {
		news.setEntityTypeId(sourceEntityDTO.getEntityTypeId());
		news.setEntityId(sourceEntityDTO.getId());

		news.setCreatedById(sourceEntityDTO.getCreatedById());
		news.setCreatedTime(sourceEntityDTO.getCreatedTime());

		User user = UserUtils.getUser(sourceEntityDTO.getCreatedById());
		if (user != null) {
			news.setCreatedByName(user.getFullName());
		}
	}

}
