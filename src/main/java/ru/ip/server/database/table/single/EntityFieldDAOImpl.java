package ru.ip.server.database.table.single;

/**
 * Реализация DAO-объекта для таблицы system.ipentityfield
 *
 */
public class EntityFieldDAOImpl extends PhysicalTableDAOImpl<EntityField>  implements PhysicalTableDAO<EntityField>{


}
