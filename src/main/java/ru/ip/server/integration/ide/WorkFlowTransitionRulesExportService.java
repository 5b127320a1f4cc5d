/*
 * Generates Java source text for the active, non-UI "code" rules attached to workflow transitions
 * in one workspace. selectRulesQuery returns one row per rule on each transition. The rows are
 * ordered by workflow, the from and to steps, the transition, the before/after flag and the rule
 * sort order. rulesToEventHandler turns one group of rows into a single static method, with the
 * transition condition as a guard and each rule's code region as its body. generateClassName and
 * generateEntityBaseComments read the cached Workflow to name the class WF_<id>_TransitionRules
 * and to head it with a list of its steps.
 */
package ru.ip.server.integration.ide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.utils.CommonUtils;

/**
 * Сервис по экспорту кода переходов workflow
 */
public class WorkFlowTransitionRulesExportService extends RuleExportService implements WorkspaceCodeExportInterface {

    /**
     * Sets the column names read from each query row: rulesToEventHandler uses entityIdFieldName
     * (workflowid) to fetch the workflow, and transition_method is the event id column.
     */
    public WorkFlowTransitionRulesExportService() {
        classPackage = getClassPackage();
        classNameRuleSuffix = getClassNameRuleSuffix();
        eventIdFieldName = "transition_method";
        entityIdFieldName = "workflowid";
        entityNameFieldName = "workflow_displayname";
    }

    public static String getClassPackage() {
        // Contains no dots, so exportClass and prepareDirectory map it to a single directory
        // level.
        return "WorkflowTranstionRule";
    }

    public static String getClassNameRuleSuffix() {
        return "_TransitionRules";
    }

    @Override
    protected String getClassDirectory() {
        return getClassPackage();
    }

    @Override
    protected String selectRulesQuery(Integer workspaceId) {
        // transition_method packs the transition id and the before/after flag into one number, for
        // example transition 57 gives 570 for before and 571 for after. The workspace id is
        // inserted into the text as is.
        return "SELECT workflow.displayname AS workflow_displayname,\n" +
                "    workflow.shortname AS workflow_shortname,\n" +
                "    workflow.workflowid,\n" +
                "    transition.displayname AS transition_displayname,\n" +
                "    transition.internalname AS transition_internalname,\n" +
                "    transition.shortname AS transition_shortname,\n" +
                "    transition.fromstepid,\n" +
                "    transition.tostepid,\n" +
                "    transition.transitioncondition,\n" +
                "    transition.workflowtransitionid * 10 + transitionrule.runaftertransition AS transition_method,\n" +
                "    transitionrule.runaftertransition,\n" +
                "    rules.shortname,\n" +
                "    rules.displayname,\n" +
                "    rules.ifcondition,\n" +
                "    rules.script\n" +
                "FROM system.v_workflow AS workflow\n" +
                "    INNER JOIN system.v_workflowtransition AS transition ON workflow.workflowid = transition.workflowid\n" +
                "    INNER JOIN system.v_workflowtransitionrule AS transitionrule ON transition.workflowtransitionid = transitionrule.workflowtransitionid\n" +
                "    INNER JOIN system.v_rule AS rules ON transitionrule.ruleid = rules.ruleid\n" +
                "WHERE workflow.workspaceid = " + workspaceId + "\n" +
                "    AND workflow.isactive = 1\n" +
                "    AND transition.isactive = 1\n" +
                "    AND transitionrule.isactive = 1\n" +
                "    AND rules.isactive = 1\n" +
                "    AND rules.isui = 0\n" +
                "    AND rules.ruletype = 'code'\n" +
                "ORDER BY workflow.workflowid,\n" +
                "\ttransition.fromstepid,\n" +
                "\ttransition.tostepid,\n" +
                "\ttransition.workflowtransitionid,\n" +
                "\ttransitionrule.runaftertransition,\n" +
                "\ttransitionrule.sortorder,\n" +
                "\trules.ruleid";
    }

