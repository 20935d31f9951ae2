/*
 * Produces boolean tokens for the BOOL oid. When values are configured it picks one of them;
 * otherwise it returns a random boolean or, now and then, null.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;

public final class BoolTokenGenerator extends BaseTokenGenerator<Boolean> {

    public BoolTokenGenerator(DataGenOptions options) {
        super(Oid.BOOL, options);
    }

    @Override
    Boolean convert(String str) throws NumberFormatException {
        // Any text other than "true", ignoring case, gives false.
        return Boolean.parseBoolean(str);
    }

    @Override
    public Boolean getToken() {
        return fromValues()
                .orElseGet(() -> new SelectedValue<>(shouldGenerateNull() ? null : random.nextBoolean()))
                .value();
    }
}
