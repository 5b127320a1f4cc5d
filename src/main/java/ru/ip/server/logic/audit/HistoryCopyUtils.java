/*
 * Gives one entity type its own history table by copying the template history entity type
 * (EntityNameConstants.SYS_HISTORY) into the entity's workspace. cloneHistoryTable is the only
 * public entry point. It creates the new entity type inactive, then copies the template's active
 * fields, its displays, the relatedHistoryList lookup field and field format, the access maps and
 * the constraints with their entries. Only after all of that does it switch the new type and its
 * constraints to active. The steps must run in that order, because each step needs keys made by an
 * earlier one: the new type id, the view name and the new constraint ids.
 */
package ru.ip.server.logic.audit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.CopyLogUtils;
import ru.ip.server.utils.CopyUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс-обёртка для методов, необходимых для копирования таблицы истории.
 *
 */
@SuppressWarnings("java:S1192")
public class HistoryCopyUtils {

    /**
     * Shared by all static methods; the class holds no other state.
     */
    private static final Log log = Log.getLogger(HistoryCopyUtils.class.getName());

    /**
     * Private so the class is used only through its static methods.
     */
    private HistoryCopyUtils() {

    }

    /**
     * Expects individualEntity to be a saved entity type record; its key becomes the owner of the
     * relatedHistoryList field, and its tableName plus HistoryUtils.HISTORY_SUFFIX becomes the new
     * history table name.
     */
    public static void cloneHistoryTable(EntityDTO individualEntity) {
        Integer dstWorkspaceId = individualEntity.getWorkspaceId();
        Integer dstEntityTypeId = individualEntity.getKeyValue();
        String individualTableName = individualEntity.getAsString("tableName");
        String dstHistoryTableName = individualEntity.getAsString("tableName") + HistoryUtils.HISTORY_SUFFIX;
        String dstDisplayName = individualEntity.getAsString(FieldNameConstants.DISPLAY_NAME);

        // The system flag decides which id range getNextEntityTypeId draws from when the new type
        // is created.
        Boolean isSystemEntityType = EntityTypeUtils.isSystemEntityType(individualEntity.getAsInteger("baseEntityTypeId"));

        ExecutionTimer et = new ExecutionTimer(CopyUtils.class, "cloneEntityType history to workspace " + dstWorkspaceId);

        // The flag is set before any copy is written and cleared only after the new type and its
        // constraints are activated, so it covers every insert and update below.
        ContextUtils.setEnvironmentVar("skipEntityValidation", true);

        // The template record; its fields, displays, access maps and constraints are all selected
        // by this same id.
        EntityDTO srcEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, EntityNameConstants.SYS_HISTORY);

        log.info("START: Копирование таблицы " + srcEntityType.getAsString("tableName") +
                " в рабочее пространство " + dstWorkspaceId + " с именем " + dstHistoryTableName);

        // Control characters in the target's display name become spaces, so a name such as
        // "Orders\nmain" gives "<template name> Orders main" on one line.
        String newDisplayName = srcEntityType.get(FieldNameConstants.DISPLAY_NAME) + " " + dstDisplayName.replaceAll("\\p{Cntrl}", " ");

        // The type is inserted with isActive=false; its key is used by every later step.
        EntityDTO dstHistoryEntityType = createNewHistoryEntityType(srcEntityType, isSystemEntityType, dstWorkspaceId, dstHistoryTableName, newDisplayName);

        cloneHistoryFields(dstHistoryEntityType);

        // Returns the view name of the copied "_for_vj" display, which the related history list
        // field format needs as its lookupViewName.
        String relatedViewName = cloneHistoryDisplays(newDisplayName, dstWorkspaceId, dstHistoryEntityType.getKeyValue(),
                dstHistoryTableName, dstHistoryEntityType.getAsString("keyField"));

