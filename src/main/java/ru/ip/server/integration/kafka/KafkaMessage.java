/*
 * Immutable pair of a record tag that labels a Kafka message and the JSON payload sent with it.
 */
package ru.ip.server.integration.kafka;

public class KafkaMessage {
    private final String recordTag;
    private final String jsonData;

    public KafkaMessage(String recordTag, String jsonData) {
        this.recordTag = recordTag;
        this.jsonData = jsonData;
    }

    public String getRecordTag() {
        return recordTag;
    }

    public String getJsonData() {
        return jsonData;
    }
}
