/*
 * Builds SVIP reward text from the tiers of a VipCenterInfo. Both functions take the first tiers
 * with level codes 102 and 101 and parse their expire times. They produce text only when both
 * times parse, and they present the 102 tier's date as the SVIP date.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import com.yy.myuko.shared.domain.welfare.model.displayTiers
import com.yy.myuko.shared.domain.welfare.model.parseVipExpireTime
import com.yy.myuko.shared.presentation.membership.component.formatMemberExpireDate

internal fun svipRewardExpireLine(info: VipCenterInfo): String? {
    val tiers = info.displayTiers()
    // If several tiers share a level code, firstOrNull uses only the earliest one in displayTiers
    // order.
    val appTier = tiers.firstOrNull { it.levelCode == 102 }
    val appExpire = appTier?.let { parseVipExpireTime(it.expireTime) }
    val vipTier = tiers.firstOrNull { it.levelCode == 101 }
    val vipExpire = vipTier?.let { parseVipExpireTime(it.expireTime) }
    // A missing tier or an unparsable time on either side gives null, even though only the 102
    // date appears in the line.
    return if (appExpire != null && vipExpire != null) {
        "SVIP 有效期至 ${formatMemberExpireDate(appExpire)}"
    } else {
        null
    }
}

internal fun svipRewardSuccessMessage(info: VipCenterInfo, fallback: String): String {
    val tiers = info.displayTiers()
    val appExpire =
        tiers.firstOrNull { it.levelCode == 102 }?.let { parseVipExpireTime(it.expireTime) }
    val vipExpire =
        tiers.firstOrNull { it.levelCode == 101 }?.let { parseVipExpireTime(it.expireTime) }
    // The 101 tier's date appears in the message as the VIP date that stays unaffected.
    return if (appExpire != null && vipExpire != null) {
        "本次 SVIP 已到账，有效期至 ${formatMemberExpireDate(appExpire)}；" +
            "这期间会员页显示的是 SVIP 的日期，您的 VIP（有效期至 ${formatMemberExpireDate(vipExpire)}）不受影响。"
    } else {
        // The caller's text is used whenever either tier is missing or does not parse.
        fallback
    }
}
