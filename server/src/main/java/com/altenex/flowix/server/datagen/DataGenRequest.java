/*
 * Generation request read from a YAML metadata file. Any schemaFingerprint property in the input
 * is ignored.
 */
package com.altenex.flowix.server.datagen;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.UUID;

@JsonIgnoreProperties({"schemaFingerprint"})
public record DataGenRequest(
        UUID mockId,
        int rowsCount,
        List<DataGenOptions> options,
        boolean trimTheme) {

}
