/*
 * Names a mock, a row count, and per-column generation options.
 */
package com.altenex.flowix.server.datagen;

import java.util.List;
import java.util.UUID;

public record DataGenRequest(UUID mockId, int rowsCount, List<DataGenOptions> options) { }
