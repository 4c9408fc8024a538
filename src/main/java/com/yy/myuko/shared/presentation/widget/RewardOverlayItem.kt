/*
 * Holds a reward overlay's content and derives its headline amount and its detail lines from the
 * coins, the other rewards and the subtitles.
 */
package com.yy.myuko.shared.presentation.widget

data class RewardOverlayItem(
    val title: String,
    val coins: Long? = null,
    val otherRewards: List<String> = emptyList(),
    val subtitles: List<String> = emptyList(),
    val followUpMessage: String? = null
) {
    val isCoinAmount: Boolean
        get() = coins != null

    val amountText: String?
        get() = when {
            coins != null -> "+$coins"
            else -> otherRewards.firstOrNull()
        }

    /**
     * Without coins, the first other reward is the headline and is dropped here, so otherRewards
     * [A, B] yields "另得 B"; duplicate lines are removed.
     */
    val detailLines: List<String>
        get() = ((coins?.let { otherRewards } ?: otherRewards.drop(1))
            .map { "另得 $it" } + subtitles)
            .distinct()
}