    @Override
    protected String generateEntityBaseComments(Integer entityId) {
        Workflow workflow = CacheManager.getInstance().getWorkflow(entityId);

        List<String> commentLines = new ArrayList<>();
        commentLines.add("DisplayName: " + RuleExportService.normalizeName(workflow.getDisplayName()));
        commentLines.add("Steps:");

        workflow.getStepList().values().stream()
                .sorted(Comparator.comparing(step -> CommonUtils.nullSub(step.getSortOrder(), 0)))
                .forEach(step -> commentLines.add(" - " + getStepComments(step)));

        return "/**\n" + String.join("\n", commentLines) + "\n*/";
    }

    @Override
    protected String generateClassName(Integer entityId) {
        // For workflow 12 this yields WF_12_TransitionRules.
        return "WF_" +
                CacheManager.getInstance().getWorkflow(entityId).getWorkflowId() +
                classNameRuleSuffix;
    }

    @Override
    protected String rulesToEventHandler(Integer eventType, List<EntityDTO> rules) {
        // Only rules.get(0) supplies the workflow, transition, flag and condition, so every row in
        // rules must share them; an empty list fails here.
        FormatLineStringBuilder codeMethod = new FormatLineStringBuilder("\t");

        EntityDTO firstRule = rules.get(0);
        Workflow workflow = CacheManager.getInstance().getWorkflow(firstRule.getAsInteger(entityIdFieldName));

        final String transition_internalname = CommonUtils.nullSub(
                firstRule.getAsString("transition_internalname"),
                firstRule.getAsString("transition_shortname")
        );
        // Rows with runaftertransition set produce an "after" handler, the rest a "before"
        // handler.
        final String eventPrefix = firstRule.getAsBoolean("runaftertransition") ? "after" : "before";
        // Must be non-null, since equals is called on it below; the literal "true" means no guard
        // is emitted.
        final String transitionCondition = firstRule.getAsString("transitioncondition");

        final Step fromStep = workflow.getStep(firstRule.getAsInteger("fromstepid"));
        final Step toStep = workflow.getStep(firstRule.getAsInteger("tostepid"));

        // Заголовок метода
        codeMethod.append("//" + normalizeName(firstRule.getAsString("transition_displayname")));
        // Wraps the transition name in <sn>…</sn> inside the comment line.
        codeMethod.appendf("//%s %s%s%s", eventPrefix, "<sn>", transition_internalname, "</sn>");
        codeMethod.appendf("//steps: %s -> %s", getStepComments(fromStep), getStepComments(toStep));
        // Hyphens are replaced because they cannot appear in a Java identifier, so "move-to-done"
        // gives "move_to_done_beforeTranstion".
        codeMethod.appendf("public static void %s_%sTranstion(EntityDTO record, EntityDTO oldrecord) throws Exception {\n",
                transition_internalname.replace("-", "_"),
                eventPrefix
        );

        // Внутренние проверки
        if (!transitionCondition.equals("true")) {
            // The condition text is pasted as a Java expression, so the handler returns early
            // whenever the condition is false.
            codeMethod.appendf("\tif (!(%s)) return;\n", transitionCondition);
        }

        // Тело метода
        for (EntityDTO rule: rules) {
            // Regions are added without the tab prefix, in the query's sort order.
            codeMethod.appendWithoutPrefix(ruleToCodeRegion(rule));
        }

        // Окончание метода
        codeMethod.append("}");

        return codeMethod.toString();
    }

    private String getStepComments(Step step) {
        // Non-breaking spaces and newlines become plain spaces so the text fits on one comment
        // line; internal name "closed" with display "Closed\nfinal" gives "closed (Closed final)".
        return step.getInternalName() + " (" +
                step.getDisplayName().replaceAll("[\u00a0\n]", " ") +
                ")";
    }
}