        cloneRelatedHistoryListField(individualTableName, dstHistoryTableName, dstWorkspaceId, relatedViewName, individualEntity.getAsString("sqlTableMain"), dstEntityTypeId);

        // This two-argument overload copies the access maps, not the constraints.
        cloneEntityConstraints(dstHistoryEntityType.getKeyValue(), dstWorkspaceId);

        // The new type id is passed twice: once as the owner of the copies and once to look up the
        // new table name used in constraint display names.
        Collection<EntityDTO> constraints = cloneEntityConstraints(dstHistoryEntityType.getKeyValue(), dstWorkspaceId, dstHistoryEntityType.getKeyValue());

        dstHistoryEntityType.set(FieldNameConstants.IS_ACTIVE, true);
        dstHistoryEntityType.doUpdate();

        // The constraints are activated only after the type itself has been updated.
        constraints.forEach(constraint -> {
            constraint.set(FieldNameConstants.IS_ACTIVE, true);
            constraint.doUpdate();
        });

        ContextUtils.setEnvironmentVar("skipEntityValidation", false);

        log.info("FINISH: Копирование таблицы " + srcEntityType.getAsString("tableName") +
                " в рабочее пространство " + dstWorkspaceId + " (новый entityTypeId=" + dstHistoryEntityType.getKeyValue() + ")");

