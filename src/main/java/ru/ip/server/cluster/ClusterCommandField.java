package ru.ip.server.cluster;

/**
 * Keys of the JSON command map. The sending and receiving nodes must use the same names.
 */
public class ClusterCommandField {
	/**
	 * Key of the cluster command name
	 */
	public static final String COMMAND = "clusterCommand";

	/**
	 * Integer entity type id
	 */
	public static final String ENTITY_TYPE_ID = "entityTypeId";
	
	/**
	 * Integer entity id
	 */
	public static final String ENTITY_ID = "entityId";
	 
	public static final String WORKSPACE_ID = "workspaceId";

	private ClusterCommandField() {
	}
}
