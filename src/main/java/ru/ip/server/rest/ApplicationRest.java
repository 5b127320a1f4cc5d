/*
 * Registers the server's JAX-RS application under the /json path and gives the container the fixed
 * set of resource, interceptor and configuration classes to deploy. The container calls
 * getClasses, which logs a start message and returns a new set built from the listed classes.
 * Servlets such as AttachmentServlet are not listed here because they are mapped by their own
 * @WebServlet annotation.
 */
package ru.ip.server.rest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import ru.ip.server.external.ExternalAppManagerRestController;
import ru.ip.server.external.ModelRestController;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.cluster.ClusterLocalRestService;
import ru.ip.server.rest.cluster.ClusterRestService;
import ru.ip.server.rest.config.JacksonConfigurator;
import ru.ip.server.rest.custom.RepairPlanRestController;
import ru.ip.server.rest.custom.RepairPlanRestService;
import ru.ip.server.rest.custom.SAASClientRestController;
import ru.ip.server.rest.custom.SDRequirementRestController;
import ru.ip.server.rest.custom.SlantingGraphRestService;
import ru.ip.server.rest.custom.SlantingGraphRestServiceV2;
import ru.ip.server.rest.custom.wps.WindowsPlanScheduleController;
import ru.ip.server.rest.devtools.SQLExecRestController;
import ru.ip.server.rest.logging.LoggerRestController;
import ru.ip.server.rest.m.v1.MobileAuthRestController;
import ru.ip.server.rest.m.v1.MobileCommentRestController;
import ru.ip.server.rest.m.v1.MobileEntityRestController;
import ru.ip.server.rest.rsm.RSMRestController;
import ru.ip.server.rest.v2.AccountRestController;
import ru.ip.server.rest.v2.AttachmentController;
import ru.ip.server.rest.v2.ClientUtilsRestController;
import ru.ip.server.rest.v2.CommentRestController;
import ru.ip.server.rest.v2.DashboardRestController;
import ru.ip.server.rest.v2.DataModelSchemaRestController;
import ru.ip.server.rest.v2.ExportRestController;
import ru.ip.server.rest.v2.FieldFormatRestController;
import ru.ip.server.rest.v2.FormDesignerRestController;
import ru.ip.server.rest.v2.GlobalSearchRestController;
import ru.ip.server.rest.v2.KMRestController;
import ru.ip.server.rest.v2.LocalizationRestController;
import ru.ip.server.rest.v2.MetadataRestController;
import ru.ip.server.rest.v2.NotificationsRestController;
import ru.ip.server.rest.v2.ProgressBarRestController;
import ru.ip.server.rest.v2.UserSettingsRestController;
import ru.ip.server.rest.v2.ViewRestController;
import ru.ip.server.rest.v2.WizardRestController;
import ru.ip.server.rest.v2.WorkflowRestController;
import ru.ip.server.rest.v2.xapi.XAPIBatchRestController;
import ru.ip.server.rest.v2.xapi.XAPIEntityRestController;
import ru.ip.server.rest.workspace.WorkspaceRequestRestController;
import ru.ip.server.security.SecurityCheckInterceptor;
import ru.ip.server.support.javaexec.JavaExecRestController;
import ru.ip.server.update.UpdateController;

@ApplicationPath("/json")
public class ApplicationRest extends Application {
	/**
	 * When this method returns a non-empty set, JAX-RS deploys only these classes and skips
	 * classpath scanning. An annotated controller that is missing from the list is therefore never
	 * reachable.
	 */
	@Override
    public Set<Class<?>> getClasses() {
		// The logger is looked up inside the method, so "ApplicationRest start" is written every
		// time the runtime asks for the classes, not once per class load.
		Log log = Log.getLogger(ApplicationRest.class.getName());
		log.info ("ApplicationRest start");
        // A HashSet is built from the list, so order does not matter and a class listed twice is
        // registered once. To add an endpoint, import its class and append it to this list.
        return new HashSet<>(Arrays.asList(
                JacksonConfigurator.class,
                MenuRestService.class,
                SecurityCheckInterceptor.class,
                UserRestService.class,
                WorkflowRestService.class,
                ClusterLocalRestService.class,
                ClusterRestService.class,
                ProgressBarRestController.class,
                SlantingGraphRestService.class,
                SlantingGraphRestServiceV2.class,
                RepairPlanRestService.class,
                RepairPlanRestController.class,
				AttachmentController.class,
				RSMRestController.class,
				WindowsPlanScheduleController.class,
				WorkspaceRequestRestController.class,
				SDRequirementRestController.class,
				SAASClientRestController.class,
				UpdateController.class,
				ViewRestController.class,
				MetadataRestController.class,
				FieldFormatRestController.class,
				CommentRestController.class,
				DashboardRestController.class,
				ClientUtilsRestController.class,
				UserSettingsRestController.class,
				NotificationsRestController.class,
				AccountRestController.class,
				ExportRestController.class,
				KMRestController.class,
				WorkflowRestController.class,
				WizardRestController.class,
				LoggerRestController.class,
				FormDesignerRestController.class,
				ClassLibraryRestController.class,
				ExternalAppManagerRestController.class,
				ModelRestController.class,
				LocalizationRestController.class,
				DataModelSchemaRestController.class,
				PaymentRestService.class,
				GlobalSearchRestController.class,
				CaseExchangeRestService.class,
				XAPIEntityRestController.class,
				XAPIBatchRestController.class,
				MobileAuthRestController.class,
				MobileEntityRestController.class,
				MobileCommentRestController.class,
				JavaExecRestController.class,
				SQLExecRestController.class
        ));
    }

}
