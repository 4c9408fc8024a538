/*
 * Holds whether the Lua HTTP shared client is on, read from a string config map. Only "1" or
 * "true", after trimming and lowercasing, enable it; a missing or any other value gives false,
 * matching Default.
 */
package com.yy.myuko.shared.domain.playback

data class LuaHttpSharedClientConfig(
    val enabled: Boolean,
) {
    companion object {
        val Default = LuaHttpSharedClientConfig(enabled = false)

        fun fromConfigs(configs: Map<String, String>): LuaHttpSharedClientConfig =
            LuaHttpSharedClientConfig(
                enabled = parseEnabled(configs["player.lua_http.shared_client"]),
            )

        fun parseEnabled(raw: String?): Boolean =
            when (raw?.trim()?.lowercase()) {
                "1", "true" -> true
                else -> false
            }
    }
}
