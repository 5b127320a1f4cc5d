/*
 * Counts events per record tag and per event key in a two-level map, and treats any single count
 * passing MAX_COUNT as a cycle by throwing ValidationException. registerUpdate and
 * registerTransition both go through increment, each with its own event key. getCount reads a
 * count back, and reset drops all counts.
 */
package ru.ip.server.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;

public class EntityEventStatistics {
    public static final Integer MAX_COUNT = 5000;

    private final static String UPDATE_EVENT = "UPDATE";
    private final static String TRANSITION_EVENT = "TRANSITION";

    private Map<String, Map<String, Integer>> eventCount;

    public EntityEventStatistics() {
        eventCount = new HashMap<>();
    }

    public void registerUpdate(String recordTag) {
        increment(recordTag, UPDATE_EVENT);
    }

    public void registerTransition(String recordTag, Integer transitionId) {
        // The transition id becomes part of the key, so id 7 gives "TRANSITION_7" and each
        // transition of a record is counted and limited on its own.
        increment(recordTag, TRANSITION_EVENT + "_" + transitionId);
    }

    public Integer getCount(String recordTag, String eventType) {
        // Returns 0 when either the tag or the event key has no entry.
        return Optional.ofNullable(eventCount.get(recordTag)).map(m -> m.get(eventType)).orElse(0);
    }

    private void increment(String recordTag, String eventType) {
        Map<String, Integer> countStats = eventCount.get(recordTag);
        // The first event for a new tag is stored as 1 straight away, without the limit check.
        if (countStats == null) {
            countStats = new HashMap<>();
            countStats.put(eventType, 1);
            eventCount.put(recordTag, countStats);
        } else {
            Integer count = CommonUtils.emptySub(countStats.get(eventType), 0);
            count++;
            // Up to 5000 is stored; the increment that would make 5001 throws, and the map keeps
            // 5000.
            if (count > MAX_COUNT) { throw new ValidationException(String.format("Entity %s: cyclic %s detected. Statistics: %s", recordTag, eventType, countStats)); }
            countStats.put(eventType, count);
        }
    }

    public void reset() {
        this.eventCount = new HashMap<>();
    }

    @Override
    public String toString() {
        return "EventStatistics:\n    " + CommonUtils.join(eventCount.entrySet(), "\n    ");
    }
}
