package com.yy.myuko.feature.riskcollector

/** Where the current collection script is kept. */
interface RiskScriptStore {
    /** The version of the stored script; 0 when none is stored. */
    fun currentVersion(): Long

    suspend fun update(script: RiskScript)
}

/** Fetches the collection script newer than a version from the server. */
interface RiskScriptLoader {
    suspend fun fetch(sinceVersion: Long): RiskScript
}

/** Decides whether a script version replaces the stored one: only a newer version does. */
class RiskVersionGate {
    fun shouldRefresh(currentVersion: Long, candidateVersion: Long): Boolean = candidateVersion > currentVersion
}
