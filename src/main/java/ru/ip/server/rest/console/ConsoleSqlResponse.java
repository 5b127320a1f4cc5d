/*
 * Wraps rows returned by a console select into the JSON shape of a list display, so they can be
 * shown as a read-only list. The constructor stores the rows and fills an access map that denies
 * every edit action. It then builds metadata from the first row's keys through generateMetadata,
 * generateEntityMetadata and generateFieldMetadata. Each column is described as a visible,
 * read-only STRING field whose label is the column name itself.
 */
package ru.ip.server.rest.console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.utils.CommonUtils;

public class ConsoleSqlResponse {

    public Map<String,Object> metadata = new HashMap<>();
    public List<Map<String,Object>> contents = new ArrayList<>();
    public Map<String,Object> access = new HashMap<>();

    public ConsoleSqlResponse(List<Map<String, Object>> contents) {
        this.contents = contents;
        access.put("canCreate", false);
        access.put("canUpdate",false);
        access.put("canDelete",false);
        access.put("buttons", new ArrayList<>());
        access.put("canEditForms",false);
        access.put("canCreateModal",false);
        access.put("canRelate",false);

        // Columns come only from the first row's keys, so keys that appear only in later rows get
        // no field metadata. An empty list still produces metadata, with an empty fields map and a
        // ListForm built from no names.
        if (!CommonUtils.isEmpty(this.contents)) {
            metadata = generateMetadata(new ArrayList<>(this.contents.get(0).keySet()));
        } else {
            metadata = generateMetadata(new ArrayList<>());
        }
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public List<Map<String, Object>> getContents() {
        return contents;
    }

    public Map<String, Object> getAccess() {
        return access;
    }

    private static Map<String,Object> generateMetadata(List<String> fieldNames) {
        Map<String,Object> metadata = new HashMap<>();
        metadata.put("displayId",-1);
        metadata.put("displaySettingsName","console_select_output");
        metadata.put("displayType","LIST");
        metadata.put("title","Console Select output");
        metadata.put("metadata",null);
        // baseFormDefinition holds the JSON of a ListForm built from the same field names, so the
        // form's columns match the keys of the entity's fields map.
        metadata.put("baseFormDefinition", new ListForm(fieldNames).toJson());
        metadata.put("isSubscribed",false);
        metadata.put("isExportOn",false);
        metadata.put("autoRefreshInterval",0);
        metadata.put("relatedDisplays",new ArrayList<>());
        metadata.put("searchFields",null);
        metadata.put("orderByFields",new ArrayList<>());
        metadata.put("groupByFields",new ArrayList<>());
        metadata.put("searchFormDefinition",null);
        metadata.put("detailDisplayId",null);
        metadata.put("detailDisplayName",null);
        metadata.put("selectionType","none");
        metadata.put("entity",generateEntityMetadata(fieldNames));
        return metadata;
    }

    private static Map<String,Object> generateEntityMetadata(List<String> fieldNames) {
        Map<String,Object> eMetadata = new HashMap<>();
        eMetadata.put("entityTypeId", null);
        eMetadata.put("tableName", "console_select_output");
        eMetadata.put("keyFieldName",null);
        Map<String,Object> fields = new HashMap<>();
        // Fields are keyed by column name in a HashMap, so the map's iteration order does not
        // follow the column order of the row.
        fieldNames.forEach(fieldName -> fields.put(fieldName, generateFieldMetadata(fieldName)));
        eMetadata.put("fields",fields);
        return eMetadata;
    }

    private static Map<String,Object> generateFieldMetadata(String fieldName) {
        Map<String,Object> fMetadata = new HashMap<>();
        fMetadata.put("label",fieldName);
        fMetadata.put("isArray", false);
        fMetadata.put("entityFieldId",null);
        fMetadata.put("isActive",true);
        fMetadata.put("isVisible",true);
        fMetadata.put("isReadOnly",true);
        fMetadata.put("isRequired",false);
        fMetadata.put("isInList",true);
        fMetadata.put("isWordWrapOn",true);
        fMetadata.put("defaultValue",null);
        fMetadata.put("defaultGroup",null);
        // Every column gets the format metadata of the cached STRING field format, whatever the
        // actual type of its values.
        fMetadata.put("fieldFormat", RecordMetadata.getFieldFormatMetadata(CacheManager.getInstance().getFieldFormat("STRING")));
        return fMetadata;
    }
}
