/*
 * Generic Hibernate DAO, shared by the per-table subclasses, that works through the system
 * session. Each method that opens a session takes it from HibernateUtil.getSystemSession, runs one
 * operation and closes it in finally; most clear the session first and wrap the work in a
 * transaction. On failure a method logs, rolls back, prints the stack trace and rethrows the cause
 * wrapped in ServerException. String-based lookups build HQL from an entity name and a where
 * condition, through createQuery for list reads, or by appending the condition directly for counts
 * and bulk deletes.
 */
package ru.ip.server.database.table.single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

import ru.ip.server.database.HibernateUtil;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Реализация DAO-объекта для таблиц системы
 * 
 */
public class PhysicalTableDAOImpl<T> implements PhysicalTableDAO<T> {
	/**
	 * Static, so every subclass shares this logger; each message names the method that failed.
	 */
	static Log log = Log.getLogger(PhysicalTableDAOImpl.class.getName());

	// условие "true" (без учёта регистра) означает выборку без фильтра
	private String createQuery(String tableName, String whereQuery) {
		// Example: tableName EntityField with whereQuery entityTypeId = 5 gives from EntityField
		// where entityTypeId = 5, while null or empty gives from EntityField. The condition is
		// inserted verbatim, so it must be valid HQL.
		String newWhereQuery = "from " + tableName;
		if (whereQuery != null && !whereQuery.isEmpty() && !whereQuery.equalsIgnoreCase("true"))
			newWhereQuery += " where " + whereQuery;
		return newWhereQuery;
	}
	
	@Override
	public void doInsert(T entity) {
		Session session = HibernateUtil.getSystemSession();
		try {
			// clear() detaches whatever the session already holds, so the save starts from an
			// empty persistence context.
			session.clear();
			session.beginTransaction();
			// save assigns the generated id to the passed instance; commit writes the row.
			session.save(entity);
			session.getTransaction().commit();
		} catch (Exception e) {
			log.error("doCreate: Unable to insert record: " + entity.toString(), e);
			// Rolls back before wrapping the exception so no partial work stays in the
			// transaction; the finally block still closes the session.
			session.getTransaction().rollback();
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		} finally {
			HibernateUtil.closeSession(session);
		}
	}

	@Override
	public void doUpdate(T entity) {
		Session session = HibernateUtil.getSystemSession();
		try {
			session.clear();
			session.beginTransaction();
			// saveOrUpdate inserts when the entity has no id yet and updates it otherwise, so this
			// method also accepts new instances.
			session.saveOrUpdate(entity);
			session.getTransaction().commit();
		} catch (Exception e) {
			log.error("doUpdate: Unable to update record: " + entity.toString(), e);
			session.getTransaction().rollback();
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		} finally {
			HibernateUtil.closeSession(session);
		}
	}

	@Override
	public void doDelete(T entity) {
		Session session = HibernateUtil.getSystemSession();
		try {
			session.clear();
			session.beginTransaction();
			// The passed instance is detached after clear(); Hibernate deletes the row by the
			// entity's id.
			session.delete(entity);
			session.getTransaction().commit();
		} catch (Exception e) {
			log.error("doDelete: Unable to delete record: " + entity.toString(), e);
			session.getTransaction().rollback();
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		} finally {
			HibernateUtil.closeSession(session);
		}
	}

	@Override
	public T getRecordByID(Class<T> clx, Integer recordId) {
		Session session = HibernateUtil.getSystemSession();
		try {
			session.clear();
			// Runs without beginning a transaction and returns null when no row has this id. Once
			// the session closes the result is detached, so only data fetched eagerly, such as
			// EntityType.fieldList, can be used afterwards.
			return session.get(clx, recordId);
		} catch (Exception e) {
			log.error("getRecordByID: Unable to get " + clx + ", Exception: " + e.toString());
			session.getTransaction().rollback();
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		} finally {
			HibernateUtil.closeSession(session);
		}
	}

	@Override
	public T getRecordByQuery(String tableName, String whereQuery) {
		T entity = null;
		// The cast holds because getRecordsByQuery returns a List. Returns the first row in query
		// order, or null when none match; any further rows are ignored.
		List<T> recordList = (List<T>) getRecordsByQuery(tableName, whereQuery);
		if (!recordList.isEmpty())
			entity = recordList.get(0);
		return entity;
	}

