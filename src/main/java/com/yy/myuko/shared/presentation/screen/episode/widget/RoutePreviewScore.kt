package com.yy.myuko.shared.presentation.screen.episode.widget

import java.util.Locale

/** A card's score as the detail's route preview shows it until the detail loads: one decimal, e.g. 8.5. */
fun formatRoutePreviewScore(score: Float): String = String.format(Locale.ROOT, "%.1f", score)
