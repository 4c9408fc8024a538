package com.yy.myuko.shared.presentation.screen.episode.danmaku.skin

import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The danmaku skins the app has been given, by benefit key, for the store's cards and previews.
 * The episode page's danmaku load hands over the server's skins (its danmaku config) with [publish].
 */
object DanmakuSkinStoreLookup {
    private val skins = MutableStateFlow<Map<String, DanmakuSkin>>(emptyMap())

    val byKey: StateFlow<Map<String, DanmakuSkin>> = skins.asStateFlow()

    /** Replaces the known skins with [list], each under [danmakuSkinStoreKey]. */
    fun publish(list: List<DanmakuSkin>) {
        skins.value = list.associateBy(::danmakuSkinStoreKey)
    }

    /** The skins the app carries itself (the built-in effects), by benefit key: the fallback for a key not in [byKey]. */
    fun mockByKey(): Map<String, DanmakuSkin> = DanmakuBuiltinEffects.skins.associateBy(::danmakuSkinStoreKey)
}

/** A skin's benefit key: its own, or "danmaku.skin." plus its id. */
fun danmakuSkinStoreKey(skin: DanmakuSkin): String = skin.benefitKey ?: ("danmaku.skin." + skin.id)

/** The skin of [benefitKey]: the published one, else the app's own, else null. */
fun danmakuSkinForBenefitKey(
    benefitKey: String,
    byKey: Map<String, DanmakuSkin>,
    fallback: Map<String, DanmakuSkin>,
): DanmakuSkin? = byKey[benefitKey] ?: fallback[benefitKey]

/** The benefit key a send with skin [skinId] is checked under: [skin]'s own key, else "danmaku.skin." plus the id. */
fun danmakuSkinBenefitKey(skinId: String, skin: DanmakuSkin?): String = skin?.benefitKey ?: ("danmaku.skin." + skinId)
