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
import ru.ip.server.logic.wizard.WizardStep;
import ru.ip.server.utils.CommonUtils;

public class WizardStepCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WizardStepCache.class.getName());

    /**
     * Holds up to 10000 steps. As in the other wizard caches, `loader` is initialized before the
     * constructor body runs.
     */
    private static final WizardStepCache instance = new WizardStepCache(10000);
    LoadingCache<Integer, WizardStep> cache;

    private WizardStepCache(long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public static WizardStepCache getInstance() {
        return instance;
    }

    /**
     * Получим шаг мастера из кэша или БД по его entityId
     *
     * @param wizardStepEntityId - ключ шага мастера
     */
    public WizardStep get(Integer wizardStepEntityId) {
        // Every failure, including a null returned by the loader, turns into a ServerException.
        // The original cause goes only to the log.
        try {
            return cache.get(wizardStepEntityId);
        } catch (Exception e) {
            log.error("Failed to load WizardStep with ID=" + wizardStepEntityId + " from cache.", e);
            throw new ServerException("Failed to load WizardStep with ID=" + wizardStepEntityId + " from cache.");
        }
    }

    /**
     * Получим шаг мастера из кэша или БД по его короткому имени.
     */

    public WizardStep get(String wizardStepShortName) {
        // The short name resolves to an entity ID through CacheManager before the cache lookup.
        return get(CacheManager.getInstance().getEntityIdByShortName(getWizardStepEntityTypeId(), wizardStepShortName));
    }

    /**
     * Анализ DTO на его влияние на шаг мастера в кэше и обновление элемента кэша при необходимости.
     */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // The table name is already lowercased, so this is an exact match on wizard_step. The
        // row's own key is the step ID that gets reloaded.
        if (lowerTableName.equalsIgnoreCase("wizard_step") && !CommonUtils.isEmpty(entityDTO.getKeyValue()))
            refresh(entityDTO.getKeyValue());
    }

    /**
     * Анализ DTO на его влияние на шаг мастера в кэше и удаление из кэша или обновление при необходимости.
     */
    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // Rows of the step entity type are evicted. Other tables whose names contain wizard_step
        // clear the whole cache, since their own key value is not a step ID.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), getWizardStepEntityTypeId()))
            remove(entityDTO.getKeyValue());
        else if (lowerTableName.contains("wizard_step") && !CommonUtils.isEmpty(entityDTO.getKeyValue()))
            invalidateAll();
    }

    /**
     * Загрузчик элементов кэша.
     */
    final CacheLoader<Integer, WizardStep> loader =
            new CacheLoader<Integer, WizardStep>() {
                @Override
                public WizardStep load(@Nullable Integer id) {
                    // Each miss or refresh builds a new WizardStep from the ID.
                    return new WizardStep(id);
                }
            };

    @Override
    public void put(Integer id) {
        try {
            // Loads right away and replaces any cached step, without checking whether one exists.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        // If the reload fails, Guava keeps the previous value and logs the error instead of
        // throwing.
        cache.refresh(id);
    }

    @Override
    public void remove(Integer id) {
        // Invalidating a missing key has no effect.
        cache.invalidate(id);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

    private Integer getWizardStepEntityTypeId() {
        return CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, "wizard_step");
    }
}
