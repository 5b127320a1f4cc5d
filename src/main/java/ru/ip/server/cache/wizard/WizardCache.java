/*
 * Holds up to 1000 Wizard objects in one shared Guava loading cache keyed by entity ID, creating
 * each on a miss as new Wizard(id). Short-name lookups resolve the ID through CacheManager and
 * then take the same path. Change notices for entity rows reach refreshByEntity and
 * removeByEntity, which reload or evict the affected wizard.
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
import ru.ip.server.logic.wizard.Wizard;
import ru.ip.server.utils.CommonUtils;

public class WizardCache implements EntityCacheInterface, IntegerKeyCacheInterface {
    private static final Log log = Log.getLogger(WizardCache.class.getName());

    private static final WizardCache instance = new WizardCache(1000);
    LoadingCache<Integer, Wizard> cache;

    public static WizardCache getInstance() {
        return instance;
    }

    private WizardCache(long maxSize) {
        // The loader field initializer runs before this constructor body, so build gets a non-null
        // loader.
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /**
     * Получим мастер из кэша или БД по его entityId
     *
     * @param key - ключ мастера
     */
    public Wizard get(Integer key) {
        try {
            // Loader failures and a null key both surface here and leave as a ServerException; the
            // cause is only logged.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Wizard with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Wizard with ID=" + key + " from cache.");
        }
    }

    /**
     * Получим мастер из кэша или БД по его короткому имени.
     */
    public Wizard get(String wizardShortName) {
        // A short name that resolves to null fails through that null-key path.
        return get(CacheManager.getInstance().getEntityIdByShortName(getWizardEntityTypeId(), wizardShortName));
    }

    /**
     * Анализ DTO на его влияние на мастер в кэше и обновление элемента кэша при необходимости.
     */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // Any table whose lowercased name contains "wizard" counts, so a wizard_step row with
        // wizardId 5 reloads wizard 5.
        if (lowerTableName.contains("wizard") && !CommonUtils.isEmpty(entityDTO.getAsInteger("wizardId")))
            refresh(entityDTO.getAsInteger("wizardId"));
    }

    /**
     * Анализ DTO на его влияние на мастер в кэше и удаление из кэша или обновление при необходимости.
     */
    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // Rows of the wizard type itself are evicted by their own key; other rows follow the
        // refreshByEntity rule.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), getWizardEntityTypeId()))
            remove(entityDTO.getKeyValue());
        else if (lowerTableName.contains("wizard") && !CommonUtils.isEmpty(entityDTO.getAsInteger("wizardId")))
            refresh(entityDTO.getAsInteger("wizardId"));
    }

    /**
     * Загрузчик элементов кэша.
     */
    final CacheLoader<Integer, Wizard> loader =
            new CacheLoader<Integer, Wizard>() {
                @Override
                public Wizard load(@Nullable Integer id) {
                    return new Wizard(id);
                }
            };

    @Override
    public void put(Integer id) {
        try {
            // Replaces any existing entry with a freshly built one, skipping Guava's loading path.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        // If the reload fails, Guava keeps the old value and does not throw.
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

    private Integer getWizardEntityTypeId() {
        // Resolved on every call, in the system workspace.
        return CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, "wizard");
    }
}
