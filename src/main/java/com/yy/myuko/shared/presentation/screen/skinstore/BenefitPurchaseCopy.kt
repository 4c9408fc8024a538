/*
 * Builds the Chinese display text for benefit store items: titles, grant effects, validity,
 * prices, durations, remaining time, button labels and accessibility descriptions.
 * benefitConfirmCopy picks the dialog for a purchase target. For a purchase, it joins a summary
 * line with a current-holding line looked up in MyBenefits by benefitKey; for a card, it gives
 * activation copy. Every function is pure, because time zone and current time come in as
 * arguments. Unknown keys, units or types fall back to defaults or to null, and a null part is
 * left out of the joined text.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.MyBenefit
import com.yy.myuko.shared.domain.benefit.MyBenefits
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * 商品对外展示名：「权益项类型」+ 名字，带书名号。卡片类直接用名字，空名为「权益卡」。
 * 例：「App 皮肤「经典蓝」」/「字体「思源黑体」」/「弹幕皮肤「樱花」」
 */
internal fun benefitItemTitle(sku: BenefitSku): String {
    val name = sku.displayName.trim()
    val category = when (sku.category) {
        // CARDS and a null category return early, so they never get a category label; an empty
        // name becomes the generic card title.
        BenefitCategory.CARDS, null -> return name.ifEmpty { "权益卡" }
        BenefitCategory.APP_SKIN -> "App 皮肤"
        BenefitCategory.FONT -> "字体"
        BenefitCategory.DANMAKU_SKIN -> "弹幕皮肤"
    }
    // Example: FONT with name 思源黑体 gives 字体「思源黑体」; a blank name gives just 字体.
    return if (name.isEmpty()) category else "$category「$name」"
}

/**
 * 购买确认弹窗：金币价、获得的权益、有效期，以及当前持有情况。
 */
internal fun benefitBuyConfirmCopy(
    sku: BenefitSku,
    benefit: MyBenefit?,
    timeZone: TimeZone,
): BenefitConfirmCopy {
    // Only an exact zero price reads as claiming; a null price uses the purchase wording.
    val action = if (sku.coinPrice == 0L) "领取" else "购买"
    return BenefitConfirmCopy(
        title = "确认$action",
        lines = listOfNotNull(
            benefitBuySummary(sku),
            benefitCurrentHoldingLine(benefit, sku, timeZone),
        ),
        confirmText = action,
    )
}

/**
 * Returns null for a missing or inactive benefit, so listOfNotNull in the confirm copy drops the
 * line.
 */
internal fun benefitCurrentHoldingLine(
    benefit: MyBenefit?,
    sku: BenefitSku?,
    timeZone: TimeZone,
): String? {
    if (benefit == null || !benefit.active) return null
    val holding = when {
        // A card count wins over a value; with a null sku, benefitUnitText falls back to 次.
        benefit.remain != null -> "剩余 ${benefit.remain} 张"
        benefit.value != null -> "${benefit.value} ${benefitUnitText(sku?.unit)}"
        else -> "已拥有"
    }
    // An expiry adds （M 月 D 日到期）; without one, only a plain owned holding gets （永久）, and counted
    // or valued holdings get no suffix.
    val holdingSuffix = benefit.expireAtMs
        ?.let { "${benefitDateText(it, timeZone)}到期" }
        ?.let { "（$it）" }
        ?: if (benefit.remain == null && benefit.value == null) "（永久）" else ""
    return "当前：$holding$holdingSuffix"
}

/**
 * Shows month and day only, with no year, in the given time zone.
 */
internal fun benefitDateText(ms: Long, timeZone: TimeZone): String {
    val date = Instant.fromEpochMilliseconds(ms).toLocalDateTime(timeZone).date
    return "${date.monthNumber} 月 ${date.dayOfMonth} 日"
}

internal fun benefitBuySummary(sku: BenefitSku): String {
    // A null grant or validity part is skipped, e.g. App 皮肤「经典蓝」 · 当天有效.
    val main = listOfNotNull(
        benefitItemTitle(sku),
        benefitGrantText(sku),
        benefitValidityText(sku),
    ).joinToString(" · ")
    // A null price leaves the summary without the price tail.
    val price = benefitPriceText(sku.coinPrice) ?: return main
    return "$main，$price"
}

