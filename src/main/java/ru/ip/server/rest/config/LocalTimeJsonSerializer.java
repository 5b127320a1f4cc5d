package ru.ip.server.rest.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.LocalTime;

/**
 * Writes a Joda local time as "HH:mm:ss", the form calendar times are read in.
 */
public class LocalTimeJsonSerializer extends JsonSerializer<LocalTime> {

    @Override
    public void serialize(LocalTime localTime, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // HH is the 24-hour clock and fractions of a second are dropped, so 14:05:09.250 becomes
        // "14:05:09".
        jgen.writeString(localTime.toString("HH:mm:ss"));
    }
}
