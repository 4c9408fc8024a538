/*
 * Carries the display-ready data for one film on the calendar screen, mostly as preformatted
 * strings, with trailing fields defaulted so callers can omit them.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import androidx.compose.runtime.Immutable

/**
 * The annotation promises Compose these values never change, so it may skip recomposition when an
 * equal instance arrives; updates should go through copy().
 */
@Immutable
data class FilmUiModel(
    val id: String,
    val name: String,
    val startTime: String,
    val coverUrl: String,
    val episodeNum: String,
    val updateDesc: String,
    val channelId: String,
    val categoryName: String,
    val typeNames: List<String>,
    val quality: String,
    val isVip: Boolean,
    val isFavorited: Boolean,
    val favoriteId: String,
    val isSubscribed: Boolean,
    val subTitle: String = "",
    val description: String = "",
    val year: Int = 0,
    val area: String = "",
    val channelName: String = "",
    val channelColorIndex: Int? = null,
)
