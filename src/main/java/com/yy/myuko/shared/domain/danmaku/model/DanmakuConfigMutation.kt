/*
 * Lists each change that can be made to the danmaku configuration as one case of a sealed type, so
 * a when over it can be exhaustive and each case carries only the values it sets.
 */
package com.yy.myuko.shared.domain.danmaku.model

sealed interface DanmakuConfigMutation {
    data class SetEnabled(val enabled: Boolean) : DanmakuConfigMutation
    data class SetTypeBlocked(val type: DanmakuBlockType, val blocked: Boolean) : DanmakuConfigMutation
    data object ResetTypeBlock : DanmakuConfigMutation
    data class SetBlockedWordsEnabled(val enabled: Boolean) : DanmakuConfigMutation
    data class SetBlockedWords(val blockedWords: List<String>) : DanmakuConfigMutation
    /**
     * Colour and font size must be given, while position defaults to "scroll" and both skin fields
     * to null when omitted.
     */
    data class SetSendStyle(
        val colorHex: String,
        val fontSize: Int,
        val position: String = "scroll",
        val skinId: String? = null,
        val skinOwner: String? = null
    ) : DanmakuConfigMutation
    data class SetSendColor(val colorHex: String) : DanmakuConfigMutation
    /**
     * Every field defaults to null, so a caller can pass only the render settings it wants to
     * give.
     */
    data class SetRenderConfig(
        val opacity: Float? = null,
        val fontSizeSp: Float? = null,
        val displayArea: Float? = null,
        val speedDpPerSecond: Float? = null,
        val preventOverlap: Boolean? = null
    ) : DanmakuConfigMutation
}
