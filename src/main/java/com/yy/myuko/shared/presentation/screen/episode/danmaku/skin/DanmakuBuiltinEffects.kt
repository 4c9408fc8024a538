package com.yy.myuko.shared.presentation.screen.episode.danmaku.skin

import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkinKind

/**
 * The danmaku effects the app carries itself, free to every user: one effect skin per effect, with
 * the id "builtin-fx-" plus the effect's name in lower case.
 */
object DanmakuBuiltinEffects {
    private const val ID_PREFIX = "builtin-fx-"

    val skins: List<DanmakuSkin> = DanmakuEffect.entries
        .filter { it != DanmakuEffect.NONE }
        .map { effect ->
            DanmakuSkin(
                id = ID_PREFIX + effect.name.lowercase(),
                name = effect.name,
                previewUrl = "",
                effect = effect.name,
                kind = DanmakuSkinKind.Effect,
            )
        }

    /** The effect of the built-in skin [id]; NONE for any other id. */
    fun effectOfId(id: String): DanmakuEffect =
        if (id.startsWith(ID_PREFIX)) DanmakuEffect.parseLenient(id.removePrefix(ID_PREFIX)) else DanmakuEffect.NONE
}
