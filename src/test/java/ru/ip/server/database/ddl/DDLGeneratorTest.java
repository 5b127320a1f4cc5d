/*
 * Builds a "task" entity description in memory from a workspace put into the cache and an entity
 * type with six fields, all filled by reflection. For each batch it takes the CREATE TABLE
 * statement DDLGenerator emits and the Hibernate mapping HibernateMappingEngine produces for the
 * same description. It parses the statement's column list and compares table name, key columns,
 * mapped property columns and sequences.
 */
package ru.ip.server.database.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.HibernateMappingEngine;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;

/**
 * The tables DDLGenerator creates must hold every column, key and sequence the Hibernate mapping
 * of the same entity description refers to, for the main batch and for an attribute batch.
 */
public class DDLGeneratorTest {

    /**
     * Built once before the tests and only read by them.
     */
    private static EntityDescription task;

    @BeforeClass
    public static void setUp() throws Exception {
        // Registered in the cache under the id 3 that the type and every field carry.
        Workspace demo = newInstance(Workspace.class, "workspaceId", 3, "shortName", "demo", "isActive", true);
        CacheManager.getInstance().addWorkspace(3, demo);
        EntityType taskType = newInstance(EntityType.class, "entityTypeId", 1000, "tableName", "task", "pkFieldName", "taskid",
                "isActive", true, "workspaceId", 3, "dsType", "table", "sqlTableMain", "task_b0", "sqlTableAttr", "task_b1",
                "fieldCountInteger", 1, "fieldCountString", 2, "fieldCountText", 1, "fieldCountTime", 1);
        // Batch 0 fields live in task_b0; batches 1 and 2 both name task_b1.
        taskType.setFieldList(new HashSet<>(Arrays.asList(
                field(1, "taskid", "INTEGER", "task_b0", "task_id", 0),
                field(2, "shortname", "STRING", "task_b0", "short_name", 0),
                field(3, "title", "STRING", "task_b0", "string_0", 0),
                field(4, "description", "TEXT", "task_b1", "text_0", 1),
                field(5, "priority", "INTEGER", "task_b1", "integer_0", 1),
                field(6, "duetime", "TIME", "task_b1", "time_0", 2))));
        task = new EntityDescription(taskType);
    }

    @Test
    public void mainTableMatchesMapping() {
        assertTablesMatchMapping(0);
    }

    @Test
    public void attributeTableMatchesMapping() {
        // Both attribute batches are checked, each against its own mapping.
        assertTablesMatchMapping(1);
        assertTablesMatchMapping(2);
    }

    private void assertTablesMatchMapping(int batch) {
        Document mapping = HibernateMappingEngine.generatePartialMappingByEntity(task, batch);
        List<String> commands = new DDLGenerator().createTableByBatch(task, batch);
        // If no CREATE TABLE comes back, the empty string makes the substring below throw, failing
        // the test.
        String createTable = commands.stream().filter(c -> c.startsWith("CREATE TABLE ")).findFirst().orElse("");

        Element classElement = (Element) mapping.getElementsByTagName("class").item(0);
        // The mapped schema and table, joined by a dot, must equal in lower case the name between
        // "CREATE TABLE " and " (".
        String mappedTable = classElement.getAttribute("schema") + "." + classElement.getAttribute("table");
        assertEquals(mappedTable.toLowerCase(), createTable.substring("CREATE TABLE ".length(), createTable.indexOf(" (")));

        Map<String, String> columns = parseColumns(createTable);
        Set<String> primaryKey = new HashSet<>();
        // A table constraint such as "(a, b)" loses its parentheses and splits on commas into a
        // and b; column definitions holding PRIMARY KEY then add their own names.
        if (columns.containsKey("PRIMARY KEY")) {
            primaryKey.addAll(Arrays.asList(columns.get("PRIMARY KEY").replaceAll("[()]", "").split(",\\s*")));
        }
        columns.forEach((column, definition) -> {
            if (definition.contains("PRIMARY KEY") && !column.equals("PRIMARY KEY")) {
                primaryKey.add(column);
            }
        });
        // The columns of the id and key-property elements must match the key exactly, while
        // property columns need only be present, so the table may hold more.
        assertEquals(lowerColumns(mapping, "id", "key-property"), primaryKey);
        assertTrue(columns.keySet().containsAll(lowerColumns(mapping, "property")));

        NodeList params = mapping.getElementsByTagName("param");
        for (int i = 0; i < params.getLength(); i++) {
            // Each generator param names a sequence the commands must create; the main batch has
            // exactly one, the attribute batches none.
            assertTrue(commands.contains("CREATE SEQUENCE IF NOT EXISTS " + params.item(i).getTextContent()));
        }
        assertEquals(batch == 0 ? 1 : 0, params.getLength());
    }

    /**
     * Column name to the rest of its definition; a table constraint is keyed by its keywords.
     */
    private static Map<String, String> parseColumns(String createTable) {
        // Takes the text between the first opening and the last closing parenthesis.
        String body = createTable.substring(createTable.indexOf('(') + 1, createTable.lastIndexOf(')'));
        Map<String, String> columns = new HashMap<>();
        int depth = 0;
        int start = 0;
        // The loop runs one past the end, reading a comma there, so the last definition is flushed
        // like the others.
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : ',';
            // Commas inside parentheses are skipped: in "a NUMERIC(10,2), b INT" only the comma
            // after the closing parenthesis splits, at depth 0.
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String definition = body.substring(start, i).trim();
                if (definition.startsWith("PRIMARY KEY")) {
                    columns.put("PRIMARY KEY", definition.substring("PRIMARY KEY".length()).trim());
                } else {
                    // The name is the text up to the first space; a definition with no space makes
                    // indexOf return -1 and the substring throw.
                    columns.put(definition.substring(0, definition.indexOf(' ')), definition.substring(definition.indexOf(' ') + 1));
                }
                start = i + 1;
            }
        }
        return columns;
    }

    private static Set<String> lowerColumns(Document mapping, String... tagNames) {
        // Columns come from the column attribute of each named element, lowered to compare with
        // the lowered names of the generated SQL.
        Set<String> result = new HashSet<>();
        for (String tagName : tagNames) {
            NodeList nodes = mapping.getElementsByTagName(tagName);
            for (int i = 0; i < nodes.getLength(); i++) {
                result.add(((Element) nodes.item(i)).getAttribute("column").toLowerCase());
            }
        }
        return result;
    }

    private static EntityField field(int id, String name, String type, String table, String column, int batch) throws Exception {
        // Every field belongs to type 1000 in workspace 3 and is active.
        return newInstance(EntityField.class, "entityFieldId", id, "entityTypeId", 1000, "workspaceId", 3, "fieldName", name,
                "fieldType", type, "sqlTableName", table, "sqlFieldName", column, "sqlBatch", batch, "isActive", true);
    }

    /**
     * The JPA classes have no setters; their fields are filled as Hibernate would fill them.
     */
    private static <T> T newInstance(Class<T> clazz, Object... namesAndValues) throws Exception {
        // The class needs an accessible no-argument constructor.
        T instance = clazz.getDeclaredConstructor().newInstance();
        // Arguments come in name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // getDeclaredField sees only fields declared on the class itself, not inherited ones.
            Field field = clazz.getDeclaredField((String) namesAndValues[i]);
            field.setAccessible(true);
            // Boxed values such as Integer are unwrapped by Field.set for primitive fields; a
            // value of the wrong type throws IllegalArgumentException.
            field.set(instance, namesAndValues[i + 1]);
        }
        return instance;
    }
}
