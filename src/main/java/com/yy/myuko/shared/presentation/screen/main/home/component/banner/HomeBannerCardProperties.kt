package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.Serializable

/**
 * The indicator is a whole nested ComponentNode, serialized inside this object; null leaves the
 * banner without an indicator.
 */
@Serializable
data class HomeBannerCardProperties(
    val indicator: ComponentNode? = null,
) : ComponentProperties
