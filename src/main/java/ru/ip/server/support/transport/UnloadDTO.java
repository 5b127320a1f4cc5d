package ru.ip.server.support.transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;

/**
 * Контейнер для передачи данных между серверами
 */
public class UnloadDTO {

    /**
     * исходное рабочее пространство выгрузки
     */
    String sourceWorkspace;

    /**
     * SQL команды до вставки данных (set/update и т.п.)
     */
    List<String> preSqlCommands = new ArrayList<>();

    /**
     * порядок вставки данных (важно для удовлетворения constraint)
     * обязательно соответствовать ключам {@code contents}
     */
    List<String> tablesOrder = new ArrayList<>();

    /**
     * содержимое: таблица - строки и удаленные записи (условие where) для таблицы
     */
    Map<String, TableData> contents = new LinkedHashMap<>();

    /**
     * SQL команды после вставки данных (set/update и т.п.)
     */
    List<String> postSqlCommands = new ArrayList<>();

    public String getSourceWorkspace() {
        return sourceWorkspace;
    }

    public void setSourceWorkspace(String workspace) {
        this.sourceWorkspace = workspace;
    }

    public List<String> getPreSqlCommands() {
        return preSqlCommands;
    }

    public void setPreSqlCommands(List<String> preSqlCommands) {
        this.preSqlCommands = preSqlCommands;
    }

    public List<String> getTablesOrder() {
        return tablesOrder;
    }

    public Map<String, TableData> getContents() {
        return contents;
    }

    public List<String> getPostSqlCommands() {
        return postSqlCommands;
    }

    public void setPostSqlCommands(List<String> postSqlCommands) {
        this.postSqlCommands = postSqlCommands;
    }

    /**
     * Добавить {@code tableName} для переноса
     *
     * @param tableName название таблицы
     */
    public void addTableData(String tableName) {
        tableName = CommonUtils.toSystemCase(tableName);
        if (!contents.containsKey(tableName)) {
            tablesOrder.add(tableName);
            TableData tableData = new TableData(tableName);
            tableData.setReconciliationFields(EntityConstraintUtils.getReconciliationFields(tableName));
            contents.put(tableName, tableData);
        }
    }

    /**
     * Добавить запись {@code row} в таблицу {@code tableName} при переносе
     */
    public void addRow(String tableName, Map<String, Object> row) {
        addRows(tableName, Arrays.asList(row));
    }

    /**
     * Добавить список записей {@code rows} в таблицу {@code tableName} при переносе
     */
    public void addRows(String tableName, List<Map<String, Object>> rows) {
        tableName = CommonUtils.toSystemCase(tableName);
        addTableData(tableName);
        contents.get(tableName).addRows(rows);
    }

    /**
     * Call this before adding data so that ENTITYTYPE and FIELDFORMAT come first in the insert
     * order.
     */
    public void initDefaultTablesOrder() {
        initSystemTablesOrder(Arrays.asList(
                "ENTITYTYPE", "FIELDFORMAT"
        ));
    }

    /**
     * Инициализация системных таблиц в нужном порядке во избежание нарушения зависимостей при переносе
     */
    public void initSystemTablesOrder(List<String> systemTableOrdererdList) {
        systemTableOrdererdList.forEach(this::addTableData);
    }

    /**
     * Replaces any earlier deletion list for the table instead of appending to it.
     */
    public void setDeleted(String tableName, List<String> deletedQueryList) {
        tableName = CommonUtils.toSystemCase(tableName);
        addTableData(tableName);
        contents.get(tableName).setDeleted(deletedQueryList);
    }

    @Override
    public String toString() {
        return "UnloadDTO [preSqlCommands=" + preSqlCommands + ", contents=" + contents + ", postSqlCommands="
                + postSqlCommands + "]";
    }

}
