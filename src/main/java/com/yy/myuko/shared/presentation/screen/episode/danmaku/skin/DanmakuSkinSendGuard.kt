package com.yy.myuko.shared.presentation.screen.episode.danmaku.skin

import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin

/**
 * The send-time gate on the picked danmaku skin. A skin goes out only while the user holds its
 * benefit (the same key the skin picker shows ownership by); the app's built-in effects are free
 * to everyone. A skin the server refused stays refused for this gate's lifetime.
 */
class DanmakuSkinSendGuard(
    private val hasBenefit: (String) -> Boolean,
    private val skinOf: (String) -> DanmakuSkin? = ::danmakuSkinOfId,
    private val onSkinRefused: (String) -> Unit,
) {
    private val refused = mutableSetOf<String>()

    /** The skin the latest allowed send carries; a refusal of the server is put on it. */
    private var sending: String? = null

    /** True when a send with [skinId] may keep its skin; no skin always passes. */
    fun allowBeforeSend(skinId: String?): Boolean {
        val id = skinId?.takeIf { it.isNotBlank() }
        val allowed = when {
            id == null -> true
            id in refused -> false
            DanmakuBuiltinEffects.effectOfId(id) != DanmakuEffect.NONE -> true
            else -> hasBenefit(danmakuSkinBenefitKey(id, skinOf(id)))
        }
        sending = if (allowed) id else null
        return allowed
    }

    /** Takes a failed send: true when the failure was the skin's and has been told to the user. */
    fun onSendFailed(error: DanmakuError): Boolean {
        if (error !is DanmakuError.SkinNotAllowed) return false
        sending?.let(refused::add)
        onSkinRefused(error.message)
        return true
    }
}

/** The skin [id] among the published skins, else among the app's own effects. */
fun danmakuSkinOfId(id: String): DanmakuSkin? =
    DanmakuSkinStoreLookup.byKey.value.values.firstOrNull { it.id == id }
        ?: DanmakuBuiltinEffects.skins.firstOrNull { it.id == id }
