package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object AboutUsRouter : NavRouter {
    // PUBLICATION mode lets concurrent first calls each build a serializer. Only one result is
    // kept and returned afterwards.
    // The serial name is this fixed string, so moving or renaming the class does not change
    // how the route is encoded. Decoding yields INSTANCE.
    // Equality is by type only, which matches the fixed hashCode.
}
