/*
 * Holds one ranking tab's label text, and is marked serializable.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import kotlinx.serialization.Serializable

@Serializable
data class RankTabsUiItem(
    val text: String,
)
