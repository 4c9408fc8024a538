package com.yy.myuko.feature.videoplayer.orchestrator

/** A slot's player is playing (ACTIVE) or kept ready for reuse (WARM). */
enum class SlotState {
    ACTIVE,
    WARM,
}
