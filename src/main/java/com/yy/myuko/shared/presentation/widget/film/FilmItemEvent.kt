/*
 * Events a film item emits; Clicked carries the clicked film's id.
 */
package com.yy.myuko.shared.presentation.widget.film

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent

sealed interface FilmItemEvent : ComponentEvent {
    data class Clicked(val filmId: String) : FilmItemEvent
}
