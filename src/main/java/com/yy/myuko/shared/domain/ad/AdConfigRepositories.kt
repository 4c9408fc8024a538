package com.yy.myuko.shared.domain.ad

/** The switch-ad pool settings from the remote configs. */
interface SwitchAdPoolConfigRepository {
    /** The settings now (the defaults until a config was read). */
    fun current(): SwitchAdPoolConfig

    /** Reads the configs again. */
    suspend fun refresh()
}

/** How long a denied switch gate is remembered, from the remote configs. */
interface SwitchGateRememberDenyConfigRepository {
    fun current(): SwitchGateRememberDenyConfig
}

/** How long a request waits for an ad signature at most, from the remote configs. */
interface AdSignatureWaitCapConfigRepository {
    fun currentCapMs(): Long
}

/** How long a slot the server turned off stays remembered as off, from the remote configs. */
interface AdSlotDisabledMemoConfigRepository {
    fun currentMaxAgeMs(): Long

    /**
     * Loads the cached configs once; true when they hold the remote key (the memory may then be
     * used), false when this process never had it.
     */
    suspend fun loadCachedIfNeeded(): Boolean
}
