package com.yy.myuko.shared.data.behavior.risk

import com.yy.myuko.shared.data.security.integrity.IntegrityInspector

/** Reads the risk environment of this process (root, emulator, hooks, debugger, MITM CA) as flat fields. */
interface RiskEnvProbe {
    /** The fields; empty when the platform has nothing to report. */
    suspend fun probe(): Map<String, String>
}

/** [RiskEnvProbe] over the app's [IntegrityInspector]: its evidence flags and tags, one field each. */
class IntegrityRiskEnvProbe(private val inspector: IntegrityInspector) : RiskEnvProbe {
    override suspend fun probe(): Map<String, String> {
        if (!inspector.isSupported) return emptyMap()
        val evidence = inspector.inspect() ?: return emptyMap()
        return mapOf(
            "root" to evidence.rootDetected.toString(),
            "emulator" to evidence.emulatorDetected.toString(),
            "xposed" to evidence.xposedDetected.toString(),
            "epic_hook" to evidence.epicHookDetected.toString(),
            "debugger" to evidence.debuggerDetected.toString(),
            "mitm_ca" to evidence.mitmCaDetected.toString(),
            "tags" to evidence.tags.joinToString(","),
            "hook_sdk_tags" to evidence.hookSdkTags.joinToString(","),
        )
    }
}
