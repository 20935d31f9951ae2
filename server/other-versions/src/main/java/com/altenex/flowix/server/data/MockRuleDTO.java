/*
 * Carries a mock rule in JSON form for Jackson and rebuilds a MockRule builder from it.
 * Required-property marks on id, condition and transactionState and inclusion rules on the
 * optional fields are repeated on the accessors.
 */
package com.altenex.flowix.server.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

/**
 * Transfer form of a mock rule used for JSON (de)serialization.
 * The accessor methods are declared explicitly so that the Jackson annotations apply to them.
 */
public record MockRuleDTO(
        @JsonProperty(required = true) UUID id,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) String name,
        @JsonProperty(required = true) String condition,
        @JsonProperty(required = true) String transactionState,
        String status,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) List<MockField> fields,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) String csvFile,
        @JsonInclude(JsonInclude.Include.NON_NULL) String delay,
        Boolean enabled
) {

    /**
     * A null status becomes "", and enabled maps to DISABLED only when it is explicitly false, so
     * null or true give ON_FLY. The builder is returned unbuilt, so callers can still set rows or
     * sourceFile; passing a null id here overrides the random default.
     */
    public MockRule.MockRuleBuilder toMockRuleBuilder() {
        return MockRule.builder()
                .id(id)
                .name(name)
                .condition(condition)
                .transactionState(transactionState)
                .status(status == null ? "" : status)
                .fields(fields)
                .csvFile(csvFile)
                .delay(delay)
                .state(enabled != null && !enabled ? MockState.DISABLED : MockState.ON_FLY);
    }

    @JsonProperty(required = true) public UUID id() {
        return id;
    }

    /**
     * NON_EMPTY drops a null or empty name, fields or csvFile from output, while delay is dropped
     * only when null.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY) public String name() {
        return name;
    }

    @JsonProperty(required = true) public String condition() {
        return condition;
    }

    @JsonProperty(required = true) public String transactionState() {
        return transactionState;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY) public List<MockField> fields() {
        return fields;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY) public String csvFile() {
        return csvFile;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL) public String delay() {
        return delay;
    }

}
