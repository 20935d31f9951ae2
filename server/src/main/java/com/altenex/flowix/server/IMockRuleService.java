/*
 * Declares lookups for mock rules: the full list, or one rule found by query text or UUID.
 */
package com.altenex.flowix.server;

import com.altenex.flowix.server.data.MockRule;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface IMockRuleService {

    List<MockRule> getMockRules();

    Optional<MockRule> findByQuery(String query);

    /**
     * DataGenService treats an empty result as a missing mock and reports a generation error.
     */
    Optional<MockRule> findById(UUID id);
}
