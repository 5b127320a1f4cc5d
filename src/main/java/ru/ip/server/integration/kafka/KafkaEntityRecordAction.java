/*
 * Names the actions written into Kafka messages: record changes and end-of-run markers.
 */
package ru.ip.server.integration.kafka;

public enum KafkaEntityRecordAction {
    INSERT,
    UPDATE,
    DELETE,
    FINISH_INITIAL_DATA,
    FINISH_UPDATE_DATA;

    public String getString() { return this.name(); }

    /**
     * Matches case-insensitively, so "delete" gives DELETE; unmatched or null input gives null.
     */
    public static KafkaEntityRecordAction fromString(String name) {
        for (KafkaEntityRecordAction item : KafkaEntityRecordAction.values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
