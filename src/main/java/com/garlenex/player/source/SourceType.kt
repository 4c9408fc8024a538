package com.garlenex.player.source

/** Kind of a play source: the app's own ZQMF container, a Lua script, or third-party media. */
enum class SourceType {
    OWN_ZQMF,
    LUA_SCRIPT,
    THIRD_PARTY_HLS,
    THIRD_PARTY_DASH,
    THIRD_PARTY_DIRECT,
    UNKNOWN,
}
