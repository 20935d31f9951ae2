package com.altenex.flowix.server.fs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.JacksonYAMLParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.yaml.snakeyaml.error.MarkedYAMLException;

/**
 * Reads and writes objects through one ObjectMapper: JSON by default, YAML when given a YAMLMapper.
 */
@RequiredArgsConstructor
public final class AppMapper {

    private final ObjectMapper mapper;

    public AppMapper() {
        this(new ObjectMapper());
    }

    /**
     * A YAML syntax error is thrown as the parser's MarkedYAMLException (with line and column), a
     * content that does not fit the type as a JsonMappingException.
     */
    public <T> T parse(Path path, TypeReference<T> type) throws IOException {
        try (var reader = Files.newBufferedReader(path)) {
            return mapper.readValue(reader, type);
        } catch (JacksonYAMLParseException e) {
            if (e.getCause() instanceof MarkedYAMLException marked) {
                throw marked;
            }
            throw e;
        }
    }

    public <T> T parse(String data, Class<T> type) throws JsonProcessingException {
        return mapper.readValue(data, type);
    }

    public String serialize(Object value) throws JsonProcessingException {
        return mapper.writeValueAsString(value);
    }
}