/**
 * Buy looks up the holding by sku.benefitKey; the holding is null when benefits or its items map
 * is missing.
 */
internal fun benefitConfirmCopy(
    target: BenefitPurchaseTarget,
    benefits: MyBenefits?,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): BenefitConfirmCopy = when (target) {
    is BenefitPurchaseTarget.Buy -> benefitBuyConfirmCopy(
        sku = target.sku,
        benefit = benefits?.items?.get(target.sku.benefitKey),
        timeZone = timeZone,
    )
    is BenefitPurchaseTarget.Activate -> benefitActivateConfirmCopy(target.card, target.sku)
}

/**
 * 权益类型的口语动词。
 */
private fun benefitActionLabel(benefitKey: String): String? = when {
    // The first matching prefix wins; signin.makeup has no trailing dot, so any key that starts
    // with it matches.
    benefitKey.startsWith("cast.") -> "投屏"
    benefitKey.startsWith("download.") -> "下载"
    benefitKey.startsWith("pc.") -> "PC 端"
    benefitKey.startsWith("quality.") -> "清晰度"
    benefitKey.startsWith("signin.makeup") -> "补签"
    else -> null
}

/**
 * A null or non-positive duration yields null, so callers can fall back to another source.
 */
internal fun benefitDurationText(durationSec: Long?): String? {
    val sec = durationSec ?: return null
    if (sec <= 0) return null
    // Seconds are turned into milliseconds so one set of day, hour and minute constants serves
    // every branch.
    val ms = sec * 1000
    val day = 86_400_000L
    val hour = 3_600_000L
    return when {
        // Whole days only: 172800 s is 172,800,000 ms, which leaves no remainder, so the result is
        // 2 天.
        ms % day == 0L -> "${ms / day} 天"
        // At least an hour but not whole days: 90000 s gives 25 小时, and 5400 s gives 1 小时 30 分钟;
        // leftover seconds are dropped.
        ms >= hour -> {
            val hours = ms / hour
            val minutes = (ms % hour) / 60_000
            if (minutes > 0) "$hours 小时 $minutes 分钟" else "$hours 小时"
        }
        else -> "${(ms / 60_000).coerceAtLeast(1)} 分钟"
    }
}

internal fun benefitActivateConfirmCopy(card: CardInstance, sku: BenefitSku?): BenefitConfirmCopy {
    val itemName = sku
        ?.displayName
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "这张卡"
    // The card's own duration is preferred; otherwise sku.validityDays is shown in days, and with
    // neither, only the start-timing note remains.
    val duration = benefitDurationText(card.durationSec) ?: sku?.validityDays?.let { "$it 天" }
    val validity = if (duration != null) "使用后开始计时，${duration}内有效" else "使用后开始计时"
    return BenefitConfirmCopy(
        title = "确认使用",
        lines = listOf(itemName, validity),
        confirmText = "使用",
    )
}

/**
 * 权益发放效果文案。
 * 例：投屏 +30 分钟 / 每天 下载 +3 次 / 补签 上限 +3 张
 */
internal fun benefitGrantText(sku: BenefitSku): String? {
    // A null grantValue omits the whole grant part from the summary.
    val value = sku.grantValue ?: return null
    val action = benefitActionLabel(sku.benefitKey)
    val unit = benefitUnitText(sku.unit)
    val qty = "+$value $unit"
    val effect = if (action != null) "$action $qty" else qty
    // grantType is trimmed and compared case-insensitively; an unknown type returns null even when
    // a value exists. Example: a cast. key, value 30, unit min and DAILY_ADD give 每天 投屏 +30 分钟.
    return when (sku.grantType?.trim()?.uppercase()) {
        "ONCE_ADD" -> effect
        "DAILY_ADD" -> "每天 $effect"
        "LIMIT_RAISE" -> if (action != null) "$action 上限 $qty" else "上限 $qty"
        else -> null
    }
}

/**
 * 后端下发的有效期字段 → 展示文案。
 * validityType: day / today / days / forever / permanent
 */
