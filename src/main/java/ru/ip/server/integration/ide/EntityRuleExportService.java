/*
 * Holds the entity-specific parts shared by rule exporters. The class name is the entity table
 * name plus the subclass's classNameRuleSuffix. The header comment gives the entity display name
 * and its non-virtual fields with their types and any link or calculation definitions. Entity
 * metadata for both comes from CacheManager by entity id.
 */
package ru.ip.server.integration.ide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;

/**
 * Общий абстрактный класс для экспорта бизнес-правил сущностей в java-код
 */
public abstract class EntityRuleExportService extends RuleExportService implements WorkspaceCodeExportInterface {

    @Override
    protected String generateEntityBaseComments(Integer entityId) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityId);

        List<String> commentLines = new ArrayList<>();
        commentLines.add("DisplayName: " + normalizeName(entityDescription.getDisplayName()));
        commentLines.add("Fields:");

        // Virtual fields are left out, and the rest are sorted by field name so repeated exports
        // list them in the same order.
        entityDescription.getFieldList().values().stream().filter(f -> !f.isVirtual()).sorted(Comparator.comparing(EntityField::getFieldName))
            .forEach(entityField -> commentLines.add(" - " + getFieldComments(entityField)));

        return "/**\n" + String.join("\n", commentLines) + "\n*/";
    }

    @Override
    protected String generateClassName(Integer entityId) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityId);

        return entityDescription.getTableName() + this.classNameRuleSuffix;
    }

    private String getFieldComments(EntityField entityField) {
        // A field "customerid" shown as "Customer" starts as "customerid (Customer) - " followed
        // by its type.
        String comment =  entityField.getFieldName() + " (" + normalizeName(entityField.getDisplayName()) + ") - " + entityField.getFieldType();

        // When a field is both linked and calculated, only the link definition is shown.
        if (entityField.isLinkedField()) comment += ", определение соединения: " + entityField.getLinkDefinition();
        else if (entityField.isCalculatedField()) comment += ", вычисление: " + entityField.getCalculationDefinition();

        return comment;
    }

}
