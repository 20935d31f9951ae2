/*
 * Turns predicates and throwing blocks into IntelliJ ValidationInfo values: each helper runs its
 * lambda in runCatching and returns null on success, otherwise a builder error or a plain warning,
 * while validateIfState runs a validation only for one GenType.
 */
package com.altenex.flowix.jbplugin.ui.validation

import com.altenex.flowix.jbplugin.ui.datagen.DataGenStateHolder
import com.altenex.flowix.jbplugin.ui.datagen.GenType
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.layout.ValidationInfoBuilder
import java.math.BigDecimal

/**
 * Allows an optional leading minus and digits only, so "+5", " 5" and "1.0" fail.
 */
internal fun String.isIntNumber(): Boolean =
    matches(Regex("-?\\d+"))

/**
 * Relies on BigDecimal parsing, so "1e3" and "-0.5" pass while "NaN" fails.
 */
internal fun String.isFloatingNumber(): Boolean =
    runCatching { BigDecimal(this) }.isSuccess

/**
 * If the condition itself throws, runCatching catches that too and the error is returned.
 */
internal fun errorIfFalse(builder: ValidationInfoBuilder, message: String, condition: () -> Boolean): ValidationInfo? =
    runCatching { check(condition()) { "" }; null }.getOrElse { builder.error(message) }

internal fun errorIfTrue(builder: ValidationInfoBuilder, message: String, condition: () -> Boolean): ValidationInfo? =
    runCatching { check(!condition()) { "" }; null }.getOrElse { builder.error(message) }

internal fun errorIfThrow(builder: ValidationInfoBuilder, message: String, runnable: () -> Unit): ValidationInfo? =
    runCatching { runnable(); null }.getOrElse { builder.error(message) }

internal fun warningIfTrue(message: String, condition: () -> Boolean): ValidationInfo? =
    runCatching { check(!condition()) { "" }; null }.getOrElse { ValidationInfo(message).asWarning() }

internal fun ValidationInfoBuilder.validateIfState(
    state: DataGenStateHolder,
    type: GenType,
    validation: ValidationInfoBuilder.() -> ValidationInfo?
): ValidationInfo? =
    if (state.type == type) validation() else null
