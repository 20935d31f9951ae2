package com.altenex.flowix.server.stats;

/**
 * The IDE workspace as the plugin sends it once with management command W (JSON, these property
 * names): id is the plugin's random workspace id.
 */
public record WorkspaceInfo(
        int id,
        String ide,
        String ideVer,
        String os,
        String osVer,
        String javaVer,
        String javaRuntime,
        String locale,
        String zoneId,
        String pluginVer
) {
}