        et.stop();
    }

    /**
     * Copies each template constraint and then each constraint entry. It uses a map from old
     * constraint key to the new record to point each entry at its copy.
     */
    private static Collection<EntityDTO> cloneEntityConstraints(Integer dstEntityTypeId, Integer dstWorkspaceId, Integer dstHistoryTableId) {
        List<EntityDTO> srcEntityConstraintList = QueryUtils.select()
                .from("ENTITYCONSTRAINT")
                .where("entityTypeId=:_src_et_id")
                .bind("_src_et_id", EntityNameConstants.SYS_HISTORY)
                .getRecordList();
        // The insert runs inside the value mapper, so every constraint is written while the map is
        // built. Collectors.toMap would throw IllegalStateException on a repeated source key.
        Map<Integer, EntityDTO> oldIdToNewAccessMap = srcEntityConstraintList.stream().collect(Collectors.toMap(EntityDTO::getKeyValue, accessMap -> {
            EntityDTO dstAccessMap = accessMap.clone();
            dstAccessMap.set("entityTypeId", dstEntityTypeId);
            dstAccessMap.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
            dstAccessMap.set(FieldNameConstants.DISPLAY_NAME, getNewValue(dstHistoryTableId, dstAccessMap.getAsString(FieldNameConstants.DISPLAY_NAME)));
            // The short name is set to the display name that was just rewritten, not to the source
            // short name.
            dstAccessMap.set(FieldNameConstants.SHORT_NAME, dstAccessMap.getAsString(FieldNameConstants.DISPLAY_NAME));
            dstAccessMap.doInsert();
            return dstAccessMap;
        }));

        List<EntityDTO> srcEntityConstraintEntry = QueryUtils.select()
                .from("ENTITYCONSTRAINTENTRY")
                .where("entityTypeId=:_src_et_id")
                .bind("_src_et_id", EntityNameConstants.SYS_HISTORY)
                .getRecordList();
        srcEntityConstraintEntry.forEach(entry -> {
            EntityDTO newEntry = entry.clone();
            newEntry.set("entityTypeId", dstEntityTypeId);
            newEntry.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
            // Each entry must reference a constraint of the template type; otherwise the map
            // lookup returns null and getKeyValue fails.
            newEntry.set("entityconstraintid", oldIdToNewAccessMap.get(entry.getAsInteger("entityconstraintid")).getKeyValue());
            newEntry.doInsert();
        });
        // These are the inserted copies; the caller sets isActive on them and saves them.
        return oldIdToNewAccessMap.values();
    }

    /**
     * Gets its result by lowercasing the whole value and then replacing every occurrence of the
     * template's full SQL table name (index 0) with the new type's. For example, "Check ON S.SRC"
     * with names s.src and s.dst becomes "check on s.dst". Text that does not match is still
     * returned lowercased.
     */
    private static String getNewValue(Integer dstHistoryTableId, String dstFieldValue) {
        EntityDescription historyDescription = CacheManager.getInstance().getEntityDescription("history");
        EntityDescription newHistoryDescription = CacheManager.getInstance().getEntityDescription(dstHistoryTableId);
        return dstFieldValue.toLowerCase().replace(Objects.requireNonNull(historyDescription.getSqlFullTableName(0)).toLowerCase(), Objects.requireNonNull(newHistoryDescription.getSqlFullTableName(0)).toLowerCase());
    }

    /**
     * Copies every access map row of the template type to the new type and workspace, unchanged
     * apart from those two fields.
     */
    private static void cloneEntityConstraints(Integer dstEntityTypeId, Integer dstWorkspaceId) {
        List<EntityDTO> srcAccessMapList = QueryUtils.select()
                .from(EntityNameConstants.ENTITYACCESSMAP)
                .where("entityTypeId=:_src_et_id")
                .bind("_src_et_id", EntityNameConstants.SYS_HISTORY)
                .getRecordList();
        srcAccessMapList.forEach(map -> {
            EntityDTO dstAccessMap = map.clone();
            dstAccessMap.set("entityTypeId", dstEntityTypeId);
            dstAccessMap.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
            dstAccessMap.doInsert();
        });
    }

    /**
     * Creates a field format that looks up the new history table through lookupViewName. It then
     * adds or updates the target type's relatedHistoryList field so that it points at that format.
     */
    private static void cloneRelatedHistoryListField(String srcTableName, String dstHistoryTableName, Integer dstWorkspaceId, String lookupViewName, String sqlTableMain, Integer dstEntityTypeId) {
        // Клонирование relatedHistoryList и FieldFormat к новой таблице (история)
        EntityDTO mainRelatedHistoryListField = QueryUtils.select().from("ENTITYFIELD")
                .where("entityTypeId=" + EntityNameConstants.ENTITYTYPE + " and field_name = lower('" + "relatedHistoryList" + "')")
                .getRecord();
        // The format used by the template field on the ENTITYTYPE entity is the one that gets
        // cloned.
        EntityDTO fieldFormat = QueryUtils.select().from("FIELDFORMAT").where("field_format_id = " + mainRelatedHistoryListField.getAsInteger("fieldFormatId")).getRecord();
        EntityDTO newFieldFormat = fieldFormat.clone();
        // The first letter is capitalised, so "orders" gives "Orders History List"; an empty
        // srcTableName would make substring throw.
        String newFieldFormatDisplayName = srcTableName.substring(0, 1).toUpperCase() + srcTableName.substring(1) + " History List";
        newFieldFormat.set(FieldNameConstants.DISPLAY_NAME, newFieldFormatDisplayName);
        newFieldFormat.set(FieldNameConstants.SHORT_NAME, newFieldFormatDisplayName);
        newFieldFormat.set("lookupEntity", dstHistoryTableName);
        newFieldFormat.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
        newFieldFormat.set("lookupViewName", lookupViewName);
        newFieldFormat.doInsert();

        // Checks whether the target entity type already has its own relatedHistoryList field.
        EntityDTO relatedHistoryListField = QueryUtils.select()
                .from("ENTITYFIELD")
                .where("field_name = lower('relatedHistoryList') and  entityTypeId = " + dstEntityTypeId)
                .getRecord();
        // When there is none, the template field is cloned and inserted; otherwise the existing
        // field is reconfigured and updated. Both paths end up pointing at the new format.
        if (CommonUtils.isEmpty(relatedHistoryListField)) {
            relatedHistoryListField = mainRelatedHistoryListField.clone();
            configureNewRelatedHistoryFieldList(relatedHistoryListField, newFieldFormat.getKeyValue(), dstWorkspaceId, sqlTableMain, dstEntityTypeId);
            // добавление поля в целевую сущность
            relatedHistoryListField.doInsert();
        } else {
            configureNewRelatedHistoryFieldList(relatedHistoryListField, newFieldFormat.getKeyValue(), dstWorkspaceId, sqlTableMain, dstEntityTypeId);
            relatedHistoryListField.doUpdate();
        }

    }

    /**
     * Uses the same new format for both display and search, and binds the field to the target type
     * and its main SQL table.
     */
    private static void configureNewRelatedHistoryFieldList(EntityDTO newRelatedHistoryListField, Integer fieldFormatRelatedId, Integer dstWorkspaceId, String sqlTableMain, Integer dstEntityTypeId) {
        newRelatedHistoryListField.set("fieldFormatId", fieldFormatRelatedId);
        newRelatedHistoryListField.set("searchFieldFormatId", fieldFormatRelatedId);
        newRelatedHistoryListField.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
        newRelatedHistoryListField.set("sqlTableName", sqlTableMain);
        newRelatedHistoryListField.set("entityTypeId", dstEntityTypeId);
    }

    /**
     * Only active template fields are copied; each one is written with DatabaseUtils.directInsert
     * rather than doInsert, and a copy log entry is recorded for it.
     */
    private static void cloneHistoryFields(EntityDTO dstHistoryEntityType) {
        List<EntityDTO> historyFieldList = QueryUtils.select()
                .from("ENTITYFIELD")
                .where("entityTypeId=" + EntityNameConstants.SYS_HISTORY + " and isActive=1")
                .getRecordList();
        historyFieldList.forEach(field -> {
            EntityDTO newField = field.clone();
            newField.set("entityTypeId", dstHistoryEntityType.getKeyValue());
            newField.set(FieldNameConstants.WORKSPACE_ID, dstHistoryEntityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            // sqlTableMain of the new type was set to the history table name when the type was
            // created.
            newField.set("sqlTableName", dstHistoryEntityType.getAsString("sqlTableMain"));
            DatabaseUtils.directInsert(newField);
            CopyLogUtils.addCopyLog(field.getEntityTypeId(), newField.getKeyValue(), newField.getKeyValue(), newField.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        });
    }

    /**
     * Returns the inserted, still inactive copy; the caller activates it after all dependent
     * records exist.
     */
    private static EntityDTO createNewHistoryEntityType(EntityDTO srcEntityType,
                                                        Boolean isSystemEntityType, Integer dstWorkspaceId, String dstHistoryTableName, String newDisplayName) {
        EntityDTO dstHistoryEntityType = srcEntityType.clone();
        dstHistoryEntityType.set("entityTypeId", EntityTypeUtils.getNextEntityTypeId(isSystemEntityType));
        // Marks the new type as derived from the history template.
        dstHistoryEntityType.set("baseEntityTypeId", EntityNameConstants.SYS_HISTORY);
        dstHistoryEntityType.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
        dstHistoryEntityType.set("tableName", dstHistoryTableName);
        dstHistoryEntityType.set(FieldNameConstants.IS_ACTIVE, false);
        dstHistoryEntityType.set("sqlTableMain", dstHistoryTableName);
        dstHistoryEntityType.set("dsType", srcEntityType.getAsString("dsType"));
        dstHistoryEntityType.set(FieldNameConstants.SHORT_NAME,
                EntityTypeUtils.makeEntityTypeShortName(dstHistoryEntityType.getAsInteger(FieldNameConstants.WORKSPACE_ID),
                        dstHistoryEntityType.getAsString("tableName")));
        dstHistoryEntityType.set(FieldNameConstants.DISPLAY_NAME, newDisplayName);
        DatabaseUtils.directInsert(dstHistoryEntityType);
        return dstHistoryEntityType;
    }

    /**
     * Copies only active template displays from the system workspace. The default DETAILS display
     * is inserted first, so that the others can store its key in detailsDisplayId.
     */
    private static String cloneHistoryDisplays(String newDisplayName, Integer dstWorkspaceId,
                                               Integer dstHistoryId, String dstHistoryTableName, String dstTableKeyFieldName) {
        List<EntityDTO> historyDisplayList = QueryUtils.select()
                .from("Display")
                .where("entityTypeId = " + EntityNameConstants.SYS_HISTORY + " and isActive = 1 and workspaceId = " + Constants.SYSTEM_WORKSPACE_ID)
                .getRecordList();

        List<EntityDTO> newDisplayList = historyDisplayList.stream().map(display -> {
            EntityDTO newDisplay = display.clone();
            // A usageType that matches DEFAULT in any letter case is rewritten to the canonical
            // name, so the case-sensitive filters below still find it.
            if (display.getAsString("usageType").equalsIgnoreCase(ViewUsageType.DEFAULT.getName())) {
                newDisplay.set("usageType", ViewUsageType.DEFAULT.getName());
            }
            return newDisplay;
        }).collect(Collectors.toList());

        // This is the same object as in newDisplayList, so the changes made in the loop below also
        // apply to it.
        EntityDTO defaultDetailsDisplay = newDisplayList.stream()
                .filter(display -> display.getAsString("displayType").equalsIgnoreCase(ViewType.DETAILS.getName()) && display.getAsString("usageType").equalsIgnoreCase(ViewUsageType.DEFAULT.getName()))
                .findFirst().orElseThrow(() -> new ServerException("Нарушена консистентность базы данных: не найден DEFAULT display Одной записи"));

        newDisplayList.forEach(display -> {
            display.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
            display.set("entityTypeId", dstHistoryId);
            replaceDisplayName(display, "baseFormDefinition", newDisplayName);
            replaceDisplayName(display, "searchFormDefinition", newDisplayName);
            replaceDisplayName(display, "displayNameTemplate", newDisplayName);
            replaceDisplayName(display, FieldNameConstants.DISPLAY_NAME, newDisplayName);
            // Regex replaceFirst on the exact lowercase "history". For example, "history_for_vj"
            // with table "abc_x" becomes "abc_x_for_vj", which is the name the return step
            // searches for.
            display.set("viewName", display.getAsString("viewName").replaceFirst("history", dstHistoryTableName));
            display.set("tableName", dstHistoryTableName);
            display.set("keyField", dstTableKeyFieldName);
        });

        // Inserting this display first gives it a key before the others reference it.
        defaultDetailsDisplay.doInsert();
        newDisplayList.stream().filter(display -> !CommonUtils.isEmpty(display.getAsString("displayType")))
                .forEach(display -> display.set("detailsDisplayId", defaultDetailsDisplay.getKeyValue()));
        // Removed so that it is not inserted a second time; as a result, it is also excluded from
        // the view-name search below.
        newDisplayList.remove(defaultDetailsDisplay);
        newDisplayList.forEach(EntityDTO::doInsert);

        // A ServerException is raised if no copied display ends up named "<history table>_for_vj",
        // ignoring case.
        return newDisplayList.stream().map(display -> display.getAsString("viewName"))
                .filter(name -> name.equalsIgnoreCase(dstHistoryTableName + "_for_vj"))
                .findFirst().orElseThrow(() -> new ServerException("Не найден display для отображения related history list"));
    }

    /**
     * Null fields are left untouched. Only the first "История" is replaced, and the replacement
     * follows Matcher replacement rules, so a "$" or "\" in it has special meaning.
     */
    private static void replaceDisplayName(EntityDTO display, String fieldName, String replacement) {
        if (Objects.nonNull(display.getAsString(fieldName))) {
            display.set(fieldName, display.getAsString(fieldName)
                    .replaceFirst("История", replacement));
        }
    }
}