	@Override
	public Collection<T> getRecordsByQuery(String tableName, String whereQuery) {
		List<T> recordList = new ArrayList<>();
		Session session = HibernateUtil.getSystemSession();
		String newWhereQuery = createQuery(tableName, whereQuery);
		try {
			session.clear();
			session.beginTransaction();
			// tableName is used as an HQL entity name, not an SQL table name.
			Query queryResult = session.createQuery(newWhereQuery);
			recordList = queryResult.list();
			session.getTransaction().commit();
		} catch (Exception e) {
			log.error("getRecordsByQuery: Unable to get records '" + tableName + "' whereQuery: " + newWhereQuery, e);
			session.getTransaction().rollback();
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		} finally {
			HibernateUtil.closeSession(session);
		}
		return recordList;
	}

	@Override
	public Collection<T> getRecordsBySQLQuery(Class<T> clx, String sqlQuery) {
		List<T> recordList = new ArrayList<T>();
		Session session = HibernateUtil.getSystemSession();
		try {
			
			// addEntity maps each result row onto clx, so the SQL must select the columns of that
			// entity's mapped table.
			NativeQuery query = session.createNativeQuery(sqlQuery).addEntity(clx);
			recordList = query.list();

		} catch (Exception e) {
			log.error("getRecordsBySQLQuery: " + sqlQuery, e);
			session.getTransaction().rollback();
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		} finally {
			HibernateUtil.closeSession(session);
		}
		return recordList;
	}

	@Override
	public Integer getRecordsCountByQuery(String tableName, String whereQuery) {
		Integer recordsCount = null;
		Session session = HibernateUtil.getSystemSession();
		try {
			session.clear();
			session.beginTransaction();
			// HQL count(*) yields a Long, narrowed with intValue(). The condition is always
			// appended after where, so, unlike createQuery, this method needs a non-empty
			// condition.
			recordsCount = ((Long) session.createQuery("select count(*) from " + tableName + " where " + whereQuery).uniqueResult()).intValue();
			session.getTransaction().commit();
		} catch (Exception e) {
			log.error("getRecordsCountByQuery: Unable to get records count '" + tableName + "' by query " + whereQuery + ": " + e.toString());
			session.getTransaction().rollback();
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		} finally {
			HibernateUtil.closeSession(session);
		}
		return recordsCount;
	}

	@Override
	public Integer getRecordsCountBySQLQuery(String sqlQuery) {
		Integer recordsCount = null;
		Session session = HibernateUtil.getSystemSession();
		try {
			session.clear();
			session.beginTransaction();
			// The first column of the single result row must come back as a number; any numeric
			// type the driver returns is accepted.
			recordsCount = ((Number) session.createNativeQuery(sqlQuery).uniqueResult()).intValue();
			session.getTransaction().commit();
		} catch (Exception e) {
			log.error("getRecordsCountBySQLQuery: Unable to get records count '" + sqlQuery + ": " + e.toString());
			session.getTransaction().rollback();
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		} finally {
			HibernateUtil.closeSession(session);
		}
		return recordsCount;
	}

	@Override
	public Integer deleteRecordsByQuery(String tableName, String whereQuery) {
		Integer deletedRecordsCount = null;
		Session session = HibernateUtil.getSystemSession();
		try {
			session.clear();
			session.beginTransaction();
			// A bulk HQL delete runs as a single statement without loading the entities, so no
			// per-entity cascades or callbacks run; executeUpdate returns the number of affected
			// rows.
			Query query = session.createQuery("delete from " + tableName + " where " + whereQuery);
			deletedRecordsCount = query.executeUpdate();
			session.getTransaction().commit();
		} catch (Exception e) {
			log.error("deleteRecordsByQuery: Unable to delete records '" + tableName + "' by query " + whereQuery + ": " + e.toString());
			session.getTransaction().rollback();
			ExceptionUtils.printStackTrace(e);
			throw new ServerException(e);
		} finally {
			HibernateUtil.closeSession(session);
		}
		return deletedRecordsCount;
	}
}
