package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object CacheListRouter : NavRouter {
    // Built on first use. Under PUBLICATION, concurrent first calls may each build a serializer,
    // but only one is kept and returned afterwards.
    // This serial name is a literal, so renaming the class leaves the encoded route name
    // unchanged. Decoding yields INSTANCE.
    // Equality is by type alone, matching the constant hashCode.
}
