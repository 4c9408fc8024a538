package com.yy.myuko.feature.videoplayer.player

/** App-wide constants of the player host. */
internal object AppContext {
    /**
     * Where the MAO kernel's requests go: the playback gateway on the loopback address. The P2P
     * host filter lets urls with this prefix through (SdkConfig.p2pFilterBypassPrefix).
     */
    const val SDK_MAO_HTTPS_PREFIX = "http://127.0.0.1:"
}
