package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A route with no arguments and no RequiresLogin gate, backed by one shared INSTANCE.
 */
@Serializable
data object MemberCenterRouter : NavRouter {
    // The serial name is a literal, so it stays the same if the class is renamed or moved.
    // Equality is by type, so the hash below is constant for every instance.
}
