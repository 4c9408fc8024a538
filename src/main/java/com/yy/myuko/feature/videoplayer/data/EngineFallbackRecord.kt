/*
 * Holds one engine-switch event and turns it into a flat string map for reporting. extra() puts
 * the core fields under their own keys. It packs everything else into fallbackDetail through
 * detailValue(), which joins "key=value" pieces with ";" and then cuts the result to 256
 * characters. Free-text values pass through sanitized() so they cannot add extra separators.
 */
package com.yy.myuko.feature.videoplayer.data

/**
 * 单次引擎切换事件的结构化记录。
 */
data class EngineFallbackRecord(
    val id: Long,
    val finished: Boolean,
    val onScreen: Boolean,
    val scene: String,
    val fromEngine: String?,
    val toEngine: String?,
    val reason: String?,
    val switchIndex: Int,
    val triggerAfterStartMs: Long?,
    val positionMs: Long,
    val stateBefore: String?,
    val lastErrorCode: Int?,
    val lastErrorMessage: String?,
    val pinned: Boolean,
    val result: EngineFallbackResult,
    val firstFrameAfterMs: Long? = null,
    val stall: Boolean = false,
    val pinnedForMs: Long? = null,
    val afterPinExpiry: Boolean = false,
    val pinVotes: Int? = null,
    val pinnedNow: Boolean = false,
    /** 上次 pin 的来源 host。 */
    val pinSourceHost: String? = null,
) {
    /** 结果为 Error 时改写为 SwitchedLine，否则原样返回。 */
    fun withLineSwitched(): EngineFallbackRecord =
        if (result == EngineFallbackResult.Error) copy(result = EngineFallbackResult.SwitchedLine) else this

    /**
     * 拼装上报 extra：
     * - fallbackTrigger / fallbackFrom / fallbackResult / maoErrorCode / stall(=true 仅出现) / fallbackDetail(压单行)
     */
    fun extra(socModel: String? = null): Map<String, String> = buildMap {
        put("fallbackTrigger", scene)
        fromEngine?.let { put("fallbackFrom", it) }
        put("fallbackResult", result.wireValue)
        lastErrorCode?.let { put("maoErrorCode", "$it") }
        // The stall key appears only when stall is true, so a missing key means false.
        if (stall) put("stall", "true")
        put("fallbackDetail", detailValue(socModel))
    }

    /**
     * fallbackDetail 的值：to / reason|pinReason / switchIndex / afterStartMs / firstFrameMs / positionMs /
     * stateBefore / pinned / pinnedForMs / afterPinExpiry / pinVotes / pinnedNow / host / stall / soc，
     * 以 ";" 连接并截断。
     */
    fun detailValue(socModel: String?): String = compact(buildList {
        toEngine?.let { add("to=$it") }
        // When the scene is "engine_pin_expired" the key becomes "pinReason"; for any other scene
        // it is "reason".
        reason?.let { add((if (scene == "engine_pin_expired") "pinReason" else "reason") + "=" + it.sanitized()) }
        add("switchIndex=$switchIndex")
        triggerAfterStartMs?.let { add("afterStartMs=$it") }
        firstFrameAfterMs?.let { add("firstFrameMs=$it") }
        add("positionMs=$positionMs")
        stateBefore?.let { add("stateBefore=${it.sanitized()}") }
        if (pinned) add("pinned=true")
        pinnedForMs?.let { add("pinnedForMs=$it") }
        if (afterPinExpiry) add("afterPinExpiry=true")
        pinVotes?.let { add("pinVotes=$it") }
        if (pinnedNow) add("pinnedNow=true")
        pinSourceHost?.let { add("host=${it.sanitized()}") }
        if (stall) add("stall=true")
        // The soc entry is added only for a non-null, non-blank model, so a blank model leaves no
        // empty "soc=" entry.
        socModel?.takeIf { it.isNotBlank() }?.let { add("soc=${it.sanitized()}") }
    })

    /**
     * For example, ["to=b", "switchIndex=1", "positionMs=0"] becomes
     * "to=b;switchIndex=1;positionMs=0". Because take(256) may cut in the middle of an entry,
     * trailing entries such as soc are lost first.
     */
    private fun compact(entries: List<String>): String =
        entries.joinToString(";").take(256)
}
