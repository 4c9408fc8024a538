package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object SubscriptionRouter : NavRouter, RequiresLogin {
    // The serial name equals the qualified class name. Moving the class changes the encoded form
    // of this route.
    // Uses the RequiresLogin default text unchanged. Override here if this route needs its own
    // message.
    // Constant because all instances compare equal. Any value keeps the hash contract.
}
