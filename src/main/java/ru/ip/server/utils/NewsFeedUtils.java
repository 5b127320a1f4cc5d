/*
 * Copies a news feed and its settings into another workspace and later repairs settings whose
 * tables had not yet been copied there. Each copied record gets a copy-log entry via CopyLogUtils,
 * and the activation methods depend on those entries. They read the log to map a setting back to
 * its source, or an entity type to its copy in a workspace. A copied setting whose table has no
 * copy is saved inactive, and a later activation call can pick it up. validateNewsFeed checks that
 * a feed's active settings and their tables all share the feed's workspace.
 */
package ru.ip.server.utils;

import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class NewsFeedUtils {

	private static final Log log = Log.getLogger(NewsFeedUtils.class.getName());
	
	/**
	 * Format template filled with the feed id; the three methods that load a feed by id use it for
	 * the not-found warning.
	 */
	private static final String NEWS_FEED_NOT_FOUND = "NewsFeed with id %s not found.";
	
	private NewsFeedUtils() {
		super();
	}

	/**
	 * Returns the new feed's key, or null without writing anything when the source feed does not
	 * exist.
	 */
	public static Integer copyNewsFeedDefinition(Integer newsFeedId, Integer dstWorkspaceId) {
		log.info("copyNewsFeedDefinition newsFeedId="+newsFeedId+ " to workspace="+dstWorkspaceId);
		Integer newNewsFeedId = null;
		
		EntityDTO newsFeed = QueryUtils.getRecordById(EntityNameConstants.NEWSFEED, newsFeedId);
		if (CommonUtils.isEmpty(newsFeed)) {
			log.warn(String.format(NEWS_FEED_NOT_FOUND, newsFeedId));
			return newNewsFeedId;
		}
		// The clone keeps every source field and only the workspace is overridden; the new key is
		// read only after doInsert, which is what the settings below are linked to.
		EntityDTO newNewsFeed = newsFeed.clone();
		newNewsFeed.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
		newNewsFeed.doInsert();
		newNewsFeedId = newNewsFeed.getKeyValue();
		// These copy-log entries, here and for each setting, are what the activation methods read
		// to map between source and copied records.
		CopyLogUtils.addCopyLog(newsFeed.getEntityTypeId(), newsFeed.getKeyValue(), newNewsFeed.getKeyValue(), dstWorkspaceId);

		
		// Settings are selected by the source feed id, and each is re-pointed to the new feed
		// before insert.
		List<EntityDTO> newsFeedSettingList = QueryUtils
				.select()
				.from(EntityNameConstants.NEWSFEEDSETTINGS)
				.where("newsFeedId="+newsFeedId)
				.getRecordList();
		for (EntityDTO newsFeedSetting : newsFeedSettingList) {
			// Null when the setting's table has no copy in the destination workspace yet.
			Integer newEntityTypeId = CopyLogUtils.getDestinationEntityId(
					EntityNameConstants.ENTITYTYPE, 
					newsFeedSetting.getAsInteger("entityTypeId"), 
					dstWorkspaceId);
			EntityDTO newNewsFeedSetting = newsFeedSetting.clone();
			newNewsFeedSetting.set("newsFeedId", newNewsFeedId);
			newNewsFeedSetting.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			// A table without a copy leaves the setting inactive and still pointing at the source
			// table, e.g. entityTypeId 12 with no copy stays 12 with isActive false, so
			// activateDisabledNewsFeedSettings can retarget it once a copy of table 12 exists.
			if(newEntityTypeId!=null)
				newNewsFeedSetting.set("entityTypeId", newEntityTypeId);
			else {
				newNewsFeedSetting.set(FieldNameConstants.IS_ACTIVE, false);
				log.warn("Копия таблицы #"+newsFeedSetting.getAsInteger("entityTypeId") +" не найдена для рабочего пространства #"+ dstWorkspaceId);
			}
			newNewsFeedSetting.doInsert();
			CopyLogUtils.addCopyLog(newsFeedSetting.getEntityTypeId(), newsFeedSetting.getKeyValue(), newNewsFeedSetting.getKeyValue(), dstWorkspaceId);
		}

		return newNewsFeedId;
	}

	/**
	 * For each inactive setting in the workspace, follows the copy log back to its source setting
	 * and maps that source's table into the workspace. It retargets and activates only when such a
	 * copy now exists. Settings with no logged source, a deleted source or a still-missing table
	 * are left unchanged.
	 */
	public static void activateDisabledNewsFeedSettings(Integer workspaceId) {
		List<EntityDTO> newsFeedSettingsList = QueryUtils
			.select()
			.from(EntityNameConstants.NEWSFEEDSETTINGS)
			.where("workspaceId="+workspaceId+ " and isActive=0")
			.getRecordList();
			
		for (EntityDTO newsFeedSettings : newsFeedSettingsList) {
			Integer sourceNewsFeedSettingsId = CopyLogUtils.getSourceEntityId(
					EntityNameConstants.NEWSFEEDSETTINGS, newsFeedSettings.getKeyValue());
			if(sourceNewsFeedSettingsId!=null) {
				EntityDTO sourceNewsFeedSettings = QueryUtils.getRecordById(EntityNameConstants.NEWSFEEDSETTINGS, sourceNewsFeedSettingsId);
				if(!CommonUtils.isEmpty(sourceNewsFeedSettings)) {
					Integer descEntityTypeId = CopyLogUtils.getDestinationEntityId(
						EntityNameConstants.ENTITYTYPE, 
						sourceNewsFeedSettings.getAsInteger("entityTypeId"), 
						workspaceId);
					if(descEntityTypeId!=null) {
						newsFeedSettings.set("entityTypeId", descEntityTypeId);
						newsFeedSettings.set("isActive", true);
						newsFeedSettings.doUpdate();
						log.info("Элемент новостной ленты "+newsFeedSettings.getKeyValue()+" активирован.");
					}
				}
				
			}
		}
				
	}

	/**
	 * Maps each inactive setting's table into the feed's own workspace and saves the new
	 * entityTypeId when a copy exists; the setting's isActive value is not changed here.
	 */
	public static void activateNewsFeedSettings(Integer newsFeedId) {
		EntityDTO newsFeed = QueryUtils.getRecordById(EntityNameConstants.NEWSFEED, newsFeedId);
		if (CommonUtils.isEmpty(newsFeed)) {
			log.warn(String.format(NEWS_FEED_NOT_FOUND, newsFeedId));
			return;
		}		
		List<EntityDTO> newsFeedSettingList = QueryUtils
			.select()
			.from(EntityNameConstants.NEWSFEEDSETTINGS)
			.where("isActive=0" + " and " + "newsFeedId="+newsFeedId)
			.getRecordList();
			
		for (EntityDTO newsFeedSetting : newsFeedSettingList) {
			Integer newEntityTypeId = CopyLogUtils.getDestinationEntityId(
					EntityNameConstants.ENTITYTYPE, 
					newsFeedSetting.getAsInteger("entityTypeId"), 
					newsFeed.getAsInteger(FieldNameConstants.WORKSPACE_ID));
			if(newEntityTypeId!=null) {
				log.info("Активация настройки ленты #"+newsFeedId + " для таблицы #"+newEntityTypeId );
				newsFeedSetting.set("entityTypeId", newEntityTypeId);
				newsFeedSetting.doUpdate();
			}
		}
	}

	/**
	 * Only active settings are checked; the first mismatch throws IllegalArgumentException, and
	 * settings after it are not examined.
	 */
	public static void validateNewsFeed(Integer newsFeedId) {
		EntityDTO newsFeed = QueryUtils.getRecordById(EntityNameConstants.NEWSFEED, newsFeedId);
		if (CommonUtils.isEmpty(newsFeed)) {
			log.warn(String.format(NEWS_FEED_NOT_FOUND, newsFeedId));
			return;
		}	
		Integer workspaceId = newsFeed.getAsInteger(FieldNameConstants.WORKSPACE_ID);
		
		List<EntityDTO> newsFeedSettingList = QueryUtils
				.select()
				.from(EntityNameConstants.NEWSFEEDSETTINGS)
				.where("isActive=1" + " and " + "newsFeedId="+newsFeedId)
				.getRecordList();
		for (EntityDTO newsFeedSetting : newsFeedSettingList) {
			Integer nfsWsId = newsFeedSetting.getAsInteger(FieldNameConstants.WORKSPACE_ID);
			// A setting stored in another workspace than its feed is rejected before its table is
			// looked up.
			if(!CommonUtils.isSame(nfsWsId, workspaceId)) {
				throw new IllegalArgumentException("Рабочие пространства настройки новостной ленты NEWSFEED #" + newsFeedId +" (Workspace #"+workspaceId+") и элемента настройки NEWSFEEDSETTINGS #" + newsFeedSetting.getKeyValue()+" (Workspace #"+nfsWsId+")  не совпадают");
		    }
			EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(newsFeedSetting.getAsInteger("entityTypeId"));
			// The table the setting points at must itself belong to the feed's workspace, not
			// merely exist.
			if(!CommonUtils.isSame(eDescription.getWorkspaceId(), workspaceId)) {
				throw new IllegalArgumentException("Таблица '"+eDescription.getTableName()+" ("+eDescription.getEntityTypeId()+")' не найдена в рабочем пространстве с кодом " + workspaceId);
			}
		
		}
				
	}

	
}
