/*
 * Bundles a frame's type byte, its extracted text body and its raw bytes. Lombok's @NonNull makes
 * construction reject a null body.
 */
package com.altenex.flowix.server.postgresql;

import lombok.NonNull;

public record PgMessage(byte cmd, @NonNull String body, byte[] bytes) {

    public boolean hasBody() {
        return !body().isEmpty();
    }
}
