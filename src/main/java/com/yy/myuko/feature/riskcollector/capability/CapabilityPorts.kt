package com.yy.myuko.feature.riskcollector.capability

/** Reads the device's DNS/root/VPN environment as flat fields. */
interface DnsEnvPort {
    suspend fun collect(): Map<String, String>
}

/** Runs one network probe (DNS lookup, TCP connect, HTTP request). */
interface NetworkProbePort {
    suspend fun probe(request: ProbeRequest): ProbeOutcome
}

/** One capability a signed task can ask for. */
interface CapabilityPlugin {
    val id: String
    val version: Int

    suspend fun execute(task: CapabilityTask, context: CapabilityContext): Map<String, String>
}

/** A task's parameters are missing or malformed. */
class InvalidTaskParamsException(message: String) : Exception(message)

/** Sends finished task results to the server. */
interface CapabilityResultReporter {
    suspend fun report(list: List<CapabilityTaskResult>)
}

/** One round: fetch the task bundle newer than the given version, run it, report. */
interface CapabilityPluginEngine {
    suspend fun runOnce(lastBundleVersion: Long): CapabilityRunOutcome
}

/** The last processed bundle version. */
interface CapabilityVersionStore {
    fun load(): Long
    fun save(version: Long)
}
