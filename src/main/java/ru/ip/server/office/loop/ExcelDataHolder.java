/*
 * Top level of a three-level index: loop title to ExcelDataLoop, each holding sets that hold
 * ExcelData lists. The four-argument addData walks down by loop, set and data keys, appending
 * entities where the path exists and creating the missing level otherwise.
 */
package ru.ip.server.office.loop;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;

//TODO: А котором листе относимся данные? - возможно отвязать от Excel?
public class ExcelDataHolder {
    private final Map<String, ExcelDataLoop> data;

    public ExcelDataHolder() {
        data = new HashMap<>();
    }

    public ExcelDataLoop addData(ExcelDataLoop data) {
        // Keyed by the loop's title; an existing loop with that title is replaced and returned,
        // losing its sets.
        return this.data.put(data.getTitle(), data);
    }

    public boolean containsKey(String dataLoopKey) {
        return data.containsKey(dataLoopKey);
    }

    public ExcelDataLoop getLoopData(String dataLoopKey) {
        return data.get(dataLoopKey);
    }

    public void addData(String loopKey, String setKey, String dataKey, EntityDTO data) {
        addData(loopKey, setKey, dataKey, Collections.singletonList(data));
    }

    public boolean isSingleKey() {
        return data.size() == 1;
    }

    public void addData(String loopKey, String setKey, String dataKey, List<EntityDTO> data) {
        if (this.data.containsKey(loopKey)) {
            this.data.get(loopKey).addData(setKey, dataKey, data);
        } else {
            addData(new ExcelDataLoop(loopKey, setKey, dataKey, data));
        }
    }
}
