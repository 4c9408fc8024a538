package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A login-gated route with no fields. The private constructor keeps INSTANCE the only value
 * created here.
 */
@Serializable
data object DeviceManageRouter : NavRouter, RequiresLogin {
    // The serial name is literal text, so moving or renaming the class leaves it unchanged.
    // Editing it changes the encoded route.
    // Returns the RequiresLogin default rather than a message specific to this route.
    // The type check alone decides equality, which matches the fixed hashCode.
}
