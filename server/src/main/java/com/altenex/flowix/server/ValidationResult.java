/*
 * Validator outcome holding error messages; the shared ACCEPTED instance marks success.
 */
package com.altenex.flowix.server;

import java.util.Collections;
import java.util.Set;

public record ValidationResult(Set<String> errors) {

    public static final ValidationResult ACCEPTED = new ValidationResult(Collections.emptySet());

    public boolean accepted() {
        // By identity: a new empty-set result is not accepted.
        return this == ACCEPTED;
    }

    public boolean notAccepted() {
        return !accepted();
    }

}
