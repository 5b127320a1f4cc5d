/*
 * Request object holding two string selectors, entityWizardStepIdOrShortName and recordIdOrName,
 * beside what SingleRecordRequest carries. Both are plain properties with no validation, so either
 * may be null.
 */
package ru.ip.server.rest.v2.request;

public class WizardRequest extends SingleRecordRequest {
    
	private String entityWizardStepIdOrShortName;
    private String recordIdOrName;

	public String getEntityWizardStepIdOrShortName() {
		return entityWizardStepIdOrShortName;
	}

	public void setEntityWizardStepIdOrShortName(String entityWizardStepIdOrShortName) {
		this.entityWizardStepIdOrShortName = entityWizardStepIdOrShortName;
	}

	public String getRecordIdOrName() {
		return recordIdOrName;
	}

	public void setRecordIdOrName(String recordIdOrName) {
		this.recordIdOrName = recordIdOrName;
	}



}
