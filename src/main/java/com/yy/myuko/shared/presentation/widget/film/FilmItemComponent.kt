/*
 * Defines a leaf dynamic-layout component that draws a film card from the bound "film" state. At
 * render time it reads the router, node id and bound values from composition locals, observes the
 * film, and passes the property flags and optional child nodes to the FilmItem composable. Clicks
 * come back through the router as FilmItemEvent.Clicked.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize

import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Type key given to every component built by the function below.
 */
val ComponentTypes.FilmItem by componentType()

inline fun ComponentRegistry.FilmItem(
    size: DpSize,
    noinline startBadge: (ComponentRegistry.() -> Unit)? = null,
    noinline bottom: (ComponentRegistry.() -> Unit)? = null
) {
    // One value feeds both the build call and the descriptor, so the two categories always agree.
    val category = ComponentCategory.Leaf
    +buildDynamicComponent<FilmItemProperties>(
        type = ComponentTypes.FilmItem,
        category = category,
        descriptor = ComponentDescriptor(
            name = "FilmItem",
            group = ComponentGroup.Other,
            category = category,
            events = listOf(FilmItemEvent::class)
        )
    ) {
        val component = this
        val router = LocalEventRouter.current
        // A node without an id still dispatches events, under an empty id.
        val id = LocalComponentNode.current.id ?: ""
        val bindsValue = LocalBindsValue.current
        // The bound "film" value is looked up once and observed as state
        val filmFlow = checkNotNull(
            remember("film") { bindsValue.valueStates["film"] as MutableStateFlow<FilmUiModel?>? }
        ) { "No value found for key: film" }
        val filmState = filmFlow.collectAsState()
        // The non-null assertion requires the film to be set whenever the item renders; a null
        // emission throws here.
        val film = remember("film") { derivedStateOf { filmState.value } }.value!!
        FilmItem(
            size = size,
            film = film,
            showTitle = component.properties.showTitle,
            showEpisodes = component.properties.showEpisodes,
            showBadge = component.properties.showBadge,
            startBadge = if (component.properties.startBadge == null) null
            else {
                { component.RenderChild(component.properties.startBadge, startBadge) }
            },
            bottom = if (component.properties.bottom == null) null
            else {
                { component.RenderChild(component.properties.bottom, bottom) }
            },
            onClick = remember(router, id) {
                { filmId -> router.dispatch(id, FilmItemEvent.Clicked(filmId)) }
            }
        )
    }
}
