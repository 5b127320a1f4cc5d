/*
 * Caches Button objects by button ID in a shared Guava loading cache of up to 10000 entries with
 * no expiry. The entity hooks keep it current: edits to a button or to one of its button rules
 * reload that button, while edits to a workflow transition rule or to a rule find the affected
 * buttons by query and drop them, so they are rebuilt on their next get.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class ButtonCache implements EntityCacheInterface, IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(ButtonCache.class.getName());

	private static final ButtonCache instance = new ButtonCache(10000L);

	public static ButtonCache getInstance() {
		return instance;
	}

	/**
	 * Returns the IDs of buttons that depend on a UI rule, either through an active button rule or
	 * through an active rule on the workflow transition the button belongs to; the union removes
	 * duplicates, and the one ruleid binding serves both halves.
	 */
	private static final String COLLECT_BUTTONS_IDS_WITH_UI_RULES_QUERY = "select br.button_id from system.ipbuttonrule br \n" + "join system.iprule r on br.rule_id = r.rule_id \n"
			+ "where br.is_active=1 and r.is_ui=1 and r.rule_id = :ruleid\n" + "union\n" + "select b.button_id from system.ipworkflowtransitionrule tr\n"
			+ "join system.ipworkflowtransition t on t.workflowtransition_id = tr.workflowtransition_id\n" + "join system.iprule r on tr.rule_id = r.rule_id\n"
			+ "join system.ipbutton b on b.workflowtransition_id = t.workflowtransition_id\n" + "where tr.is_active=1 and r.is_ui=1 and r.rule_id = :ruleid";

	LoadingCache<Integer, Button> cache;

	CacheLoader<Integer, Button> loader = new CacheLoader<Integer, Button>() {
		@Override
		public Button load(@Nonnull Integer key) {
			return new Button(key);
		}
	};

	private ButtonCache(Long maxSize) {
		cache = CacheBuilder.newBuilder()
				.maximumSize(maxSize)
				.build(loader);
	}

	public Button get(Integer key) {
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load Button with ID=" + key + " from cache.", e);
			throw new ServerException("Failed to load Button with ID=" + key + " from cache.");
		}
	}

	@Override
	public void refresh(Integer recordId) {
		cache.refresh(recordId);
	}

	@Override
	public void remove(Integer recordId) {
		cache.invalidate(recordId);
	}
	
    @Override
    public void put(Integer id) {
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.BUTTON)) {
			refresh(entityDTO.getKeyValue());
		} else if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.BUTTONRULE)) {
			refresh(entityDTO.getAsInteger("buttonId"));
		} else if (CommonUtils.isSame(entityDTO.getTableName(), "workflowtransitionrule")) {
			QueryUtils.select("buttonId")
				.from(EntityNameConstants.BUTTON)
				.where("workflowTransitionId=:tid")
				.bind("tid", entityDTO.getAsInteger("workflowTransitionId"))
				.getIntegerList()
				.forEach(this::remove);
		} else if (entityDTO.getTableName().equalsIgnoreCase("RULE")) {
			QueryUtils.selectSql(COLLECT_BUTTONS_IDS_WITH_UI_RULES_QUERY)
				.bind("ruleid", entityDTO.getKeyValue())
				.getIntegerList()
				.forEach(this::remove);
						
		}
		
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.BUTTON)) {
			remove(entityDTO.getKeyValue());
		} else if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.BUTTONRULE)) {
			// Deleting a button rule leaves the button itself in place, so the button is reloaded
			// with its current data instead of being removed from the cache.
			refresh(entityDTO.getAsInteger("buttonId"));
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}

}
