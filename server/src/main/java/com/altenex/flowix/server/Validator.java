/*
 * Single-method check that turns a value into a ValidationResult, usable as a lambda.
 */
package com.altenex.flowix.server;

@FunctionalInterface
public interface Validator<T> {

    ValidationResult validate(T value);

}
