/*
 * Carries a mock rule as JSON, with id, condition and transactionState marked required and empty
 * or null optional fields left out on output. toMockRuleBuilder maps it back: a null status
 * becomes an empty string, a null or true enabled becomes ON_FLY and false becomes DISABLED. rows
 * and sourceFile stay at their builder defaults.
 */
package com.altenex.flowix.server.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

public record MockRuleDTO(
        @JsonProperty(required = true) UUID id,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) String name,
        @JsonProperty(required = true) String condition,
        @JsonProperty(required = true) String transactionState,
        String status,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) List<MockField> fields,
        @JsonInclude(JsonInclude.Include.NON_NULL) MockError error,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) String csvFile,
        @JsonInclude(JsonInclude.Include.NON_NULL) String delay,
        Boolean enabled
) {

    public MockRule.MockRuleBuilder toMockRuleBuilder() {
        return MockRule.builder()
                .id(id)
                .name(name)
                .condition(condition)
                .transactionState(transactionState)
                .status(status == null ? "" : status)
                .fields(fields)
                .error(error)
                .csvFile(csvFile)
                .delay(delay)
                .state(enabled == null || enabled ? MockState.ON_FLY : MockState.DISABLED);
    }

}
