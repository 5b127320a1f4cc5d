/*
 * Caches up to 10000 WizardTransitionRule objects in one shared Guava loading cache keyed by
 * entity ID, creating each missing one as new WizardTransitionRule(id). Short-name lookups first
 * resolve the ID through CacheManager under the wizard_transition_rule type. Change notices reach
 * refreshByEntity and removeByEntity, which reload or evict entries using the changed row's own
 * key value.
 */
package ru.ip.server.cache.wizard;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nullable;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityCacheInterface;
import ru.ip.server.cache.IntegerKeyCacheInterface;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.wizard.WizardTransitionRule;
import ru.ip.server.utils.CommonUtils;

public class WizardTransitionRuleCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WizardTransitionRuleCache.class.getName());

    private static final WizardTransitionRuleCache instance = new WizardTransitionRuleCache(10000);
    LoadingCache<Integer, WizardTransitionRule> cache;

    private WizardTransitionRuleCache(long maxSize) {
        // The loader field is initialized before this constructor body runs, so build receives it;
        // Guava may evict entries before the count reaches maxSize.
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public static WizardTransitionRuleCache getInstance() {
        return instance;
    }

    /**
     * Получим правило перехода мастера из кэша или БД по его entityId
     *
     * @param wizardTransitionRuleEntityId - ключ правила перехода мастера
     */
    public WizardTransitionRule get(Integer wizardTransitionRuleEntityId) {
        try {
            // A loader exception or a null key ends here; it is logged with the cause and rethrown
            // as a ServerException carrying only the message.
            return cache.get(wizardTransitionRuleEntityId);
        } catch (Exception e) {
            log.error("Failed to load WizardTransitionRule with ID=" + wizardTransitionRuleEntityId + " from cache.", e);
            throw new ServerException("Failed to load WizardTransitionRule with ID=" + wizardTransitionRuleEntityId + " from cache.");
        }
    }

    /**
     * Получим правило выбора следующего шага перехода мастера из кэша или БД по его короткому имени.
     */

    public WizardTransitionRule get(String wizardTransitionRuleShortName) {
        // If the short name resolves to null, the failure comes from the null-key path in get.
        return get(CacheManager.getInstance().getEntityIdByShortName(getWizardTransitionRuleEntityTypeId(), wizardTransitionRuleShortName));
    }

    /**
     * Анализ DTO на его влияние на правило выбора следующего шага перехода мастера в кэше и обновление элемента кэша при необходимости.
     */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // Only the exact name wizard_transition_rule matches, not longer names containing it; a
        // row with key 7 reloads entry 7.
        if (lowerTableName.equalsIgnoreCase("wizard_transition_rule") && !CommonUtils.isEmpty(entityDTO.getKeyValue()))
            refresh(entityDTO.getKeyValue());
    }

    /**
     * Анализ DTO на его влияние на правило выбора следующего шага перехода мастера в кэше и удаление из кэша или обновление при необходимости.
     */
    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // Rows of the rule entity type are evicted; rows of other types from tables whose names
        // contain wizard_transition_rule reload the entry under their own key value instead.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), getWizardTransitionRuleEntityTypeId()))
            remove(entityDTO.getKeyValue());
        else if (lowerTableName.contains("wizard_transition_rule") && !CommonUtils.isEmpty(entityDTO.getKeyValue()))
            refresh(entityDTO.getKeyValue());
    }

    /**
     * Загрузчик элементов кэша.
     */
    final CacheLoader<Integer, WizardTransitionRule> loader =
            new CacheLoader<Integer, WizardTransitionRule>() {
                @Override
                public WizardTransitionRule load(@Nullable Integer id) {
                    // Runs on any miss, on refresh, and directly from put.
                    return new WizardTransitionRule(id);
                }
            };

    @Override
    public void put(Integer id) {
        try {
            // Calls the loader itself, so a failure is wrapped in ServerException without logging,
            // and any existing entry is replaced.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        // A failed reload keeps the previous value and is not thrown to the caller.
        cache.refresh(id);
    }

    @Override
    public void remove(Integer id) {
        cache.invalidate(id);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

    private Integer getWizardTransitionRuleEntityTypeId() {
        return CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, "wizard_transition_rule");
    }
}
