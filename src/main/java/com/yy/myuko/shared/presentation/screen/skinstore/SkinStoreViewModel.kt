package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.CardInstanceStatus
import com.yy.myuko.shared.domain.benefit.MyBenefit
import com.yy.myuko.shared.domain.benefit.VisibleShop

/**
 * Keeps showing [BenefitLoadState.Failed] while the repository reloads, as long as there is no shop
 * and no content; otherwise follows the repository's state.
 */
fun heldCatalogLoad(
    shop: VisibleShop?,
    shown: BenefitLoadState,
    repositoryLoad: BenefitLoadState,
    hasContent: Boolean,
): BenefitLoadState =
    if (shop == null && shown == BenefitLoadState.Failed && repositoryLoad == BenefitLoadState.Loading && !hasContent) {
        // Keeps the error showing during a reload when there is nothing to show: shown Failed,
        // repository Loading, no shop and no content give Failed, not Loading.
        BenefitLoadState.Failed
    } else {
        repositoryLoad
    }

/**
 * Whether a mine store item belongs in the daily-free-quota group: not a decoration, not a skin or
 * font, and carrying a value with no card instances, no remaining count and no expiry.
 */
fun mineItemIsDailyQuota(
    item: MyBenefit,
    category: BenefitCategory?,
): Boolean =
    !isMineDecoration(category) &&
        !item.benefitKey.startsWith("theme.skin.") &&
        !item.benefitKey.startsWith("font.") &&
        item.value != null &&
        item.cardInstances.isEmpty() && item.remain == null && item.expireAtMs == null

/**
 * Whether a mine store item renders as a card row: it holds at least one unused or active card
 * instance. Decorations, skins and fonts are excluded.
 */
fun mineItemShownByCardRows(
    item: MyBenefit,
    category: BenefitCategory?,
): Boolean =
    !isMineDecoration(category) &&
        !item.benefitKey.startsWith("theme.skin.") &&
        !item.benefitKey.startsWith("font.") &&
        item.cardInstances.any {
            // Instances with any other status do not count, so an item whose cards all have other
            // statuses is not a card row.
            it.status == CardInstanceStatus.UNUSED || it.status == CardInstanceStatus.ACTIVE
        }

/** Ready once there are items; otherwise the repository's idle or loading state, and Failed for any other. */
fun mineLoadState(
    hasItems: Boolean,
    repositoryLoad: BenefitLoadState,
): BenefitLoadState =
    if (hasItems) {
        // Having items wins over any repository state, even Failed or Loading.
        BenefitLoadState.Ready
    } else if (repositoryLoad != BenefitLoadState.Idle && repositoryLoad != BenefitLoadState.Loading) {
        // Every state other than Idle or Loading counts as Failed here, including Ready when there
        // are no items.
        BenefitLoadState.Failed
    } else {
        repositoryLoad
    }
