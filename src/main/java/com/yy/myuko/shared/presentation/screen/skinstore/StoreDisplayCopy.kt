package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitBadge

internal fun coverFallbackGlyph(name: String): String {
    // The first ideograph in U+4E00–U+9FFF wins over an earlier Latin letter, so "A站" gives 站.
    val hanzi = name.firstOrNull { it.code in 0x4E00..0x9FFF }
    if (hanzi != null) return hanzi.toString()
    val latinLetter = name.firstOrNull { it.isLetter() }
    // A name with no letters at all, or an empty name, gives 券.
    return latinLetter?.uppercaseChar()?.toString() ?: "券"
}

/**
 * The danmaku store card's price badge: the skin-page shape, except an OWNED card shows no badge at
 * all when the resolved price is 免费.
 */
fun danmakuCardBadge(
    price: BenefitBadge?,
    owned: Boolean,
): BenefitBadge? {
    // A null from the skin-page shape means no badge, whether or not the item is owned.
    val shown = skinPageShownBadge(price, owned) ?: return null
    // A held free item shows nothing at all.
    return if (owned && shown == BenefitBadge.Free) null else shown
}

/**
 * Buy is hidden only when the price badge counts as owned.
 */
fun danmakuCardShowsBuy(price: BenefitBadge?): Boolean = !isOwnedBadge(price)

/**
 * The card subtitle for a theme: 使用中 when it is applied, otherwise how many color schemes it
 * carries; `null` when it has none.
 */
fun themeCardSubtitle(
    inUse: Boolean,
    count: Int,
): String? =
    if (inUse) {
        "使用中"
    } else if (count > 0) {
        "$count 款配色"
    } else {
        null
    }
