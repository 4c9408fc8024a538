/*
 * Holds one codec blacklist rule: model patterns, OS limit, software flag and reason.
 */
package com.garlenex.player.config

data class CodecBlacklistEntry(
    val deviceModelRegex: List<String>,
    val osVersionLimit: String?,
    val forceSoftware: Boolean,
    val reason: String,
)
