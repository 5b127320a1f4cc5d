/*
 * A singleton Guava loading cache reads the rule record by id and turns it into the Rule
 * implementation chosen by its rule type. Entries stay until size eviction, refresh or
 * invalidation; lookups by short name first resolve the id through EntityIdCache. Entity hooks
 * react only to rule rows, each acting on the row's key, and invalidateAll empties the cache.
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
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Rules by id, up to 10000 entries with no time-based expiry; rule changes reach the cache through
 * RuleCacheUpdater.
 */
public class RuleCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(RuleCache.class.getName());

    /**
     * Up to 10000 rules, evicted by size only.
     */
    private static final RuleCache instance = new RuleCache(10000L);

    public static RuleCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, Rule> cache;

    /**
     * The rule type of the record picks the Rule implementation; an unknown or missing type is
     * read as CODE, as in Rule itself.
     */
    CacheLoader<Integer, Rule> loader = new CacheLoader<Integer, Rule>() {
        @Override
        public Rule load(@Nonnull Integer ruleId) {
            // A missing record throws, get turns that into a ServerException, and since Guava
            // caches no failure the record is queried again on the next request.
            EntityDTO ruleDTO = QueryUtils.getRecordById(EntityNameConstants.RULE, ruleId);
            if (CommonUtils.isEmpty(ruleDTO)) {
                throw new IllegalArgumentException("Rule with ruleId=" + ruleId + " not found.");
            }
            // fromString gives an Optional; an empty one falls back to CODE, and the chosen type
            // builds the rule from the same DTO.
            return RuleType.fromString(ruleDTO.getAsString(Rule.RULE_TYPE)).orElse(RuleType.CODE).getRule(ruleDTO);
        }
    };

    private RuleCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public Rule get(Integer key) {
        try {
            // Load failures are logged with their cause and rethrown as a ServerException without
            // it.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Rule with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Rule with ID=" + key + " from cache.");
        }
    }

    /**
     * Resolves the short name to an id through EntityIdCache and then uses the id-based lookup.
     */
    public Rule get(String shortName) {
        return get(EntityIdCache.getInstance().get(EntityNameConstants.RULE, shortName));
    }

    @Override
    public void refresh(Integer recordId) {
        // Guava reloads through the same query, loading even an absent id; a failed reload keeps
        // the old rule.
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        try {
            // Runs the query synchronously; a missing rule surfaces here as a ServerException
            // carrying the IllegalArgumentException.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.RULE)) {
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.RULE)) {
            remove(entityDTO.getKeyValue());
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
