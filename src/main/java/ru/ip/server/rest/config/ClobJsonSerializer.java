/*
 * Jackson serializer that writes a JDBC Clob as a JSON string, taking the text from
 * CastUtils.getStringValue instead of serializing the Clob object's own properties.
 */
package ru.ip.server.rest.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Clob;

import ru.ip.server.utils.CastUtils;

public class ClobJsonSerializer extends JsonSerializer<Clob> {

    @Override
    public void serialize(Clob clob, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeString(CastUtils.getStringValue(clob));
    }
}
