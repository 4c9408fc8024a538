package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object WelfareRouter : NavRouter {
    // The serial name is tied to this package path. Changing it alters how the route is encoded
    // and decoded.
    // Fixed hash, consistent with equals treating all instances as one.
    // Bare class name only. The serializer uses the qualified name instead.
}
