/*
 * Serializable properties for the auth title component in a dynamic layout, with the decor icon
 * hidden unless set.
 */
package com.yy.myuko.shared.presentation.screen.auth.component

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.Serializable

@Serializable
data class AuthTitleProperties(
    val mainTitleLines: List<String>,
    val subTitleSegments: Map<String, Boolean>,
    val showDecorIcon: Boolean = false,
) : ComponentProperties
