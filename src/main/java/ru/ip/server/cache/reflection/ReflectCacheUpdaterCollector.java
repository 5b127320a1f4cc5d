/*
 * Builds the registry from table name to cache updater: it scans the package of CacheUpdaterClass
 * with Reflections, instantiates each subtype by its no-argument constructor, and indexes each
 * instance under every table it reports. Classes that cannot be instantiated are logged and
 * skipped; a table claimed more than once aborts with a ServerException. Nothing is kept between
 * calls, so each call rescans and builds fresh instances.
 */
package ru.ip.server.cache.reflection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.reflections.Reflections;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public final class ReflectCacheUpdaterCollector {

    private static final String DUPLICATES_ERROR_MESSAGE = "There are duplicates in CacheUpdaters' table names '%s'";
    private static final String COULD_NOT_CREATE_CACHE_UPDATER_INSTANCE_MESSAGE = "Could not create cache updater instance of '%s'";
    private static final Log log = Log.getLogger(ReflectCacheUpdaterCollector.class.getName());
    /**
     * Serves as both the scan root package and the supertype searched for.
     */
    private static final Class<CacheUpdaterClass> mainClass = CacheUpdaterClass.class;

    private ReflectCacheUpdaterCollector() {
    }

    /**
     * Собрать обновляемые кэши в пакете {@link CacheUpdaterClass}
     *
     * @return карта, где ключ -- название таблицы, а значение -- интерфейс обновляемых кэшей данных
     */
    public static Map<String, CacheUpdaterClass> collectUpdaters() {
        Reflections reflections = new Reflections(mainClass.getPackage().getName());
        // Abstract subtypes are returned too; they fail newInstance and fall out as empty
        // Optionals.
        List<CacheUpdaterClass> updaters = reflections.getSubTypesOf(mainClass)
                .stream()
                .map(ReflectCacheUpdaterCollector::createInstance)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        // Checked first so the toMap below never sees a key clash.
        Set<String> duplicates = collectDuplicates(updaters);
        if (duplicates.isEmpty()) {
            // An updater with two tables becomes the value under both keys.
            return updaters.stream()
                    .flatMap(
                            updater -> updater.getTables()
                                    .stream()
                                    .map(table -> Collections.singletonMap(table, updater))
                                    .flatMap(e -> e.entrySet().stream())
                    )
                    .collect(
                            Collectors.collectingAndThen(
                                    Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue),
                                    Collections::unmodifiableMap
                            )
                    );
        } else {
            throw new ServerException(String.format(DUPLICATES_ERROR_MESSAGE, duplicates));
        }
    }

    /**
     * Собрать информацию о таблицах, для которых использовались сразу несколько cacheUpdater'ов
     *
     * @param aUpdaters инициализированные updater'ы
     * @return коллекция названий таблиц, для которых найдено больше одного updater'а
     */
    private static Set<String> collectDuplicates(List<CacheUpdaterClass> aUpdaters) {
        // Counts table names across all updaters: [x, y] and [y] give x=1, y=2, so {y} is
        // returned. A name listed twice by one updater counts too, and names differing only in
        // case are counted separately.
        return aUpdaters.stream()
                .flatMap(updater -> updater.getTables().stream())
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet()
                .stream()
                .filter(m -> m.getValue() > 1L)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Создание и инициализация экземпляра класса для обновления кэшей данных
     *
     * @param aCacheUpdaterClass один из наследников {@link CacheUpdaterClass}, имеющий
     *                           конструктор по-умолчанию
     * @return инициализированный экземпляр, обернутый в optional
     */
    private static Optional<CacheUpdaterClass> createInstance(Class<? extends CacheUpdaterClass> aCacheUpdaterClass) {
        try {
            // A missing or inaccessible no-argument constructor lands in the catch; an exception
            // thrown by the constructor itself propagates.
            return Optional.of(aCacheUpdaterClass.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            // Only a warning: collection goes on and this class's tables get no map entry.
            log.warn(String.format(COULD_NOT_CREATE_CACHE_UPDATER_INSTANCE_MESSAGE, aCacheUpdaterClass.getSimpleName()));
            return Optional.empty();
        }
    }

}
