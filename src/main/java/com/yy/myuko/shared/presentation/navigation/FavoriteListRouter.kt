package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A stateless, login-gated route. Compare with equals, which treats every instance alike.
 */
@Serializable
data object FavoriteListRouter : NavRouter, RequiresLogin {
    // Lazy, so the serializer is made on first use, when INSTANCE is already assigned.
    // An explicit pass-through to the RequiresLogin default.
    // Constant because all instances are equal. It must not vary per object.
}
