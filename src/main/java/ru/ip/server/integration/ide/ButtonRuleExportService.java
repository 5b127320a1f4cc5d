/*
 * Generates Java source for the business rules attached to entity buttons: it supplies the SQL
 * that selects the rule rows of one workspace and turns the rows of one entity button into a
 * static handler method. The constructor fills inherited settings that EntityRuleExportService
 * relies on. For example, classNameRuleSuffix is appended to the entity table name to form the
 * class name.
 */
package ru.ip.server.integration.ide;

import java.util.List;

import ru.ip.server.entity.EntityDTO;

/**
 * Сервис для экспорта бизнес-правил Кнопок в java-код
 */
public class ButtonRuleExportService extends EntityRuleExportService implements WorkspaceCodeExportInterface {
    /**
     * Points the inherited column-name fields at columns that selectRulesQuery returns:
     * entitybuttonid, entitytypeid and tablename.
     */
    public ButtonRuleExportService() {
        this.classPackage = getClassPackage();
        this.classNameRuleSuffix = getClassNameRuleSuffix();

        this.eventIdFieldName = "entitybuttonid";
        this.entityIdFieldName = "entitytypeid";
        this.entityNameFieldName = "tablename";
    }

    /**
     * Название пакета
     */
    public static String getClassPackage() {
        // Also returned by getClassDirectory, so the package name and the export directory name
        // are the same.
        return "ButtonRule";
    }

    /**
     * Суффикс названия классов с правилами
     */
    public static String getClassNameRuleSuffix() {
        // A table named "orders" yields the class name "orders_ButtonRules" in generateClassName.
        return "_ButtonRules";
    }

    @Override
    protected String getClassDirectory() {
        return getClassPackage();
    }

    @Override
    protected String selectRulesQuery(Integer workspaceId) {
        // Every joined level must be active. Only non-abstract table entities and buttons not
        // bound to a workflow transition are kept, and only non-UI rules of type code. The ORDER
        // BY keeps all rows of one entity, and within it one entity button, adjacent. Rules inside
        // a button follow buttonrule.sortorder and then ruleid. Clashing columns such as
        // shortname, displayname and ifcondition are aliased.
        return "SELECT entitytipe.tablename,\n"
                + "    entitytipe.entitytypeid,\n"
                + "    entitybutton.entitybuttonid,\n"
                + "    entitybutton.shortname AS entitybutton_shortname,\n"
                + "    entitybutton.displaymode,\n"
                + "    entitybutton.ifcondition AS entitybutton_ifcondition,\n"
                + "    button.buttonid,\n"
                + "    button.buttonname,\n"
                + "    button.displayname AS button_displayname,\n"
                + "    rules.shortname,\n"
                + "    rules.displayname,\n"
                + "    rules.ifcondition,\n"
                + "    rules.script\n"
                + "FROM system.v_entitytype AS entitytipe\n"
                + "    INNER JOIN system.v_entitybutton AS entitybutton ON entitytipe.entitytypeid = entitybutton.entitytypeid\n"
                + "    INNER JOIN system.v_button AS button ON entitybutton.buttonid = button.buttonid\n"
                + "    INNER JOIN system.v_buttonrule AS buttonrule ON button.buttonid = buttonrule.buttonid\n"
                + "    INNER JOIN system.v_rule AS rules ON buttonrule.ruleid = rules.ruleid\n"
                + "WHERE entitytipe.isactive = 1\n"
                + "    AND entitybutton.isactive = 1\n"
                + "    AND button.isactive = 1\n"
                + "    AND buttonrule.isactive = 1\n"
                + "    AND rules.isactive = 1\n"
                + "    AND entitytipe.isAbstract = 0\n"
                + "    AND entitytipe.dstype = 'table'\n"
                + "    AND entitytipe.workspaceid = " + workspaceId + "\n"
                + "    AND button.workspaceid = " + workspaceId + "\n"
                + "    AND button.workflowtransitionid IS NULL\n"
                + "    AND rules.isui = 0\n"
                + "    AND rules.ruletype = 'code'\n"
                + "ORDER BY entitytypeid,\n"
                + "   entitybutton.displaymode,\n"
                + "   entitybutton.sortorder,\n"
                + "   entitybutton.entitybuttonid,\n"
                + "   buttonrule.sortorder,\n"
                + "   rules.ruleid";
    }

    @Override
    protected String rulesToEventHandler(Integer eventType, List<EntityDTO> rules) {
        FormatLineStringBuilder codeMethod = new FormatLineStringBuilder("\t");

        // The method name, condition and header come from the first row only, so every row in the
        // list must belong to the same entity button. An empty list throws
        // IndexOutOfBoundsException here.
        EntityDTO firstRule = rules.get(0);

        String entitybutton_shortname = firstRule.getAsString("entitybutton_shortname");
        String entitybutton_ifcondition = firstRule.getAsString("entitybutton_ifcondition");

        codeMethod.append("//" + normalizeName(firstRule.getAsString("button_displayname")));
        // Wraps the entity button short name in sn tags.
        codeMethod.appendf("//button %s%s%s", "<sn>", entitybutton_shortname, "</sn>");

        // With buttonname "approve", buttonid 15 and displaymode "TOOLBAR", the signature becomes
        // approve_15_onToolbar(EntityDTO record, EntityDTO oldrecord).
        codeMethod.appendf("public static void %s_%s_%s(EntityDTO record, EntityDTO oldrecord) throws Exception {\n",
                firstRule.getAsString("buttonname"),
                firstRule.getAsString("buttonid"),
                eventIdToHumanNames(firstRule.getAsString("displaymode")));

        // A condition of exactly "true" adds no guard. Any other text is inserted verbatim as a
        // Java boolean expression that returns early when false.
        if (!entitybutton_ifcondition.equals("true")) {
            codeMethod.appendf("\tif (!(%s)) return;\n", entitybutton_ifcondition);
        }

        // Each rule becomes its own code region, in the order the query sorted them.
        for (EntityDTO rule : rules) {
            codeMethod.appendWithoutPrefix(ruleToCodeRegion(rule));
        }

        codeMethod.append("}");

        return codeMethod.toString();
    }

    private String eventIdToHumanNames(String eventId) {
        // "TOOLBAR" becomes "onToolbar". An empty string throws StringIndexOutOfBoundsException on
        // substring(0, 1).
        return "on" + eventId.substring(0, 1).toUpperCase() + eventId.substring(1).toLowerCase();
    }

}
