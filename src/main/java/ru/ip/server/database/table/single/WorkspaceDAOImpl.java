/*
 * Workspace data access, with all behaviour inherited from PhysicalTableDAOImpl.
 */
package ru.ip.server.database.table.single;

public class WorkspaceDAOImpl extends PhysicalTableDAOImpl<Workspace> implements PhysicalTableDAO<Workspace> {
}
