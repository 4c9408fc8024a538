package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object SettingThemeRouter : NavRouter {
    // PUBLICATION mode may build the serializer more than once under contention. Only one result is
    // kept.
    // Identity is checked first, but the type check alone would give the same answer.
    // Returns the bare class name, not the qualified serial name used by the serializer.
}
