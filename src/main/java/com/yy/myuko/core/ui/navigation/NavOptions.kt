package com.yy.myuko.core.ui.navigation

/**
 * Options the engine gets for one navigate call.
 */
data class NavOptions(
    val popUpTo: PopUpToTarget? = null,
    val launchSingleTop: Boolean = false,
    val restoreState: Boolean = false
) {
    companion object {
        fun empty() = NavOptions()
    }
}
