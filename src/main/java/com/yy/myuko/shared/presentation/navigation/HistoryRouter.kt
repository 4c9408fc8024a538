package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A stateless route reached without login, backed by a single INSTANCE.
 */
@Serializable
data object HistoryRouter : NavRouter {
    // The lambda reads INSTANCE only when it first runs, after static initialization has assigned
    // it.
    // Any HistoryRouter equals any other, so the fixed hash code stays valid.
}
