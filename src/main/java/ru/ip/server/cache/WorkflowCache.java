/*
 * Caches Workflow objects by workflow ID in one shared Guava cache of up to ten thousand entries
 * with no time-based expiry. Entries therefore change only through refresh, removal, put or size
 * eviction. A lookup by name first resolves the ID through EntityIdCache. The entity hooks react
 * to any table whose name contains workflow: rows carrying a workflowId reload that workflow, and
 * removing a WORKFLOW entity drops its entry.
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
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.utils.CommonUtils;

public class WorkflowCache implements EntityCacheInterface, IntegerKeyCacheInterface {
    private static final Log log = Log.getLogger(WorkflowCache.class.getName());

    private static final WorkflowCache instance = new WorkflowCache(10000l);

    public static WorkflowCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, Workflow> cache;

    CacheLoader<Integer, Workflow> loader = new CacheLoader<Integer, Workflow>() {
        public Workflow load(@Nonnull Integer workflowId) {
            return new Workflow(workflowId);
        }
    };

    private WorkflowCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public Workflow get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Workflow with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Workflow with ID=" + key + " from cache.");
        }
    }

    public Workflow get(String workflowName) {
        // The name is resolved to an ID through EntityIdCache for the WORKFLOW type, and that ID
        // then goes through the ID-based get.
        return this.get(EntityIdCache.getInstance().get(EntityNameConstants.WORKFLOW, workflowName));
    }

    public void refresh(Integer recordId) {
        // Without expiry, refresh is how a changed workflow is picked up; if the reload fails, the
        // old Workflow is kept.
        cache.refresh(recordId);
    }

    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    public void put(Integer id) {
        try{
            cache.put(id, loader.load(id));
        } catch (Exception e){
            throw new ServerException(e);
        }
    }

    /* Обновление для EntityDTO */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // Matching uses the lowercased table name, so any table whose name contains workflow
        // counts; for example, a row in a table named WorkflowStep with workflowId 12 reloads
        // workflow 12.
        if (lowerTableName.contains("workflow") && !CommonUtils.isEmpty(entityDTO.getAsInteger("workflowId"))) {
            refresh(entityDTO.getAsInteger("workflowId"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        // Removing the workflow itself drops its entry, while removing a related row only reloads
        // the parent workflow, which keeps it cached.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOW)) {
            remove(entityDTO.getKeyValue());
        } else if (lowerTableName.contains("workflow") && !CommonUtils.isEmpty(entityDTO.getAsInteger("workflowId"))) {
            refresh(entityDTO.getAsInteger("workflowId"));
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
