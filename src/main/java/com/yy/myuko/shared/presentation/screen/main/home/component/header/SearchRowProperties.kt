/*
 * Holds the settings a dynamic layout decodes for a search row: an icon and tailer node, the
 * search box's colors, border width and hint text, and the list naming where the tailer shows.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.parser.ColorSerializer
import kotlinx.serialization.Serializable

/**
 * Only icon and tailer have no default, so decoding fails if either is missing; without other keys
 * the background stays Color.Unspecified, the border color is null, the width is 0 and the hint is
 * empty.
 */
@Serializable
data class SearchRowProperties(
    val icon: ComponentNode,
    @Serializable(with = ColorSerializer::class) val searchBgColor: Color = Color.Unspecified,
    @Serializable(with = ColorSerializer::class) val searchBorderColor: Color? = null,
    val searchBorderWidth: Int = 0,

    val hint: String = "",
    val showTailerIn: List<String> = listOf(),
    val tailer: ComponentNode,
): ComponentProperties
