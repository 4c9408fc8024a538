/*
 * Serializable properties for the splash button; text becomes the button's label.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.Serializable

@Serializable
data class SplashButtonProperties(
    val text: String
) : ComponentProperties
