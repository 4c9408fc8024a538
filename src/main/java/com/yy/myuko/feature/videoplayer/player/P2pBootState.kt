package com.yy.myuko.feature.videoplayer.player

/** Start-up state of the p2p engine; [label] goes to diagnostics. */
enum class P2pBootState(val label: String) {
    PENDING("pending"),
    READY("ready"),
    NO_CONFIG("no_config"),
    LOW_SPACE("low_space"),
    NO_ENGINE("no_engine"),
    NO_TRACKER("no_tracker"),
}
