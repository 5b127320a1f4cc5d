/*
 * Holds common field names, each passed through CommonUtils.toSystemCase when the class
 * initializes. The stored text is whatever that method returns, and none of these is a
 * compile-time constant usable in switch labels or annotations. Inputs mix camel case and upper
 * case.
 */
package ru.ip.server;

import ru.ip.server.utils.CommonUtils;

public class FieldNameConstants {

    /**
     * Private so the class cannot be instantiated from outside; unlike Constants, this constructor
     * does not throw.
     */
    private FieldNameConstants() {}

    public static final String IS_ACTIVE = CommonUtils.toSystemCase("isActive");

    public static final String IS_BASE_LOGIC = CommonUtils.toSystemCase("isBaseLogic");

    public static final String CREATED_BY_ID = CommonUtils.toSystemCase("createdById");

    public static final String CREATED_TIME = CommonUtils.toSystemCase("createdTime");

    public static final String UPDATED_BY_ID = CommonUtils.toSystemCase("updatedById");

    public static final String UPDATED_TIME = CommonUtils.toSystemCase("updatedTime");

    public static final String SHORT_NAME = CommonUtils.toSystemCase("SHORTNAME");

    public static final String DISPLAY_NAME = CommonUtils.toSystemCase("DISPLAYNAME");

    public static final String WORKSPACE_ID = CommonUtils.toSystemCase("WORKSPACEID");

    public static final String WORKFLOW_ID = CommonUtils.toSystemCase("WORKFLOWID");

    public static final String WORKFLOW_STEP_ID = CommonUtils.toSystemCase("WORKFLOWSTEPID");

    public static final String WORKFLOW_STEP_NAME = CommonUtils.toSystemCase("WORKFLOWSTEPNAME");
}
