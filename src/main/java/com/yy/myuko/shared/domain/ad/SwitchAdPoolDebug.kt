package com.yy.myuko.shared.domain.ad

object SwitchAdPoolDebug {
    private val maxAgeOverrideMs: Long? by lazy { null }

    /**
     * Always returns the shared none flags, whatever the process state.
     */
    fun current(): SwitchAdPoolDebugFlags = SwitchAdPoolDebugFlags.None
}
