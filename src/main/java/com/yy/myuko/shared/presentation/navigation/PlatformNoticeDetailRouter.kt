package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/** Platform notice detail, keyed by [id]. */
@Serializable
data class PlatformNoticeDetailRouter(val id: String) : NavRouter
