/*
 * Serializable settings for a film item: every flag defaults to true and both child slots default
 * to absent, and a slot is drawn only when its node is set.
 */
package com.yy.myuko.shared.presentation.widget.film

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties

import kotlinx.serialization.Serializable

@Serializable
data class FilmItemProperties(
    val showTitle: Boolean = true,
    val showEpisodes: Boolean = true,
    val showBadge: Boolean = true,
    val startBadge: ComponentNode? = null,
    val bottom: ComponentNode? = null
) : ComponentProperties
