/*
 * Middle level of the index: a titled loop mapping set titles to ExcelDataSet. Both public
 * constructors start it with one set, wrapped in a singleton map that the private constructor
 * copies into a mutable LinkedHashMap so later sets can be added.
 */
package ru.ip.server.office.loop;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;

//TODO: А котором листе относимся данные? - возможно отвязать от Excel?
public class ExcelDataLoop {
    private final String title;
    private final Map<String, ExcelDataSet> loop;

    public ExcelDataLoop(@Nonnull String title, @Nonnull String setKey, @Nonnull String dataKey, @Nonnull List<EntityDTO> data) {
        this(title, new ExcelDataSet(setKey, dataKey, data));
    }

    public ExcelDataLoop(@Nonnull String title, @Nonnull ExcelDataSet dataSet) {
        this(title, Collections.singletonMap(dataSet.getTitle(), dataSet));
    }

    private ExcelDataLoop(@Nonnull String title, @Nonnull Map<String, ExcelDataSet> dataSet) {
        this.title = title;
        // LinkedHashMap keeps sets in insertion order, which getLoopNameSet returns as a new list
        // the caller can modify freely.
        this.loop = new LinkedHashMap<>(dataSet);
    }

    public ExcelDataSet addData(ExcelDataSet dataSet) {
        // Replaces and returns any set with the same title rather than merging; the three-argument
        // addData merges instead.
        return loop.put(dataSet.getTitle(), dataSet);
    }

    public String getTitle() {
        return title;
    }

    public ExcelDataSet getLDataSet(String dataSetKey) {
        return loop.get(dataSetKey);
    }

    public boolean containsKey(String dataSetKey) {
        return loop.containsKey(dataSetKey);
    }

    public int loopSize(){
        return loop.size();
    }

    public boolean isSingleKey() {
        return loop.size() == 1;
    }

    public List<String> getLoopNameSet() {
        return new LinkedList<>(loop.keySet());
    }

    public void addData(String setKey, String dataKey, List<EntityDTO> data) {
        if (loop.containsKey(setKey)) {
            loop.get(setKey).addData(dataKey, data);
        } else {
            addData(new ExcelDataSet(setKey, dataKey, data));
        }
    }
}
