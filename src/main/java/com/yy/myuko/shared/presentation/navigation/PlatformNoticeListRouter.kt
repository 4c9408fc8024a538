package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object PlatformNoticeListRouter : NavRouter {
    // Built at most once per winning thread under PUBLICATION mode. The serializer holds no state,
    // so duplicates are harmless.
    // This string is the serial name. Changing it or the package changes what encoded routes
    // look like.
    // Fixed because every instance is equal. Any constant would also satisfy the equals and
    // hashCode contract.
}
