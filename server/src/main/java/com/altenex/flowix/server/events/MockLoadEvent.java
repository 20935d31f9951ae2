/*
 * Event carrying one MockRule; the async bus logs it at INFO.
 */
package com.altenex.flowix.server.events;

import com.altenex.flowix.server.data.MockRule;

public record MockLoadEvent(
    MockRule mockRule
) implements Event {
}
