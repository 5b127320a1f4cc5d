/*
 * Describes which slice of rows to fetch and how to arrange it. It holds a start row and row
 * count, ordering, partition fields with their aggregates, and grouping state. All fields are
 * package-private and null until set. The two-argument constructor sets only the start row and
 * count.
 */
package ru.ip.server.rest.v2.request;

import java.util.List;

import ru.ip.server.presentation.DisplayFieldAggregation;

public class Paging {
    /**
     * Neither startRow nor count has a default, so callers must handle null.
     */
    Integer startRow;
    Integer count;
    /**
     * One entry per sort field, in the order given.
     */
    List<PagingOrder> orderBy;
    List<String> partitionBy;
    List<DisplayFieldAggregation> partitionByAggregates;
    PagingGroups grouping;

    public Paging() {
    }

    /**
     * The second argument is stored as count, the number of rows, not as an end row.
     */
    public Paging(Integer startRow, Integer rowsCount) {
        this.startRow = startRow;
        this.count = rowsCount;
    }

    public Integer getStartRow() {
        return startRow;
    }

    public void setStartRow(Integer startRow) {
        this.startRow = startRow;
    }

    public Integer getCount() {
        return count;
    }

    /**
     * The parameter is named finishRow, but the value is stored as the row count.
     */
    public void setCount(Integer finishRow) {
        this.count = finishRow;
    }

    public List<PagingOrder> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(List<PagingOrder> orderByFields) {
        this.orderBy = orderByFields;
    }

    public List<String> getPartitionBy() {
        return partitionBy;
    }

    public void setPartitionBy(List<String> partitionBy) {
        this.partitionBy = partitionBy;
    }

    public List<DisplayFieldAggregation> getPartitionByAggregates() {
        return partitionByAggregates;
    }

    public void setPartitionByAggregates(List<DisplayFieldAggregation> partitionByAggregates) {
        this.partitionByAggregates = partitionByAggregates;
    }

    public PagingGroups getGrouping() {
        return grouping;
    }

    public void setGrouping(PagingGroups grouping) {
        this.grouping = grouping;
    }

    /**
     * Grouping is not included in the string.
     */
    @Override
    public String toString() {
        return "Paging [startRow=" + startRow + ", count=" + count + ", orderBy=" + orderBy + 
                ", partitionBy=" + partitionBy + ", partitionByAggregates=" + partitionByAggregates + "]";
    }
}
