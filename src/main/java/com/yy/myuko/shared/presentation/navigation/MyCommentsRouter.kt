package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object MyCommentsRouter : NavRouter, RequiresLogin {
    // Sole instance. The constructor is private, and ObjectSerializer decodes back to this object
    // rather than building a new one.
    // The serial name must stay equal to this qualified class name, or previously encoded routes
    // no longer decode.
    // Keeps the RequiresLogin default message. Override here to give this route its own text.
    // Constant because all instances are equal. Any fixed value keeps equals and hashCode
    // consistent.
}
