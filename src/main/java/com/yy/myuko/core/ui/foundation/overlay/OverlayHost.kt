package com.yy.myuko.core.ui.foundation.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

/**
 * Renders the app's [OverlayProvider]s over [content], responsible for nothing else.
 *
 * Deliberately content-agnostic: it says nothing about screens, routes, or navigation. Deferring
 * overlays while the frame is gated is expressed through the generic
 * [OverlayProvider.deferWhileGated] flag.
 *
 * @param gated when true, overlays with [OverlayProvider.deferWhileGated] are not drawn.
 */
@Composable
fun OverlayHost(
    providers: List<OverlayProvider>,
    gated: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Lowest zIndex first so higher z composites later and lands on top (Compose draws later children
    // above earlier ones). Stable across recompositions for a stable provider list.
    val ordered = remember(providers) {
        // sortedBy is stable, so providers with equal zIndex keep list order, and the later one
        // draws on top.
        providers.sortedBy { overlayProvider -> overlayProvider.zIndex }
    }
    content()
    // A provider skipped while gated leaves composition, so its dispose effects run; a OnceOverlay
    // clears its held event. Keyed by provider, so the others keep their own state meanwhile.
    ordered.forEach { p ->
        if (gated && p.deferWhileGated) return@forEach
        key(p) { p.Content() }
    }
}