internal fun benefitValidityText(sku: BenefitSku): String? =
    when (sku.validityType?.lowercase()) {
        // day 与 today 同义
        "day", "today" -> "当天有效"
        "days" -> sku.validityDays?.let { "$it 天有效" }
        "forever", "permanent" -> "永久有效"
        else -> null
    }

/**
 * 后端单位码 → 展示用中文名；未知单位原样返回，空单位为「次」。
 */
internal fun benefitUnitText(unit: String?): String = when (unit?.trim()?.lowercase()) {
    "minute", "min", "mins", "minutes" -> "分钟"
    "hour", "hours" -> "小时"
    "day", "days" -> "天"
    "piece", "pieces", "sheet" -> "张"
    "episode", "episodes" -> "集"
    "card", "cards" -> "张"
    "time", "count", "times" -> "次"
    else -> unit?.trim().orEmpty().ifEmpty { "次" }
}

/** 皮肤页展示的角标：hideCoin 时隐去金币角标。 */
internal fun skinPageShownBadge(badge: BenefitBadge?, hideCoin: Boolean): BenefitBadge? =
    if (hideCoin && badge is BenefitBadge.Coin) null else badge

/** 无障碍文案：名字，动作。 */
internal fun namedActionContentDescription(name: String, action: String): String =
    "${name.trim()}，$action"

/** 价格短尾：免费 / N 金币。 */
internal fun benefitPriceText(price: Long?): String? =
    price?.let { if (it == 0L) "免费" else "$it 金币" }

/** 剩余时间口语：5 天 3 小时。 */
internal fun benefitRemainingText(expireAtMs: Long, nowMs: Long): String {
    val remain = expireAtMs - nowMs
    if (remain <= 0L) return "已到期"
    val minute = 60_000L
    val hour = 60 * minute
    val day = 24 * hour
    // Days and hours are taken from the remainder step by step: 5 d 3 h 20 m gives 剩余 5 天 3 小时.
    val days = remain / day
    val hours = (remain % day) / hour
    val minutes = (remain % hour) / minute
    // Only the two largest non-zero units are shown; minutes appear only when there are no days,
    // and 20 s still shows 剩余 1 分钟.
    return when {
        days > 0 && hours > 0 -> "剩余 $days 天 $hours 小时"
        days > 0 -> "剩余 $days 天"
        hours > 0 && minutes > 0 -> "剩余 $hours 小时 $minutes 分钟"
        hours > 0 -> "剩余 $hours 小时"
        else -> "剩余 ${minutes.coerceAtLeast(1)} 分钟"
    }
}

/** 激活倒计时提示：24 小时内到期时提示「N 小时内未使用将过期」。 */
internal fun benefitActivateSoonText(expireAtMs: Long, nowMs: Long): String? {
    val remain = expireAtMs - nowMs
    // Text is shown only for time strictly between zero and 24 hours.
    if (remain <= 0L || remain >= 24 * 60 * 60 * 1000L) return null
    // Rounds up to whole hours: 90 minutes left gives (5,400,000 + 3,599,999) / 3,600,000 = 2, so
    // 2 小时内.
    val remainHours = ((remain + 3_599_999L) / 3_600_000L)
    return "$remainHours 小时内未使用将过期"
}

/**
 * 购买按钮文案：
 * 未拥有 → 「N 金币」/「免费领取」；限期拥有(ExpireAt) → 「续期 N 金币」/「免费续期」；永久拥有(Owned) → null。
 * 未开启购买或没有金币价时 → null。
 */
internal fun benefitBuyButtonLabel(
    sku: BenefitSku,
    badge: BenefitBadge?,
    buyEnabled: Boolean,
): String? {
    // A disabled purchase or a missing price hides the button text entirely.
    if (!buyEnabled) return null
    val coin = sku.coinPrice ?: return null
    return when {
        // Owned hides the label, and ExpireAt offers a renewal; every other badge, including
        // Remain and Coin, gets the first-purchase text.
        badge == BenefitBadge.Owned -> null
        badge is BenefitBadge.ExpireAt ->
            if (coin == 0L) "免费续期" else "续期 $coin 金币"
        else -> if (coin == 0L) "免费领取" else "$coin 金币"
    }
}

