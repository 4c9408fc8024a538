package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A route with no fields. Every navigation uses the one INSTANCE.
 */
@Serializable
data object LikeListRouter : NavRouter {
    // Deferred until serializer() is first called, by which time INSTANCE is already set.
    // All LikeListRouter objects compare equal, and the fixed hash code relies on that.
}
