/*
 * Lowest map level: a titled set mapping data titles to ExcelData lists. Like ExcelDataLoop it
 * starts from one entry copied out of a singleton map into a mutable HashMap, and the two-argument
 * addData appends to the matching ExcelData or creates it.
 */
package ru.ip.server.office.loop;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;

public class ExcelDataSet {
    private final String title;
    private final Map<String, ExcelData> data;

    public ExcelDataSet(@Nonnull String title, @Nonnull String dataKey, @Nonnull List<EntityDTO> data) {
        this(title, new ExcelData(dataKey, data));
    }

    ExcelDataSet(@Nonnull String title, @Nonnull ExcelData dataSet) {
        this(title, Collections.singletonMap(dataSet.getTitle(), dataSet));
    }

    private ExcelDataSet(@Nonnull String title, @Nonnull Map<String, ExcelData> dataSet) {
        this.title = title;
        // HashMap, unlike the loop level, keeps no order among data titles.
        data = new HashMap<>(dataSet);
    }

    public ExcelData addData(ExcelData dataSet) {
        // Replaces and returns any ExcelData under the same title, dropping its entities.
        return data.put(dataSet.getTitle(), dataSet);
    }

    public String getTitle() {
        return title;
    }

    public ExcelData getLDataSet(String dataSetKey) {
        return data.get(dataSetKey);
    }

    public boolean containsKey(String dataSetKey) {
        return data.containsKey(dataSetKey);
    }

    public boolean isSingleKey() {
        return data.size() == 1;
    }

    public void addData(String dataKey, List<EntityDTO> data) {
        if (this.data.containsKey(dataKey)) {
            this.data.get(dataKey).addData(data);
        } else {
            addData(new ExcelData(dataKey, data));
        }
    }
}
