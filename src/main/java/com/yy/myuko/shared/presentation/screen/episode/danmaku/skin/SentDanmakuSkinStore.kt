package com.yy.myuko.shared.presentation.screen.episode.danmaku.skin

import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import java.util.concurrent.ConcurrentHashMap

/**
 * The effect skins this user sent with. The server keeps a built-in effect only as its skin id, so
 * the user's own danmaku loaded back get the effect they were sent with from here.
 */
class SentDanmakuSkinStore {
    private val effects = ConcurrentHashMap<String, DanmakuEffect>()

    /** Records a danmaku that went out with skin [skinId], picked as [sourceSkinId]; a plain send records nothing. */
    fun record(skinId: String?, sourceSkinId: String?) {
        if (skinId == null || sourceSkinId == null) return
        val effect = DanmakuBuiltinEffects.effectOfId(sourceSkinId)
        if (effect != DanmakuEffect.NONE) effects[skinId] = effect
    }

    /** [list] with the user's own danmaku of a recorded skin carrying its effect where the server gave none. */
    fun applyTo(list: List<DanmakuUiModel>): List<DanmakuUiModel> {
        if (effects.isEmpty()) return list
        return list.map { danmaku ->
            val effect = danmaku.skinId?.let(effects::get)
            if (effect != null && danmaku.isSelf && danmaku.effect == DanmakuEffect.NONE) danmaku.copy(effect = effect) else danmaku
        }
    }
}
