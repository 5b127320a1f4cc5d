/*
 * Maps user-supplied names of SQL aggregate functions, including aliases such as "cnt" or
 * "average", to enum constants that carry the SQL keyword. Each constant overrides
 * getStringRepresentations to list the spellings it accepts. fromString compares a string
 * case-insensitively against every constant's spellings. On null or no match it throws
 * ServerException, whose message lists each function's SQL name with its aliases.
 */
package ru.ip.server.database.sql;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.exception.ServerException;

/**
 * <p>Перечисление сожержит агрегирующие функции языка SQL.
 * Каждой функции присвоено значение которое представляет строковое представление данной функции в SQL. </p>
 */
public enum AggregateSqlFunction {
    AVG("avg") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("avg", "average");
        }
    },
    COUNT("count") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("count", "cnt");
        }
    },
    MAX("max") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("max", "maximum");
        }
    },
    MIN("min") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("min", "minimum");
        }
    },
    SUM("sum") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("sum");
        }
    },;

    private static final String ERROR_MESSAGE = "Строка '%s' не является представлением ни одной агрегирующей " +
            "sql функции. Доступные строковые представления функций[%s].";

    private final String sqlFunction;

    AggregateSqlFunction(String sqlFunction) {
        this.sqlFunction = sqlFunction;
    }

    /**
     * Each call builds a new Stream, which matters because a Stream can be used only once and both
     * fromString and the error-message helper consume one.
     */
    abstract Stream<String> getStringRepresentations();

    /**
     * Функция определяет sql функцию представленную переданной строкой.
     * @param string строка символьным представлением sql функции.
     * @return экземплят данного enum соотвествующий переданой строке.
     * @throws ServerException если строка не является строковым представление ни одной агрегирующей sql функции.
     */
    public static AggregateSqlFunction fromString(String string) {
        // A null input goes straight to an empty Optional, so equalsIgnoreCase never sees null.
        // For example, "CNT" matches COUNT through its alias "cnt".
        Optional<AggregateSqlFunction> optionalFunction =
                Objects.isNull(string) ? Optional.empty() : Arrays.stream(AggregateSqlFunction.values())
                        .filter(v -> v.getStringRepresentations().anyMatch(r -> r.equalsIgnoreCase(string)))
                        .findAny();

        // The message repeats the rejected input as given, so a null input appears as "null".
        return optionalFunction.orElseThrow(() -> new ServerException(String.format(ERROR_MESSAGE, string,
                getErrorMessagePartOfAllowedRepresentations())));
    }


    public String getSqlFunction() {
        return sqlFunction;
    }

    /**
     * Builds text like "Функция 'avg' - [avg,average],Функция 'count' - [count,cnt],..." in
     * declaration order.
     */
    private static String getErrorMessagePartOfAllowedRepresentations() {
        return Arrays.stream(AggregateSqlFunction.values())
                .map(f -> String.format("Функция '%s' - [%s]",
                        f.getSqlFunction(),
                        f.getStringRepresentations().collect(Collectors.joining(","))))
                .collect(Collectors.joining(","));
    }
}
