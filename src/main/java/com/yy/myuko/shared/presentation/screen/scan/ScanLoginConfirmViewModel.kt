package com.yy.myuko.shared.presentation.screen.scan

import com.yy.myuko.shared.domain.pcscan.PcAdUnlockScanOutcome
import com.yy.myuko.shared.domain.pcscan.model.PcScanScene

/** 按场景的失败文案。 */
internal fun confirmFailedText(scene: PcScanScene): String = when (scene) {
    PcScanScene.Login -> "登录失败，请重新扫码"
    PcScanScene.Unlock -> "电脑端解锁失败，请重新扫码"
    PcScanScene.AdUnlock -> "领取失败，请重新扫码"
    PcScanScene.CoinExchange -> "兑换失败，请重新扫码"
}

internal fun confirmSuccessText(scene: PcScanScene): String = when (scene) {
    PcScanScene.Login -> "登录成功"
    PcScanScene.Unlock -> "已为电脑端解锁"
    PcScanScene.AdUnlock -> "已为电脑端发放奖励"
    PcScanScene.CoinExchange -> "兑换成功"
}

/** 广告场景结果 → 文案。 */
internal fun adFailedText(outcome: PcAdUnlockScanOutcome): String = when (outcome) {
    PcAdUnlockScanOutcome.AdLoadFailed -> "广告加载失败，请稍后再试"
    is PcAdUnlockScanOutcome.AdRejected -> outcome.message.ifBlank { "广告加载失败，请稍后再试" }
    PcAdUnlockScanOutcome.TooFrequent -> "操作太频繁，请稍后再试"
    PcAdUnlockScanOutcome.DailyLimit -> "今日观看次数已达上限，请明天再来"
    else -> "未看完广告，电脑端未获得奖励"
}

/**
 * 返回 entryNow + nowNow − pcCodeTime，不小于 0；pcCodeTime 或 nowNow 缺失时返回 0。
 */
fun pcScanCodeAgeAtEntry(pcCodeTime: Long?, entryNow: Long, nowNow: Long?): Long {
    // Either missing value yields age 0 instead of a partial sum.
    if (pcCodeTime == null || nowNow == null) return 0
    // Example: pcCodeTime 1000, entryNow 200, nowNow 900 gives 100; a negative sum clamps to 0.
    return (entryNow + nowNow - pcCodeTime).coerceAtLeast(0)
}
