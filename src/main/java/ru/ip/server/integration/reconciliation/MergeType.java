/*
 * Merge strategies for MergeEngine, each with an integer code that reconciliation rules store in
 * mergeStrategyCode.
 */
package ru.ip.server.integration.reconciliation;

import ru.ip.server.utils.CommonUtils;

public enum MergeType {
	DO_NOTHING(0)
	,OVERWRITE (1)
	,SET_IF_NULL (2)
	,KEEP_NOT_NULL  (3);

	final Integer number; 
	
	private MergeType(Integer mNumber) {
        this.number = mNumber;
    }
  
	public Integer getNumber() {
		return number;
	}
  
    
	/**
	 * A linear scan using CommonUtils.isSame; a code that matches no constant throws instead of
	 * returning null.
	 */
	public static MergeType fromInteger(Integer mNumber) {       
        for (MergeType item : MergeType.values()) {
            if (CommonUtils.isSame(mNumber, item.number))
            	return item;
        }

        throw new IllegalArgumentException("No "+MergeType.class.getName()+" with text "+mNumber+" found");
    }
}
