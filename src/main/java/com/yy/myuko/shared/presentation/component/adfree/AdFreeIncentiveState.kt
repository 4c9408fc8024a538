/*
 * Immutable UI state; isRequestingAd blocks new ad requests while set.
 */
package com.yy.myuko.shared.presentation.component.adfree

data class AdFreeIncentiveState(val isRequestingAd: Boolean = false)
