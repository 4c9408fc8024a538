package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object ScanRouter : NavRouter {
    // Single shared instance. The route carries no arguments, so one object serves every
    // navigation.
    // The serial name is the qualified class name. Keep it stable, or already encoded routes
    // fail to decode.
    // Constant hash, consistent with equals treating every instance as equal.
}
