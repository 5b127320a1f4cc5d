/*
 * Holds the active Kafka topic short names of one user, loaded from the kafkatopic table by
 * getByUserId.
 */
package ru.ip.server.integration.kafka;

import java.util.Collections;
import java.util.List;

import ru.ip.server.utils.QueryUtils;

public class UserTopic {
    private final Integer userId;
    private final List<String> topics;

    public UserTopic(Integer userId, List<String> topicNames) {
        this.userId = userId;
        // Stored as a read-only view, so callers of getTopics cannot add or remove topics.
        this.topics = Collections.unmodifiableList(topicNames);
    }

    public Integer getUserId() {
        return userId;
    }

    public List<String> getTopics() {
        return topics;
    }

    public static UserTopic getByUserId(Integer userId) {
        List<String> shortNames = QueryUtils.select()
                .from("kafkatopic")
                .where("userId=:_u_id and isActive=1")
                .bind("_u_id", userId)
                .getShortNames();
        return new UserTopic(userId, shortNames);
    }
}
