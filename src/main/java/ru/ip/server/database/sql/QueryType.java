package ru.ip.server.database.sql;

/**
 * Type of SQL
 */
public enum QueryType {
    /**
     * Kinds of query that can be built; the query builders give each one its meaning.
     */
    DEFAULT,
    DISPLAY,
    DEFAULT_DISPLAY,
    EXPORT,
    COUNT;
}
