package com.yy.myuko.feature.videoplayer.player

/** Switches for slow-peer handling that the app's remote config sets. */
object GatewaySlowPeerTuning {
    /** Slow peers get their own connection pool. */
    @Volatile
    var dedicatedPoolEnabled: Boolean = false
}
