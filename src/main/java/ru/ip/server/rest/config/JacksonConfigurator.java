/*
 * JAX-RS provider that hands the same mapper instance to every resource type, because getContext
 * ignores the requested class. The constructor turns on WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS once,
 * before any request can read the mapper.
 */
package ru.ip.server.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JacksonConfigurator implements ContextResolver<ObjectMapper>{

    private final JacksonObjectMapper objectMapper = new JacksonObjectMapper();

    public JacksonConfigurator(){
        objectMapper.configure(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS, true);
    }

    @Override
    public ObjectMapper getContext(Class<?> type){
        return objectMapper;
    }

}
