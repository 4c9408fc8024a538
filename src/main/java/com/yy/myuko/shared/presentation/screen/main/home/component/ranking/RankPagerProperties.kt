/*
 * Serializable dynamic-layout properties for a rank pager, carrying one component node for tabs
 * and one for items.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties

import kotlinx.serialization.Serializable

@Serializable
data class RankPagerProperties(
    val tabs: ComponentNode,
    val item: ComponentNode,
) : ComponentProperties
