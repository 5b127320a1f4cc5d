/*
 * Holds one table's exported rows and the where-conditions of its deleted records. When
 * reconciliationFields is set, each row reduces to a signature built from those fields' values,
 * and addRows skips any row whose signature matches a held row, ignoring case.
 */
package ru.ip.server.support.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class TableData {

    String tableName;

    /**
     * Field names pass through CommonUtils.toSystemCase before lookup in a row, so row keys must
     * use that casing.
     */
    List<String> reconciliationFields;

    /**
     * содержимое таблицы
     */
    List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * список удаленных записей (условие where)
     */
    List<String> deleted = new ArrayList<>();

    public TableData() {
    }

    public TableData(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getReconciliationFields() {
        return reconciliationFields;
    }

    public void setReconciliationFields(List<String> reconciliationFields) {
        this.reconciliationFields = reconciliationFields;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /**
     * Appends without the duplicate check that addRows performs.
     */
    public void addRow(Map<String, Object> row) {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        rows.add(row);
    }

    public void addRows(List<Map<String, Object>> rowsToAdd) {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        // Each candidate is compared against rows as the list grows, so duplicates inside
        // rowsToAdd itself are dropped as well.
        rowsToAdd.forEach(newRow -> {
            if (!checkDuplicates(newRow)) {
                rows.add(newRow);
            }
        });
    }

    /**
     * A row never counts as a duplicate when no reconciliation fields are set or its own signature
     * is empty, and held rows with empty signatures are skipped.
     */
    private boolean checkDuplicates(Map<String, Object> rowToAdd) {
        if (CommonUtils.isEmpty(reconciliationFields)) {
            return false;
        }
        String toAddSignature = getRowSignature(rowToAdd);
        if (CommonUtils.isEmpty(toAddSignature)) {
            return false;
        }
        for (Map<String, Object> row : rows) {
            String rowSignature = getRowSignature(row);
            if (CommonUtils.isEmpty(rowSignature)) {
                continue;
            }
            if (rowSignature.equalsIgnoreCase(toAddSignature)) {
                return true;
            }
        }
        return false;
    }

    private String getRowSignature(Map<String, Object> row) {
        if (CommonUtils.isEmpty(reconciliationFields)) {
            return null;
        }
        // With fields [code, type] and values A1 and X, the signature is A1;X, which matches a
        // held row signed a1;x.
        return CommonUtils.join(
                reconciliationFields.stream()
                        .map(rcField -> CastUtils.getStringValue(row.get(CommonUtils.toSystemCase(rcField))))
                        .collect(Collectors.toList())
                , ";");
    }

    public List<String> getDeleted() {
        return deleted;
    }

    public void setDeleted(List<String> deleted) {
        this.deleted = deleted;
    }

    @JsonIgnore
    public Boolean isEmpty() {
        return CommonUtils.isEmpty(rows) && CommonUtils.isEmpty(deleted);
    }

    @Override
    public String toString() {
        return "TableData [tableName=" + tableName + ", data=" + rows + "]";
    }

}
