package ru.ip.server.utils;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.export.ExportType;

/**
 * Класс для ведения логов о проведенных выгрузках данных 
 */
public class ExportDataLogUtils {
    
    /**
    * Добавление в журнал записи о проведенной выгрузке
    * @param exportType - тип проведенной выгрузки
    */
    public static void addLogRecord(ExportType exportType) {
        // One row is inserted into "exportdatalog" for each call; exportType must not be null.
        EntityDTO logRecord = new EntityDTO("exportdatalog");
        logRecord.set("exportType", exportType.toString());
        logRecord.doInsert();
    }
}
