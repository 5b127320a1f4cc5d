/*
 * Holds PostgreSQL relkind codes from pg_class as boxed Character constants; the private
 * constructor stops anyone from creating an instance of this holder.
 */
package ru.ip.server.database.meta;

/**
 * Коды типов отношений (значения relkind в pg_class).
 */
public class RelationType {

    public static final Character VIEW = 'v';
    public static final Character MATERIALIZED_VIEW = 'm';
    public static final Character TABLE = 'r';
    public static final Character PARTITIONED_TABLE = 'p';
    public static final Character INDEX = 'i';
    public static final Character PARTITIONED_INDEX = 'I';
    public static final Character SEQUENCE = 'S';

    private RelationType() {
    }
}
