/*
 * Keeps a database-backed queue of text-index work so entity changes are indexed later, not during
 * the change itself. Callers enqueue add, update or remove tasks for one entity, stamped with a
 * workspace. A background caller runs processQueue, which applies each pending task through the
 * configured index updater. Tasks that succeed are deleted, and tasks that throw are kept with a
 * failed status.
 */
package ru.ip.server.search.text;

import java.util.Arrays;
import java.util.List;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class TextIndexQueue {
    private static final String UPDATE_STATUS_FIELD = "updateStatus";

    private TextIndexQueue() {}

    /**
     * Only tasks with status NEW or REPEAT are picked up, so a task marked FAILED stays in the
     * table but is never retried by processQueue.
     */
    private static final String QUEUE_QUERY = SQLUtils.in(UPDATE_STATUS_FIELD,
            Arrays.asList(TextIndexUpdateStatus.NEW.getName(), TextIndexUpdateStatus.REPEAT.getName()), String.class);

    public static void createTask(EntityDTO entityDTO, TextIndexUpdateType updateType) {
        createTask(entityDTO, updateType, ContextUtils.getWorkspaceId());
    }

    /**
     * When the provider is DISABLED nothing is stored, so changes made in that mode never reach
     * the index later. The entity's key value is stored as entityId and read back as an Integer in
     * updateIndex.
     */
    public static void createTask(EntityDTO entityDTO, TextIndexUpdateType updateType, Integer workspaceId) {
        TextSearchProvider searchProvider = SystemProperties.getInstance().getTextSearchProvider();
        if (TextSearchProvider.DISABLED.equals(searchProvider)) {
            return;
        }
        EntityDTO textIndexUpdateTask = new EntityDTO("TextIndexQueue");
        textIndexUpdateTask.set("workspaceId", workspaceId);
        textIndexUpdateTask.set("entityTypeId", entityDTO.getEntityTypeId());
        textIndexUpdateTask.set("entityId", entityDTO.getKeyValue());
        textIndexUpdateTask.set(UPDATE_STATUS_FIELD, TextIndexUpdateStatus.NEW.getName());
        textIndexUpdateTask.set("updateType", updateType.getName());
        DatabaseUtils.directInsert(textIndexUpdateTask);
    }

    public static void createAddTask(EntityDTO entityDTO) {
        createTask(entityDTO, TextIndexUpdateType.ADD);
    }

    public static void createUpdateTask(EntityDTO entityDTO) {
        createTask(entityDTO, TextIndexUpdateType.UPDATE);
    }

    public static void createRemoveTask(EntityDTO entityDTO) {
        createTask(entityDTO, TextIndexUpdateType.REMOVE);
    }

    public static void processQueue()  {
        List<EntityDTO> taskList = QueryUtils.select().from("TextIndexQueue")
                .where(QUEUE_QUERY)
                .orderBy("workspaceId")
                .getRecordList();

        // Each task is handled on its own, so one failing entity does not stop the rest of the
        // batch.
        for (EntityDTO updateTask : taskList) {
            try {
                updateIndex(updateTask);
                // Deletion happens only after updateIndex returns, so a crash between the two
                // leaves the task queued and it will be applied again.
                DatabaseUtils.directDelete(updateTask);
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
                // Moving the status to FAILED takes the task out of QUEUE_QUERY's NEW/REPEAT
                // filter, which stops the same error from repeating every run.
                updateTask.set(UPDATE_STATUS_FIELD, TextIndexUpdateStatus.FAILED.getName());
                DatabaseUtils.directUpdate(updateTask);
            }
        }
    }

    /**
     * Resolves the update type, entity type and id stored on the task. It then either removes the
     * document or reloads and indexes the record.
     */
    public static void updateIndex(EntityDTO task) {
        TextIndexUpdateType updateType = TextIndexUpdateType.fromString(task.getAsString("updateType"));
        Integer entityTypeId = task.getAsInteger("entityTypeId");
        Integer entityId = task.getAsInteger("entityId");

        TextIndexUpdater indexUpdater = TextIndexUpdaterFactory.getIndexUpdater();
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);

        // Removal needs only the type and id, so the record is not read from the database.
        if (updateType == TextIndexUpdateType.REMOVE) {
            indexUpdater.removeRecord(entityDescription, entityId);
        } else {
            // ADD and UPDATE both index the record as it stands when the task runs, not as it
            // stood when the task was queued.
            EntityDTO entityDTO = QueryUtils.getRecordById(entityTypeId, entityId);
            indexUpdater.indexRecord(entityDescription, entityDTO);
        }
    }

}
