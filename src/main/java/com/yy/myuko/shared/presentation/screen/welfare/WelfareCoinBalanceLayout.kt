/*
 * Builds display options for a coin balance and chooses which option fits a row.
 * coinBalanceCandidates lists the full number at each font size from 24 down to 17 sp, followed by
 * the compact form at the same sizes. resolveCoinBalanceRow takes a list of pixel widths and
 * returns an index into that list, along with two flags.
 */
package com.yy.myuko.shared.presentation.screen.welfare

/** 优先用完整数字；紧凑缩写为最后手段。 */
private val CoinBalanceFontSizesSp = listOf(24, 22, 20, 18, 17)

fun coinBalanceCandidates(balance: Long?): List<CoinBalanceCandidate> {
    // A null balance yields one placeholder candidate at the largest size, so there is no compact
    // fallback.
    if (balance == null) return listOf(CoinBalanceCandidate("--", CoinBalanceFontSizesSp.first(), false))
    val full = balance.toString()
    val compact = formatCoinBalanceCompact(balance)
    val list = mutableListOf<CoinBalanceCandidate>()
    CoinBalanceFontSizesSp.forEach { sp ->
        list += CoinBalanceCandidate(full, sp, false)
    }
    // Compact equals full below 10,000, so small balances get 5 candidates and larger ones get 10.
    if (compact != full) {
        CoinBalanceFontSizesSp.forEach { sp ->
            list += CoinBalanceCandidate(compact, sp, true)
        }
    }
    return list
}

/** 不足一万原样返回；否则按 万 或 亿 缩写（不足 100 个单位时保留一位小数）。 */
fun formatCoinBalanceCompact(balance: Long): String {
    if (balance < 10_000L) return balance.toString()
    if (balance < 100_000_000L) {
        val wan = balance / 10_000L
        return if (wan >= 100L) {
            "${wan}万"
        } else {
            // Digits are cut, not rounded: 123,456 gives wan 12 and tenth 3456/1000 = 3, so
            // "12.3万". 19,999 gives "1.9万", and 1,234,567 gives "123万".
            val tenth = (balance % 10_000L) / 1_000L
            "$wan.${tenth}万"
        }
    }
    val yi = balance / 100_000_000L
    return if (yi >= 100L) {
        "${yi}亿"
    } else {
        // 250,000,000 gives yi 2 and tenth 50,000,000/10,000,000 = 5, so the result is "2.5亿".
        val tenth = (balance % 100_000_000L) / 10_000_000L
        "$yi.${tenth}亿"
    }
}

/** 首个候选不省略即可放下时直接用；否则省略后选第一个可容纳候选；仍放不下时选宽度最小的档。 */
fun resolveCoinBalanceRow(
    widthPx: Int,
    leadingPx: Int,
    trailingPx: Int,
    firstReservePx: Int,
    secondReservePx: Int,
    candidateWidthsPx: List<Int>,
): CoinBalanceRowDecision {
    require(candidateWidthsPx.isNotEmpty()) { "candidateWidthsPx 不能为空" }
    val inner = widthPx - leadingPx - trailingPx
    // Example: width 300 with 20 on each side leaves inner 260. With firstReserve 80, the first
    // width must be at most 180, so a width of 200 falls through.
    if (candidateWidthsPx.first() <= inner - firstReservePx) {
        return CoinBalanceRowDecision(0, false, true)
    }
    val afterOmit = inner - secondReservePx
    // Continuing the example, secondReserve 40 gives afterOmit 220, and the earliest width of 220
    // or less is chosen.
    val fitIndex = candidateWidthsPx.indexOfFirst { it <= afterOmit }
    if (fitIndex >= 0) {
        return CoinBalanceRowDecision(fitIndex, true, true)
    }
    // The third argument is false only here, when no width fits even after the second reserve.
    val smallest = candidateWidthsPx.withIndex().minBy { it.value }.index
    return CoinBalanceRowDecision(smallest, true, false)
}
