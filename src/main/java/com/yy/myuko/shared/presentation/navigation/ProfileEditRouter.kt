package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object ProfileEditRouter : NavRouter, RequiresLogin {
    // Only instance. The private constructor blocks others, and deserialization returns this same
    // object.
    // The serial name matches the qualified class name. Renaming the class breaks decoding of
    // earlier encoded routes.
    // Delegates to the RequiresLogin default, so the message is shared with the other
    // login-gated routes.
}
