/*
 * Carries what a cast status card shows: badge, subtitle, tone, a remaining-time flag and up to
 * two optional labelled actions.
 */
package com.yy.myuko.shared.presentation.screen.cast

data class CastStatusCardUi(
    val badgeText: String,
    val subtitle: String,
    val tone: CastStatusCardTone,
    val showRemainingTime: Boolean = false,
    val primaryActionText: String? = null,
    val primaryAction: CastAction? = null,
    val secondaryActionText: String? = null,
    val secondaryAction: CastAction? = null,
    val primaryActionEnabled: Boolean = true,
)
