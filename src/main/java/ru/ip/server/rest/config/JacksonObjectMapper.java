/*
 * ObjectMapper subclass that adds nothing; JacksonConfigurator creates one as its shared mapper.
 */
package ru.ip.server.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonObjectMapper extends ObjectMapper {

}
