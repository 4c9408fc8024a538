/*
 * Serializable properties for a splash content component, holding one component node each for the
 * new-user guide and existing-user layouts.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.Serializable

@Serializable
data class SplashContentProperties(
    val newUserGuide: ComponentNode,
    val existingUser: ComponentNode,
) : ComponentProperties
