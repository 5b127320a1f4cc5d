/*
 * Rejects direct record export or import for the tables listed in FORBIDDEN_TABLE_NAMES. Both the
 * listed names and the checked name pass through CommonUtils.toSystemCase before they are
 * compared.
 */
package ru.ip.server.support.transport;

import java.util.Arrays;
import java.util.List;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;

public class ExportImportUtils {
    public static final List<String> FORBIDDEN_TABLE_NAMES = Arrays.asList(
            CommonUtils.toSystemCase("stringarray"),
            CommonUtils.toSystemCase("integerarray")
    );

    private ExportImportUtils() {}

    public static void checkUnsupportedTableName(String tableName) {
        if (FORBIDDEN_TABLE_NAMES.contains(CommonUtils.toSystemCase(tableName))) {
            throw new ValidationException("Прямой экспорт/импорт записей в табилцу " + tableName + " не поддерживается");
        }
    }

}
