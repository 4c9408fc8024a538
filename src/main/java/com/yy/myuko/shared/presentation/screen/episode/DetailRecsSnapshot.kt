/*
 * Serializable list of DetailRecsCard entries plus a save time; absent fields decode as 0 and
 * empty.
 */
package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.serialization.Serializable

@Serializable
data class DetailRecsSnapshot(
    val savedAtMs: Long = 0L,
    val cards: List<DetailRecsCard> = emptyList(),
)
