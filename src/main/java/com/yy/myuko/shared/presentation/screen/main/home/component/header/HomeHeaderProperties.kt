package com.yy.myuko.shared.presentation.screen.main.home.component.header

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.Serializable

@Serializable
data class HomeHeaderProperties(
    val nodes: List<ComponentNode>,
    val isNeedReverseAtMedium: Boolean = true,
) : ComponentProperties
