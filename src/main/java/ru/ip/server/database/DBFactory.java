package ru.ip.server.database;

import ru.ip.server.database.table.composite.CompositeTableDAOImpl;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.EntityFieldDAOImpl;
import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.database.table.single.EntityTypeDAOImpl;
import ru.ip.server.database.table.single.PhysicalTableDAO;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.database.table.single.WorkspaceDAOImpl;
import ru.ip.server.logging.Log;

/**
 * Factory for DAO objects for working with the database
 *
 */
public class DBFactory {

  /**
   * Shared logger for the factory.
   */
  static Log log = Log.getLogger(DBFactory.class);

  /**
   * Created eagerly when the class loads; the DAO fields below are filled lazily on first request.
   */
  private static DBFactory instance = new DBFactory();

  private static PhysicalTableDAO<EntityType> entityTypeDAO = null;
  private static PhysicalTableDAO<EntityField> entityFieldDAO = null;
  private static PhysicalTableDAO<Workspace> workspaceDAO = null;
  private static CompositeTableDAOImpl compositeTableDAO = null;

  public static DBFactory getInstance() {
    return instance;
  }

  /**
   * Getting the DAO object for working with the EntityType table.
   */
  public PhysicalTableDAO<EntityType> getEntityTypeDAO() {
    // Lazy creation has no synchronization, so two threads calling at the same moment can each
    // build a DAO and one overwrites the other; each caller still gets a usable instance.
    if (entityTypeDAO == null) {
      entityTypeDAO = new EntityTypeDAOImpl();
    }
    return entityTypeDAO;
  }

  /**
   * Getting the DAO object for working with the EntityField table.
   */
  public PhysicalTableDAO<EntityField> getEntityFieldDAO() {
    // Same lazy, unsynchronized creation as getEntityTypeDAO.
    if (entityFieldDAO == null) {
      entityFieldDAO = new EntityFieldDAOImpl();
    }
    return entityFieldDAO;
  }

  /**
   * Getting the DAO object for working with composite tables
   *
   * @return DAO for composite table
   */
  public CompositeTableDAOImpl getCompositeTableDAO() {
    // Same lazy, unsynchronized creation as getEntityTypeDAO.
    if (compositeTableDAO == null) {
      compositeTableDAO = new CompositeTableDAOImpl();
    }
    return compositeTableDAO;
  }

  /**
   * Getting the DAO object for working with the Workspace table.
   */
  public PhysicalTableDAO<Workspace> getWorkspaceDAO() {
    // Same lazy, unsynchronized creation as getEntityTypeDAO.
    if (workspaceDAO == null) {
      workspaceDAO = new WorkspaceDAOImpl();
    }
    return workspaceDAO;
  }

}
