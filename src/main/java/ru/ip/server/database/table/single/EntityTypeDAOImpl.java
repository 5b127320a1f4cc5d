package ru.ip.server.database.table.single;

/**
 * Реализация DAO-объекта для таблицы system.ipentitytype
 *
 */
public class EntityTypeDAOImpl extends PhysicalTableDAOImpl<EntityType>  implements PhysicalTableDAO<EntityType>{


}
