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
import ru.ip.server.logic.wizard.WizardTransition;
import ru.ip.server.utils.CommonUtils;

public class WizardTransitionCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WizardTransitionCache.class.getName());

    /**
     * Holds up to 10000 transitions, with least-recently-used eviction past that size.
     */
    private static final WizardTransitionCache instance = new WizardTransitionCache(10000);
    LoadingCache<Integer, WizardTransition> cache;

    private WizardTransitionCache(long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public static WizardTransitionCache getInstance() {
        return instance;
    }

    /**
     * Получим переход мастера из кэша или БД по его entityId
     *
     * @param wizardTransitionEntityId - ключ перехода мастера
     */
    public WizardTransition get(Integer wizardTransitionEntityId) {
        try {
            // Loader exceptions and null results reach callers only as a ServerException with the
            // ID. Details are written to the log.
            return cache.get(wizardTransitionEntityId);
        } catch (Exception e) {
            log.error("Failed to load WizardTransition with ID=" + wizardTransitionEntityId + " from cache.", e);
            throw new ServerException("Failed to load WizardTransition with ID=" + wizardTransitionEntityId + " from cache.");
        }
    }

    /**
     * Получим переход мастера из кэша или БД по его короткому имени.
     */

    public WizardTransition get(String wizardTransitionShortName) {
        // Short-name lookups go through CacheManager to get the entity ID, so both overloads share
        // one cache entry.
        return get(CacheManager.getInstance().getEntityIdByShortName(getWizardTransitionEntityTypeId(), wizardTransitionShortName));
    }

    /**
     * Анализ DTO на его влияние на переход мастера в кэше и обновление элемента кэша при необходимости.
     */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // This matches only the exact table wizard_transition, because the name was lowercased
        // first. Related tables do not trigger a refresh here.
        if (lowerTableName.equalsIgnoreCase("wizard_transition") && !CommonUtils.isEmpty(entityDTO.getKeyValue()))
            refresh(entityDTO.getKeyValue());
    }

    /**
     * Анализ DTO на его влияние на переход мастера в кэше и удаление из кэша или обновление при необходимости.
     */
    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // Deleting a transition entity evicts it. Tables whose names contain wizard_transition,
        // such as wizard_transition_rule, evict all entries so that their parent transitions reload.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), getWizardTransitionEntityTypeId()))
            remove(entityDTO.getKeyValue());
        else if (lowerTableName.contains("wizard_transition") && !CommonUtils.isEmpty(entityDTO.getKeyValue()))
            invalidateAll();
    }

    /**
     * Загрузчик элементов кэша.
     */
    final CacheLoader<Integer, WizardTransition> loader =
            new CacheLoader<Integer, WizardTransition>() {
                @Override
                public WizardTransition load(@Nullable Integer id) {
                    // A new WizardTransition is built from the ID on each load or refresh.
                    return new WizardTransition(id);
                }
            };

    @Override
    public void put(Integer id) {
        try {
            // Forces a fresh load and overwrites the cached value.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        // Refresh loads the key even if it is not cached. On failure the old value is kept.
        cache.refresh(id);
    }

    @Override
    public void remove(Integer id) {
        // No effect if the ID is absent.
        cache.invalidate(id);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

    private Integer getWizardTransitionEntityTypeId() {
        return CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, "wizard_transition");
    }
}
