/*
 * Jackson converter that maps a string code to a SqlState by delegating to SqlState.fromCode.
 */
package com.altenex.flowix.server.data;

import com.fasterxml.jackson.databind.util.StdConverter;

public final class SqlStateDeSerializer extends StdConverter<String, SqlState> {

    @Override
    public SqlState convert(String code) {
        return SqlState.fromCode(code);
    }
}
