package ru.ip.server.logic.audit;

/**
 * Типы событий аудита у которые логируются при работе со справочниками.
 *
 *
 */
public enum HistoryEventType {
    /**
     * The lowercase names are what is stored in the eventType column, so renaming them changes
     * persisted data.
     */
    ADD("add"), UPDATE("update"), DELETE("delete");
    String name;

    HistoryEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
