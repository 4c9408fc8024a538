/*
 * Turns the built-in danmaku effects into store SKUs with the key "danmaku.skin." plus the effect
 * id. A built-in is skipped when the server list already has its id or key, or when its effect
 * parses to NONE. Built-ins are recognised again by an id starting with "builtin-fx-" and a
 * matching key.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuBuiltinEffects

val StoreBuiltinFxCardCopy = DanmakuGridCardCopy("免费", false, null)

fun isStoreBuiltinEffectSku(sku: BenefitSku): Boolean =
    sku.skuId.startsWith("builtin-fx-") &&
        sku.benefitKey == "danmaku.skin.${sku.skuId}" &&
        DanmakuBuiltinEffects.effectOfId(sku.skuId) != DanmakuEffect.NONE

fun storeBuiltinEffectOf(sku: BenefitSku): DanmakuEffect? =
    if (isStoreBuiltinEffectSku(sku)) DanmakuBuiltinEffects.effectOfId(sku.skuId) else null

fun storeBuiltinEffectSkus(
    serverSkus: List<BenefitSku>,
    builtins: List<DanmakuSkin> = DanmakuBuiltinEffects.skins,
): List<BenefitSku> {
    // Both the ids and the keys of server SKUs go into one set, so a built-in id that matches
    // either is skipped.
    val serverKeys = serverSkus.flatMapTo(mutableSetOf()) { listOf(it.skuId, it.benefitKey) }
    // sortOrder is the index in the full built-in list, so skipped entries leave gaps in the
    // order.
    return builtins.mapIndexedNotNull { index, skin ->
        val benefitKey = "danmaku.skin." + skin.id
        if (skin.id in serverKeys || benefitKey in serverKeys) return@mapIndexedNotNull null
        val effect = DanmakuEffect.parseLenient(skin.effect)
        if (effect == DanmakuEffect.NONE) return@mapIndexedNotNull null
        BenefitSku(
            skuId = skin.id,
            benefitKey = benefitKey,
            category = BenefitCategory.DANMAKU_SKIN,
            displayName = danmakuEffectDisplayName(effect) ?: skin.name,
            sortOrder = index,
            previewSource = "effect",
            priceMonthlyCoin = 0L,
        )
    }
}

/** The server danmaku SKUs plus the built-in effects the store renders as SKUs of their own. */
fun storeDanmakuSkusWithBuiltins(serverSkus: List<BenefitSku>): List<BenefitSku> =
    serverSkus + storeBuiltinEffectSkus(serverSkus)
