/*
 * Declares the serializable properties of a load-more button: an optional icon and required text.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.Serializable

@Serializable
data class LoadMoreButtonProperties(
    val icon: String? = null,
    val text: String,
) : ComponentProperties