/** 已拥有：永久拥有、限期拥有，或还剩可用次数。 */
internal fun isOwnedBadge(badge: BenefitBadge?): Boolean =
    badge == BenefitBadge.Owned ||
        badge is BenefitBadge.ExpireAt ||
        (badge is BenefitBadge.Remain && badge.count > 0L)

/**
 * True only when there is a sku, offers are allowed, the badge is not an owned one, and
 * benefitBuyButtonLabel yields text. A missing price or a disabled purchase therefore also blocks
 * the offer.
 */
internal fun offerBuyInsteadOfApply(
    sku: BenefitSku?,
    badge: BenefitBadge?,
    buyAllowed: Boolean,
    offerAllowed: Boolean,
): Boolean =
    sku != null &&
        offerAllowed &&
        !isOwnedBadge(badge) &&
        benefitBuyButtonLabel(sku = sku, badge = badge, buyEnabled = buyAllowed) != null

/** 购买按钮的无障碍文案；status 为空表示处理中。 */
internal fun benefitBuyContentDescription(sku: BenefitSku, status: String?): String {
    val name = sku.displayName.trim().ifEmpty { "权益卡" }
    return when {
        // A null status is checked first, so even a free item reads as processing.
        status == null -> "购买$name，处理中"
        // A free item ignores status and reads as claiming.
        sku.coinPrice == 0L -> "免费领取$name"
        else -> "购买$name，$status"
    }
}

/** 我的权益：按 benefitKey 给出的默认单位码。 */
internal fun benefitMineDefaultUnit(benefitKey: String): String? = when {
    // Only cast and download keys have defaults; any other key returns null, and its value then
    // shows without a unit.
    benefitKey.startsWith("cast.") -> "minute"
    benefitKey.startsWith("download.") -> "times"
    else -> null
}

/** 我的权益：没有可用名字时按 benefitKey 给出的标题。 */
internal fun benefitMineFallbackTitle(benefitKey: String): String = when {
    benefitKey.startsWith("download.") -> "下载补给"
    benefitKey.startsWith("cast.") -> "投屏补给"
    benefitKey.startsWith("pc.") -> "PC 端权益"
    benefitKey.startsWith("quality.") -> "清晰度权益"
    // Matches ad.free exactly or its dotted sub-keys, but not a key such as ad.freeX.
    benefitKey == "ad.free" || benefitKey.startsWith("ad.free.") -> "免广告卡"
    benefitKey.startsWith("signin.makeup") -> "补签卡"
    else -> "权益卡"
}

/** 我的权益标题：优先用给定名字，其次用卡片实例的名字，都不可用时退回默认标题。 */
internal fun benefitMineTitle(
    benefitKey: String,
    title: String?,
    cardInstances: List<CardInstance>,
): String {
    // 非空且不只是 benefitKey 本身的名字才可用
    fun usable(name: String?): String? =
        name?.trim()?.takeIf { it.isNotEmpty() && it != benefitKey }

    // A name equal to benefitKey is treated as missing, so a raw key never shows as a title.
    return usable(title)
        ?: cardInstances.firstNotNullOfOrNull { usable(it.name) }
        ?: benefitMineFallbackTitle(benefitKey)
}

/** 我的权益数值文案，例：投屏 +30 分钟；皮肤、字体类不展示数值。 */
internal fun benefitMineValueText(
    benefitKey: String,
    category: BenefitCategory?,
    value: Long?,
    unit: String?,
    hasUnit: Boolean,
): String? {
    // Null or non-positive values are hidden.
    if (value == null || value <= 0L) return null
    if (category == BenefitCategory.APP_SKIN ||
        category == BenefitCategory.FONT ||
        category == BenefitCategory.DANMAKU_SKIN
    ) return null
    // With hasUnit, the given unit is mapped, and a null unit becomes 次; without it, a key default
    // is used, or a bare +value when there is none.
    val unitText = if (hasUnit) {
        benefitUnitText(unit)
    } else {
        benefitMineDefaultUnit(benefitKey)?.let { benefitUnitText(it) }
    }
    val qty = if (unitText != null) "+$value $unitText" else "+$value"
    // Example: a download. key, value 3 and hasUnit false give 下载 +3 次.
    return benefitActionLabel(benefitKey)?.let { "$it $qty" } ?: qty
}
