/*
 * Runs a single insert, update or delete of an EntityDTO through the composite table DAO from
 * DBFactory, then spreads the matching cache change across the cluster. Each method records a
 * start execution event, rejects read-only entities, writes to the database, and sends a cluster
 * cache command only when the local CacheUpdater call returns true, then records an end event. A
 * null entity returns at once with no events.
 */
package ru.ip.server.database;

import ru.ip.server.ServerContext;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.cluster.ClusterCommand;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.utils.ContextUtils;

public class DatabaseUtils {
	/**
	 * Shared by all three methods when the cluster command throws; the database write has already
	 * run by then.
	 */
	private static final String FAILED_UPDATE_CLUSTER_CACHE = "Failed to update cluster cache";

	/**
	 * Only static methods are offered, so instances are not allowed.
	 */
	private DatabaseUtils() {
		// Класс с утилитками
	}

	/**
	 * Прямой доступ к вставке записи
	 * @param entity	сущность для вставки в таблицу БД
	 */
	public static void directInsert(EntityDTO entity) {
		if (entity == null) return;
		ContextUtils.addExecutionEvent(ExecutionEventFactory.start("directInsert", null, entity.getTag()));

		// The check runs after the start event, so a rejected entity leaves a start event with no
		// end event.
		if (entity.isReadOnly()) {
			throw new UnsupportedOperationException("Unable to create isReadOnly record: " + entity);
		}

		// вставка записи в таблицу
		DBFactory.getInstance().getCompositeTableDAO().doInsert(entity);
		// добавить в кэш
		if (CacheUpdater.addCache(entity)) {
			// The command carries the entity type id and key value so other nodes can add the same
			// record to their caches.
			try {
				ServerContext.getInstance().execClusterCommand(ClusterCommand.getAddCacheCommand(entity.getEntityTypeId(), entity.getKeyValue()));
			} catch (Exception e) {
				throw new ServerException(FAILED_UPDATE_CLUSTER_CACHE, e);
			}
		}

		ContextUtils.addExecutionEvent(ExecutionEventFactory.end("directInsert", null, entity.getTag()));
	}

	/**
	 * Прямой доступ к обновлению записи
	 * @param entity	сущность для обновления
	 */
	public static void directUpdate(EntityDTO entity) {
		if (entity == null) return;
		ContextUtils.addExecutionEvent(ExecutionEventFactory.start("directUpdate", null, entity.getTag()));

		if (entity.isReadOnly()) {
			throw new UnsupportedOperationException("Unable to update isReadOnly record: " + entity);
		}

		// обновление записи в таблице
		DBFactory.getInstance().getCompositeTableDAO().doUpdate(entity);
		// обновить кэш
		if (CacheUpdater.updateCache(entity)) {
			// Any failure here, checked or not, becomes a ServerException, and the end event below
			// is skipped.
			try {
				ServerContext.getInstance().execClusterCommand(ClusterCommand.getUpdateCacheCommand(entity.getEntityTypeId(), entity.getKeyValue()));
			} catch (Exception e) {
				throw new ServerException(FAILED_UPDATE_CLUSTER_CACHE, e);
			}
		}

		ContextUtils.addExecutionEvent(ExecutionEventFactory.end("directUpdate", null, entity.getTag()));
	}

	/**
	 * Прямой доступ к удалению записи
	 * @param entity	сущность для удаления
	 */
	public static void directDelete(EntityDTO entity) {
		if (entity == null) return;
		ContextUtils.addExecutionEvent(ExecutionEventFactory.start("directDelete", null, entity.getTag()));

		if (entity.isReadOnly()) {
			throw new UnsupportedOperationException("Unable to delete isReadOnly record: " + entity);
		}

		// удаление записи из таблицы
		DBFactory.getInstance().getCompositeTableDAO().doDelete(entity);
		// удалить из кэша
		if (CacheUpdater.removeCache(entity)) {
			try {
				// Sent only if the local cache reported a removal.
				ServerContext.getInstance().execClusterCommand(ClusterCommand.getRemoveCacheCommand(entity.getEntityTypeId(), entity.getKeyValue()));
			} catch (Exception e) {
				throw new ServerException(FAILED_UPDATE_CLUSTER_CACHE, e);
			}
		}

		ContextUtils.addExecutionEvent(ExecutionEventFactory.end("directDelete", null, entity.getTag()));
	}
}
