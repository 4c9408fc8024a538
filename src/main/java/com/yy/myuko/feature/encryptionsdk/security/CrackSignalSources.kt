package com.yy.myuko.feature.encryptionsdk.security

/**
 * Factories for [CrackSignalSource] implementations.
 */
object CrackSignalSources {
    /**
     * Builds a source that maps the provider's boolean to a crack signal on each query.
     *
     *  - `true`  → [CrackSignal.CONFIRMED]
     *  - `false` → [CrackSignal.NONE]
     *  - provider throws → [CrackSignal.UNKNOWN]
     */
    fun environmentBacked(confirmedHoneypotProvider: () -> Boolean): CrackSignalSource = CrackSignalSource {
        val hasStrongIntegrity = runCatching { confirmedHoneypotProvider() }.getOrNull()
        fromHoneypotEnvironment(hasStrongIntegrity)
    }
    /**
     * Pure mapping from a three-valued boolean to a crack signal.
     */
    fun fromHoneypotEnvironment(hasStrongIntegrity: Boolean?): CrackSignal = when (hasStrongIntegrity) {
        true -> CrackSignal.CONFIRMED
        false -> CrackSignal.NONE
        null -> CrackSignal.UNKNOWN
    }
}
