package com.altenex.flowix.jbplugin.data.serialization

import com.altenex.flowix.jbplugin.data.MockState
import com.fasterxml.jackson.databind.util.StdConverter

/**
 * Writes a mock's state as its "enabled" flag: only DISABLED is false, as MockDeserializer reads it back.
 */
class MockStateConverter : StdConverter<MockState, Boolean>() {
    override fun convert(value: MockState): Boolean = value != MockState.DISABLED
}
