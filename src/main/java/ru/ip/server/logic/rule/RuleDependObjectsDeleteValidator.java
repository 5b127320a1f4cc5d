/*
 * Checks whether a rule can be deleted by collecting, for each dependent table, the key values of
 * rows matching a given where clause. Call addDependObject once per table first and then
 * validateDependObjects. The latter throws one ValidationException naming every table that still
 * has rows, with their ids. The shared state is the map from message pattern to id list.
 */
package ru.ip.server.logic.rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.QueryUtils;

public class RuleDependObjectsDeleteValidator {
    /**
     * Keyed by the message pattern, so adding the same table twice replaces its earlier id list.
     */
    Map<String, List<Integer>> dependObjectMap = new HashMap<>();

    public void addDependObject(String tableName, String wherePart) {
        EntityDescription dependObjectDescription = CacheManager.getInstance().getEntityDescription(tableName);
        List<Integer> dependIds = QueryUtils.select(dependObjectDescription.getKeyFieldName())
                .from(dependObjectDescription.getTableName())
                .where(wherePart)
                .getIntegerList();
        // The doubled percent survives this format as a single %s, which getMessage later fills
        // with the id list.
        String messagePattern = String.format("Связь %s(%s) к правилу [%%s]"
                , dependObjectDescription.getDisplayName()
                , dependObjectDescription.getTableName());

        dependObjectMap.put(messagePattern, dependIds);
    }

    public void validateDependObjects() {
        // With no tables added, or with every id list empty, the method returns without throwing.
        if (dependObjectMap.entrySet().stream().anyMatch(e -> !getMessage(e.getKey(), e.getValue()).isEmpty())) {
            String messagePattern = "Найдены связанные с правилом объекты: %s, разрешите конфликт удалив связанные объекты или перенастроив их.";
            throw new ValidationException(String.format(messagePattern
                    , dependObjectMap.entrySet().stream()
                            .map(e -> getMessage(e.getKey(), e.getValue()))
                            .filter(m -> !m.isEmpty())
                            .collect(Collectors.joining("; ")))
            );
        }
    }

    /**
     * For ids [3, 7] the pattern receives "3, 7"; an empty list gives "", which
     * validateDependObjects filters out.
     */
    private static String getMessage(String messagePattern, List<Integer> dependIds) {
        return dependIds.isEmpty() ? "" :
                String.format(messagePattern, dependIds.stream()
                        .map(String::valueOf)
                        .collect(Collectors.joining(", ")));
    }

}
