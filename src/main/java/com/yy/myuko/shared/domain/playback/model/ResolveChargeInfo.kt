package com.yy.myuko.shared.domain.playback.model

/** Billing hint a resolve step returns with its answer. */
data class ResolveChargeInfo(val message: String) {
    companion object {
        /** The exchange step's hint wins over the quality list's. */
        fun merge(delta: ResolveChargeInfo?, base: ResolveChargeInfo?): ResolveChargeInfo? = delta ?: base
    }
}
