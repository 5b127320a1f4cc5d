/*
 * Kinds of entity reconciliation rule: QUERY matches by a configured where clause and FIELD by
 * equality on one field.
 */
package ru.ip.server.integration.reconciliation;

public enum ReconciliationType {
	QUERY
	,FIELD;
	
	public String getName() {
		return this.name(); 
	}
	
	/**
	 * Names match case-insensitively; an unknown or null name throws.
	 */
	public static ReconciliationType fromString(String inpName) {
		for (ReconciliationType item : ReconciliationType.values()) {
			if (item.name().equalsIgnoreCase(inpName)) 
        	return item;
    	}

        throw new IllegalArgumentException("No "+ReconciliationType.class.getName()+" with text "+inpName+" found");
    }

}
