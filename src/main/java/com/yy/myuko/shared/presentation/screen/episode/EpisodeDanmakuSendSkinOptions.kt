package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitBadges
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSkinOption
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuSkinOptions
import com.yy.myuko.shared.presentation.screen.episode.component.nextDanmakuSkinRefreshDelayMs
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuBuiltinEffects
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuSkinStoreLookup
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.danmakuSkinStoreKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * The skins the danmaku send panel offers: the published skins and the app's own effects, each
 * owned or locked by the user's benefits. The list is rebuilt when the skins, the catalog or the
 * user's benefits change, and again when an expiry text changes its day count. Null while no
 * benefit repository is there to tell ownership, so the panel offers no skins.
 */
internal fun danmakuSendSkinOptionsOf(
    repository: BenefitRepository?,
    scope: CoroutineScope,
): StateFlow<List<DanmakuSkinOption>?> {
    if (repository == null) return MutableStateFlow<List<DanmakuSkinOption>?>(null).asStateFlow()
    val builtinKeys = DanmakuBuiltinEffects.skins.mapTo(mutableSetOf(), ::danmakuSkinStoreKey)
    return combine(DanmakuSkinStoreLookup.byKey, repository.catalog, repository.mine) { byKey, catalog, mine ->
        Triple(byKey, catalog, mine)
    }.transformLatest { (byKey, catalog, mine) ->
        val skins = byKey + DanmakuBuiltinEffects.skins.associateBy(::danmakuSkinStoreKey).filterKeys { it !in byKey }
        val skuByKey = catalog?.skus.orEmpty().associateBy(BenefitSku::benefitKey)
        while (true) {
            val atMs = repository.gate.serverNowMs()
            val options = danmakuSkinOptions(
                skins = skins.values,
                // The app's own effects are free to everyone, as the send guard lets them pass.
                hasBenefit = { key -> key in builtinKeys || repository.gate.hasBenefit(key) },
                badgeOf = { skin ->
                    val sku = skuByKey[danmakuSkinStoreKey(skin)]
                    when {
                        sku == null -> BenefitBadge.NotForSale
                        // A skin only members get, with no coin price, leads to the member guide.
                        sku.memberIncludedLevelIds.isNotEmpty() && sku.coinPrice == null -> BenefitBadge.MemberFree
                        else -> BenefitBadges.of(sku, repository.gate, mine)
                    }
                },
                expireAtOf = { key -> mine?.mine?.items?.get(key)?.expireAtMs },
                atMs = atMs,
                memberLevelIdsOf = { skin -> skuByKey[danmakuSkinStoreKey(skin)]?.memberIncludedLevelIds.orEmpty() },
            )
            emit(options)
            delay(nextDanmakuSkinRefreshDelayMs(options, atMs) ?: break)
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)
}
