package com.yy.myuko.feature.videoplayer.player

/** True when the engine error message carries the media-lib-missing no-fallback marker. */
fun isEngineMediaLibMissing(message: String?): Boolean =
    message != null && "[no-fallback:media_lib_missing]" in message

/** True when the engine error message carries the source-failing no-fallback marker. */
fun isEngineSourceFailing(message: String?): Boolean =
    message != null && "[no-fallback:source_failing]" in message

/** True when the engine error message carries the tail-lost no-fallback marker. */
fun isEngineTailLost(message: String?): Boolean =
    message != null && "[no-fallback:tail_lost]" in message
