/*
 * Declares the persistence operations shared by the system-table DAOs: insert, update and delete
 * of one entity, lookup by id, and reads, counts and deletes driven either by a table name plus a
 * where condition or by a full SQL query.
 */
package ru.ip.server.database.table.single;

import java.util.Collection;

/**
 * Интерфейс DAO-объекта для таблиц системы
 * 
 */
public interface PhysicalTableDAO<T> {
	public void doInsert(T entity);
	public void doUpdate(T entity);
	public void doDelete(T entity);
	public T getRecordByID(Class<T> clx, Integer rowID);
	public T getRecordByQuery(String tableName, String whereQuery);
	public Collection<T> getRecordsByQuery(String tableName, String whereQuery);
	public Collection<T> getRecordsBySQLQuery(Class<T> clx, String sqlQuery);
	public Integer getRecordsCountByQuery(String tableName, String whereQuery);
	public Integer getRecordsCountBySQLQuery(String sqlQuery);
	public Integer deleteRecordsByQuery(String tableName, String whereQuery);
}
